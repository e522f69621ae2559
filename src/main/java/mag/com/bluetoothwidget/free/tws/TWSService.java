/*
 * Runs as a foreground service that keeps a low-power BLE scan open and picks out nearby
 * advertisements that carry manufacturer data for company ID 0x4c and have a strong enough signal.
 * It turns them into left, right and case battery levels with charging flags. The bytes are read
 * in either a hex-nibble layout or a raw-byte layout, chosen by the stored airMode setting or by
 * the device's service UUIDs. Each parsed result goes out as an in-package "mag.com.battery.tws"
 * broadcast and is also shown in a custom-view notification with ID 456417, the same ID as the
 * foreground notification. A receiver for adapter state and ACL events stops or restarts the scan,
 * and static MainActivity flags decide when the TwsWin popup opens. Every setScanning call reposts
 * a 3.5 second timeout that broadcasts all-zero levels from a new thread.
 */
package mag.com.bluetoothwidget.free.tws;

import preferences.PreferenceHelper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.widget.RemoteViews;
import android.widget.Toast;

import compat.ChannelFactory;

import app.fragments.NotificationFactory;
import app.fragments.NotificationSupport;
import app.fragments.ToastMessage;

import devicenames.BluetoothDeviceNames;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;

/**
 * Lint's missing-permission check is turned off for the whole class; most Bluetooth calls sit
 * inside catch blocks that swallow any exception they throw.
 */
@SuppressLint("MissingPermission")
public class TWSService extends Service
{
    /**
     * Upper-case lookup table for bytesToHex, indexed by a nibble value from 0 to 15.
     */
    private final char[] hexDigits = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    /**
     * Unregistered in onDestroy only when it is non-null.
     */
    BroadcastReceiver secondaryReceiver;

    /**
     * Built with the no-argument constructor, so it posts to the looper of the thread that creates
     * the service; it carries only scanTimeoutRunnable.
     */
    private final Handler handler = new Handler();
    public boolean active = true;
    private ScanCallback scanCallback = null;
    private BluetoothAdapter.LeScanCallback leScanCallback;
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Raw byte 15 of the raw-byte layout; the nibble layout never writes it, so there it keeps its
     * last value (0 before any raw-byte result).
     */
    int caseFlags = 0;
    /**
     * Battery percentages from the latest accepted advertisement; in the nibble layout 127 marks
     * an unknown level, and the notification shows 127 as "?".
     */
    int leftLevel = 0;
    int rightLevel = 0;
    int caseLevel = 0;
    /**
     * Copy of data[1] read as a signed byte, so any value from 0x80 up is negative and fails the
     * length check.
     */
    int dataLength;
    boolean leftCharging = false;
    boolean rightCharging = false;
    boolean caseCharging = false;
    boolean caseConnected = false;
    /**
     * Set by postBroadcast and cleared by BroadcastSender.run on the worker thread.
     */
    boolean updatePending = false;


    /**
     * Three-slot ring buffer for averageRssi; a slot holding 0 counts as empty.
     */
    int[] rssiSamples = new int[3];
    int rssiIndex = 0;
    /**
     * Lets at most one delayed "Pairing" toast be pending while a device reports BOND_BONDING.
     */
    boolean pairingAllowed = true;

    NotificationChannel notificationChannel;
    /**
     * Value of the "startLEService" preference as of the last loadSettings call, false before any
     * call; both scan-result handling and the receiver's restarts depend on it.
     */
    boolean leServiceEnabled = false;

