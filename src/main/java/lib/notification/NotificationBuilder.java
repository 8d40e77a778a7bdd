/*
 * Posts a local notification with a title and a text under the app's icon. The app id is the
 * tag it is posted under, so notifications of different apps never replace each other; build()
 * gives it a new id, which show() returns.
 */
package lib.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import java.util.concurrent.atomic.AtomicInteger;

public class NotificationBuilder {
    private static final String CHANNEL_ID = "game";
    private static final AtomicInteger lastId = new AtomicInteger();

    private String title;
    private String contents;
    private String appId;
    private int id;

    public NotificationBuilder setTitle(String title) {
        this.title = title;
        return this;
    }

    public NotificationBuilder setContents(String contents) {
        this.contents = contents;
        return this;
    }

    public NotificationBuilder setAppId(String appId) {
        this.appId = appId;
        return this;
    }

    public NotificationBuilder build() {
        this.id = lastId.incrementAndGet();
        return this;
    }

    public int show(Context context) {
        NotificationManager manager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            CharSequence appName = context.getApplicationInfo().loadLabel(context.getPackageManager());
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, appName, NotificationManager.IMPORTANCE_DEFAULT));
            builder = new Notification.Builder(context, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(context);
        }
        Notification notification = builder
                .setSmallIcon(context.getApplicationInfo().icon)
                .setContentTitle(title)
                .setContentText(contents)
                .setAutoCancel(true)
                .build();
        manager.notify(appId, id, notification);
        return id;
    }
}
