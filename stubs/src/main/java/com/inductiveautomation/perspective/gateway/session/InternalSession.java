/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.perspective.gateway.session;

import java.util.List;

/** An open Perspective session; close ends it. */
public class InternalSession {
    private final PerspectiveSessionInfo info;
    private final List<InternalSession> owner;

    public InternalSession(PerspectiveSessionInfo info, List<InternalSession> owner) {
        this.info = info;
        this.owner = owner;
    }

    public PerspectiveSessionInfo getInfo() {
        return info;
    }

    public void close(String reason) {
        owner.remove(this);
    }
}