    /**
     * Fires 3500 ms after the most recent setScanning call and sends the all-zero broadcast; scan
     * results do not push it back.
     */
    Runnable scanTimeoutRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            postBroadcast(TWSService.this, 20);
        }
    };
    private boolean bonded = false;
    /**
     * True for 2500 ms after an auto-pair attempt, and every scan result is ignored while it is
     * set.
     */
    private boolean pairingCooldown = false;
    private final byte[] emptyBytes = null;
    private boolean airPodsMode = false;
    private boolean autoPair = false;
    private boolean popUpWindow = true;
    private boolean notifyEnabled = true;
    /**
     * 0 picks the layout from the device's UUIDs, 1 forces the raw-byte layout, 2 forces the
     * nibble layout; any other value keeps the previous airPodsMode.
     */
    private int airMode = 0;

    /**
     * Set in onStartCommand and cleared in onDestroy.
     */
    public static boolean serviceRunning;
    /**
     * Cleared when the TwsWin popup is launched from a scan result.
     */
    public static boolean popupAllowed = true;

    /**
     * Ends classic discovery and the LE scan, then zeroes the three levels. Because it goes
     * through setScanning, the scan timeout is posted again and an all-zero broadcast follows 3.5
     * s later unless it is removed, as onDestroy does.
     */
    private void stopScanning()
    {
        if (bluetoothAdapter != null)
        {
            try
            {
                if (bluetoothAdapter.isDiscovering())
                {
                    bluetoothAdapter.cancelDiscovery();
                }
            }
            catch (Exception e)
            {
            }
        }
        try
        {
            // Both branches disable scanning the same way on every SDK level.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                setScanning(false);
            }
            else
            {
                setScanning(false);
            }
            // If no adapter has been stored yet, setScanning throws before this point and the
            // exception is swallowed, so the levels are not reset, although the timeout has
            // already been posted.
            rightLevel = 0;
            leftLevel = 0;
            caseLevel = 0;
        }
        catch (Exception ignored)
        {
        }
    }

    /**
     * Writes two characters per byte, high nibble first, so the string is twice the array length.
     * For example, byte -89 becomes 167 through the & 0xFF mask and is written as "A7".
     */
    private String bytesToHex(byte[] bytes)
    {
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexDigits[v >>> 4];
            hexChars[j * 2 + 1] = hexDigits[v & 0xF];
        }
        return new String(hexChars);
    }

    // Tests bit 1 of the status nibble at hex position 10
    private boolean isSwapped(String dataString)
    {

        // Hex position 10 is the high nibble of byte 5. Adding 0x10 always gives a five-digit
        // binary string, so charAt(3) is the bit worth 2. Example: nibble 5 gives 21, or "10101";
        // charAt(3) is '0', so the method returns true. A string shorter than 11 characters throws
        // here.
        int flags = Integer.parseInt("" + dataString.charAt(10), 16);
        String binMaskStr = Integer.toString(flags + 0x10, 2);

        return binMaskStr.charAt(3) == '0';

    }

    /**
     * Returns the integer mean of the last three readings and truncates toward zero. On the first
     * call, every empty slot is filled with the reading so the average starts at that value.
     * Example: -50 fills all slots and returns -50; then -62 goes into slot 1, giving (-50 - 62 -
     * 50) / 3 = -54. A reading of exactly 0 looks like an empty slot.
     */
    public int averageRssi(int rssi)
    {
        for (int i = 0; i < 3; i++)
        {
            if (rssiSamples[i] == 0)
            {
                rssiSamples[i] = rssi;
            }
        }
        // Writes the newest reading over the oldest one and advances the index from 2 back to 0.
        rssiSamples[rssiIndex] = rssi;
        rssiIndex++;
        if (rssiIndex > 2)
        {
            rssiIndex = 0;
        }
        return (rssiSamples[0] + rssiSamples[1] + rssiSamples[2]) / 3;
    }

    /**
     * Checks the UUIDs the system has cached for the device against two fixed UUIDs and returns
     * true on the first match. It does not trigger service discovery, so a device whose UUIDs are
     * not yet known reads as no match.
     */
    private boolean isAirPodsDevice(BluetoothDevice device)
    {
        ParcelUuid pu1 = ParcelUuid.fromString("74ec2172-0bad-4d01-8f77-997b2be0722a");
        ParcelUuid pu2 = ParcelUuid.fromString("2a72e02b-7b99-778f-014d-ad0b7221ec74");
        // get list of device UUIDs
        ParcelUuid[] uuids = device.getUuids();
        // no UUIDs known for this device
        if (uuids == null)
        {
            return false;
        }

        ParcelUuid[] searchUuids = new ParcelUuid[2];
        searchUuids[0] = pu1;
        searchUuids[1] = pu2;

        // check if any of the supplied uuids match
        for (ParcelUuid uuid : uuids)
        {
            for (int index = 0; index < 2; index++)
            {
                if (uuid.equals(searchUuids[index]))
                {
                    return true;
                }
            }
        }
        // no matches
        return false;
    }

    /**
     * Reads five preferences with their defaults. It runs from setScanning, from each scan result
     * and from showNotification, so changed settings take effect on the next result without
     * restarting the service.
     */
    private void loadSettings(Context activity)
    {
        SharedPreferences sp = PreferenceHelper.getPreferences(activity);
        airMode = sp.getInt("modeAir", 0);
        autoPair = sp.getBoolean("auto_Pair", false);
        popUpWindow = sp.getBoolean("pop_upWin", true);
        notifyEnabled = sp.getBoolean("notifShow", true);
        leServiceEnabled = sp.getBoolean("startLEService", false);
    }

    /**
     * Looks up createBond by name through reflection and invokes it with no arguments; any failure
     * is swallowed, so the caller cannot tell whether bonding started.
     */
    private void pairDevice(BluetoothDevice device)
    {
        try
        {
            Method method = device.getClass().getMethod("createBond", (Class[]) null);
            method.setAccessible(true);
            method.invoke(device, (Object[]) null);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Starts or stops the LE scan with a fresh callback. The timeout is removed before it is
     * posted so that only one is ever pending, and settings are reloaded so the callback starts
     * with current values.
     */
    private void setScanning(boolean enable)
    {
        handler.removeCallbacks(scanTimeoutRunnable);

        handler.postDelayed(scanTimeoutRunnable, 3500);
        loadSettings(this);

        // The platform returns null here while Bluetooth is off; the start and stop calls below
        // are then caught and ignored.
        BluetoothLeScanner scanner = bluetoothAdapter.getBluetoothLeScanner();

        if (enable)
        {
            // The field is replaced before the stop below, so that stop targets the new callback.
            // A scan started with an earlier callback is ended by the setScanning(false) that
            // onStartCommand and the state receiver run before they start scanning again.
            scanCallback = null;

            scanCallback = new ScanCallback()
            {
                @Override
                public void onBatchScanResults(List results)
                {
                    super.onBatchScanResults(results);
                    scanCallback.notify();
                }

                @Override
                public void onScanFailed(int errorCode)
                {
                    super.onScanFailed(errorCode);
                }

                @Override
                public void onScanResult(int callbackType, ScanResult result)
                {
                    super.onScanResult(callbackType, result);
                    // Results are dropped while the LE feature is off or during the 2.5 s after an
                    // auto-pair attempt.
                    if (!leServiceEnabled || pairingCooldown)
                    {
                        return;
                    }
                    if (getApplicationContext() == null)
                    {
                        return;
                    }
                    loadSettings(getApplicationContext());
                    String name = result.getScanRecord().getDeviceName();
                    byte[] data;
                    try
                    {
                        // When data is null the short-circuit skips averageRssi, so only
                        // advertisements that carry this manufacturer record enter the RSSI
                        // buffer. A result passes only if both the running average and this
                        // reading are at least -56 dBm.
                        data = result.getScanRecord().getManufacturerSpecificData(0x4c);
                        if (data == null || averageRssi(result.getRssi()) < -56 || result.getRssi() < -56)
                        {
                            return;
                        }
                        // The popup opens only when the setting is on, MainActivity is not
                        // created, needsReload is false and isResumed is true. Setting needsReload
                        // stops repeat launches until a case-off flag or an ACL disconnect clears
                        // it. NEW_TASK is needed to start an activity from a service context.
                        if (popUpWindow && !MainActivity.needsReload & !MainActivity.isCreated & MainActivity.isResumed)
                        {
                            MainActivity.needsReload = true;
                            popupAllowed = false;
                            Intent intent = new Intent(getApplicationContext(), TwsWin.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(intent);
                        }
                    }
                    catch (Exception e)
                    {
                        return;
                    }

                    // Chooses the layout per result, so with airMode 0 the choice can change from
                    // one device to the next.
                    if (airMode == 0)
                    {
                        airPodsMode = isAirPodsDevice(result.getDevice());
                    }
                    else if (airMode == 1)
                    {
                        airPodsMode = false;
                    }
                    else if (airMode == 2)
                    {
                        airPodsMode = true;
                    }
                    if (airPodsMode)
                    {
                        airPodsMode = true;
                        try
                        {
                            // The same manufacturer record is read again and turned into hex, so
                            // the character positions below count nibbles: position 12 is the high
                            // nibble of byte 6.
                            String hexData = bytesToHex(result.getScanRecord().getManufacturerSpecificData(0x4c));
                            String leftLevelStr, rightLevelStr, caseLevelStr, chargingStr;

                            {
                                // The swap bit only exchanges which of positions 12 and 13 is left
                                // and which is right; the case level is always at 15 and the
                                // charging nibble at 14.
                                if (isSwapped(hexData))
                                {
                                    leftLevelStr = (hexData.charAt(12) + "");
                                    rightLevelStr = (hexData.charAt(13) + "");
                                    caseLevelStr = (hexData.charAt(15) + "");
                                    chargingStr = (hexData.charAt(14) + "");
                                }
                                else
                                {
                                    leftLevelStr = (hexData.charAt(13) + "");
                                    rightLevelStr = (hexData.charAt(12) + "");
                                    caseLevelStr = (hexData.charAt(15) + "");
                                    chargingStr = (hexData.charAt(14) + "");
                                }
                                // Each level nibble is multiplied by 10, so 0 to 10 gives 0 to
                                // 100%. Nibbles 11 to 15 give 110 to 150 and are clamped to the
                                // 127 marker. Example: nibble 7 gives 70; nibble F gives 150,
                                // which becomes 127 and is shown as "?".
                                leftLevel = Integer.parseInt(leftLevelStr, 16) * 10;
                                {
                                    if (leftLevel > 100)
                                    {
                                        leftLevel = 127;
                                    }
                                }

                                rightLevel = Integer.parseInt(rightLevelStr, 16) * 10;
                                {
                                    if (rightLevel > 100)
                                    {
                                        rightLevel = 127;
                                    }
                                }

                                caseLevel = Integer.parseInt(caseLevelStr, 16) * 10;
                                {
                                    if (caseLevel > 100)
                                    {
                                        caseLevel = 127;
                                    }
                                }

                                // Bit 0 sets the left flag, bit 1 the right flag and bit 2 the
                                // case flag, whichever way the levels were swapped. Example:
                                // nibble 5 marks left and case as charging.
                                int chargingBits = Integer.parseInt(chargingStr, 16);

                                leftCharging = (chargingBits & 0b00000001) != 0;
                                rightCharging = (chargingBits & 0b00000010) != 0;
                                caseCharging = (chargingBits & 0b00000100) != 0;
                            }
                        }
                        catch (Throwable t)
                        {
                            // Data too short to hold the levels: nothing is broadcast for it.
                            t.printStackTrace();
                            return;
                        }
                    }
                    else
                    {
                        airPodsMode = false;
                        try
                        {
                            // Fewer than 15 in the length byte drops the result. Indices up to 15
                            // are read, so an array shorter than 16 throws and is caught below.
                            dataLength = data[1];
                            if (dataLength < 15)
                            {
                                return;
                            }
                            // In this layout the right level is at byte 12, the left at 13, the
                            // case at 14 and the flags at 15.
                            leftLevel = (int) data[13];
                            rightLevel = (int) data[12];
                            caseLevel = (int) data[14];
                            caseFlags = (int) data[15];
                            // the high bit of each level byte marks charging
                            if (leftLevel < 0)
                            {
                                leftCharging = true;
                                // Adding 256 undoes the sign extension, and masking with 0x7F
                                // drops the charging bit. Example: byte 0xD0 is -48, then 208,
                                // then 80, so the level is 80% and charging. Byte 0xFF gives 127,
                                // which is shown as "?". Levels here are not clamped.
                                leftLevel = (byte) leftLevel + 256;
                                leftLevel = leftLevel & 0x7F;
                            }
                            else
                            {
                                leftCharging = false;
                            }
                            if (rightLevel < 0)
                            {
                                rightCharging = true;
                                rightLevel = (byte) rightLevel + 256;
                                rightLevel = rightLevel & 0x7F;
                            }
                            else
                            {
                                rightCharging = false;
                            }
                            if (caseLevel < 0)
                            {
                                caseCharging = true;
                                caseLevel = (byte) caseLevel + 256;
                                caseLevel = caseLevel & 0x7F;
                            }
                            else
                            {
                                caseCharging = false;
                            }
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace();
                            return;
                        }
                    }

                    int rssi;
                    try
                    {
                        // The broadcast carries this single raw reading, not the average used in
                        // the filter.
                        rssi = result.getRssi();
                        {
                            // A name from BluetoothDeviceNames replaces the advertised one;
                            // otherwise the advertised name stays, and it may be null.
                            String deviceName = BluetoothDeviceNames.getDeviceName(result.getDevice());
                            if (deviceName != null)
                            {
                                name = deviceName;
                            }

                            String address = result.getDevice().getAddress();

                            // Final copy so the delayed toast below can use the name.
                            final String pairedName = name;
                            int bondState = result.getDevice().getBondState();
                            if (bondState == BluetoothDevice.BOND_BONDED)
                            {
                                bonded = true;
                            }
                            else
                            {
                                bonded = false;
                            }
                            // Auto-pairing needs this reading to be above -45 dBm, the auto_Pair
                            // setting, an unbonded device and a known name. After calling
                            // createBond it ignores all results for 2500 ms so the same device is
                            // not asked to bond again right away.
                            if (rssi > -45 & autoPair)
                            {
                                boolean unbonded = result.getDevice().getBondState() == BluetoothDevice.BOND_NONE;
                                boolean gotName = name != null;
                                if (unbonded & gotName)
                                {
                                    new ToastMessage(TWSService.this, "Pairing  " + name, Toast.LENGTH_LONG).show();
                                    pairDevice(result.getDevice());
                                    bonded = false;
                                    pairingCooldown = true;
                                    new android.os.Handler().postDelayed(new Runnable()
                                    {
                                        @Override
                                        public void run()
                                        {
                                            pairingCooldown = false;
                                        }
                                    }, 2500);
                                }
                            }
                            // While bonding is in progress the broadcast reports not bonded, and
                            // the pairingAllowed gate limits the toast to one per 2.5 s.
                            if (result.getDevice().getBondState() == BluetoothDevice.BOND_BONDING)
                            {
                                {
                                    if (pairingAllowed)
                                    {
                                        pairingAllowed = false;
                                        new android.os.Handler().postDelayed(new Runnable()
                                        {

                                            @Override
                                            public void run()
                                            {
                                                new ToastMessage(TWSService.this, "Pairing  " + pairedName, Toast.LENGTH_LONG).show();
                                                pairingAllowed = true;
                                            }
                                        }, 2500);
                                    }
                                }
                                bonded = false;
                            }

                            // caseConnected is set true for every result that reaches this point.
                            // The intent is limited to this app's package, and it also carries the
                            // raw manufacturer bytes.
                            caseConnected = true;
                            Intent intent = new Intent("mag.com.battery.tws");
                            intent.setPackage(getPackageName());


                            try
                            {
                                intent.putExtra("btTWSMessage", 4576);
                                intent.putExtra("levelR", rightLevel);
                                intent.putExtra("levelL", leftLevel);
                                intent.putExtra("levelC", caseLevel);
                                intent.putExtra("statR", rightCharging);
                                intent.putExtra("statL", leftCharging);
                                intent.putExtra("statC", caseCharging);
                                intent.putExtra("levelRssi", rssi);
                                intent.putExtra("leName", name);
                                intent.putExtra("leAddress", address);
                                intent.putExtra("caseStat", caseConnected);
                                intent.putExtra("caseParam", caseFlags);
                                intent.putExtra("pairDev", bonded);
                                intent.putExtra("isAirPods", airPodsMode);
                                intent.putExtra("ble_data", data);
                                sendBroadcast(intent);

                                // Opens MainActivity as its launcher entry; showNotification uses
                                // it as the tap target.
                                Intent launchIntent = new Intent(TWSService.this, MainActivity.class);
                                launchIntent.setAction(Intent.ACTION_MAIN);
                                launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                                final RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_layout);

                                // The 127 marker is shown as "?" instead of a percentage.
                                if (leftLevel != 127)
                                {
                                    rv.setTextViewText(R.id.left_txt, leftLevel + "%");
                                }
                                else
                                {
                                    rv.setTextViewText(R.id.left_txt, "?");
                                }
                                if (rightLevel != 127)
                                {
                                    rv.setTextViewText(R.id.right_txt, rightLevel + "%");
                                }
                                else
                                {
                                    rv.setTextViewText(R.id.right_txt, "?");
                                }
                                if (caseLevel != 127)
                                {
                                    rv.setTextViewText(R.id.case_txt, caseLevel + "%");
                                }
                                else
                                {
                                    rv.setTextViewText(R.id.case_txt, "?");
                                }
                                {
                                    // Only bits 0 and 3 of caseFlags are tested. 0x08 picks an
                                    // image from the two charging flags and sets isResumed, which
                                    // opens the popup condition. 0x09 shows the case-off image and
                                    // clears both popup flags. Example: 0x58 & 0x09 = 0x08. Any
                                    // other value leaves the layout's default image.
                                    if ((caseFlags & 0x09) == 0x08)
                                    {
                                        if (leftCharging & rightCharging)
                                        {
                                            rv.setImageViewResource(R.id.battery_image, R.drawable.tws_bth);
                                        }
                                        if (leftCharging & !rightCharging)
                                        {
                                            rv.setImageViewResource(R.id.battery_image, R.drawable.tws_bt1);
                                        }
                                        if (!leftCharging & rightCharging)
                                        {
                                            rv.setImageViewResource(R.id.battery_image, R.drawable.tws_bt2);
                                        }
                                        if (!leftCharging & !rightCharging)
                                        {
                                            rv.setImageViewResource(R.id.battery_image, R.drawable.tws_bt);
                                        }
                                        MainActivity.isResumed = true;
                                    }

                                    if ((caseFlags & 0x09) == 0x09)
                                    {
                                        rv.setImageViewResource(R.id.battery_image, R.drawable.tws_bth_case_off);
                                        MainActivity.isResumed = false;
                                        MainActivity.needsReload = false;
                                    }
                                    // Runs for every processed result, whatever the case flags.
                                    showNotification(launchIntent, TWSService.this, rv);
                                }
                            }
                            catch (Exception e)
                            {
                            }
                        }
                    }
                    catch (Throwable t)
                    {
                        t.printStackTrace();
                    }
                }
            };

            // Flushes and stops the new callback before starting it, so a start on the same
            // callback object does not fail as already started.
            try
            {
                scanner.flushPendingScanResults(scanCallback);
                scanner.stopScan(scanCallback);
            }
            catch (Exception e)
            {
            }
            try
            {
                // Low-power mode with an empty filter list delivers every advertisement; the
                // filtering happens in onScanResult.
                ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_POWER).build();
                List<ScanFilter> scanFilters = new ArrayList<ScanFilter>();

                scanner.startScan(scanFilters, settings, scanCallback);
            }
            catch (Exception e)
            {
            }

        }
        else
        {
            try
            {
                scanner.flushPendingScanResults(scanCallback);
                scanner.stopScan(scanCallback);
                // Clearing the field lets onCreate's null check start scanning again.
                scanCallback = null;
            }
            catch (Exception e)
            {
            }

        }
        System.gc();
    }

    /**
     * Uses the BluetoothManager adapter only to check that Bluetooth exists and is on, then stores
     * the default adapter in the field. The two thrown exceptions only jump to the empty catch, so
     * with Bluetooth off or missing nothing is started and the field is not updated.
     */
    private void startScanning()
    {
        try
        {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();

            if (bluetoothAdapter != null)
            {
                if (bluetoothAdapter.isEnabled())
                {
                    this.bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                    {
                        setScanning(true);
                    }
                    else
                    {
                        setScanning(true);
                    }
                    // Only the legacy startLeScan path, used when a callback object has been set.
                    if (leScanCallback != null)
                    {
                        this.bluetoothAdapter.startLeScan(leScanCallback);
                    }

                }
                else
                {
                    throw new Exception("BT Off");
                }
            }
            else
            {
                throw new Exception("No BT");
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Returns early when notifications are turned off in settings. notificationChannel must
     * already be set by onCreate for the O+ branch. On O and later it first calls startForeground
     * with a text-only notification, then posts the full notification with the custom view under
     * the same ID, which replaces it.
     */
    public synchronized void showNotification(Intent notificationIntent, Context context, RemoteViews rv)
    {
        loadSettings(context);
        if (!notifyEnabled)
        {
            return;
        }
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Creating a channel that already exists is a no-op, so this call may repeat for each
            // result.
            nm.createNotificationChannel(notificationChannel);
            NotificationSupport.init();
            builder = NotificationFactory.createBuilder(context, "bluetoothtws")
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_tws_small)
                    .setContentTitle("TWS or TwsWin")
                    .setContentText("get battery level")
            ;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                startForeground(456417, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            }
            else
            {
                startForeground(456417, builder.build());
            }
        }
        else
        {
            builder = new Notification.Builder(context)
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_tws_small)
                    .setContentTitle("TWS or TwsWin")
                    .setContentText("get battery level");
        }
        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Adds the back stack
        stackBuilder.addNextIntent(notificationIntent);

        PendingIntent intent;
        // From Android 12 a PendingIntent must declare whether it is mutable, so it is made
        // immutable there; older releases use a one-shot intent. Request code 0 means each call
        // reuses the same PendingIntent slot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_IMMUTABLE);
        }
        else
        {
            intent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_ONE_SHOT);
        }
        builder.setContentIntent(intent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // The same RemoteViews serve as both the collapsed and the expanded view.
            builder.setCustomBigContentView(rv);
            builder.setCustomContentView(rv);
        }
        else
        {
            try
            {
                //noinspection deprecation
                builder.setContent(rv);
            }
            catch (Exception e)
            {
            }
        }
        // Posting under the foreground ID updates the service's own notification instead of adding
        // a second one.
        nm.notify(456417, builder.build());
    }


    /**
     * Sends the "no data" broadcast with all levels 0, empty name and address, and caseStat false.
     * It omits the caseParam, pairDev, isAirPods and ble_data extras, so a receiver reading them
     * gets its own defaults.
     */
    public class BroadcastSender implements Runnable
    {
        public int delay;

        public BroadcastSender(int delaySeconds)
        {
            delay = delaySeconds;
        }

        @Override
        public void run()
        {
            // Negative values are higher priority on Android, so this worker thread asks to run
            // ahead of normal threads.
            android.os.Process.setThreadPriority(-19);
            active = true;
            updatePending = false;
            Intent intent = new Intent("mag.com.battery.tws");
            intent.setPackage(getPackageName());
            try
            {
                intent.putExtra("btTWSMessage", 4576);
                intent.putExtra("levelR", 0);
                intent.putExtra("levelL", 0);
                intent.putExtra("levelC", 0);
                intent.putExtra("statR", false);
                intent.putExtra("statL", false);
                intent.putExtra("statC", false);
                intent.putExtra("levelRssi", 0);
                intent.putExtra("leName", "");
                intent.putExtra("leAddress", "");
                intent.putExtra("caseStat", false);
                sendBroadcast(intent);
            }
            catch (Exception e)
            {
            }
        }
    }

    private BroadcastReceiver stateReceiver = null;

    /**
     * Clears any leftover notification, goes foreground with channel "bluetoothtws" on O and
     * later, registers the Bluetooth state receiver and starts scanning if the adapter is on. The
     * foreground call must come early because a service started with startForegroundService has
     * only a short window to make it.
     */
    @Override
    public void onCreate()
    {
        super.onCreate();
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(456417);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // Create the Foreground Service
            notificationChannel = ChannelFactory.createChannel("bluetoothtws", "Bluetooth TWS", NotificationManager.IMPORTANCE_LOW);
            nm.createNotificationChannel(notificationChannel);
            builder = NotificationFactory.createBuilder(this, "bluetoothtws")
                    .setOngoing(true)
                    .setAutoCancel(true)
                    .setSmallIcon(R.mipmap.ic_tws_small)
                    .setContentTitle("TWS - AirPods");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                startForeground(456417, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE);
            }
            else
            {
                startForeground(456417, builder.build());
            }
        }
        else
        {
            builder = new Notification.Builder(this)
                    .setOngoing(true)
                    .setSmallIcon(R.mipmap.ic_tws_small)
                    .setContentTitle("TWS - AirPods")
                    .setPriority(Notification.PRIORITY_MAX);
        }
        try
        {
            final RemoteViews rv = new RemoteViews(getPackageName(), R.layout.widget_layout);
            Intent intent = new Intent();
            intent.setAction("ActionReceiverTWS");
            PendingIntent pendingIntent;
            // The same mutability rule as in showNotification applies to this broadcast
            // PendingIntent.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            }
            else
            {
                pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            }
            rv.setOnClickPendingIntent(R.id.widget_click, pendingIntent);

        }
        catch (Exception ignored)
        {
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
        filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
        filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
        try
        {
            // On the first create stateReceiver is still null, so this throws and the exception is
            // swallowed; it only matters if a receiver object already exists.
            unregisterReceiver(stateReceiver);
        }
        catch (Exception e)
        {
        }

        // Reacts only when the LE feature was enabled at the last settings load. Restarts also
        // require MainActivity not to be in the foreground. Each restart runs stopScanning before
        // startScanning, so the old callback's scan is ended first.
        stateReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent i)
            {
                BluetoothDevice device = i.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                String action = i.getAction();

                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED))
                {
                    final int state = i.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                    if (state == BluetoothAdapter.STATE_OFF || state == BluetoothAdapter.STATE_TURNING_OFF)
                    {
                        if (leServiceEnabled)
                        {
                            stopScanning();
                        }
                    }

                    if (state == BluetoothAdapter.STATE_ON && !MainActivity.inForeground)
                    {
                        if (leServiceEnabled)
                        {
                            stopScanning();
                            startScanning();
                        }
                    }
                }

                // An ACL connection sets isResumed, which lets the next accepted advertisement
                // open the popup.
                if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED))
                {
                    if (!MainActivity.inForeground)
                    {
                        if (leServiceEnabled)
                        {
                            stopScanning();
                            startScanning();
                            MainActivity.isResumed = true;
                        }
                    }
                }
                else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED) || action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED))
                {
                    // A disconnect stops scanning and clears both popup flags, so the popup can
                    // open again on the next connection.
                    if (!MainActivity.inForeground)
                    {
                        if (leServiceEnabled)
                        {
                            stopScanning();
                            MainActivity.isResumed = false;
                            MainActivity.needsReload = false;
                        }
                    }

                }
            }
        };

        try
        {
            // From Android 13 the receiver is registered with an explicit exported flag.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            {
                registerReceiver(stateReceiver, filter, Context.RECEIVER_EXPORTED);
            }
            else
            {
                registerReceiver(stateReceiver, filter);
            }
        }
        catch (Throwable t)
        {
            t.printStackTrace();
        }

        try
        {
            // Starts scanning only when the adapter is on and no callback exists yet; a null
            // adapter throws here and is swallowed.
            BluetoothAdapter bluetoothAdapter = ((BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
            if (bluetoothAdapter.isEnabled())
            {
                if (scanCallback == null)
                {
                    startScanning();
                }
                active = true;
            }
        }
        catch (Exception e)
        {
        }
    }


    /**
     * Stops the current scan, unregisters both receivers and removes the foreground notification.
     * The later stopScanning call posts the scan timeout again, which the next line cancels.
     */
    @Override
    public void onDestroy()
    {
        try
        {
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
        }
        catch (Exception e)
        {
        }
        try
        {
            if (stateReceiver != null)
            {
                unregisterReceiver(stateReceiver);
            }
        }
        catch (Exception e)
        {
        }
        try
        {
            if (secondaryReceiver != null)
            {
                unregisterReceiver(secondaryReceiver);
            }
        }
        catch (Exception e)
        {
        }
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancel(456417);
        serviceRunning = false;

        this.stopScanning();
        // stopScanning posted the scan timeout again; a destroyed service sends nothing.
        handler.removeCallbacks(scanTimeoutRunnable);

        stopSelf();
        super.onDestroy();
    }

    @Override
    public ComponentName startForegroundService(Intent service)
    {
        return super.startForegroundService(service);
    }

    /**
     * Returning null means the service cannot be bound, only started.
     */
    @Override
    public IBinder onBind(Intent arg0)
    {
        return null;
    }

    /**
     * Each start command restarts the scan from scratch. START_STICKY asks the system to recreate
     * the service after it is killed, delivering a null intent, which this method never reads.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startid)
    {
        this.active = true;
        serviceRunning = true;
        this.stopScanning();
        this.startScanning();
        return Service.START_STICKY;
    }

    /**
     * Starts a new thread for each call; delaySeconds is passed on to the BroadcastSender
     * constructor.
     */
    public void postBroadcast(Context c, int delaySeconds)
    {
        updatePending = true;
        Thread t = new Thread(new BroadcastSender(delaySeconds));
        t.start();
    }

}
