/*
 * An event holds a fixed type and source plus a property map. Because the constructor is private,
 * events are built through the nested Events builder: create starts one, setProperty and setError
 * add to it, and get returns it.
 */
package com.prinerel.pegasus.common.event;

import java.util.HashMap;
import java.util.Map;

/**
 * 通知事件: 类型、事件源与属性，异常存于属性"exception"
 */
public class Event {

    private final String type;

    private final Object source;

    /**
     * A plain HashMap written by the builder without locking; set all properties before handing
     * the event to Notifications, whose listeners read it on other threads.
     */
    private final Map<String, Object> properties = new HashMap<String, Object>();

    private Event(String type, Object source) {
        this.type = type;
        this.source = source;
    }

    public String getType() {
        return type;
    }

    public Object getSource() {
        return source;
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }

    /**
     * 事件构建器
     */
    public static class Events {

        private final Event event;

        private Events(Event event) {
            this.event = event;
        }

        public static Events create(String type) {
            return create(type, null);
        }

        public static Events create(String type, Object source) {
            return new Events(new Event(type, source));
        }

        public Events setProperty(String name, Object value) {
            event.properties.put(name, value);
            return this;
        }

        public Events setError(Throwable error) {
            return setProperty("exception", error);
        }

        public Event get() {
            return event;
        }
    }
}
