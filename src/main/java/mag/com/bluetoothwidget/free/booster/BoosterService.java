/*
 * Runs a loudness booster as a long-lived service. It keeps a LoudnessEnhancer (and, when
 * "bmixser" is false, a BassBoost on session 0) in static fields that other classes reach through
 * the static helpers. The boost level is an int stored under "boost" in PreferenceHelper's
 * preferences, and its gain is level times 80. onCreate builds a notification whose buttons send
 * three broadcasts to receivers registered here, which step the level, save it, re-apply the gain
 * and redraw the notification. On API 26 and later it also enters the foreground with notification
 * id 456131, which every notify call here reuses.
 */
package mag.com.bluetoothwidget.free.booster;

import preferences.PreferenceHelper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.media.MediaPlayer;
import android.media.audiofx.AudioEffect;
import android.media.audiofx.BassBoost;
import android.media.audiofx.LoudnessEnhancer;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.widget.RemoteViews;

import compat.ChannelFactory;
import compat.ChannelInitializer;

import app.fragments.NotificationFactory;
import app.fragments.NotificationSupport;

import mag.com.bluetoothwidget.free.App;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;

public class BoosterService extends Service {
    /**
     * Set in onCreate and onStartCommand, and cleared in onDestroy. isRunning reports on this
     * field, not on running.
     */
    public static BoosterService instance;
    /**
     * Becomes true only at the end of onStartCommand and false in onDestroy, so a service that was
     * created but never started reads false here while isRunning is true.
     */
    public static boolean running;
    /**
     * Mirrors the stored "boost" value. The plus and minus receivers keep it within 0 to 100 in
     * steps of 5, and it is shown in the notification's vol text.
     */
    public static int boostLevel;
    /**
     * Shared by every static helper. It may be null at any time, because creation can fail and
     * swallow the exception, so each user checks it first.
     */
    public static LoudnessEnhancer loudnessEnhancer;
    /**
     * Written only from the status listener and by the reset in initAudioEffects and
     * createLoudnessEnhancer. restartBoost reads it to decide whether the current effect must be
     * rebuilt.
     */
    public static boolean loudnessEnabled;
    /**
     * Exists only while "bmixser" is false. It is built with priority 3 on audio session 0, the
     * global output mix.
     */
    private static BassBoost bassBoost;
    /**
     * Assigned only by initAudioEffects. createLoudnessEnhancer reads it on API 28 and later, so
     * it stays null until initAudioEffects has run once.
     */
    private static SharedPreferences preferences;
    /**
     * Attached to each new LoudnessEnhancer. When the effect reports it was disabled, the flag is
     * cleared and the effect is switched back on at once. The flag turns true again only when a
     * later callback reports enabled.
     */
    static AudioEffect.OnEnableStatusChangeListener enableStatusListener = new AudioEffect.OnEnableStatusChangeListener() {
        @Override
        public void onEnableStatusChange(AudioEffect effect, boolean enabled) {
            try {
                if (!enabled) {
                    loudnessEnabled = false;
                    BoosterService.loudnessEnhancer.setEnabled(true);
                } else {
                    loudnessEnabled = true;
                }
            } catch (Exception e) {
            }
        }
    };
    BroadcastReceiver minusReceiver, plusReceiver, updateReceiver, openReceiver;

    /**
     * Releases the shared effect and leaves the field null. A later applyBoost creates a new one.
     */
    public static void stopBoost() {
        releaseLoudnessEnhancer();
    }

