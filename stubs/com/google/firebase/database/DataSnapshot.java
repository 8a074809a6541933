// Stand-in for the Firebase Realtime Database client (not served here): an immutable view of a
// location's value; children come in the query's order, by key otherwise.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DataSnapshot {

    private final DatabaseReference ref;
    private final Object value;
    private final Query order;

    DataSnapshot(DatabaseReference ref, Object value, Query order) {
        this.ref = ref;
        this.value = value;
        this.order = order;
    }

    public boolean exists() {
        return value != null;
    }

    public String getKey() {
        return ref.getKey();
    }

    public DatabaseReference getRef() {
        return ref;
    }

    /** A HashMap for a node with children, else the Long/Double/String/Boolean leaf; null if absent. */
    public Object getValue() {
        // Children always come back as a map here. The real client gives a List when the keys look
        // like array indices.
        return ValueMapper.copy(value);
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.convert(value, valueType);
    }

    public DataSnapshot child(String path) {
        return new DataSnapshot(ref.child(path),
                FirebaseDatabase.at(value, FirebaseDatabase.parsePath(path, false)), null);
    }

    public boolean hasChildren() {
        return value instanceof Map;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        if (!(value instanceof Map)) return Collections.emptyList();
        Map<?, ?> map = (Map<?, ?>) value;
        List<String> keys = (order != null ? order : ref).orderedKeys(map);
        List<DataSnapshot> out = new ArrayList<>();
        for (String key : keys) out.add(new DataSnapshot(ref.child(key), map.get(key), null));
        return out;
    }
}
