/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.mail;

import java.nio.file.Path;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** The gateway's email profiles. Each profile delivers into one outbox folder instead of SMTP. */
public class EmailProfileManager {
    private final Path outbox;
    private final Set<String> profileNames = new CopyOnWriteArraySet<>();

    public EmailProfileManager(Path outbox) {
        this.outbox = outbox;
    }

    public Set<String> getProfileNames() {
        return profileNames;
    }

    public EmailProfile getProfile(String name) {
        return profileNames.contains(name) ? new EmailProfile(name, outbox) : null;
    }
}
