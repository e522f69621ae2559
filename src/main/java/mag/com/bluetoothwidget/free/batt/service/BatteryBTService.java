/*
 * Runs as a background Android service that reads battery levels of bonded Bluetooth devices and
 * sends them to home-screen widgets, to broadcasts and, optionally, to speech. onCreate builds one
 * BluetoothDeviceInfo per bonded device in a copy-on-write list guarded by stateLock. It then
 * requests a headset profile proxy, starts monitors for devices the manager reports connected over
 * GATT_SERVER, and schedules a PollTask. onStartCommand starts a monitor for the device carried by
 * the intent. startDeviceMonitor picks a GATT reader or a tracker source from the device's kinds
 * and starts it with a DeviceCallback, whose onValue stores the level in the shared
 * InfoWidget.devices slots, refreshes widgets, broadcasts it and may speak it.
 */
package mag.com.bluetoothwidget.free.batt.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.Process;
import android.os.SystemClock;
import android.view.View;
import android.view.WindowManager;

import androidx.core.content.ContextCompat;

import app.fragments.BluetoothDeviceUtils;

import bluetooth.BluetoothDeviceInfo;

import battery.BatterySource;
import battery.BatterySettings;
import battery.BluetoothBatteryTracker;
import battery.GattBatteryReader;
import battery.ReadCallback;
import battery.RfcommConnection;

import devicelist.DeviceInfo;

import preferences.PreferenceHelper;

import speech.SpeechTask;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import mag.com.bluetoothwidget.free.BluetoothMusic;
import mag.com.bluetoothwidget.free.BluetoothReceiver;
import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.InfoWidgetBat;
import mag.com.bluetoothwidget.free.InfoWidgetBatsmall;
import mag.com.bluetoothwidget.free.MainActivity;

public final class BatteryBTService extends Service {
    public static final UUID HEADSET_UUID           = UUID.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final UUID customUuid             = UUID.fromString("df21fe2c-2515-4fdb-8886-f12c4d67927c");
    public static final UUID genericAudioUuid       = UUID.fromString("00001203-0000-1000-8000-00805F9B34FB");
    public static final UUID A2DP_UUID              = UUID.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    public static final UUID loopbackUuid           = UUID.fromString("00001102-0000-1000-8000-00805f9b34fd");
    public static final UUID serialPortUuid         = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    public static final UUID audioSourceUuid        = UUID.fromString("00001203-0000-1000-8000-00805F9B34FB");
    public static final UUID BATTERY_UUID           = UUID.fromString("0000180F-0000-1000-8000-00805F9B34FB");

