/*
 * Runs a sticky background service that keeps one ongoing notification, id 101 on channel
 * "btmusic", showing the Bluetooth audio state the app stores in default shared preferences. Each
 * redraw calls loadPreferences to refill the static fields. It then builds a RemoteViews panel
 * with headset, A2DP, power, name, battery and timer views, wires each tap to a broadcast to
 * InfoWidget, and posts it. onStartCommand registers a message receiver and a SCO audio receiver,
 * replacing any from an earlier start, and onDestroy removes them and cancels the notification.
 * BTNotificationReceiver repeats the same redraw from a broadcast without a service instance,
 * because it reads the same static fields.
 */
package mag.com.bluetoothwidget.free;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;

/**
 * The Class Service is used get for background service function needed by widget
 *
 */
@SuppressWarnings("deprecation")
public class BluetoothWidget extends Service {

    /** The power on. */
    private static boolean powerOn = true;
    
    /** The connect headset. */
    public static boolean  connectHeadset = false;
    
    /** The connect phone. */
    private static  boolean connectPhone = false;

    /** The battery level. */
    static int batteryLevel = -1;
    
    /** The previous level. */
    static int previousLevel = -1;
    
    /** The headset profile. */
    private static boolean headsetProfile;
    
    /** The a2dp profile. */
    private static boolean a2dpProfile;
    
    /** The head name. */
    private static String headName;
    
    /** The head address. */
    private static String headAddress;
    
    /** The connect sound. */
    static boolean connectSound = false;

    /** The battery icons. */
    public final static int[] batteryIcons = { R.drawable.battery_outline, R.drawable.battery_10,
            R.drawable.battery_20,
            R.drawable.battery_30,
            R.drawable.battery_40,
            R.drawable.battery_50,
            R.drawable.battery_60,
            R.drawable.battery_70,
            R.drawable.battery_80,
            R.drawable.battery_90,
            R.drawable.battery,
            R.drawable.battery_unknown
    };
    /**
	 * The white battery icons.
	 */
    public final static int[] batteryIconsWhite = {
    	R.drawable.battery_outline_white,
        R.drawable.battery_10_white,
        R.drawable.battery_20_white,
        R.drawable.battery_30_white,
        R.drawable.battery_40_white,
        R.drawable.battery_50_white,
        R.drawable.battery_60_white,
        R.drawable.battery_70_white,
        R.drawable.battery_80_white,
        R.drawable.battery_90_white,
        R.drawable.battery_white,
            R.drawable.battery_unknown };

	/**
	 * Get battery icon form number
	 * @param batteryStatus the battery level in percent
	 * @param color whether to use the colored icons
	 * @return the drawable id
	 */

    public static int getBatteryIcon(int batteryStatus, boolean color) {
        // Uses the colored icons when color is true and the white set otherwise; both arrays hold
        // matching levels at the same positions.
        int[] icons;
        if (color){
            icons =  BluetoothWidget.batteryIcons;
        }else{
            icons = BluetoothWidget.batteryIconsWhite;
        }

        // Maps a percentage to one of eleven steps by rounding tenths: 45 gives 4.5, which rounds
        // to 5, the 50 icon; 95 rounds to 10, the full icon; 4 rounds to 0, the outline. Values of
        // 100 or more take index 10 and zero or less take index 0, so the index stays within 0..10
        // and the last array entry is never reached by this arithmetic.
        int drawableId = batteryStatus <= 0 ? icons[0] : (batteryStatus >= 100 ? icons[10]
                : icons[Math.round(batteryStatus / 10f)]);
        // A negative level means no reading, and the stored default is -1. The ternary above has
        // already picked the outline for it, so it is replaced by the unknown icon here.
        if (batteryStatus < 0) {
            drawableId = R.drawable.battery_unknown;
        }
        return drawableId;
    }

	/**
	 * Is active.
	 */
    public static boolean active = false;
    
    /** The started. */
    static boolean started = false;
    
    /** The enabled. */
    public static boolean enabled = true;
    
    /** The pending update. */
    public static boolean pendingUpdate = false;

    /** The notification builder. */
    androidx.core.app.NotificationCompat.Builder notificationBuilder = null;

    /** The message receiver. */
    private BroadcastReceiver messageReceiver;
    
