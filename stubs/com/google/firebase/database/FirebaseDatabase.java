// Stand-in for Firebase Realtime Database (not served): one in-process tree of plain values shared by every instance.
package com.google.firebase.database;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();
    private static final Gson gson = new Gson();
    private static final Object lock = new Object();
    private static final List<Query.Registration> registrations = new ArrayList<>();
    /**
     * Maps are never changed once built: a write copies the maps along its path, so snapshots can
     * keep the nodes they were given.
     */
    private static Object root = initialTree();

    public static FirebaseDatabase getInstance() {
        return instance;
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(split(path));
    }

    /**
     * Only the path of the URL counts: every host is this one local tree.
     */
    public DatabaseReference getReferenceFromUrl(String url) {
        int start = url.indexOf("://");
        int slash = url.indexOf('/', start < 0 ? 0 : start + 3);
        return getReference(slash < 0 ? "" : url.substring(slash));
    }

    /**
     * The server's answers: always connected, and no clock offset.
     */
    private static Object initialTree() {
        Map<String, Object> info = new TreeMap<>();
        info.put("connected", true);
        info.put("serverTimeOffset", 0L);
        Map<String, Object> tree = new TreeMap<>();
        tree.put(".info", info);
        return tree;
    }

    static List<String> split(String path) {
        List<String> segments = new ArrayList<>(Arrays.asList(path.split("/")));
        segments.removeIf(String::isEmpty);
        return segments;
    }

    static Object read(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    static void write(List<String> path, Object value) {
        Object plain = value == null ? null : plain(gson.toJsonTree(value));
        synchronized (lock) {
            root = replace(root, path, 0, plain);
            for (Query.Registration registration : new ArrayList<>(registrations)) {
                registration.update(root);
            }
        }
    }

    static void listen(Query.Registration registration) {
        synchronized (lock) {
            registrations.add(registration);
            registration.update(root);
        }
    }

    /**
     * A single-value registration stops taking updates once it has been given one.
     */
    static void finish(Query.Registration registration) {
        registrations.remove(registration);
    }

    /**
     * Ends every registration of this listener on the same query; calls already queued are dropped.
     */
    static void unlisten(String spec, Object listener) {
        synchronized (lock) {
            for (Query.Registration registration : new ArrayList<>(registrations)) {
                if (registration.matches(spec, listener)) {
                    registration.active = false;
                    registrations.remove(registration);
                }
            }
        }
    }

    static <T> T convert(Object plain, Class<T> valueType) {
        return plain == null ? null : gson.fromJson(gson.toJsonTree(plain), valueType);
    }

    @SuppressWarnings("unchecked")
    private static Object replace(Object node, List<String> path, int index, Object value) {
        if (index == path.size()) return value;
        Map<String, Object> copy = node instanceof Map ? new TreeMap<>((Map<String, Object>) node) : new TreeMap<>();
        String key = path.get(index);
        Object child = replace(copy.get(key), path, index + 1, value);
        if (child == null) {
            copy.remove(key);
        } else {
            copy.put(key, child);
        }
        // Like the server, an empty node does not exist.
        return copy.isEmpty() ? null : copy;
    }

    /**
     * JSON tree to the value kinds the server keeps: maps, String, Boolean, Long for whole numbers,
     * Double otherwise. Arrays become maps keyed "0", "1" ...
     */
    private static Object plain(JsonElement element) {
        if (element.isJsonPrimitive()) {
            JsonPrimitive primitive = element.getAsJsonPrimitive();
            if (primitive.isBoolean()) return primitive.getAsBoolean();
            if (primitive.isString()) return primitive.getAsString();
            Number number = primitive.getAsNumber();
            if (number instanceof Long || number instanceof Integer || number instanceof Short || number instanceof Byte) {
                return number.longValue();
            }
            double d = number.doubleValue();
            return d == Math.rint(d) && Math.abs(d) < 9.0e15 ? (Object) (long) d : (Object) d;
        }
        Map<String, Object> map = new TreeMap<>();
        if (element.isJsonObject()) {
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                Object child = plain(entry.getValue());
                if (child != null) map.put(entry.getKey(), child);
            }
        } else if (element.isJsonArray()) {
            for (int i = 0; i < element.getAsJsonArray().size(); i++) {
                Object child = plain(element.getAsJsonArray().get(i));
                if (child != null) map.put(String.valueOf(i), child);
            }
        }
        return map.isEmpty() ? null : map;
    }
}
