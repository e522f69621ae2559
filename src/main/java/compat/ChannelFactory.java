/*
 * Wraps the platform NotificationChannel constructor so callers get a channel from an id, a name
 * and an importance in one static call.
 */
package compat;

import android.app.NotificationChannel;

/**
 * Builds the notification channels the services post on (API 26 and later).
 */
public class ChannelFactory {
    public static NotificationChannel createChannel(String id, String name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
