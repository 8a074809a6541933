// Stand-in for the Firebase Realtime Database client (not served here): the value a transaction
// reads and replaces; child() views share the same transaction value.
package com.google.firebase.database;

import java.util.List;

public class MutableData {

    final Object[] root;
    private final List<String> path;

    MutableData(Object[] root, List<String> path) {
        this.root = root;
        this.path = path;
    }

    public MutableData child(String path) {
        return new MutableData(root,
                FirebaseDatabase.concat(this.path, FirebaseDatabase.parsePath(path, false)));
    }

    public Object getValue() {
        return ValueMapper.copy(FirebaseDatabase.at(root[0], path));
    }

    public <T> T getValue(Class<T> valueType) {
        return ValueMapper.convert(FirebaseDatabase.at(root[0], path), valueType);
    }

    public void setValue(Object value) {
        Object stored = ValueMapper.toStore(value, FirebaseDatabase.at(root[0], path));
        root[0] = FirebaseDatabase.setAt(root[0], path, 0, stored);
    }
}