    /** The sco receiver. */
    BroadcastReceiver scoReceiver;

    /**
     * Load preferences.
     *
     * @param context the context
     */
    private static void loadPreferences(Context context){
        // Overwrites each shared static state field from the default preferences, so every redraw
        // reflects what was last saved rather than what is held in memory. The defaults apply when
        // a key was never written; for example, a missing levelBT gives -1, which is shown as
        // unknown.
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        headsetProfile= prefs.getBoolean("blPROFILE_HEADSET", false);
        a2dpProfile= prefs.getBoolean("blPROFILE_A2DP", false);
        powerOn = prefs.getBoolean("flagPower", true);
        headName = prefs.getString("btHeadName","...");
        headAddress = prefs.getString("btHeadAddress","");
        connectHeadset = prefs.getBoolean("connectHeadset", false);
        connectPhone = prefs.getBoolean("connectPhone", false);
        batteryLevel = prefs.getInt("levelBT", -1);
        // The preference default is true, while the field starts as false until this method first
        // runs.
        connectSound = prefs.getBoolean("conectsound", true);
    }

    /**
     * Update notification.
     *
     * @param c the c
     * @param intent the intent
     * @param title the notification title
     * @param text the notification text
     */
    public void updateNotification(final Context c, String title, String text, Intent intent) {
        final RemoteViews views;
        // Must run before any view is filled, because every branch below reads the static fields
        // it refreshes.
        loadPreferences(c);
        views = new RemoteViews(getPackageName(), R.layout.notiflayout);
        views.setTextViewText(R.id.ntextWidget, headName);
        // Starts with the unknown battery icon; it is replaced below only when a level of 0 or
        // more is stored.
        views.setImageViewResource(R.id.imgNotifBat, R.drawable.battery_unknown);
        // The profile flags decide whether each device icon is shown at all; the connection flags
        // below only choose which image it shows.
        if (headsetProfile){
            views.setViewVisibility(R.id.nimgheadset, View.VISIBLE);
        }else{
            views.setViewVisibility(R.id.nimgheadset,View.GONE);
        }
        if (a2dpProfile){
            views.setViewVisibility(R.id.nimgphone, View.VISIBLE);
        }else{
            views.setViewVisibility(R.id.nimgphone, View.GONE);
        }

        // A level of 0 or more is shown as text and icon: 73 prints "73%" and picks the 70 icon,
        // since 7.3 rounds to 7. A negative level shows the unknown icon and the time30 string
        // instead.
        if (batteryLevel>=0){

            views.setTextViewText(R.id.txtNotifBat, String.valueOf(batteryLevel)+"%");

            // API 23 and later get the colored icons; older releases get the white ones.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                views.setImageViewResource(R.id.imgNotifBat, getBatteryIcon(batteryLevel, true));
            }else{
                views.setImageViewResource(R.id.imgNotifBat, getBatteryIcon(batteryLevel, false));
            }
        }else{
            views.setImageViewResource(R.id.imgNotifBat, R.drawable.battery_unknown);
            views.setTextViewText(R.id.txtNotifBat, c.getString(R.string.time30));
        }
        // The name view's visibility is set in several branches. The power block runs last, so it
        // decides the final result: visible whenever power is on, hidden when it is off.
        if (connectHeadset) {
            // pendingUpdate is cleared on every path through these blocks, so any call to this
            // method marks a pending update as done.
            pendingUpdate = false;
            views.setImageViewResource(R.id.nimgheadset,  R.drawable.headset_on);
            views.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
        } else {
            pendingUpdate = false;
            views.setImageViewResource(R.id.nimgheadset, R.drawable.headset_off);
        }
        if (connectPhone) {
            pendingUpdate = false;
            views.setImageViewResource(R.id.nimgphone,  R.drawable.headphone_on);
            views.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
        } else {
            pendingUpdate = false;
            views.setImageViewResource(R.id.nimgphone, R.drawable.headphone_off);
            views.setViewVisibility(R.id.ntextWidget, View.GONE);
        }
        // Power off hides both device icons and the name even when their profiles are enabled,
        // overriding the visibility set above.
        if (powerOn) {
            views.setImageViewResource(R.id.nimagePow, R.drawable.power_on);
            views.setViewVisibility(R.id.ntextWidget, View.VISIBLE);

        } else {
            views.setViewVisibility(R.id.nimgheadset,View.GONE);
            views.setViewVisibility(R.id.nimgphone, View.GONE);
            views.setViewVisibility(R.id.ntextWidget, View.GONE);
            views.setImageViewResource(R.id.nimagePow, R.drawable.power_off);
        }

