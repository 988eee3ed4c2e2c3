/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.clientcomm;

import jakarta.servlet.ServletContext;
import jakarta.servlet.http.HttpSession;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** A Vision client or Designer session; invalidate ends it. */
public class ClientReqSession implements HttpSession {
    private final String id;
    private final int scope;
    private final long createdAt = System.currentTimeMillis();
    private final Map<String, Object> attributes = new ConcurrentHashMap<>();
    private GatewaySessionManager owner;
    private int maxInactiveInterval = -1;

    public ClientReqSession(String id, int scope) {
        this.id = id;
        this.scope = scope;
    }

    void attach(GatewaySessionManager owner) {
        this.owner = owner;
    }

    public int getScope() {
        return scope;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public Object getAttribute(String name) {
        return attributes.get(name);
    }

    @Override
    public Enumeration<String> getAttributeNames() {
        return Collections.enumeration(attributes.keySet());
    }

    @Override
    public void setAttribute(String name, Object value) {
        if (value == null) {
            attributes.remove(name);
        } else {
            attributes.put(name, value);
        }
    }

    @Override
    public void removeAttribute(String name) {
        attributes.remove(name);
    }

    /**
     * This only drops the session from its manager. Unlike the servlet HttpSession contract, later
     * calls on it do not throw IllegalStateException.
     */
    @Override
    public void invalidate() {
        if (owner != null) {
            owner.remove(this);
        }
    }

    @Override
    public long getCreationTime() {
        return createdAt;
    }

    /**
     * This stays at the creation time, whereas an HttpSession reports the time of the client's
     * last request.
     */
    @Override
    public long getLastAccessedTime() {
        return createdAt;
    }

    @Override
    public ServletContext getServletContext() {
        return null;
    }

    @Override
    public void setMaxInactiveInterval(int interval) {
        maxInactiveInterval = interval;
    }

    @Override
    public int getMaxInactiveInterval() {
        return maxInactiveInterval;
    }

    @Override
    public boolean isNew() {
        return false;
    }
}
