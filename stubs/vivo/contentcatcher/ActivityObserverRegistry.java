/*
 * Duplicate registrations are skipped, and getObservers hands out the live list itself.
 */
package vivo.contentcatcher;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the device framework's activity observer registry (not part of this app): holds
 * the registered IActivityObservers so that a run can play the framework's part and call them on
 * each page resume and pause. On a device the framework's own registry is used.
 */
public class ActivityObserverRegistry {
    private static final List<IActivityObserver> OBSERVERS = new CopyOnWriteArrayList<>();

    public static void registerActivityObserver(IActivityObserver observer) {
        if (!OBSERVERS.contains(observer)) {
            OBSERVERS.add(observer);
        }
    }

    public static void unregisterActivityObserver(IActivityObserver observer) {
        OBSERVERS.remove(observer);
    }

    public static List<IActivityObserver> getObservers() {
        return OBSERVERS;
    }
}