        // The timer label comes from the batt_time_up preference through getTimerText.
        views.setTextViewText(R.id.textTimer, getTimerText(c));
        // Each tap target gets its own broadcast to InfoWidget. All of them use request code 0,
        // but their actions differ, and PendingIntent treats intents with different actions as
        // distinct, so none replaces another.
        Intent phoneAction = new Intent(c, InfoWidget.class);
        phoneAction.setAction(InfoWidget.ACTION_PHONE);
        PendingIntent phonePending = PendingIntent.getBroadcast(c, 0, phoneAction, 0);
        views.setOnClickPendingIntent(R.id.nimgphone, phonePending);
 
        
        Intent   headsetAction = new Intent(c, InfoWidget.class);
        headsetAction.setAction(InfoWidget.ACTION_HEADSET);
        PendingIntent  headsetPending = PendingIntent.getBroadcast(c, 0, headsetAction, 0);
        views.setOnClickPendingIntent(R.id.nimgheadset, headsetPending);
        
        
        Intent  batteryAction = new Intent(c, InfoWidget.class);
        batteryAction.setAction(InfoWidget.ACTION_BATTERY);
        PendingIntent batteryPending = PendingIntent.getBroadcast(c, 0, batteryAction, 0);
        views.setOnClickPendingIntent(R.id.txtNotifBat, batteryPending);
        
        
        
        Intent  powerAction = new Intent(c, InfoWidget.class);
        powerAction.setAction(InfoWidget.ACTION_POWER);
        PendingIntent powerPending = PendingIntent.getBroadcast(c, 0, powerAction, 0);
        views.setOnClickPendingIntent(R.id.nimagePow, powerPending);
        Intent  nameAction = new Intent(c, InfoWidget.class);
        nameAction.setAction(InfoWidget.ACTION_NAME);
        PendingIntent namePending = PendingIntent.getBroadcast(c, 0, nameAction, 0);
        views.setOnClickPendingIntent(R.id.ntextWidget, namePending);
        // The literal "notification" is the value of Context.NOTIFICATION_SERVICE; the lint
        // suppression covers passing it as a plain string.
        @SuppressLint("WrongConstant") android.app.NotificationManager notificationManager = (android.app.NotificationManager) c.getSystemService("notification");
        // From API 26 a channel is required. Creating "btmusic" again with the same id keeps the
        // existing channel, so repeated calls do not add channels.
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("btmusic", "Bluetooth AudioWidget Free",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(notificationChannel);
            final int drawableId;
            // The small icon uses getBatteryIconOrNoBt, so a missing level shows the no-Bluetooth
            // icon in the status bar while the panel shows the unknown battery icon.
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                drawableId = getBatteryIconOrNoBt(batteryLevel, true);
            }else{
                drawableId = getBatteryIconOrNoBt(batteryLevel, false);
            }
            // A fresh builder replaces the field on each call, so no earlier title, text or views
            // carry over.
            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(c, "btmusic");
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(drawableId);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
        }else{
            final int drawableId;
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                drawableId = getBatteryIconOrNoBt(batteryLevel, true);
            }else{
                drawableId = getBatteryIconOrNoBt(batteryLevel, false);
            }
            // Below API 26 the builder is created without a channel id.
            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(c);
            notificationBuilder.setOngoing(true);
            notificationBuilder.setSmallIcon(drawableId);
            notificationBuilder.setContentTitle(title);
            notificationBuilder.setContentText(text);
        }
        // Tapping the notification body starts the caller's intent through a back stack.
        // FLAG_UPDATE_CURRENT with request code 0 keeps a single pending intent whose extras are
        // replaced by the newest intent.
        androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(c);
        stackBuilder.addNextIntent(intent);
        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        notificationBuilder.setContentIntent(resultPendingIntent);
        // The same RemoteViews serve as both the collapsed and the expanded layout.
        notificationBuilder.setContent(views);
        notificationBuilder.setCustomBigContentView(views);
        // Id 101 is shared with onCreate, the receiver and onDestroy, so each post replaces the
        // one notification and cancel(101) removes it.
        notificationManager.notify(101, notificationBuilder.build());
        System.gc();
    }
    
    
