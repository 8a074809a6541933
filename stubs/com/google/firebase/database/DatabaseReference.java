// Stand-in for the Firebase Realtime Database client (not served here): a location in the
// in-memory tree, with writes, push ids and transactions.
package com.google.firebase.database;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class DatabaseReference extends Query {

    DatabaseReference(FirebaseDatabase db, List<String> path) {
        super(db, path);
    }

    public DatabaseReference child(String pathString) {
        return new DatabaseReference(db,
                FirebaseDatabase.concat(path, FirebaseDatabase.parsePath(pathString, false)));
    }

    public DatabaseReference push() {
        return child(db.pushId());
    }

    public String getKey() {
        return path.isEmpty() ? null : path.get(path.size() - 1);
    }

    public Task<Void> setValue(Object value) {
        return write(Collections.singletonList(path), Collections.singletonList(value));
    }

    public Task<Void> removeValue() {
        return setValue(null);
    }

    /** Each key is a path relative to this location ("a/b/c" sets that nested child). */
    public Task<Void> updateChildren(Map<String, Object> update) {
        // Overlapping paths are applied in map order here. The real client rejects an update where
        // one path is an ancestor of another.
        List<List<String>> paths = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (Map.Entry<String, Object> e : update.entrySet()) {
            paths.add(FirebaseDatabase.concat(path, FirebaseDatabase.parsePath(e.getKey(), false)));
            values.add(e.getValue());
        }
        return write(paths, values);
    }

    /**
     * Runs doTransaction once on the current value (this stand-in has every value locally, so no
     * retry is needed), stores the result and reports onComplete on the main looper.
     */
    public void runTransaction(Transaction.Handler handler) {
        DatabaseError error = null;
        boolean committed = false;
        DataSnapshot snapshot;
        synchronized (db) {
            MutableData data = new MutableData(new Object[] {db.read(path)}, new ArrayList<>());
            try {
                Transaction.Result result = handler.doTransaction(data);
                committed = result.success;
                if (committed) {
                    db.write(Collections.singletonList(path),
                            Collections.singletonList(result.data.root[0]));
                }
            } catch (RuntimeException e) {
                error = new DatabaseError(DatabaseError.USER_CODE_EXCEPTION,
                        "User code called from the Firebase Database runloop threw an exception:\n"
                                + e);
            }
            snapshot = new DataSnapshot(this, db.read(path), null);
        }
        DatabaseError finalError = error;
        boolean finalCommitted = committed;
        FirebaseDatabase.post(() -> handler.onComplete(finalError, finalCommitted, snapshot));
    }

    private Task<Void> write(List<List<String>> paths, List<Object> values) {
        TaskCompletionSource<Void> source = new TaskCompletionSource<>();
        db.write(paths, values);
        db.completeLater(source);
        return source.getTask();
    }
}
