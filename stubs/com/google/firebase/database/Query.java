// Stand-in for Firebase Realtime Database (not served): reads and listeners on a path of the local tree, with the query members the app uses.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Listeners here see only local writes, and every write recomputes every registration's view of
 * the tree; the library's child listeners also report a child that moved in the order, which this
 * stub never does.
 */
public class Query {
    final List<String> path;
    private final String orderByChild;
    private final Double startAt;
    private final Integer limitToLast;

    Query(List<String> path, String orderByChild, Double startAt, Integer limitToLast) {
        this.path = path;
        this.orderByChild = orderByChild;
        this.startAt = startAt;
        this.limitToLast = limitToLast;
    }

    public Query orderByChild(String path) {
        return new Query(this.path, path, startAt, limitToLast);
    }

    /**
     * Only a number can be given here, while the library also takes a String or a boolean to start
     * at.
     */
    public Query startAt(double value) {
        return new Query(path, orderByChild, value, limitToLast);
    }

    public Query limitToLast(int limit) {
        return new Query(path, orderByChild, startAt, limit);
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        FirebaseDatabase.listen(new Registration(this, listener, null, false));
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.listen(new Registration(this, listener, null, true));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        FirebaseDatabase.listen(new Registration(this, null, listener, false));
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        FirebaseDatabase.unlisten(spec(), listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        FirebaseDatabase.unlisten(spec(), listener);
    }

    private String spec() {
        return path + "|" + orderByChild + "|" + startAt + "|" + limitToLast;
    }

    /**
     * The node at this path as the query sees it: children ordered by the child value (ties by
     * key), those below startAt dropped, then the last limitToLast kept.
     */
    @SuppressWarnings("unchecked")
    private Object view(Object root) {
        Object node = FirebaseDatabase.read(root, path);
        if (!(node instanceof Map) || (orderByChild == null && startAt == null && limitToLast == null)) return node;
        List<Map.Entry<String, Object>> children = new ArrayList<>(((Map<String, Object>) node).entrySet());
        if (orderByChild != null) children.sort((a, b) -> compare(orderValue(a), orderValue(b)));
        if (startAt != null) children.removeIf(child -> compare(orderValue(child), startAt) < 0);
        if (limitToLast != null && children.size() > limitToLast) {
            children = children.subList(children.size() - limitToLast, children.size());
        }
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> child : children) {
            result.put(child.getKey(), child.getValue());
        }
        return result.isEmpty() ? null : result;
    }

    private Object orderValue(Map.Entry<String, Object> child) {
        if (orderByChild == null) return child.getKey();
        return FirebaseDatabase.read(child.getValue(), FirebaseDatabase.split(orderByChild));
    }

    /**
     * The server's order of values: missing, booleans, numbers, strings, then maps.
     */
    private static int compare(Object a, Object b) {
        int rank = Integer.compare(rank(a), rank(b));
        if (rank != 0) return rank;
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object value) {
        if (value == null) return 0;
        if (value instanceof Boolean) return 1;
        if (value instanceof Number) return 2;
        if (value instanceof String) return 3;
        return 4;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> children(Object node) {
        return node instanceof Map ? (Map<String, Object>) node : Collections.emptyMap();
    }

    /**
     * One listener on one query. After every write it compares the query's view with the one it
     * last reported and posts the differences to the main looper.
     */
    static final class Registration {
        private final Query query;
        private final ValueEventListener valueListener;
        private final ChildEventListener childListener;
        private final boolean single;
        private Object reported;
        private boolean started;
        volatile boolean active = true;

        Registration(Query query, ValueEventListener valueListener, ChildEventListener childListener, boolean single) {
            this.query = query;
            this.valueListener = valueListener;
            this.childListener = childListener;
            this.single = single;
        }

        boolean matches(String spec, Object listener) {
            return (valueListener == listener || childListener == listener) && query.spec().equals(spec);
        }

        void update(Object root) {
            Object now = query.view(root);
            if (started && Objects.equals(now, reported)) return;
            Object before = reported;
            reported = now;
            started = true;
            String key = query.path.isEmpty() ? null : query.path.get(query.path.size() - 1);
            if (valueListener != null) {
                DataSnapshot snapshot = new DataSnapshot(key, now);
                post(() -> valueListener.onDataChange(snapshot));
                if (single) FirebaseDatabase.finish(this);
                return;
            }
            Map<String, Object> old = children(before);
            String previous = null;
            for (Map.Entry<String, Object> child : children(now).entrySet()) {
                DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                String previousKey = previous;
                if (!old.containsKey(child.getKey())) {
                    post(() -> childListener.onChildAdded(snapshot, previousKey));
                } else if (!old.get(child.getKey()).equals(child.getValue())) {
                    post(() -> childListener.onChildChanged(snapshot, previousKey));
                }
                previous = child.getKey();
            }
            // Removals are posted after all additions and changes of the same write, whereas the
            // library reports removed children first.
            for (Map.Entry<String, Object> child : old.entrySet()) {
                if (!children(now).containsKey(child.getKey())) {
                    DataSnapshot snapshot = new DataSnapshot(child.getKey(), child.getValue());
                    post(() -> childListener.onChildRemoved(snapshot));
                }
            }
        }

        private void post(Runnable call) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (active) call.run();
            });
        }
    }
}
