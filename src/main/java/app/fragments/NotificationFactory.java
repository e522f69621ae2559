/*
 * Creates a notification builder tied to the given channel id through the platform constructor.
 */
package app.fragments;

import android.app.Notification;
import android.content.Context;

public abstract class NotificationFactory {
 public static android.app.Notification.Builder createBuilder(Context context, String channelId) {
  return new Notification.Builder(context, channelId);
 }
}