    /**
     * Creates the effect lazily and attaches the status listener, then sets the gain. If creation
     * fails it returns without any change. Exceptions from the gain step are swallowed, so no
     * error reaches the caller.
     */
    public static void applyBoost(Context context, int level) {
        try {
            if (loudnessEnhancer == null) {
                loudnessEnhancer = createLoudnessEnhancer(context);
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.setEnableStatusListener(enableStatusListener);
                }
            }
            if (loudnessEnhancer == null) return;
            try {
                // LoudnessEnhancer takes its target gain in millibels. For example, level 5 gives
                // 400 mB (4 dB) and level 100 gives 8000 mB (80 dB).
                loudnessEnhancer.setTargetGain(level * 80);
                loudnessEnhancer.setEnabled(true);
            } catch (Exception e) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing for a level below 0. Level 0 sets a gain of 0, so the sound is no longer boosted.
     */
    private static void restartBoost(Context context, int level) {
        if (level >= 0)
            try {
                // Rebuilds only when an effect exists and its last reported status was not
                // enabled. The effect is toggled on and off before release, then nulled so that
                // applyBoost below builds a fresh one with the listener attached.
                if (loudnessEnhancer != null & !loudnessEnabled) {
                    loudnessEnhancer.setEnabled(true);
                    loudnessEnhancer.setEnabled(false);
                    loudnessEnhancer.release();
                    loudnessEnhancer = null;
                }
                applyBoost(context, level);
            } catch (Exception e) {
            }
    }

    /**
     * Plays the raw resource s through a MediaPlayer that releases itself when playback completes.
     * It then builds the effect on a session chosen by API level and "bmixser". Any exception,
     * including one from MediaPlayer.create, leaves the result null.
     */
    public static LoudnessEnhancer createLoudnessEnhancer(Context context) {
        LoudnessEnhancer loudnessEnhancer = null;
        try {
            MediaPlayer player = MediaPlayer.create(context, R.raw.s);
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    player.release();
                }
            });
            player.start();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The session id comes from "audioSession" in the app-wide preferences and
                // defaults to 0. It is used only when "bmixser" is true, which is also the
                // default.
                int id = PreferenceHelper.getPreferences(App.getAppContext()).getInt("audioSession", 0);
                if (preferences.getBoolean("bmixser", true))
                    loudnessEnhancer = new LoudnessEnhancer(id);
                else {
                    // On this path the flag is cleared before the session-0 effect is built, so it
                    // reads false until the status listener reports enabled.
                    loudnessEnabled = false;
                    loudnessEnhancer = new LoudnessEnhancer(0);
                }

            } else
                loudnessEnhancer = new LoudnessEnhancer(0);
        } catch (Exception e) {
        }
        return loudnessEnhancer;
    }

    /**
     * Must run before createLoudnessEnhancer on API 28 and later, because that method reads the
     * preferences stored here. When "bmixser" is false, any previous BassBoost is released and
     * replaced with one on session 0. loudnessEnabled is reset first so that only the status
     * listener sets it true again, and a loudness effect from an earlier call is released before
     * the new one is made.
     */
    public static void initAudioEffects(Context context) {
        try {
            // Later calls to createLoudnessEnhancer depend on this assignment.
            preferences = PreferenceHelper.getPreferences(context);
            {
                if (!preferences.getBoolean("bmixser", true)) {
                    if (bassBoost != null) {
                        bassBoost.setEnabled(false);
                        bassBoost.release();
                        bassBoost = null;
                    }
                    bassBoost = new BassBoost(3, 0);
                    bassBoost.setEnabled(true);
                }
                // The effect made here is enabled straight away. Any callback from that step can
                // then set the flag from its reset value.
                loudnessEnabled = false;
                releaseLoudnessEnhancer();
                loudnessEnhancer = createLoudnessEnhancer(context);
                if (loudnessEnhancer != null) {
                    loudnessEnhancer.setEnableStatusListener(enableStatusListener);
                    loudnessEnhancer.setEnabled(true);
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Is true from onCreate or onStartCommand until onDestroy, whether or not the effect exists.
     */
    public static boolean isRunning() {
        return instance != null;
    }

    /**
     * Disables the effect before releasing it. Exceptions are swallowed, so if release throws, the
     * field is left non-null.
     */
    public static void releaseLoudnessEnhancer() {
        try {
            if (loudnessEnhancer != null) {
                loudnessEnhancer.setEnabled(false);
                loudnessEnhancer.release();
                loudnessEnhancer = null;
            }
        } catch (Exception e) {
        }
    }

    /**
     * Re-applies the gain first, through restartBoost, so the sound changes before the value is
     * persisted. apply() writes asynchronously, and a negative boost is still stored even though
     * restartBoost ignores it.
     */
    public static void saveBoost(int boo, int boost, Context context) {
        BoosterService.restartBoost(context, boost);
        SharedPreferences preferences = PreferenceHelper.getPreferences(context);
        SharedPreferences.Editor editBoost = preferences.edit();
        editBoost.putInt("boost", boost);
        editBoost.apply();
    }

    /**
     * Holds the builder from the most recent build. onCreate passes its output to startForeground,
     * and each of the build methods replaces it.
     */
    public Notification.Builder notificationBuilder = null;
    /**
     * What a tap on the notification opens, kept so the button receivers rebuild the notification
     * with it.
     */
    Intent openIntent;

    /**
     * Builds the intent that opens MainActivity with extra "keystart" 4 and action "mag.position",
     * because the second setAction replaces ACTION_PICK. It stores that intent in openIntent, then
     * posts the full notification.
     */
    public void showBoosterNotification(String tickerText, String title, String text) {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        try {
            notificationIntent.setAction(Intent.ACTION_PICK);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            notificationIntent.putExtra("keystart", 4);
            notificationIntent.setAction("mag.position");
            openIntent = notificationIntent;
            buildNotification(this, title, text, notificationIntent);
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the booster_not layout with the current boostLevel and wires its open, minus and plus
     * views to the three broadcast actions. It then builds the notification on the "boostmusic"
     * channel and posts it under id 456131, which replaces any earlier notification with that id.
     */
    public void buildNotification(Context context, String title, String text, Intent notificationIntent) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            RemoteViews views = new RemoteViews(getPackageName(), R.layout.booster_not);
            views.setTextViewText(R.id.vol, String.valueOf(boostLevel));
            Intent actionIntent = new Intent();
            actionIntent.setAction("ActionReceiverBoosterOpen");

            // From API 31 every PendingIntent must state its mutability, so FLAG_IMMUTABLE is used
            // there. Older versions use FLAG_UPDATE_CURRENT.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent intent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.open, intent);
            } else {
                PendingIntent intent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.open, intent);
            }
            actionIntent = new Intent();
            // All three broadcasts share request code 0. Their actions differ, so each gets its
            // own PendingIntent instead of replacing the others.
            actionIntent.setAction("ActionReceiverBoosterM");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent intent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.incM, intent);
            } else {
                PendingIntent intent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.incM, intent);
            }
            actionIntent = new Intent();
            actionIntent.setAction("ActionReceiverBoosterP");

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent intent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
                views.setOnClickPendingIntent(R.id.incP, intent);
            } else {
                PendingIntent intent = PendingIntent.getBroadcast(context, 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                views.setOnClickPendingIntent(R.id.incP, intent);
            }
            // Notification channels exist only from API 26. Creating "boostmusic" again with the
            // same id does not add a second channel.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelInitializer.init();
                NotificationChannel channel = ChannelFactory.createChannel("boostmusic",
                        "Booster sound", NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(channel);

                NotificationSupport.init();
                notificationBuilder = NotificationFactory.createBuilder(context, "boostmusic")

                        .setOngoing(true)
                        .setSmallIcon(R.drawable.music)
                        .setContentTitle(title)
                        .setContentText(text)
                ;
            } else {
                notificationBuilder = new Notification.Builder(context)

                        .setOngoing(true)
                        .setSmallIcon(R.drawable.music)
                        .setContentTitle(title)
                        .setContentText(text)
                ;
            }
            // The tap target is wrapped in a task stack, so opening the notification starts
            // MainActivity through a fresh back stack built from this one intent.
            TaskStackBuilder builder = TaskStackBuilder.create(context);
            builder.addNextIntent(notificationIntent);
            PendingIntent pendingIntent = builder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(pendingIntent);

            // On API 26 and later the RemoteViews become the custom collapsed view. Earlier
            // versions fall back to the older setContent call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setCustomContentView(views);
            } else {
                try {
                    notificationBuilder.setContent(views);
                } catch (Exception ignored) {
                }
            }
            Notification notification = notificationBuilder.build();
            mNotificationManager.notify(456131, notification);
        } catch (Exception e) {
        }
    }

    /**
     * Rebuilds the notification around RemoteViews that the caller has already updated, with a
     * fixed title and text. Reposting under 456131 replaces the foreground notification in place.
     * If notificationIntent is null, the exception is swallowed and nothing is posted.
     */
    public void updateNotification(Intent notificationIntent, Context context, RemoteViews views) {
        try {
            NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelInitializer.init();
                NotificationChannel channel = ChannelFactory.createChannel("boostmusic",
                        "Booster sound", NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(channel);
                NotificationSupport.init();
                notificationBuilder = NotificationFactory.createBuilder(context, "boostmusic")

                        .setOngoing(true)
                        .setSmallIcon(R.drawable.music)
                        .setContentTitle("Booster Music")
                        .setContentText("Booster level");
            } else {
                notificationBuilder = new Notification.Builder(context)

                        .setOngoing(true)
                        .setSmallIcon(R.drawable.music)
                        .setContentTitle("Booster Music")
                        .setContentText("Booster level")
                ;
            }
            TaskStackBuilder builder = TaskStackBuilder.create(context);
            builder.addNextIntent(notificationIntent);
            PendingIntent pendingIntent = builder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
            notificationBuilder.setContentIntent(pendingIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setCustomContentView(views);
            } else {
                try {
                    notificationBuilder.setContent(views);
                } catch (Exception ignored) {
                }
            }
            Notification notification = notificationBuilder.build();
            mNotificationManager.notify(456131, notification);
        } catch (Exception e) {
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Seeds the displayed level from storage before any view shows it.
        boostLevel = PreferenceHelper.getPreferences(this).getInt("boost", 0);
        RemoteViews views = null;

        try {
            // These views are kept as finalViews for the receivers below, so later button presses
            // edit this same RemoteViews object.
            views = new RemoteViews(getPackageName(), R.layout.booster_not);
            Intent actionIntent = new Intent();
            actionIntent.setAction("ActionReceiverBoosterOpen");
            PendingIntent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                intent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
            else
                intent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.open, intent);

            actionIntent = new Intent();
            actionIntent.setAction("ActionReceiverBoosterM");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                intent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
            else
                intent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.incM, intent);

            actionIntent = new Intent();
            actionIntent.setAction("ActionReceiverBoosterP");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                intent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_IMMUTABLE);
            else
                intent = PendingIntent.getBroadcast(getApplicationContext(), 0, actionIntent, PendingIntent.FLAG_UPDATE_CURRENT);
            views.setOnClickPendingIntent(R.id.incP, intent);

            views.setTextViewText(R.id.vol, String.valueOf(boostLevel));

            NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                ChannelInitializer.init();
                NotificationChannel channel = ChannelFactory.createChannel("boostmusic",
                        "Booster sound", NotificationManager.IMPORTANCE_LOW);
                mNotificationManager.createNotificationChannel(channel);
                NotificationSupport.init();

                notificationBuilder = NotificationFactory.createBuilder(BoosterService.this, "boostmusic")

                        .setOngoing(true)
                        .setSmallIcon(R.drawable.music)
                ;

                // A bare notification is posted first. showBoosterNotification then replaces it
                // under the same id and also replaces notificationBuilder.
                Notification notification = notificationBuilder.build();
                mNotificationManager.notify(456131, notification);

                showBoosterNotification(getApplicationContext().getString(R.string.super_app), getApplicationContext().getString(R.string.super_app), getApplicationContext().getString(R.string.boost_music));

                // Pauses 100 ms after posting before entering the foreground. On API 29 and later
                // the service is declared with the connected-device foreground type.
                SystemClock.sleep(100);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                    startForeground(456131, notificationBuilder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                else
                    startForeground(456131, notificationBuilder.build());
            } else {
                // Below API 26 the notification is only posted; this branch never calls
                // startForeground.
                notificationBuilder = new Notification.Builder(this)

                        .setOngoing(true)
                        .setSmallIcon(R.drawable.music)
                ;

                showBoosterNotification(getApplicationContext().getString(R.string.super_app), getApplicationContext().getString(R.string.super_app), getApplicationContext().getString(R.string.boost_music));

            }
            // Attaches the views to whichever builder showBoosterNotification left in the field.
            // This affects only later builds from that builder, not the notification already
            // posted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationBuilder.setCustomBigContentView(views);
                notificationBuilder.setCustomContentView(views);
            } else
                notificationBuilder.setContent(views);

        } catch (Exception e) {
        }
        SystemClock.sleep(100);
        // Starts MainActivity with the same extra and action as the notification's tap intent.
        // NEW_TASK is added because startActivity is called from a receiver context, not an
        // activity.
        openReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                Intent notificationIntent = new Intent();
                notificationIntent.setClass(context, MainActivity.class);
                notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                notificationIntent.putExtra("keystart", 4);
                notificationIntent.setAction("mag.position");
                context.startActivity(notificationIntent);

            }
        };
        try {
            IntentFilter filter2 = new IntentFilter();

            filter2.addAction("ActionReceiverBoosterOpen");
            try {
                // Unregistering a receiver that is not registered throws, and the exception is
                // swallowed here. This guards a repeat registration.
                unregisterReceiver(openReceiver);
            } catch (Exception ignored) {
            }
            // On API 33 and later, receivers registered at runtime must be declared exported or
            // not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(openReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(openReceiver, filter2);
            }
        } catch (Exception e) {
        }

        final RemoteViews finalViews = views;
        plusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences preferences = PreferenceHelper.getPreferences(context);
                // Rounds down to a multiple of 5 and adds 5, but only while the stored value is
                // below 100. For example, 37 becomes 37 - (2 - 5) = 40, 0 becomes 5 and 99 becomes
                // 100. A value of 100 or more is kept unchanged.
                if ((boostLevel = preferences.getInt("boost", 0)) < 100)
                    boostLevel = boostLevel - (boostLevel % 5 - 5);
                // saveBoost already applies and stores the level. The store below writes the same
                // value again.
                BoosterService.saveBoost(boostLevel, boostLevel, context);
                SharedPreferences.Editor editBoost = preferences.edit();
                editBoost.putInt("boost", boostLevel);
                editBoost.apply();
                finalViews.setTextViewText(R.id.vol, String.valueOf(boostLevel));
                if (finalViews != null) {
                    // Reuses the tap intent that showBoosterNotification kept, so the rebuilt
                    // notification still opens MainActivity.
                    updateNotification(openIntent, context, finalViews);
                }
            }
        };
        try {
            try {
                unregisterReceiver(plusReceiver);
            } catch (Exception ignored) {
            }
            IntentFilter filter2 = new IntentFilter();

            filter2.addAction("ActionReceiverBoosterP");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(plusReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(plusReceiver, filter2);
            }
        } catch (Exception e) {
        }
        // The field is null on a fresh instance, so this only runs if onCreate runs again on the
        // same object.
        if (minusReceiver != null) {
            unregisterReceiver(minusReceiver);
        }
        minusReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                SharedPreferences preferences = PreferenceHelper.getPreferences(context);
                // Above 0, a level off the 5-grid drops to the multiple of 5 below it; otherwise
                // it drops by 5. For example, 37 becomes 35, 35 becomes 30 and 5 becomes 0. At 0
                // or below the level stays as it is.
                if ((boostLevel = preferences.getInt("boost", 0)) > 0) {
                    if (boostLevel % 5 > 0) {
                        boostLevel = boostLevel - (boostLevel % 5);
                    } else boostLevel = boostLevel - 5;
                }
                BoosterService.saveBoost(boostLevel, boostLevel, context);
                SharedPreferences.Editor editBoost = preferences.edit();
                editBoost.putInt("boost", boostLevel);
                editBoost.apply();
                finalViews.setTextViewText(R.id.vol, String.valueOf(boostLevel));
                if (finalViews != null) {
                    updateNotification(openIntent, context, finalViews);
                }
            }
        };
        try {
            try {
                unregisterReceiver(minusReceiver);
            } catch (Exception ignored) {
            }
            IntentFilter filter2 = new IntentFilter();

            filter2.addAction("ActionReceiverBoosterM");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(minusReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(minusReceiver, filter2);
            }
        } catch (Exception e) {
        }

        // Lets other parts of the app refresh the displayed number after changing "boost". It only
        // redraws and does not touch the effect.
        updateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                boostLevel = PreferenceHelper.getPreferences(context).getInt("boost", 0);
                finalViews.setTextViewText(R.id.vol, String.valueOf(boostLevel));
                if (finalViews != null) {
                    updateNotification(openIntent, context, finalViews);
                }

            }
        };
        try {
            try {
                unregisterReceiver(updateReceiver);
            } catch (Exception ignored) {
            }
            IntentFilter filter2 = new IntentFilter();
            filter2.addAction("ActionReceiverBoosterUpdate");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(updateReceiver, filter2, Context.RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(updateReceiver, filter2);
            }
        } catch (Exception e) {
        }

        // Effects are set up only after all receivers are registered, and the widgets are then
        // redrawn to match the running state.
        initAudioEffects(this);
        BoostWidget.updateWidgets(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
        try {
            // Releases the loudness effect without disabling it first. The bass effect is disabled
            // and then released.
            if (loudnessEnhancer != null)
                loudnessEnhancer.release();
            loudnessEnhancer = null;
            if (bassBoost != null) {
                bassBoost.setEnabled(false);
                bassBoost.release();
                bassBoost = null;
            }
        } catch (Exception ignored) {
        }
        try {
            // All four unregistrations share one try, so an exception from one skips the ones
            // after it.
            if (minusReceiver != null) unregisterReceiver(minusReceiver);
            if (plusReceiver != null) unregisterReceiver(plusReceiver);
            if (updateReceiver != null) unregisterReceiver(updateReceiver);
            if (openReceiver != null) unregisterReceiver(openReceiver);
        } catch (Exception e) {
        }
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the notification by the same id used by notify and startForeground.
        mNotificationManager.cancel(456131);
        notificationBuilder = null;
        BoostWidget.updateWidgets(this);
        // Clears the flag that onStartCommand set.
        running = false;
        stopSelf();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        BoostWidget.updateWidgets(this);
    }

    @Override
    public void onStart(Intent intent, int startId) {
        SharedPreferences preferences = PreferenceHelper.getPreferences(getApplicationContext());
        int boost = preferences.getInt("boost", 0);
        BoosterService.restartBoost(getApplicationContext(), boost);
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        // Raises the calling thread to urgent-audio priority before the effects are rebuilt.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        instance = this;
        // Runs before restartBoost, so restartBoost finds the new effect and its status flag
        // already set.
        initAudioEffects(getApplicationContext());
        SharedPreferences preferences = PreferenceHelper.getPreferences(getApplicationContext());
        BoosterService.restartBoost(getApplicationContext(), preferences.getInt("boost", 0));
        running = true;
        // Asks the system to recreate the service after it is killed. The intent may then be null,
        // which is harmless because it is never read.
        return START_STICKY;
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service supports no binding and is driven only through starts and broadcasts.
        return null;
    }
}
