// Stand-in for the Firebase Realtime Database client (not served here): an error reported to
// onCancelled or a transaction's onComplete.
package com.google.firebase.database;

public class DatabaseError {

    static final int USER_CODE_EXCEPTION = -11;

    private final int code;
    private final String message;

    DatabaseError(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
