// Stand-in for FCM's sending server and the FCM SDK's token issuing: the server is not here. It
// keeps every message sent to it, issues this device's token, and hands a message addressed to
// that token to the app's FirebaseMessagingService subclass on the main looper, as FCM does.
package fcm;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public final class FcmServer {

    /** One message as the server received it. */
    public static final class Message {
        public final String token;
        public final String title;
        public final String body;
        public final Map<String, String> data;

        Message(String token, String title, String body, Map<String, String> data) {
            this.token = token;
            this.title = title;
            this.body = body;
            this.data = Collections.unmodifiableMap(new HashMap<>(data));
        }
    }

    private static final String PREFS = "fcm_server_stub";
    private static final String KEY_TOKEN = "token";
    private static final List<Message> SENT = new ArrayList<>();

    private FcmServer() {}

    /**
     * Keeps the message; delivers it when the token is this device's. The server is not handed the
     * device's Context, so the running application is read from ActivityThread.currentApplication().
     */
    public static void send(String token, String title, String body, Map<String, String> data) {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No application is running", e);
        }
        synchronized (SENT) {
            SENT.add(new Message(token, title, body, data));
        }
        // A token FCM would reject is still kept and silently not delivered, with no error to the
        // sender.
        if (token == null || !token.equals(prefs(context).getString(KEY_TOKEN, null))) return;
        Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : data.entrySet()) {
            bundle.putString(entry.getKey(), entry.getValue());
        }
        // The keys RemoteMessage reads a notification payload from.
        bundle.putString("gcm.n.e", "1");
        bundle.putString("gcm.n.title", title);
        bundle.putString("gcm.n.body", body);
        RemoteMessage message = new RemoteMessage(bundle);
        // Unlike FCM, which shows notification messages in the tray while the app is in the
        // background, this always calls onMessageReceived.
        onService(context, service -> service.onMessageReceived(message));
    }

    /** Every message sent so far, oldest first. */
    public static List<Message> sentMessages() {
        synchronized (SENT) {
            return new ArrayList<>(SENT);
        }
    }

    /** Forgets the messages sent so far (the list is kept for the whole process). */
    public static void clearSentMessages() {
        synchronized (SENT) {
            SENT.clear();
        }
    }

    /**
     * This device's token. The first call issues it, keeps it in its own SharedPreferences file
     * and hands it to the service's onNewToken on the main looper, as the FCM SDK does.
     */
    public static synchronized String deviceToken(Context context) {
        // The real SDK hands out the token through a Task; here it returns at once.
        SharedPreferences prefs = prefs(context);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            String issued = "stub-" + UUID.randomUUID();
            prefs.edit().putString(KEY_TOKEN, issued).commit();
            onService(context, service -> service.onNewToken(issued));
            token = issued;
        }
        return token;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Runs the action on the main looper on a new instance of the service that the manifest
     * declares for com.google.firebase.MESSAGING_EVENT, with the application context as its base.
     * Nothing runs when the app declares no such service.
     */
    private static void onService(Context context, Consumer<FirebaseMessagingService> action) {
        Context app = context.getApplicationContext();
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentServices(intent, 0);
        if (found.isEmpty()) return;
        String name = found.get(0).serviceInfo.name;
        new Handler(Looper.getMainLooper()).post(() -> {
            FirebaseMessagingService service;
            try {
                service = (FirebaseMessagingService) Class.forName(name, true, app.getClassLoader())
                        .getDeclaredConstructor().newInstance();
                Method attach = ContextWrapper.class.getDeclaredMethod("attachBaseContext", Context.class);
                attach.setAccessible(true);
                attach.invoke(service, app);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Cannot start " + name, e);
            }
            action.accept(service);
        });
    }
}
