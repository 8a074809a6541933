// Stand-in for the Firebase Storage client (not served here): a path in the file-backed store.
package com.google.firebase.storage;

import android.content.Context;
import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Unlike the real client, where an upload runs in the background and failures arrive as
 * StorageException, putFile here copies the bytes on the calling thread before it returns, and
 * both methods fail with the underlying exception itself.
 */
public class StorageReference {

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathString) {
        StringBuilder out = new StringBuilder(path);
        for (String part : pathString.split("/")) {
            if (part.isEmpty()) continue;
            if (out.length() > 0) out.append('/');
            out.append(part);
        }
        return new StorageReference(out.toString());
    }

    /** Copies the content's bytes into the store at this path. */
    public UploadTask putFile(Uri uri) {
        TaskCompletionSource<UploadTask.TaskSnapshot> source = new TaskCompletionSource<>();
        try {
            Context context = FirebaseStorage.context();
            File file = FirebaseStorage.file(context, path);
            file.getParentFile().mkdirs();
            try (InputStream in = context.getContentResolver().openInputStream(uri);
                 OutputStream out = new FileOutputStream(file)) {
                if (in == null) throw new FileNotFoundException("Cannot open " + uri);
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
            }
            UploadTask.TaskSnapshot snapshot = new UploadTask.TaskSnapshot(this);
            FirebaseStorage.post(() -> source.setResult(snapshot));
        } catch (Exception e) {
            FirebaseStorage.post(() -> source.setException(e));
        }
        return new UploadTask(source.getTask());
    }

    public Task<Uri> getDownloadUrl() {
        TaskCompletionSource<Uri> source = new TaskCompletionSource<>();
        try {
            File file = FirebaseStorage.file(FirebaseStorage.context(), path);
            if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location.");
            Uri uri = Uri.fromFile(file);
            FirebaseStorage.post(() -> source.setResult(uri));
        } catch (Exception e) {
            FirebaseStorage.post(() -> source.setException(e));
        }
        return source.getTask();
    }
}
