/*
 * Plain mutable record of one device, written by HeadsetConnector and read by the screens and
 * widgets. It has no behaviour of its own.
 */
package devicelist;

/**
 * One bonded device, an element of InfoWidget.devices. profile is 1 for a headset and 2 for an
 * A2DP device; mode1State and mode2State hold the headset and A2DP connection states
 * (BluetoothProfile.STATE_*), and connectHeadset and connectPhone whether that profile is connected.
 * A batteryLevel of -1 is unknown.
 */
public class DeviceInfo {
    public int id, iconRes, profile, batteryLevel = -1, audioMode, activeMode, mode1State, mode2State;
    public String name, description, address, status, bondState, timeCheck;
    public boolean connected, active, playing, userRequested, busy, headsetProfile, a2dpProfile,
            connectHeadset, connectPhone, mode1Connected, mode2Connected, hasEqualizer, hasAudioLibrary;
    /** By profile (1 headset, 2 A2DP, 3 health): a connect or disconnect whose state has not settled; busy is any of them. */
    public final boolean[] profileBusy = new boolean[4];
}
