/*
 * Stand-in for Firebase's Query over the in-memory database of FirebaseDatabase: a path, and
 * optionally the children from a key on, the first few of them.
 */
package com.google.firebase.database;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final List<String> path;
    private final String startKey;
    private final int limit;

    Query(FirebaseDatabase database, List<String> path, String startKey, int limit) {
        this.database = database;
        this.path = path;
        this.startKey = startKey;
        this.limit = limit;
    }

    public Query orderByKey() {
        return new Query(database, path, startKey, limit);
    }

    public Query startAt(String key) {
        return new Query(database, path, key, limit);
    }

    /**
     * Zero or a negative limit means no limit here, unlike Firebase, which throws
     * IllegalArgumentException for a limit that is not positive.
     */
    public Query limitToFirst(int limit) {
        return new Query(database, path, startKey, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        database.addListener(this, listener);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        database.removeListener(this, listener);
    }

    public DatabaseReference getRef() {
        return new DatabaseReference(database, path);
    }

    @SuppressWarnings("unchecked")
    Object select(Object value) {
        if ((startKey == null && limit == 0) || !(value instanceof Map)) return value;
        TreeMap<String, Object> selected = FirebaseDatabase.newNode();
        for (Map.Entry<String, Object> e : ((Map<String, Object>) value).entrySet()) {
            if (limit > 0 && selected.size() == limit) break;
            if (startKey == null || FirebaseDatabase.KEY_ORDER.compare(e.getKey(), startKey) >= 0) {
                selected.put(e.getKey(), e.getValue());
            }
        }
        return selected.isEmpty() ? null : selected;
    }
}
