/*
 * Immutable row data read by DeviceAdapter. Its fields are package-private, so only the devicelist
 * package sees them.
 */
package devicelist;

/** One row of the device list; id is the device's index in InfoWidget.devices. */
public class DeviceItem {
    /**
     * id is parsed back to an int on a tap, so it must be a decimal index.
     */
    final String id, name, description;
    final int iconRes, batteryLevel;
    final boolean connected, active;

    public DeviceItem(String id, String name, String description, int iconRes, String address, int profile,
                      boolean connected, int batteryLevel, boolean active) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.iconRes = iconRes;
        this.connected = connected;
        this.batteryLevel = batteryLevel;
        this.active = active;
    }
}
