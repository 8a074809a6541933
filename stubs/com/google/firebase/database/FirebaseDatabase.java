// Stand-in for the Firebase Realtime Database client (not served here): one in-memory tree for the
// whole process. Values are stored as the client stores them (maps of Long/Double/String/Boolean
// leaves), writes apply at once, and listener callbacks and task results arrive on the main looper.
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Keeps one in-process tree with no server, disk cache or FirebaseApp, so unlike the real client
 * getInstance works without Firebase being initialized, and no data is shared between devices or
 * kept across restarts. Writes go through ValueMapper into copy-on-write maps. After each write,
 * every registered query's view is compared with its last view, and the value or child events that
 * result are posted to the main looper. No security rules exist here, and this code never calls
 * onCancelled.
 */
public class FirebaseDatabase {

    private static final FirebaseDatabase INSTANCE = new FirebaseDatabase();
    private static final String PUSH_CHARS =
            "-0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ_abcdefghijklmnopqrstuvwxyz";
    private static final SecureRandom RANDOM = new SecureRandom();

    private Object root;
    private final List<Registration> registrations = new ArrayList<>();
    private long lastPushTime;
    private final int[] lastPushRandom = new int[12];

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() {
        return INSTANCE;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, Collections.emptyList());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(this, parsePath(path, true));
    }

    // ── internals ──────────────────────────────────────────────────────────────────────────────

    /** Every callback and task result goes through here, as the real client delivers on main. */
    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static List<String> parsePath(String path, boolean allowEmpty) {
        if (path == null) throw new NullPointerException("Can't pass null for a path");
        List<String> out = new ArrayList<>();
        for (String part : path.split("/")) {
            if (part.isEmpty()) continue;
            for (char c : ".#$[]".toCharArray()) {
                if (part.indexOf(c) >= 0) {
                    throw new IllegalArgumentException("Invalid Firebase Database path: " + path
                            + ". Paths must not contain '.', '#', '$', '[', or ']'");
                }
            }
            out.add(part);
        }
        if (out.isEmpty() && !allowEmpty) {
            throw new IllegalArgumentException("Invalid Firebase Database path: '" + path + "'");
        }
        return out;
    }

    static List<String> concat(List<String> a, List<String> b) {
        List<String> out = new ArrayList<>(a);
        out.addAll(b);
        return out;
    }

    static Object at(Object node, List<String> path) {
        for (String key : path) {
            if (!(node instanceof Map)) return null;
            node = ((Map<?, ?>) node).get(key);
        }
        return node;
    }

    /** Copy-on-write set: maps along the path are copied, so earlier snapshots never change. */
    @SuppressWarnings("unchecked")
    static Object setAt(Object node, List<String> path, int i, Object value) {
        if (i == path.size()) return value;
        Map<String, Object> copy = node instanceof Map
                ? new HashMap<>((Map<String, Object>) node) : new HashMap<>();
        Object child = setAt(copy.get(path.get(i)), path, i + 1, value);
        if (child == null) copy.remove(path.get(i));
        else copy.put(path.get(i), child);
        return copy.isEmpty() ? null : copy;
    }

    synchronized Object read(List<String> path) {
        return at(root, path);
    }

    /** Applies (path, value) writes in order as one change, then raises the changed events. */
    synchronized void write(List<List<String>> paths, List<Object> values) {
        Object before = root;
        Object next = root;
        for (int i = 0; i < paths.size(); i++) {
            Object stored = ValueMapper.toStore(values.get(i), at(before, paths.get(i)));
            next = setAt(next, paths.get(i), 0, stored);
        }
        root = next;
        for (Registration reg : new ArrayList<>(registrations)) {
            if (reg.once) continue;
            Object view = reg.query.view(root);
            if (Objects.equals(view, reg.last)) continue;
            deliver(reg, reg.last, view);
            reg.last = view;
        }
    }

    /**
     * Write tasks complete on the next main-looper turn, where the real client completes them only
     * once the server acknowledges the write; there is no failure path in this stub.
     */
    void completeLater(TaskCompletionSource<Void> source) {
        post(() -> source.setResult(null));
    }

    synchronized void register(Query query, Object listener, boolean once) {
        Registration reg = new Registration(query, listener, once);
        reg.last = query.view(root);
        registrations.add(reg);
        if (listener instanceof ValueEventListener) {
            DataSnapshot snapshot = query.snapshot(reg.last);
            post(() -> {
                synchronized (this) {
                    if (!reg.active) return;
                    if (once) unregister(reg);
                }
                ((ValueEventListener) listener).onDataChange(snapshot);
            });
        } else {
            deliver(reg, null, reg.last);
        }
    }

    synchronized void unregister(Query query, Object listener) {
        for (Registration reg : new ArrayList<>(registrations)) {
            if (reg.listener == listener && reg.query.path.equals(query.path)) unregister(reg);
        }
    }

    private void unregister(Registration reg) {
        reg.active = false;
        registrations.remove(reg);
    }

    private void deliver(Registration reg, Object before, Object after) {
        List<Runnable> events = new ArrayList<>();
        if (reg.listener instanceof ValueEventListener) {
            ValueEventListener l = (ValueEventListener) reg.listener;
            DataSnapshot snapshot = reg.query.snapshot(after);
            events.add(() -> l.onDataChange(snapshot));
        } else {
            childEvents(reg, before, after, events);
        }
        post(() -> {
            for (Runnable event : events) {
                synchronized (this) {
                    if (!reg.active) return;
                }
                event.run();
            }
        });
    }

    /** Child events in the real client's order: removed, added, moved, changed. */
    private void childEvents(Registration reg, Object before, Object after, List<Runnable> out) {
        ChildEventListener l = (ChildEventListener) reg.listener;
        Map<?, ?> oldMap = before instanceof Map ? (Map<?, ?>) before : Collections.emptyMap();
        Map<?, ?> newMap = after instanceof Map ? (Map<?, ?>) after : Collections.emptyMap();
        List<String> oldKeys = reg.query.orderedKeys(oldMap);
        List<String> newKeys = reg.query.orderedKeys(newMap);
        List<Runnable> added = new ArrayList<>();
        List<Runnable> moved = new ArrayList<>();
        List<Runnable> changed = new ArrayList<>();
        for (String key : oldKeys) {
            if (newMap.containsKey(key)) continue;
            DataSnapshot s = new DataSnapshot(reg.query.ref().child(key), oldMap.get(key), null);
            out.add(() -> l.onChildRemoved(s));
        }
        for (int i = 0; i < newKeys.size(); i++) {
            String key = newKeys.get(i);
            String prev = i == 0 ? null : newKeys.get(i - 1);
            DataSnapshot s = new DataSnapshot(reg.query.ref().child(key), newMap.get(key), null);
            if (!oldMap.containsKey(key)) {
                added.add(() -> l.onChildAdded(s, prev));
            } else if (!Objects.equals(oldMap.get(key), newMap.get(key))) {
                int oldIndex = oldKeys.indexOf(key);
                String oldPrev = oldIndex == 0 ? null : oldKeys.get(oldIndex - 1);
                if (!Objects.equals(oldPrev, prev)) moved.add(() -> l.onChildMoved(s, prev));
                changed.add(() -> l.onChildChanged(s, prev));
            }
        }
        out.addAll(added);
        out.addAll(moved);
        out.addAll(changed);
    }

    /** Firebase-style push id: 8 chars of time, 12 random chars bumped within one millisecond. */
    synchronized String pushId() {
        long now = Math.max(System.currentTimeMillis(), lastPushTime);
        if (now == lastPushTime) {
            int i = 11;
            while (i >= 0 && lastPushRandom[i] == 63) lastPushRandom[i--] = 0;
            if (i >= 0) lastPushRandom[i]++;
        } else {
            for (int i = 0; i < 12; i++) lastPushRandom[i] = RANDOM.nextInt(64);
        }
        lastPushTime = now;
        char[] id = new char[20];
        for (int i = 7; i >= 0; i--) {
            id[i] = PUSH_CHARS.charAt((int) (now % 64));
            now /= 64;
        }
        for (int i = 0; i < 12; i++) id[8 + i] = PUSH_CHARS.charAt(lastPushRandom[i]);
        return new String(id);
    }

    private static final class Registration {
        final Query query;
        final Object listener;
        final boolean once;
        Object last;
        boolean active = true;

        Registration(Query query, Object listener, boolean once) {
            this.query = query;
            this.listener = listener;
            this.once = once;
        }
    }
}