/**
 * Show notification.
 *
 * @param intent the intent
 * @param c the c
 * @param views the views
 */
public void showNotification(Intent intent, final Context c, RemoteViews views) {
	        // Posts caller-supplied views under the same id 101 and channel with fixed title and
	        // text strings, replacing whatever updateNotification last showed. It does not reload
	        // preferences, so the small icon follows the in-memory batteryLevel.
	        android.app.NotificationManager notificationManager = (android.app.NotificationManager) c.getSystemService("notification");

	        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
	        	NotificationChannel notificationChannel = new NotificationChannel("btmusic", "Bluetooth AudioWidget Free",
	                    NotificationManager.IMPORTANCE_LOW);
	            notificationManager.createNotificationChannel(notificationChannel);
	            final int drawableId;
	            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
	            	drawableId = getBatteryIconOrNoBt(batteryLevel, true);
	            }else{
	            	drawableId = getBatteryIconOrNoBt(batteryLevel, false);
	            }
	            notificationBuilder = new androidx.core.app.NotificationCompat.Builder( c, "btmusic");
	            notificationBuilder.setOngoing(true);
	            notificationBuilder.setSmallIcon(drawableId);
	            notificationBuilder.setContentTitle("2345");
	            notificationBuilder.setContentText("21111");
	            
	        }else{
	        	final int drawableId;
	            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
	            	drawableId = getBatteryIconOrNoBt(batteryLevel, true);
	            }else{
	            	drawableId = getBatteryIconOrNoBt(batteryLevel, false);
	            }
	            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(c);
	            notificationBuilder.setOngoing(true);
	            notificationBuilder.setSmallIcon(drawableId);
	            notificationBuilder.setContentTitle("2345");
	            notificationBuilder.setContentText("21111");
	        }
	        androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(c);
	        stackBuilder.addNextIntent(intent);
	        PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
	        notificationBuilder.setContentIntent(resultPendingIntent);
	        notificationBuilder.setContent(views);
	        notificationBuilder.setCustomBigContentView(views);
	        notificationManager.notify(101, notificationBuilder.build());
	        System.gc();
	    }

    /**
     * For convert in bitmap(battery) for notification.
     *
     * @param batteryStatus the battery status
     * @param color the color
     * @return the battery icon
     */
    public static int getBatteryIconOrNoBt(int batteryStatus, boolean color) {
    	int[] icons;
        if (color){
            icons =  BluetoothWidget.batteryIcons;
        }else{
            icons = BluetoothWidget.batteryIconsWhite;
        }
        // Uses the same rounding as getBatteryIcon: 28 gives 2.8, which rounds to 3, the 30 icon.
        // Only the negative case differs.
        int drawableId = batteryStatus <= 0 ? icons[0] : (batteryStatus >= 100 ? icons[10]
                : icons[Math.round(batteryStatus / 10f)]);
        // With no reading, the status bar shows the ic_notbt_a2dp icon instead of the unknown
        // battery icon.
        if (batteryStatus < 0) {
            drawableId =   R.drawable.ic_notbt_a2dp;
        }
        return drawableId;
    }
	/**
	 * Show main notification.
	 *
	 * @param txt not used
	 * @param title the notification title
	 * @param text the notification text
	 */
    public void showMainNotification(String txt, String title, String text) {
        // Builds a launcher-style intent for MainActivity, so tapping the notification opens the
        // app as its home icon would. Title and text pass to updateNotification with this service
        // as the context.
        Intent launchIntent = new Intent(this, MainActivity.class);
        launchIntent.setAction("android.intent.action.MAIN");
        launchIntent.addCategory("android.intent.category.LAUNCHER");
        updateNotification(this, title, text, launchIntent);
    }
    
    /**
     * Gets the timer text.
     *
     * @param context the context
     * @return the timer text
     */
    public String getTimerText(final Context context){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		final String txt;
		 // The stored value is an index, not minutes: 0 gives "OFF", and 1 to 5 give 3, 5, 10, 20
		 // and 30 minutes, so 3 gives "10 min.". A missing key counts as 0.
		 int timer = prefs.getInt("batt_time_up",0);
		switch (timer) {
			case 5:
				txt = "30 min.";
				break;
			case 4:
				txt = "20 min.";
				break;
			case 3:
				txt = "10 min.";
				break;
			
			case 2:
				txt = "5 min.";
				break;
			case 1:
				txt = "3 min.";
				break;
			case 0:
				txt = "OFF";
				break;
				// Any other stored index yields an empty label rather than an error.
				default:
					txt = "";
		}
		return txt;		

    }




    /**
     * on BIND.
     *
     * @param paramIntent the param intent
     * @return the i binder
     */
    @Override
    public IBinder onBind(Intent paramIntent) {
        // Returning null means clients can only start this service, not bind to it.
        return null;
    }

    /**
     * on CREATE.
     */
    @Override
    @SuppressLint("NewApi")
    public void onCreate() {
        super.onCreate();
        try {
            // The whole setup is wrapped, so any exception while building or posting the
            // notification is swallowed and creation still completes.
            @SuppressLint("WrongConstant") NotificationManager notificationManager =
                    (NotificationManager) getSystemService("notification");
            notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "btmusic");
            int drawableId;
            // On API 26 and later the service moves to the foreground with a bare ongoing
            // notification that carries only the small icon. batteryLevel may still be its -1
            // default here, which gives the unknown icon.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel notificationChannel = new NotificationChannel("btmusic", "Bluetooth AudioWidget Free",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    drawableId = getBatteryIcon(batteryLevel, true);
                } else {
                    drawableId = getBatteryIcon(batteryLevel, false);
                }
                notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this, "btmusic");
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(drawableId);

                notificationManager.notify(101, notificationBuilder.build());
                // startForeground uses id 101, the same id that later updates post to, so those
                // updates restyle the foreground notification instead of adding a second one.
                startForeground(101, notificationBuilder.build());
            } else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    drawableId = getBatteryIcon(batteryLevel, true);
                } else {
                    drawableId = getBatteryIcon(batteryLevel, false);
                }
                // Below API 26 the builder is set up but startForeground is not called, so the
                // service runs without foreground status.
                notificationBuilder = new androidx.core.app.NotificationCompat.Builder(this);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(drawableId);
            }
            // Replaces the bare notification with the full panel straight away, reloading
            // preferences in the process.
            showMainNotification("Bluetooth AudioWidget Free","Bluetooth AudioWidget Free", "stating");
        }catch (Exception e){
        }
    }

    /**
     * on DESTROY.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        try {
            // Stops the scheduled battery work and drops both receivers. If a receiver was never
            // registered, the exception this raises is caught and ignored.
            batteryalarm.BatteryAlarmScheduler.cancelBatteryWork(this);
            unregisterReceiver(scoReceiver);
            unregisterReceiver(messageReceiver);
        }catch (Exception e){
        }
        NotificationManager notificationManager = (NotificationManager) getSystemService("notification");
        // Removes the ongoing notification posted under id 101.
        notificationManager.cancel(101);
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Sets the audio mode back to normal as the service ends.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        stopSelf();

        System.gc();
    }

    /**
     * on START COMMAND.
     *
     * @param intent the intent
     * @param flags the flags
     * @param startId the start id
     * @return the int
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Raises the priority of the thread running this callback, which is the service's main
        // thread.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        // Redraws the notification on every start command, so a repeated start also refreshes it.
        showMainNotification("Bluetooth AudioWidget Free",
                "Bluetooth AudioWidget Free", "stating");
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        am.setMode(AudioManager.MODE_NORMAL);
        // Listens for the mag.com.batt.message action. This receiver and the SCO receiver are
        // unregistered in onDestroy, and here before a repeated start registers new ones.
        try {
            // On the first start both fields are still null, and the exception that follows is
            // caught.
            unregisterReceiver(scoReceiver);
            unregisterReceiver(messageReceiver);
        } catch (Exception e) {
        }
        // Both receivers are given this service. The message receiver listens for the app's own
        // action and the SCO receiver for SCO audio state changes.
        messageReceiver = new MessageReceiver(this);
        IntentFilter iFilter = new IntentFilter("mag.com.batt.message");
        this.registerReceiver(messageReceiver, iFilter);
        scoReceiver = new ScoAudioReceiver(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
        registerReceiver(scoReceiver, filter);
        // START_STICKY asks the system to recreate the service after it is killed. The intent is
        // not read here, so a restart that delivers a null intent changes nothing.
        return START_STICKY;
    }

    /**
     * Rebuilds the same notification as the service when a broadcast arrives, using the outer
     * class's static fields and helpers, so it works without a service instance.
     */
    public static class BTNotificationReceiver extends BroadcastReceiver {

        /**
         * Gets the timer text.
         *
         * @param context the context
         * @return the timer text
         */
        public String getTimerText(final Context context){
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            final String txt;
            // Uses the same index-to-label mapping as the service's getTimerText: 2 gives "5
            // min.", and any unknown index gives an empty label.
            int timer = prefs.getInt("batt_time_up",0);
            switch (timer) {
                case 5:
                    txt = "30 min.";
                    break;
                case 4:
                    txt = "20 min.";
                    break;
                case 3:
                    txt = "10 min.";
                    break;
                case 2:
                    txt = "5 min.";
                    break;
                case 1:
                    txt = "3 min.";
                    break;
                case 0:
                    txt = "OFF";
                    break;
                default:
                    txt = "";
            }
            return txt;
        }
    	
        /**
         * Update notification.
         *
         * @param c the c
         * @param intent the intent
         * @param title the notification title
         * @param text the notification text
         */
        public void updateNotification(final Context c, String title, String text, Intent intent) {
            final RemoteViews views;
            // Refreshes the shared static fields first. The service reads the same fields, so this
            // also updates the state it sees.
            BluetoothWidget.loadPreferences(c);
            // Takes the package name from the context because there is no service instance here.
            views = new RemoteViews(c.getPackageName(), R.layout.notiflayout);
            views.setTextViewText(R.id.ntextWidget, headName);
            if (headsetProfile) {
                views.setViewVisibility(R.id.nimgheadset, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.nimgheadset, View.GONE);
            }
            if (a2dpProfile) {
                views.setViewVisibility(R.id.nimgphone, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.nimgphone, View.GONE);
            }

            // Unlike the service version, no unknown icon is set up front; the negative branch
            // sets it instead, so every path still assigns the battery image.
            if (batteryLevel>=0){


                views.setTextViewText(R.id.txtNotifBat, String.valueOf(batteryLevel)+"%");


                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
                    views.setImageViewResource(R.id.imgNotifBat, getBatteryIcon(batteryLevel, true));
                }else{
                    views.setImageViewResource(R.id.imgNotifBat, getBatteryIcon(batteryLevel, false));
                }
            }else{
                views.setImageViewResource(R.id.imgNotifBat, R.drawable.battery_unknown);
                views.setTextViewText(R.id.txtNotifBat, c.getString(R.string.time30));

            }
            if (connectHeadset) {
                pendingUpdate = false;
                views.setImageViewResource(R.id.nimgheadset, R.drawable.headset_on);
                views.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
            } else {
                pendingUpdate = false;
                views.setImageViewResource(R.id.nimgheadset, R.drawable.headset_off);
                // Here a disconnected headset hides the name too, but later blocks can show it
                // again; power on still makes it visible at the end.
                views.setViewVisibility(R.id.ntextWidget, View.GONE);
            }
            if (connectPhone) {
                pendingUpdate = false;
                views.setImageViewResource(R.id.nimgphone, R.drawable.headphone_on);
                views.setViewVisibility(R.id.ntextWidget, View.VISIBLE);
            } else {
                pendingUpdate = false;
                views.setImageViewResource(R.id.nimgphone, R.drawable.headphone_off);
                views.setViewVisibility(R.id.ntextWidget, View.GONE);
            }
            if (powerOn) {
                views.setImageViewResource(R.id.nimagePow, R.drawable.power_on);
                views.setViewVisibility(R.id.ntextWidget, View.VISIBLE);

            } else {
                views.setViewVisibility(R.id.nimgheadset, View.GONE);
                views.setViewVisibility(R.id.nimgphone, View.GONE);
                views.setViewVisibility(R.id.ntextWidget, View.GONE);
                // When power is off, this version also hides the whole battery area.
                views.setViewVisibility(R.id.layBat, View.GONE);
                views.setImageViewResource(R.id.nimagePow, R.drawable.power_off);
            }
            views.setTextViewText(R.id.textTimer, getTimerText(c));
            Intent phoneAction = new Intent(c, InfoWidget.class);
            phoneAction.setAction(InfoWidget.ACTION_PHONE);
            PendingIntent phonePending = PendingIntent.getBroadcast(c, 0, phoneAction, 0);
            views.setOnClickPendingIntent(R.id.nimgphone, phonePending);
            Intent headsetAction = new Intent(c, InfoWidget.class);
            headsetAction.setAction(InfoWidget.ACTION_HEADSET);
            PendingIntent headsetPending = PendingIntent.getBroadcast(c, 0, headsetAction, 0);
            views.setOnClickPendingIntent(R.id.nimgheadset, headsetPending);
            Intent powerAction = new Intent(c, InfoWidget.class);
            powerAction.setAction(InfoWidget.ACTION_POWER);
            PendingIntent powerPending = PendingIntent.getBroadcast(c, 0, powerAction, 0);
            views.setOnClickPendingIntent(R.id.nimagePow, powerPending);
            Intent  batteryAction = new Intent(c, InfoWidget.class);
            batteryAction.setAction(InfoWidget.ACTION_BATTERY);
            PendingIntent batteryPending = PendingIntent.getBroadcast(c, 0, batteryAction, 0);
            views.setOnClickPendingIntent(R.id.txtNotifBat, batteryPending);
            Intent  nameAction = new Intent(c, InfoWidget.class);
            nameAction.setAction(InfoWidget.ACTION_NAME);
            PendingIntent namePending = PendingIntent.getBroadcast(c, 0, nameAction, 0);
            views.setOnClickPendingIntent(R.id.ntextWidget, namePending);
            @SuppressLint("WrongConstant") android.app.NotificationManager notificationManager = (android.app.NotificationManager) c.getSystemService("notification");
            if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
                // A local builder is used, which leaves the service's notificationBuilder field
                // untouched.
                final androidx.core.app.NotificationCompat.Builder notificationBuilder;
                NotificationChannel notificationChannel = new NotificationChannel("btmusic", "Bluetooth AudioWidget Free",
                        NotificationManager.IMPORTANCE_LOW);
                notificationManager.createNotificationChannel(notificationChannel);
                final int drawableId;
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    drawableId = getBatteryIconOrNoBt(batteryLevel, true);
                }else{
                    drawableId = getBatteryIconOrNoBt(batteryLevel, false);
                }
                notificationBuilder = new androidx.core.app.NotificationCompat.Builder(c, "btmusic");
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(drawableId);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(text);
                androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(c);
                stackBuilder.addNextIntent(intent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(resultPendingIntent);
                notificationBuilder.setContent(views);
                notificationBuilder.setCustomBigContentView(views);
                // Posts under id 101, so it replaces the service's notification rather than adding
                // a second one.
                notificationManager.notify(101, notificationBuilder.build());
            }else{
                final androidx.core.app.NotificationCompat.Builder notificationBuilder;
                final int drawableId;
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
                    drawableId = getBatteryIconOrNoBt(batteryLevel, true);
                }else{
                    drawableId = getBatteryIconOrNoBt(batteryLevel, false);
                }
                notificationBuilder = new androidx.core.app.NotificationCompat.Builder(c);
                notificationBuilder.setOngoing(true);
                notificationBuilder.setSmallIcon(drawableId);
                notificationBuilder.setContentTitle(title);
                notificationBuilder.setContentText(text);

                androidx.core.app.TaskStackBuilder stackBuilder = androidx.core.app.TaskStackBuilder.create(c);
                stackBuilder.addNextIntent(intent);
                PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
                notificationBuilder.setContentIntent(resultPendingIntent);

                notificationBuilder.setContent(views);

                notificationBuilder.setCustomBigContentView(views);
                notificationManager.notify(101, notificationBuilder.build());
            }
            System.gc();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any broadcast that reaches this receiver redraws the notification with a fixed title
            // and text and a tap target that opens MainActivity. The incoming intent's action and
            // extras are not read.
            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.setAction("android.intent.action.MAIN");
            launchIntent.addCategory("android.intent.category.LAUNCHER");
            updateNotification(context,"1", "2", launchIntent);
        }

    }


}
