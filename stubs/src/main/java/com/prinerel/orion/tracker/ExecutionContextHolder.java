/*
 * Stand-in for the maker's orion tracker: holds the current thread's tracker context.
 */
package com.prinerel.orion.tracker;

public abstract class ExecutionContextHolder {

    private static final ThreadLocal<TrackerContext> TRACKER_CONTEXT = new ThreadLocal<TrackerContext>();

    public static TrackerContext getTrackerContext() {
        return TRACKER_CONTEXT.get();
    }

    public static void setTrackerContext(TrackerContext trackerContext) {
        TRACKER_CONTEXT.set(trackerContext);
    }

    public static void clearContext() {
        TRACKER_CONTEXT.remove();
    }
}
