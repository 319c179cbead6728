/*
 * Delivers named events to subscribers on the main thread. Dispatching from any thread wraps the
 * event in a message for a Handler bound to the main looper, whose handleMessage calls each
 * registered subscriber in registration order. Events created by post are cached per name, and
 * subscribers live in a copy-on-write list. The dispatcher, factory and registry are static and
 * shared by all callers.
 */
package com.selvito.scanner.core;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBus {

    private static MainThreadDispatcher dispatcher = new MainThreadDispatcher();
    private static EventFactory factory = new EventFactory();
    private static ListenerRegistry listeners = new ListenerRegistry();

    public static void dispatch(Event event) {
        if (event != null) {
            // The handler does not read the what code 1; delivery always happens later on the main
            // thread, never inline in the caller.
            dispatcher.sendMessage(dispatcher.obtainMessage(1, event));
        }
    }

    public static void post(String name) {
        if (name != null) {
            // The cached Event for a name has no properties, so posted events carry only a name;
            // send properties by constructing an Event and passing it to dispatch.
            dispatch(factory.obtain(name));
        }
    }

    public static void subscribe(EventSubscriber subscriber) {
        if (subscriber != null) {
            // addIfAbsent ignores a subscriber already present, so subscribing twice still yields
            // one callback per event.
            listeners.add(subscriber);
        }
    }

    public static void unsubscribe(EventSubscriber subscriber) {
        if (subscriber != null) {
            listeners.remove(subscriber);
        }
    }

    private static class EventFactory {

        /**
         * Holds one shared Event per name, so post("x") twice dispatches the same instance.
         */
        private ConcurrentHashMap<String, Event> events = new ConcurrentHashMap<>();

        public EventFactory() {
            super();
        }

        public Event obtain(String name) {
            Event event = events.get(name);

            if (event == null) {
                event = new Event(name);

                // If another thread stored an Event for this name between get and here, its
                // instance wins and ours is dropped, so every caller sees one object per name.
                Event temp = events.putIfAbsent(name, event);

                if (temp != null) {
                    event = temp;
                }
            }

            return event;
        }

    }

    private static class ListenerRegistry implements Iterable<EventSubscriber> {

        private CopyOnWriteArrayList<EventSubscriber> subscribers = new CopyOnWriteArrayList<>();

        public ListenerRegistry() {
            super();
        }

        public boolean add(EventSubscriber subscriber) {
            return subscribers.addIfAbsent(subscriber);
        }

        public boolean remove(EventSubscriber subscriber) {
            return subscribers.remove(subscriber);
        }

        @Override
        public Iterator<EventSubscriber> iterator() {
            return subscribers.iterator();
        }

    }

    private static class MainThreadDispatcher extends Handler {

        public MainThreadDispatcher() {
            super(Looper.getMainLooper());
        }

        @Override
        public void handleMessage(Message msg) {
            // The copy-on-write iterator is a snapshot, so subscribing or unsubscribing during
            // delivery does not change who receives this event.
            for (EventSubscriber subscriber : listeners) {
                subscriber.onEventBusEvent((Event)msg.obj);
            }
        }

    }

    public static class Event {

        private String name;
        private Map<String, Object> properties;

        public Event(String name, Object... params) {
            this.name = Objects.requireNonNull(name);
            properties = new HashMap<String, Object>();

            if (params == null) {
                return;
            }

            // Reads params as key, value pairs; a trailing unpaired item and pairs whose key is
            // not a String are skipped. Example: ("k", 5, 7, 8, "x") stores only k=5.
            for (int i = 0; i + 1 < params.length; i += 2) {
                Object key = params[i];
                Object value = params[i + 1];

                if (key instanceof String) {
                    properties.put((String)key, value);
                }
            }
        }

        public Object getProperty(String name, Object defaultValue) {
            // A key stored with a null value returns null here, not the default.
            if (hasProperty(name)) {
                return properties.get(name);
            }
            return defaultValue;
        }

        public String getName() {
            return name;
        }

        public boolean hasProperty(String name) {
            return properties.containsKey(name);
        }

        public boolean isNamed(String name) {
            return this.name.equals(name);
        }

    }

    public interface EventSubscriber {
        void onEventBusEvent(Event event);
    }

}