    /**
     * ParcelUuid forms of profile UUIDs; handsFreeAgParcelUuid is the one turned into
     * defaultChannel below.
     */
    public static final ParcelUuid audioSinkParcelUuid   = ParcelUuid.fromString("0000110B-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid audioSourceParcelUuid = ParcelUuid.fromString("0000110A-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid headsetParcelUuid     = ParcelUuid.fromString("00001108-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid pbapParcelUuid        = ParcelUuid.fromString("00001112-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid handsFreeAgParcelUuid = ParcelUuid.fromString("0000111E-0000-1000-8000-00805F9B34FB");
    public static final ParcelUuid handsFreeParcelUuid   = ParcelUuid.fromString("0000111F-0000-1000-8000-00805F9B34FB");

    /** RFCOMM services read for the battery: hands-free AT commands, vendor buds packets, serial port packets. */
    public static final UUID defaultChannel  = handsFreeAgParcelUuid.getUuid();
    public static final UUID budsChannel     = customUuid;
    public static final UUID fallbackChannel = serialPortUuid;

    public static WindowManager twsWindowManager = null;
    public static WindowManager budsWindowManager = null;
    public static WindowManager windowManager = null;
    public static View twsWidgetView = null;

    /**
     * Set to the last device passed to startDeviceMonitor or connectGattDevice; being static, it
     * is shared by every instance of the service.
     */
    private static BluetoothDevice currentDevice;
    /**
     * The same id is used for notify, startForeground and clearNotification, so a single cancel
     * removes the foreground notice.
     */
    private static final int NOTIFICATION_ID = 456154;
    /**
     * Guards additions to deviceList and the state changes made by startDeviceMonitor and onError;
     * being reentrant, it lets a thread holding the write lock take the read or write lock again,
     * which the nested calls here rely on.
     */
    private final ReadWriteLock stateLock = new ReentrantReadWriteLock();
    /**
     * Null until initDevices runs; holds BluetoothDeviceInfo entries in a raw List.
     */
    private volatile List deviceList;
    /**
     * Set asynchronously by ProfileListener.onServiceConnected; closed in refreshProfileProxies
     * and onDestroy.
     */
    public BluetoothProfile profileProxy;
    private ScheduledThreadPoolExecutor pollExecutor;
    /**
     * Written by every DeviceCallback constructor with the service passed in; callbacks reach
     * stateLock and startDeviceMonitor through it.
     */
    BatteryBTService owner;
    private BatterySettings deviceSettings;
    /**
     * uiHandler and progressTimeout are created in onProgress and read by cancelProgressTimeout.
     */
    Handler uiHandler = null;
    Runnable progressTimeout = null;

    private BluetoothManager getBluetoothManager() {
        return (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
    }

    /**
     * Returns the entry for device, creating and appending one when none matches. It first scans
     * under the read lock and returns a match. Otherwise it releases that lock and takes the write
     * lock, because ReentrantReadWriteLock blocks a thread that tries to upgrade a read lock it
     * holds. The contains check is repeated because another thread may add the device between the
     * two locks. A newly added device is marked ignored when its address is in the ignored set.
     */
    private BluetoothDeviceInfo getDeviceState(BluetoothDevice device) {
        stateLock.readLock().lock();
        for (Iterator iterator = deviceList.iterator(); iterator.hasNext();) {
            BluetoothDeviceInfo info = (BluetoothDeviceInfo) iterator.next();
            if (device.equals(info.getDevice())) {
                stateLock.readLock().unlock();
                return info;
            }
        }
        stateLock.readLock().unlock();
        stateLock.writeLock().lock();
        BluetoothDeviceInfo state = null;
        try {
            state = new BluetoothDeviceInfo(device);
            // Equality here is BluetoothDeviceInfo's own; on a match the existing entry is
            // returned instead of the new object.
            if (!deviceList.contains(state)) {
                deviceList.add(state);
                //check ignore list
                Set<String> ignores = deviceSettings.getIgnoredDevices();
                if (ignores.contains(device.getAddress())) {
                    state.setIgnored(true);
                }
            } else {
                state = (BluetoothDeviceInfo) deviceList.get(deviceList.indexOf(state));
            }
        } finally {
            stateLock.writeLock().unlock();
        }
        return state;
    }

    //create an instance of the strategies for A2DP, Headset
    private BatterySource createSecondaryHelper(BluetoothDeviceInfo state) {
        // Each call builds a new tracker with a new DeviceCallback; the device itself is supplied
        // later through start(state).
        return new BluetoothBatteryTracker(getApplicationContext(),
                new DeviceCallback(this), false);
    }
    //create an instance of the GATT strategy
    private BatterySource createPrimaryHelper(BluetoothDeviceInfo state) {
        // Each call builds a new GATT reader with its own DeviceCallback.
        return new GattBatteryReader(getApplicationContext(), new DeviceCallback(this));
    }

    /**
     * Stops the device's previous Timer, if any, before startDeviceMonitor replaces it; purge
     * drops the cancelled tasks from its queue.
     */
    private void cancelTimer(BluetoothDeviceInfo state) {
        Timer timer = state.getTimer();
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Closes the current proxy under both A2DP and HEADSET, then asks for a new HEADSET proxy. The
     * proxy arrives later in ProfileListener.onServiceConnected. Exceptions in either step are
     * dropped so that initialisation goes on.
     */
    private void refreshProfileProxies(BluetoothManager btManager)
    {
        //close existing proxies
        try {
            if (profileProxy != null)  {
                btManager.getAdapter().closeProfileProxy(BluetoothProfile.A2DP, profileProxy);
                btManager.getAdapter().closeProfileProxy(BluetoothProfile.HEADSET, profileProxy);
            }
        } catch (Exception e) {
        }
        //get proxies
        try{
            btManager.getAdapter().getProfileProxy(this, new ProfileListener(this), BluetoothProfile.HEADSET);
        }catch (Exception e) {
        }
    }




    /**
     * Periodic task run by pollExecutor every sync-frequency minutes; it keeps the service so it
     * can reach deviceList and startDeviceMonitor.
     */
    static class PollTask implements Runnable {
        final BatteryBTService service;

        PollTask(BatteryBTService service) {
            this.service = service;
        }

        @Override
        public void run() {
            // This runs on the poll thread and iterates deviceList without taking stateLock; the
            // list is copy-on-write, so this walks a snapshot while callback threads add devices. A
            // device is started if it is connected or its poll is due.
            for (Iterator iterator = service.deviceList.iterator(); iterator.hasNext();) {
                BluetoothDeviceInfo state = (BluetoothDeviceInfo) iterator.next();
                if (state.isConnected() || state.isPollDue()) {
                    // startDeviceMonitor skips a device that is already active or pending, so a
                    // poll that overlaps a running read does nothing for that device.
                    service.startDeviceMonitor(state.getDevice());
                }
            }

        }
    }

    /**
     * Starts one battery read for device unless one is already active or pending. Under the write
     * lock it sets state 5, level -1 and busy, then picks a source. Headset, audio sink and
     * serial-port devices get the tracker and GATT devices the GATT reader, tested in that order,
     * so a device of several kinds uses the tracker. With a source, the old timer is replaced and
     * the source is started. With none, state returns to 0 and busy is cleared. Any Throwable
     * releases the write lock and is dropped.
     */
    private void startDeviceMonitor(BluetoothDevice device) {
        //save current device
        currentDevice = device;

        BluetoothDeviceInfo deviceInfo = getDeviceState(device);
        // This test runs before the lock is taken; the isActive test inside the lock repeats that
        // part for threads that got past it at the same time.
        if (deviceInfo.isActive() || deviceInfo.isPending()) {
            return;
        }
        try {
            stateLock.writeLock().lock();
            if (!deviceInfo.isActive()) {
                deviceInfo.setState(5);
                deviceInfo.setLevel(-1);
                deviceInfo.setBusy(true);
                BatterySource batterySource = null;
                if (deviceInfo.isHeadset()) {
                    batterySource = createSecondaryHelper(deviceInfo);
                }
                else if (deviceInfo.isAudioSink()) {
                    batterySource = createSecondaryHelper(deviceInfo);
                }
                else if (deviceInfo.isSerialPort()) {
                    batterySource = createSecondaryHelper(deviceInfo);
                }
                else if (deviceInfo.isGatt()) {
                    batterySource = createPrimaryHelper(deviceInfo);
                }
                if (batterySource != null) {
                    cancelTimer(deviceInfo);
                    Timer timer = new Timer();
                    deviceInfo.setTimer(timer);
                    // The write lock is taken a second time here, which the owning thread may do.
                    // Each branch below releases it once, leaving the outer hold to be released at
                    // the end of the method.
                    if (deviceInfo.isActive()) {
                        stateLock.writeLock().lock();
                        try {
                            if (deviceInfo.isActive()) {
                                batterySource.stop(deviceInfo);
                            }
                            stateLock.writeLock().unlock();
                        } catch (Throwable e) {
                            stateLock.writeLock().unlock();
                        }
                    }
                    // Results come back through the source's DeviceCallback: onProgress, onValue
                    // or onError.
                    batterySource.start(deviceInfo);
                } else {
                    deviceInfo.setState(0);
                    deviceInfo.setBusy(false);
                }
            }
            stateLock.writeLock().unlock();
        } catch (Throwable e) {
            stateLock.writeLock().unlock();
        }
    }

    /**
     * Opens a GATT client to device with autoConnect off so that gattCallback can discover
     * services and start a monitor. From API level S on, the LE transport is requested explicitly;
     * earlier levels use the default transport. Any exception is dropped.
     */
    private void connectGattDevice(BluetoothDevice device) {
        //save current device
        currentDevice = device;
        //use BluetoothGattCallback to send connection event
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                device.connectGatt(this, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            } else {
                device.connectGatt(this, false, gattCallback);
            }
        } catch (Exception e) {
        }
    }



    /**
     * Builds the device list once, testing for null both before and inside the write lock, while
     * deviceSettings is rebuilt on every call. Still holding the lock, it enables the adapter and
     * adds every bonded device, marking it ignored or calling markLesm when its address is in the
     * matching settings set. It then refreshes proxies, starts monitors for connected devices and
     * schedules polling. The nested calls take stateLock again, which works because this thread
     * already owns the write lock.
     */
    private void initDevices() {
        deviceSettings = new BatterySettings(getApplicationContext() );
        if (deviceList == null)
        {
            try {
                stateLock.writeLock().lock();
                if (deviceList == null)
                {
                    BluetoothManager btm = getBluetoothManager();
                    btm.getAdapter().enable();
                    // Copy-on-write lets PollTask iterate without the lock while other threads
                    // append devices.
                    deviceList = new CopyOnWriteArrayList<BluetoothDeviceInfo>();
                    Set<String> ignoreList = deviceSettings.getIgnoredDevices();
                    Set<String> lesmList   = deviceSettings.getLesmDevices();
                    Set<BluetoothDevice> bonded = btm.getAdapter().getBondedDevices();
                    for (BluetoothDevice dev : bonded) {
                        BluetoothDeviceInfo state = new BluetoothDeviceInfo(dev);
                        deviceList.add(state);
                        if (ignoreList.contains(dev.getAddress())) {
                            state.setIgnored(true);
                        }
                        if (lesmList.contains(dev.getAddress())) {
                            state.markLesm();
                        }
                    }
                    refreshProfileProxies(btm);
                    //noinspection MissingPermission
                    connectConnectedDevices(btm);
                    schedulePolling();
                }
                stateLock.writeLock().unlock();
            } catch (Throwable e) {
                stateLock.writeLock().unlock();
            }
        }
    }
    /**
     * Marks each device the manager reports connected on GATT_SERVER as connected and ready, then
     * starts a monitor for it; a device that isn't bonded gets a new entry through getDeviceState.
     */
    private void connectConnectedDevices(BluetoothManager btm) {
        List<BluetoothDevice> alreadyConnected = btm.getConnectedDevices(BluetoothProfile.GATT_SERVER);
        for (BluetoothDevice dev : alreadyConnected )
        {
            //create monitor for any active devices
            BluetoothDeviceInfo info = getDeviceState(dev);
            info.setConnected(true);
            info.setReady(true);
            startDeviceMonitor(dev);
        }
    }

    /**
     * Replaces any previous executor with a one-thread scheduler that runs PollTask every
     * getSyncFrequency() minutes, the first run after one period. With a frequency of 15, polls
     * run at 15, 30, 45 minutes and so on. A frequency of zero or less shuts the old executor down
     * and schedules nothing.
     */
    private void schedulePolling() {
        if (pollExecutor != null)
            pollExecutor.shutdown();;
        if (deviceSettings.getSyncFrequency() > 0) {
            pollExecutor = (ScheduledThreadPoolExecutor) Executors.newScheduledThreadPool(1);
            pollExecutor.scheduleAtFixedRate(new PollTask(this), deviceSettings.getSyncFrequency(), deviceSettings.getSyncFrequency(), TimeUnit.MINUTES);
        }
    }

    /**
     * One callback object serves every connectGattDevice call; each callback gets the device from
     * its own gatt handle.
     */
    BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);
            // A connection change with a non-success status closes the client without discovery.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothGatt.STATE_CONNECTED) {
                    // The flow continues in onServicesDiscovered, which closes this client.
                    gatt.discoverServices();
                } else if (newState == BluetoothGatt.STATE_DISCONNECTED) {
                    gatt.close();
                }
            } else {
                gatt.close();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            // A failed discovery skips the monitor and only closes the client below.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                // The device is resolved through gatt.getDevice(), the device this connection was
                // made for, even when another device was started since.
                BluetoothDeviceInfo info = getDeviceState(gatt.getDevice());
                //set device as ready for reading battery
                if(info != null) {
                    info.setReady(true);
                    info.setConnected(true);
                    // startDeviceMonitor ignores this if the device is already active or pending.
                    startDeviceMonitor(gatt.getDevice());
                }
            }
            // This connection only discovers the services; the battery source makes its own.
            gatt.close();
        }
    };
    /**
     * Builds device state first, then clears desktopFlag, cancels any discovery in progress and
     * removes the notification. Without the BLUETOOTH_SCAN grant it returns early, and the
     * notification clear at the end is skipped.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        initDevices();
        MainActivity.desktopFlag = false;

        try {
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

            if (ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            mBluetoothAdapter.cancelDiscovery();

        } catch (Exception e) {

        }
        clearNotification(this, NOTIFICATION_ID);

    }
    /**
     * Closes the headset proxy and clears the field, stops polling, then cancels the notification
     * and leaves the foreground state.
     */
    @Override
    public void onDestroy() {
        try {
            if (profileProxy != null)  {
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                adapter.closeProfileProxy(BluetoothProfile.HEADSET, profileProxy);
            }
            profileProxy = null;
        } catch (Exception e) {

        }
        if (pollExecutor != null)
            pollExecutor.shutdown();
        super.onDestroy();
        clearNotification(this, NOTIFICATION_ID);
        stopSelf();
    }

    /**
     * Acts only when the intent carries a BluetoothDevice extra. From API level O it creates the
     * low-importance channel, posts the notification and moves the service to the foreground, with
     * the connected-device type from Q on. A device flagged new is first connected over GATT, then
     * a monitor starts. The notification is cleared before START_STICKY is returned, so foreground
     * state lasts only while the read is being started. An exception, such as a null intent,
     * returns START_STICKY without clearing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = null;
        try {
            BluetoothDevice device = intent.getParcelableExtra("device.extra");
            if(device != null)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                    nm.createNotificationChannel(new NotificationChannel("battery.channel.level", "Bluetooth_Battery", NotificationManager.IMPORTANCE_LOW));
                    builder = new Notification.Builder(this, "battery.channel.level")
                            .setAutoCancel(false).setSmallIcon(mag.com.bluetoothwidget.free.R.drawable.indicator_battery_0)
                            .setShowWhen(false);
                    builder.setChannelId("battery.channel.level");
                    nm.notify(NOTIFICATION_ID, builder.build());
                }
                // builder is non-null here because it was built under the same API level test;
                // below O no notification is posted.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
                        {
                            startForeground( NOTIFICATION_ID, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
                        }
                        else {
                            startForeground( NOTIFICATION_ID, builder.build());
                        };
                    }catch (Exception e) {
                    }

                }

                //check if new device just connected
                if (intent.getBooleanExtra("device.new", false)) {
                    // The GATT path may reach startDeviceMonitor again after discovery; the active
                    // or pending test there keeps the device from being started twice.
                    connectGattDevice(device);
                }
                //begin monitor
                startDeviceMonitor(device);
            }
        }catch (Exception e){
            return START_STICKY;
        }
        clearNotification(this, NOTIFICATION_ID);
        return START_STICKY;
    }

    @Override
    public ComponentName startForegroundService(Intent service) {
        return super.startForegroundService(service);
    }

    /**
     * Cancels the notification id through servicecontext and leaves the foreground state, then
     * sleeps 100 ms on the caller's thread; below API level O it does nothing. The parameter hides
     * the field of the same name.
     */
    public void clearNotification(Context servicecontext, int NOTIFICATION_ID) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationManager nm = (NotificationManager) servicecontext.getSystemService(Context.NOTIFICATION_SERVICE);
                nm.cancel(NOTIFICATION_ID);
                stopForeground(true);
                SystemClock.sleep(100);
            }
        } catch (Exception e) {
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Receives the headset proxy requested in refreshProfileProxies; service and the outer
     * instance are used side by side.
     */
    class ProfileListener implements BluetoothProfile.ServiceListener {
        final BatteryBTService service;

        ProfileListener(BatteryBTService service)
        {
            this.service = service;
        }
        @Override
        public void onServiceDisconnected(int profile) {
            // The stored proxy is closed as a headset proxy whatever profile is reported.
            if (profileProxy != null) {
                BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
                bta.closeProfileProxy(BluetoothProfile.HEADSET, profileProxy);
            }
        }
        @Override
        public void onServiceConnected(int profile, BluetoothProfile proxy) {
            // Each device the headset proxy reports connected gets an entry marked connected and a
            // monitor start.
            profileProxy = proxy;
            //noinspection MissingPermission
            List<BluetoothDevice> deviceList = proxy.getConnectedDevices();
            for (Iterator iterator = deviceList.iterator(); iterator.hasNext();) {
                BluetoothDevice device= (BluetoothDevice) iterator.next();
                BluetoothDeviceInfo state = service.getDeviceState(device);
                state.setConnected(true);
                service.startDeviceMonitor(device);
            }
        }
    }



    /**
     * Receives results from one battery source for any device. Its methods run on the thread the
     * source calls them from, so widget updates, broadcasts and sleeps happen on that thread.
     */
    class DeviceCallback implements ReadCallback {
        DeviceCallback(BatteryBTService service) {
            // setThreadPriority acts on the calling thread, which is the one building the callback
            // inside startDeviceMonitor, not the source's thread.
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            owner = service;
        }

        /**
         * Returns the slot index, or -1 when every slot holds another address or a
         * RuntimeException occurs. The slot holding the device's address wins; only without one is
         * the first null slot claimed. For example, with [A, null, B], a lookup for B returns 2.
         */
        private int indexForDevice(Context context, BluetoothDevice device) {
            try {
                if (InfoWidget.devices == null) {
                    // Fills InfoWidget.devices when it is still null, so the loops below have
                    // slots to scan.
                    BluetoothDeviceUtils.loadState(context);
                }
                for (int i = 0; i < InfoWidget.devices.length; i++)
                    if (InfoWidget.devices[i] != null && device.getAddress().equals(InfoWidget.devices[i].address)) return i;
                for(int i = 0, m = InfoWidget.devices.length; i < m; i++) {

                    if (InfoWidget.devices[i] == null) {

                        // Claims the slot in the shared array so that later lookups find the
                        // device by address.
                        InfoWidget.devices[i] = new DeviceInfo();
                        InfoWidget.devices[i].address = device.getAddress();
                        InfoWidget.devices[i].name = device.getName();

                        return i;
                    }
                    if (InfoWidget.devices[i].address != null && InfoWidget.devices[i].address.equals(device.getAddress())) {
                        return i;
                    }
                }
            }catch (RuntimeException e) {
            }
            return -1;
        }
        @Override
        public void onComplete(BluetoothDeviceInfo state) {
        }

        @Override
        public void onError(BluetoothDeviceInfo state, int error) {
            owner.stateLock.writeLock().lock();
            try {
                state.setLevel(-1);
                state.setState(0);
                state.setBusy(false);
                if (error == 3 || error == 5 || error == 4) {
                    state.setReady(false);
                    owner.startDeviceMonitor(state.getDevice());
                }
                else if(error == 0)
                {
                    cancelProgressTimeout();
                }
                owner.stateLock.writeLock().unlock();
            } catch (Throwable e) {
                owner.stateLock.writeLock().unlock();
            }
        }

        @Override
        public void onValue(BluetoothDeviceInfo state, int value) {
            SharedPreferences sharedPref = PreferenceHelper.getPreferences(getApplicationContext());

            // When index is -1 the slot write below throws and is ignored, the timestamp is
            // skipped and the broadcasts carry posic_dev -1.
            int index = indexForDevice(getApplicationContext(), state.getDevice());
            //actualizo info
            try {
                if (InfoWidget.devices == null) {
                    BluetoothDeviceUtils.refreshDevices(getApplicationContext());
                }
                if (InfoWidget.devices[index] == null) {
                    BluetoothDeviceUtils.loadState(getApplicationContext());
                }
                InfoWidget.devices[index].batteryLevel = value;
            } catch (Exception ignored) {
            }
            Calendar c = Calendar.getInstance();
            // Only the time of day is stored, so two checks on different days with the same clock
            // time look alike.
            SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss");
            String formattedDate = df.format(c.getTime());
            if (index >= 0) InfoWidget.devices[index].timeCheck = formattedDate;
            InfoWidget.updateWidget(getApplicationContext(), InfoWidget.position, false, "onValue");
            InfoWidgetBat.updateWidgets(getApplicationContext());
            InfoWidgetBatsmall.updateWidgets(getApplicationContext());
            BluetoothMusic.ready = false;
            MainActivity.desktopFlag = false;
            Intent messageIntent = new Intent("mag.com.batt.message");
            try {
                messageIntent.putExtra("btMessage", 7576);
                messageIntent.putExtra("level", value);
                messageIntent.putExtra("posic_dev", index);
                sendBroadcast(messageIntent); } catch (Exception ignored) {}
            Intent levelIntent = new Intent("mag.com.battery.level");
            try {
                levelIntent.putExtra("btMessage", 7576);
                levelIntent.putExtra("level", value);
                levelIntent.putExtra("posic_dev", index);
                sendBroadcast(levelIntent); } catch (Exception ignored) {}
            SpeechTask.speaking=true;

            boolean switchspeak = sharedPref.getBoolean("switchspeak", false);
            int speaklevel = sharedPref.getInt("speakLevel", 100);

            // a pending receiver request speaks regardless of the configured level
            if(BluetoothReceiver.forceSpeak) {
                // The flag is cleared as it is read, so one request raises the limit to 100 for a
                // single reading.
                BluetoothReceiver.forceSpeak = false;
                speaklevel = 100;
            }

            boolean shouldSpeak = value <= speaklevel;
            shouldSpeak &= switchspeak;
            if (shouldSpeak) {
                // canSpeak can still veto speech even when the level and switch allow it.
                if(BluetoothMusic.canSpeak(getApplicationContext(), 0)) {
                    SpeechTask speech = new SpeechTask();
                    speech.setup(getApplicationContext(), value);
                    speech.execute();
                }
                clearNotification(getApplicationContext(), NOTIFICATION_ID);
            }   else {
                clearNotification(getApplicationContext(), NOTIFICATION_ID);
                stopSelf();
            }

        }

        @Override
        public void onProgress(BluetoothDeviceInfo state, int value) {
            state.setState(value);
            int index = indexForDevice(getApplicationContext(), state.getDevice());
            if (MainActivity.desktopFlag == false) {
                MainActivity.desktopFlag = true;
                // Call the Handler post method on the main thread
                Looper uiLooper = Looper.getMainLooper();
                uiHandler = new Handler(uiLooper);
                // index is captured from the progress update that armed the timeout. When the
                // timeout fires, it broadcasts progress -1 and resets the RfcommConnection flags.
                progressTimeout = new Runnable() {
                    @Override
                    public void run() {
                        // If onValue has already cleared the flag, the timeout does nothing.
                        if (MainActivity.desktopFlag) {
                            MainActivity.desktopFlag = false;
                            RfcommConnection.ready = true;
                            try {
                                Intent intent = new Intent("mag.com.batt.message");
                                intent.putExtra("btMessage", 7577);
                                intent.putExtra("progress", -1);
                                intent.putExtra("posic_dev", index);
                                sendBroadcast(intent); } catch (Exception ignored) {}

                            try {
                                Intent levelIntent = new Intent("mag.com.battery.level");
                                levelIntent.putExtra("btMessage", 7577);
                                levelIntent.putExtra("progress", -1);
                                levelIntent.putExtra("posic_dev", index);
                                sendBroadcast(levelIntent);
                                RfcommConnection.binaryMode = false;
                                RfcommConnection.fallbackPending = false;
                            } catch (Exception ignored) {}
                        }

                    }
                };
                // The delay is in milliseconds, so the timeout fires ten seconds after the first
                // progress update.
                uiHandler.postDelayed(progressTimeout, 10000L);
            }
            Intent intent = new Intent("mag.com.batt.message");
            try {
                intent.putExtra("btMessage", 7577);
                intent.putExtra("progress", value);
                intent.putExtra("posic_dev", index);
                sendBroadcast(intent);
            } catch (Exception ignored) {}
            // This blocks the source's calling thread for 50 ms between the two sends.
            SystemClock.sleep(50);
            Intent levelIntent = new Intent("mag.com.battery.level");
            try {
                levelIntent.putExtra("btMessage", 7577);
                levelIntent.putExtra("progress", value);
                levelIntent.putExtra("posic_dev", index);
                sendBroadcast(levelIntent);
            } catch (Exception ignored) {}
        }
        /**
         * uiHandler and progressTimeout are set by the first onProgress after desktopFlag is cleared.
         */
        public void cancelProgressTimeout() {
            uiHandler.removeCallbacks(progressTimeout);
        }

    }

}
