/*
 * Stand-in for the Firebase Realtime Database, a server that can't be had here: one in-memory
 * tree per process, shared by every reference. Listeners get the current value once added and the
 * new one after each change at or under their path, on the main thread, as the real service
 * delivers them.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final Object NONE = new Object();

    /**
     * Keys that are 32-bit integers come first in number order, the others follow as text.
     */
    static final Comparator<String> KEY_ORDER = new Comparator<String>() {
        @Override
        public int compare(String a, String b) {
            Integer x = asInt(a), y = asInt(b);
            if (x != null && y != null) return x.compareTo(y);
            if (x != null) return -1;
            if (y != null) return 1;
            return a.compareTo(b);
        }
    };

    private static FirebaseDatabase instance;

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPush;

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, new ArrayList<String>());
    }

    static Integer asInt(String key) {
        if (!key.matches("-?[0-9]{1,10}")) return null;
        long value = Long.parseLong(key);
        return value == (int) value ? (int) value : null;
    }

    static TreeMap<String, Object> newNode() {
        return new TreeMap<>(KEY_ORDER);
    }

    /**
     * Stored form of a value: maps keep their non-empty children, a list becomes children "0",
     * "1", …, whole numbers become Long, others Double.
     */
    @SuppressWarnings("unchecked")
    static Object normalize(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Double || value instanceof Float) return ((Number) value).doubleValue();
        if (value instanceof Number) return ((Number) value).longValue();
        TreeMap<String, Object> node = newNode();
        if (value instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
                Object child = normalize(e.getValue());
                if (child != null) node.put(e.getKey(), child);
            }
        } else if (value instanceof List) {
            List<Object> list = (List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                Object child = normalize(list.get(i));
                if (child != null) node.put(String.valueOf(i), child);
            }
        } else {
            // Objects of other classes are refused here, whereas Firebase writes them as maps of
            // their public fields and getters.
            throw new DatabaseException("Unsupported value: " + value.getClass().getName());
        }
        return node.isEmpty() ? null : node;
    }

    @SuppressWarnings("unchecked")
    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<String, Object>) node).get(key);
        }
        return node;
    }

    @SuppressWarnings("unchecked")
    private static Object put(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        TreeMap<String, Object> map = node instanceof Map ? (TreeMap<String, Object>) node : newNode();
        Object child = put(map.get(path.get(i)), path, i + 1, value);
        if (child == null) map.remove(path.get(i));
        else map.put(path.get(i), child);
        return map.isEmpty() ? null : map;
    }

    /**
     * Sets each path to its value (null removes it) as one change, then tells the listeners.
     */
    synchronized void write(Map<List<String>, Object> values) {
        for (Map.Entry<List<String>, Object> e : values.entrySet()) {
            root = put(root, e.getKey(), 0, normalize(e.getValue()));
        }
        for (Registration registration : registrations) {
            deliverIfChanged(registration);
        }
    }

    /**
     * A copy of the value that the query sees now.
     */
    synchronized Object read(Query query) {
        return query.select(normalize(at(root, query.path)));
    }

    synchronized void addListener(Query query, ValueEventListener listener) {
        Registration registration = new Registration(query, listener);
        registrations.add(registration);
        deliverIfChanged(registration);
    }

    synchronized void removeListener(Query query, ValueEventListener listener) {
        for (Registration registration : new ArrayList<>(registrations)) {
            if (registration.listener == listener && registration.query.path.equals(query.path)) {
                registrations.remove(registration);
            }
        }
    }

    synchronized String pushKey() {
        // Keys here are "-P" and sixteen digits of microseconds, raised by one on a clash, unlike
        // Firebase's twenty-character push IDs made from the time and random characters.
        lastPush = Math.max(System.currentTimeMillis() * 1000, lastPush + 1);
        return String.format("-P%016d", lastPush);
    }

    private synchronized boolean isRegistered(Registration registration) {
        return registrations.contains(registration);
    }

    private void deliverIfChanged(final Registration registration) {
        final Object value = read(registration.query);
        if (Objects.equals(value, registration.last)) return;
        registration.last = value;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isRegistered(registration)) {
                    registration.listener.onDataChange(new DataSnapshot(registration.query.getRef(), value));
                }
            }
        });
    }

    private static class Registration {
        final Query query;
        final ValueEventListener listener;
        Object last = NONE;

        Registration(Query query, ValueEventListener listener) {
            this.query = query;
            this.listener = listener;
        }
    }
}
