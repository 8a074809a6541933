// Stand-in for the Firebase Realtime Database client (not served here): a location plus ordering,
// equalTo and limit, applied to the in-memory tree with the real client's sort rules.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Of the real Query's ordering and filtering methods, only orderByChild, equalTo with a string and
 * limitToLast exist here, each returning a changed copy, and a query's view is recomputed from the
 * whole in-memory tree.
 */
public class Query {

    final FirebaseDatabase db;
    final List<String> path;
    private List<String> orderChild;
    private boolean hasEqual;
    private Object equalValue;
    private int limit;

    Query(FirebaseDatabase db, List<String> path) {
        this.db = db;
        this.path = path;
    }

    public Query orderByChild(String childPath) {
        Query q = copy();
        q.orderChild = FirebaseDatabase.parsePath(childPath, false);
        return q;
    }

    public Query equalTo(String value) {
        return equal(value);
    }

    public Query limitToLast(int limit) {
        if (limit <= 0) throw new IllegalArgumentException("Limit must be a positive integer");
        Query q = copy();
        q.limit = limit;
        return q;
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        db.register(this, listener, false);
        return listener;
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        db.register(this, listener, true);
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        db.register(this, listener, false);
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        db.unregister(this, listener);
    }

    public void removeEventListener(ChildEventListener listener) {
        db.unregister(this, listener);
    }

    /**
     * Reads only the in-memory tree, where the real client's get() asks the server first and falls
     * back to its local cache when offline.
     */
    public Task<DataSnapshot> get() {
        TaskCompletionSource<DataSnapshot> source = new TaskCompletionSource<>();
        DataSnapshot snapshot;
        synchronized (db) {
            snapshot = snapshot(view(db.read(new ArrayList<>())));
        }
        FirebaseDatabase.post(() -> source.setResult(snapshot));
        return source.getTask();
    }

    // ── internals ──────────────────────────────────────────────────────────────────────────────

    private Query copy() {
        Query q = new Query(db, path);
        q.orderChild = orderChild;
        q.hasEqual = hasEqual;
        q.equalValue = equalValue;
        q.limit = limit;
        return q;
    }

    private Query equal(Object value) {
        Query q = copy();
        q.hasEqual = true;
        q.equalValue = value;
        return q;
    }

    DatabaseReference ref() {
        return new DatabaseReference(db, path);
    }

    DataSnapshot snapshot(Object value) {
        return new DataSnapshot(ref(), value, this);
    }

    /** This query's value in the given root: the node itself, or its selected children. */
    Object view(Object root) {
        Object node = FirebaseDatabase.at(root, path);
        if (orderChild == null && !hasEqual && limit == 0) return node;
        if (!(node instanceof Map)) return null;
        Map<?, ?> map = (Map<?, ?>) node;
        List<String> keys = orderedKeys(map);
        if (hasEqual) {
            keys.removeIf(k -> compareValues(sortValue(k, map.get(k)), equalValue) != 0);
        }
        if (limit > 0 && keys.size() > limit) {
            keys = keys.subList(keys.size() - limit, keys.size());
        }
        Map<String, Object> out = new HashMap<>();
        for (String k : keys) out.put(k, map.get(k));
        return out.isEmpty() ? null : out;
    }

    /** Keys in this query's order: by the ordering child's value, then by key. */
    List<String> orderedKeys(Map<?, ?> map) {
        List<String> keys = new ArrayList<>();
        for (Object k : map.keySet()) keys.add((String) k);
        keys.sort((a, b) -> {
            int c = orderChild == null ? 0
                    : compareValues(sortValue(a, map.get(a)), sortValue(b, map.get(b)));
            return c != 0 ? c : compareKeys(a, b);
        });
        return keys;
    }

    private Object sortValue(String key, Object child) {
        return orderChild == null ? key : FirebaseDatabase.at(child, orderChild);
    }

    /** Keys that read as 32-bit integers come first, numerically; then the rest as strings. */
    static int compareKeys(String a, String b) {
        Integer ia = intKey(a);
        Integer ib = intKey(b);
        if (ia != null && ib != null) return Integer.compare(ia, ib);
        if (ia != null) return -1;
        if (ib != null) return 1;
        return a.compareTo(b);
    }

    private static Integer intKey(String k) {
        try {
            int i = Integer.parseInt(k);
            return String.valueOf(i).equals(k) ? i : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** null, then false, true, then numbers, then strings, then objects. */
    private static int compareValues(Object a, Object b) {
        int ra = rank(a);
        int rb = rank(b);
        if (ra != rb) return Integer.compare(ra, rb);
        if (a instanceof Boolean) return Boolean.compare((Boolean) a, (Boolean) b);
        if (a instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String) return ((String) a).compareTo((String) b);
        return 0;
    }

    private static int rank(Object v) {
        if (v == null) return 0;
        if (v instanceof Boolean) return 1;
        if (v instanceof Number) return 2;
        if (v instanceof String) return 3;
        return 4;
    }
}
