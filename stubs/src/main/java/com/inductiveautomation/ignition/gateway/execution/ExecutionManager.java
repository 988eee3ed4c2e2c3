/* Stand-in for the gateway SDK (not served by any registry): only the members the module calls. */
package com.inductiveautomation.ignition.gateway.execution;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/** Runs registered tasks at a fixed rate, keyed by owner and name. */
public class ExecutionManager {
    private final ScheduledExecutorService executor = Executors.newScheduledThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "gateway-execution");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<String, ScheduledFuture<?>> tasks = new ConcurrentHashMap<>();

    public void registerAtFixedRate(String owner, String name, Runnable task, long period, TimeUnit unit) {
        ScheduledFuture<?> previous = tasks.put(key(owner, name), executor.scheduleAtFixedRate(task, period, period, unit));
        if (previous != null) {
            previous.cancel(false);
        }
    }

    public void unRegister(String owner, String name) {
        ScheduledFuture<?> future = tasks.remove(key(owner, name));
        if (future != null) {
            future.cancel(false);
        }
    }

    public void unRegisterAll(String owner) {
        tasks.entrySet().removeIf(entry -> {
            boolean owned = entry.getKey().startsWith(owner + "/");
            if (owned) {
                entry.getValue().cancel(false);
            }
            return owned;
        });
    }

    /** The registered tasks as owner/name. */
    public Set<String> getRegisteredTasks() {
        return Set.copyOf(tasks.keySet());
    }

    private String key(String owner, String name) {
        return owner + "/" + name;
    }
}
