/*
 * Wraps one BluetoothDevice with per-device flags (connected, paired, handled, ignored, busy,
 * ready, LE monitoring, battery service) that callers set and query. The has…Uuid, isHeadset,
 * isAudioSink and isSerialPort checks compare the device's reported service UUIDs with UUID
 * constants in BatteryBTService. Identity rests on the wrapped device alone: equals and hashCode
 * both delegate to it, so two wrappers of the same device match in sets and maps whatever their
 * flags hold. Setting a pending id also clears the low-battery notice flag. Device calls that can
 * throw are caught and turned into false or a default name.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import java.util.Timer;

import devicenames.BluetoothDeviceNames;

import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

public class BluetoothDeviceInfo {
    private final BluetoothDevice device;
    /**
     * -1 means no pending id; isPending tests against exactly this value.
     */
    private int pendingId = -1;
    private int retryCount = 0;
    /**
     * Cleared by setPendingId as well as by its own setter.
     */
    private boolean lowBatteryNotified = false;
    private boolean connected = false;
    private boolean paired = false;
    private boolean handled = false;
    /**
     * Set only by markStopped. isFinished also reports true for a paired device.
     */
    private boolean finished = false;
    private boolean ignored = false;
    private boolean lesm = false;
    private boolean busy = false;
    private boolean ready = false;
    private boolean batteryService = false;
    private int state = 0;
    private int level = -1;


    /**
     * Scans the UUID array the device reports. A null array or any exception yields false, so a
     * device whose UUIDs cannot be read looks like one without the battery service.
     */
    public boolean hasBatteryUuid(){
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null)
                return false;
            for (ParcelUuid u : uuids) {
                if (u.getUuid().equals(BatteryBTService.BATTERY_UUID)) {
                    return true;
                }
            }
        }
        catch (Exception ex){}
            return false;

    }
    public BluetoothDeviceInfo(BluetoothDevice device) {
        this.device = device;
    }

    public BluetoothDevice getDevice() {
        return this.device;
    }

    public boolean isLeDevice(){
        try {
            return device.getType() == BluetoothDevice.DEVICE_TYPE_LE;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Same scan as hasBatteryUuid, against HEADSET_UUID; isHeadset returns this result.
     */
    public boolean hasHeadsetUuid(){
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null)
                return false;
            for (ParcelUuid u : uuids) {
                if (u.getUuid().equals(BatteryBTService.HEADSET_UUID)) {
                    return true;
                }
            }
        }
        catch (Exception ex){}
        return false;
    }

    /**
     * Same scan as hasBatteryUuid, against A2DP_UUID; isAudioSink returns this result.
     */
    public boolean hasA2dpUuid(){
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null)
                return false;
            for (ParcelUuid u : uuids) {
                if (u.getUuid().equals(BatteryBTService.A2DP_UUID)) {
                    return true;
                }
            }
        }
        catch (Exception ex){}
        return false;
    }




    /**
     * Equal when the wrapped devices are equal. Flags, timer and ids are ignored, which matches
     * hashCode. A non-wrapper or null argument fails instanceof and gives false.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof BluetoothDeviceInfo) {
            BluetoothDeviceInfo btInfo = (BluetoothDeviceInfo) o;
            BluetoothDevice btDevice = btInfo.getDevice();
            if (btDevice.equals(getDevice())) {
                return true;
            }
        }
        return false;
    }

    public Timer getTimer() {
        return timer;
    }

    /**
     * Only stored and returned; this class neither creates nor cancels the timer.
     */
    private Timer timer;

    /**
     * Returns "UNKNOWN" if the name lookup throws.
     */
    public String getDeviceName(){
        String v = "UNKNOWN";
        try {
            v = BluetoothDeviceNames.getDeviceName(device);
        }
        catch (Exception ex){}
        return v;

    }

    public void setRetryCount(int c)
    {
        retryCount = c;
    }



    @Override
    public int hashCode() {
        return device.hashCode();
    }

    public void setLowBatteryNotified(boolean val) {
        lowBatteryNotified = val;
    }

    public void setPaired(boolean val){paired = val;}
    public void setConnected(boolean val){connected = val;}
    public void setHandled(boolean val){handled = val;}
    /**
     * A paired device counts as finished even if markStopped was never called.
     */
    public boolean isFinished(){return finished || isPaired();}
    public boolean isPaired(){return paired;}
    public boolean isLowBatteryNotified() {
        return lowBatteryNotified;
    }
    public boolean isConnected() {
        return connected;
    }
    public boolean isHandled() {
        return handled;
    }

    public void markStopped() {
        finished = true;
    }

    public void setTimer(Timer t) {
        timer = t;
    }

    public void setIgnored(boolean val){ignored = val;}
    public void markLesm(){lesm = true;}
    /**
     * Devices marked for LE monitoring or with a known battery service are polled, unless ignored.
     */
    public boolean isPollDue(){return !ignored && (lesm || batteryService);}
    public boolean isActive(){return busy;}
    public boolean isPending(){return pendingId != -1;}
    public void setState(int s){state = s;}
    public void setLevel(int l){level = l;}
    public void setBusy(boolean val){busy = val;}
    public boolean isHeadset(){return hasHeadsetUuid();}
    public boolean isAudioSink(){return hasA2dpUuid();}
    /**
     * Same scan as hasBatteryUuid, against serialPortUuid.
     */
    public boolean isSerialPort(){
        try {
            ParcelUuid[] uuids = device.getUuids();
            if (uuids == null)
                return false;
            for (ParcelUuid u : uuids) {
                if (u.getUuid().equals(BatteryBTService.serialPortUuid)) {
                    return true;
                }
            }
        }
        catch (Exception ex){}
        return false;
    }
    /**
     * Ready means a GATT connection is up for reading the battery; errors 3 to 5 clear it.
     */
    public boolean isGatt(){return ready;}
    public void setReady(boolean val){ready = val;}
    public void setBatteryServiceAvailable(boolean val){batteryService = val;}
    public String getAddress(){return device.getAddress();}

    /**
     * Any id, including -1, also resets lowBatteryNotified to false.
     */
    public void setPendingId(int id){

        this.pendingId = id;
        lowBatteryNotified = false;
    }
}
