/*
 * Builds and saves the in-memory device table InfoWidget.devices from the adapter's bonded
 * devices, one slot per bonded device in the set's iteration order. loadBondedDevices and
 * refreshDevices walk the bonded set and fill each slot in turn: setDeviceType sets the icon and
 * description from the device class and service UUIDs, reflective calls read battery and
 * connection state, and hasProfile sets the profile flags. refreshDevices also writes each slot
 * through saveDevice, and loadState reads the same keys back. All methods are static synchronized
 * on the class, so they run one at a time and can call each other while holding the lock.
 */
package app.fragments;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.ParcelUuid;

import androidx.core.content.ContextCompat;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Set;

import mag.com.bluetoothwidget.free.App;
import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.R;
import devicelist.DeviceInfo;
import app.bluetooth.BluetoothProfileNames;
import app.bluetooth.BluetoothUuids;
import devicenames.BluetoothDeviceNames;
import preferences.PreferenceHelper;

public abstract class BluetoothDeviceUtils {
 //--------------------------------------------------------------------------------------------------------------------------------------
 private static synchronized boolean hasProfile(int profile, BluetoothDevice device) {
  // Tells whether the device lists a service UUID mapped to the requested profile: profile 2
  // matches id 1, profile 1 matches id 10 or 13, and any other profile number gives false. A
  // device whose major class is 0 is not checked.
  boolean result = false;
  if (device.getBluetoothClass().getMajorDeviceClass() != 0) {
   // getUuids can return null, and then the answer stays false.
   ParcelUuid id[] = device.getUuids();
   if (id != null) {
    for (ParcelUuid i : id) {
     try {
      if(i.getUuid() != null) {
       // The UUID is turned back into a ParcelUuid from its string form before it is mapped to a
       // small profile id, the same lookup used in setDeviceType and resolveDeviceInfo.
       int value = BluetoothUuids.profileIdOf(ParcelUuid.fromString(i.getUuid().toString()));
       if (value <= 0x0E) {
        if ((value == 1) & (profile == 2)) result = true;
        if ((value == 10) & (profile == 1)) result = true;
        if ((value == 13) & (profile == 1)) result = true;
       }
      }
     } catch (Exception e) {
      // A failure on one UUID resets result to false, but a later matching UUID in the same loop
      // can set it back to true.
      result = false;
     }
    }
  }
  }
  return result;
 }

 //--------------------------------------------------------------------------------------------------------------------------------------
 public static synchronized int loadBondedDevices(String address) {
   // Refreshes the table in place from the bonded set and returns the bonded count, or 0 when
   // nothing is bonded or the outer loop fails. address chooses the slot to mark active, and every
   // refreshed slot with a different address gets active false.
   int index = 0;
   int size;
   BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
   adapter.enable();
   Set<BluetoothDevice> bondedDevices = adapter.getBondedDevices();
   if (bondedDevices.size() > 0) {
    size = bondedDevices.size();
    try {
     for (BluetoothDevice device : bondedDevices) {
      try {
       // The array is created or grown to the bonded count inside the loop. It is never shrunk, so
       // slots past the current count keep older entries.
       if(InfoWidget.devices == null){
        InfoWidget.devices = new DeviceInfo[size];
       } else if(InfoWidget.devices.length < size){
        InfoWidget.devices = Arrays.copyOf(InfoWidget.devices, size);
       }
       if(InfoWidget.devices[index] == null){
        InfoWidget.devices[index] = new DeviceInfo();
       }
       // A slot with no address takes this device's address. A slot that holds a different address
       // is left as it is, so slot i matches the i-th device only while the set's order stays
       // stable.
       if (InfoWidget.devices[index].address == null) InfoWidget.devices[index].address = device.getAddress();
       if (InfoWidget.devices[index].address.equals(device.getAddress())) {
        // description is cleared so that setDeviceType starts the profile list from empty.
        InfoWidget.devices[index].description = null;
        setDeviceType(device, index);
        InfoWidget.devices[index].id = index;
        // From API 30 the alias is used; older releases go through BluetoothDeviceNames.
        if (Build.VERSION.SDK_INT >= 30) {
         InfoWidget.devices[index].name = device.getAlias();
        } else {
         InfoWidget.devices[index].name = BluetoothDeviceNames.getDeviceName(device);
        }
        InfoWidget.devices[index].bondState = String.valueOf(device.getBondState());
        InfoWidget.devices[index].address = device.getAddress();
        // A null address throws here, and the per-device catch skips the rest of this slot's
        // update.
        InfoWidget.devices[index].active = address.equals(InfoWidget.devices[index].address);
        int batt_level = BluetoothDeviceUtils.readBatteryLevel(device);
        // A failed read returns -1, which keeps the previous level, while a reading of 0 is
        // stored.
        if (batt_level > -1) {
         InfoWidget.devices[index].batteryLevel = batt_level;
        }
        // When the device is disconnected, both per-profile connection flags are cleared as well.
        if (BluetoothDeviceUtils.isDeviceConnected(device)) {
         InfoWidget.devices[index].connected = true;
        } else {
         InfoWidget.devices[index].connected = false;
         InfoWidget.devices[index].connectPhone = false;
         InfoWidget.devices[index].connectHeadset = false;
        }
        // When both checks pass, profile ends as 2 because that check runs last. These flags are
        // only set here and never cleared.
        if (BluetoothDeviceUtils.hasProfile(1, device)) {
         InfoWidget.devices[index].profile = 1;
         InfoWidget.devices[index].headsetProfile = true;
        }
        if (BluetoothDeviceUtils.hasProfile(2, device)) {
         InfoWidget.devices[index].profile = 2;
         InfoWidget.devices[index].a2dpProfile = true;
        }
       }
      } catch (Exception ignored) {
      }
      // index advances even when the slot was skipped or threw, which keeps slot i tied to the
      // i-th device of the set.
      index++;
     }
    } catch (Exception e1) {
     return 0;
    }
   } else return 0;
  return size;
 }

 //--------------------------------------------------------------------------------------------------------------------------------------
 private static synchronized void setDeviceType(BluetoothDevice bd, int id) {
  // Sets iconRes and description for slot id from the device's major class. The slot must already
  // exist.
  final BluetoothClass bluetoothClass = bd.getBluetoothClass();
  int btcls = bluetoothClass.getMajorDeviceClass();
  // default icon resource
  InfoWidget.devices[id].iconRes = R.mipmap.ic_default;
  switch (btcls) {
   case BluetoothClass.Device.Major.AUDIO_VIDEO: {
    ParcelUuid uuids[] = bd.getUuids();
    if (uuids != null) {
     // minPriority picks the same icon whatever the UUID order. Id 1 gives ic_a2dp and blocks the
     // rest. Id 13 gives ic_hsp and lowers the bar to 9, so 10 is refused. Id 10 gives ic_hfp and
     // lowers it only to 14, so 13 can still replace it. For example, ids 10 then 13 give ic_hsp,
     // and a later id 1 changes it to ic_a2dp.
     int minPriority = 100;
     for (ParcelUuid uuid : uuids) {
      try {
       if (uuid.getUuid() != null) {
        int value = BluetoothUuids.profileIdOf(ParcelUuid.fromString(uuid.getUuid().toString()));
        // Ids above 23 and id 2 are left out of both the icon choice and the description.
        if (!((value > 0x17) | (value == 2))) {
         if ((value == 1) & (value < minPriority)) {
          InfoWidget.devices[id].iconRes = R.mipmap.ic_a2dp;
          minPriority = value;
         }
         if ((value == 10) & (value < minPriority)) {
          InfoWidget.devices[id].iconRes = R.mipmap.ic_hfp;
          minPriority = 0x0E;
         }
         if ((value == 13) & (value < minPriority)) {
          InfoWidget.devices[id].iconRes = R.mipmap.ic_hsp;
          minPriority = 0x09;
         }
         // Each recognised profile name is added on its own line. The caller cleared description
         // to null, so the first name has no leading newline.
         String profileName = BluetoothProfileNames.profileName(value);
         if (profileName != null) {
          if (InfoWidget.devices[id].description == null) {
           InfoWidget.devices[id].description = profileName;
          } else {
           InfoWidget.devices[id].description += "\n" + profileName;
          }
         }
        }
       }
      } catch (Exception ignored) {
      }
     }
    }
   }
   break;
   case BluetoothClass.Device.Major.COMPUTER:
    InfoWidget.devices[id].description = "COMPUTER";
    InfoWidget.devices[id].iconRes = R.mipmap.ic_computer;
    break;
   case BluetoothClass.Device.Major.PHONE:
    InfoWidget.devices[id].description = "PHONE";
    InfoWidget.devices[id].iconRes = R.mipmap.ic_phone;
    break;
   case BluetoothClass.Device.Major.HEALTH:
    InfoWidget.devices[id].description = "HEALTH";
    InfoWidget.devices[id].iconRes = R.mipmap.ic_health;
    break;
   case BluetoothClass.Device.Major.IMAGING:
    InfoWidget.devices[id].description = "IMAGING";
    break;
   case BluetoothClass.Device.Major.MISC:
    InfoWidget.devices[id].description = "MISC";
    break;
   case BluetoothClass.Device.Major.NETWORKING:
    InfoWidget.devices[id].description = "NETWORKING";
    break;
   case BluetoothClass.Device.Major.TOY:
    InfoWidget.devices[id].description = "TOY";
    break;
   case BluetoothClass.Device.Major.UNCATEGORIZED:
    InfoWidget.devices[id].description = "UNCATEGORIZED";
    break;
   case BluetoothClass.Device.Major.WEARABLE:
    InfoWidget.devices[id].description = "WEARABLE";
    InfoWidget.devices[id].iconRes = R.mipmap.ic_wearable;
    break;
   case BluetoothClass.Device.Major.PERIPHERAL: {
    // The device class is masked before it is matched against the peripheral subclass constants.
    int peripheralClass = (bluetoothClass.getDeviceClass() & 0x05ff);
    switch (peripheralClass) {
     // keyboard
     case BluetoothClass.Device.PERIPHERAL_KEYBOARD:
      // resolveDeviceInfo rescans the UUIDs first. The keyboard label and icon are used only if
      // that scan chose no profile icon, which leaves ic_default in place.
      InfoWidget.devices[id] = resolveDeviceInfo(bd, id);
      if (InfoWidget.devices[id].iconRes == R.mipmap.ic_default) {
       InfoWidget.devices[id].description = "KEYBOARD";
       InfoWidget.devices[id].iconRes = R.mipmap.ic_keyboard;
      }
      break;
     // pointing device
     case BluetoothClass.Device.PERIPHERAL_POINTING:
      InfoWidget.devices[id] = resolveDeviceInfo(bd, id);
      if (InfoWidget.devices[id].iconRes == R.mipmap.ic_default) {
       InfoWidget.devices[id].description = "MOUSE";
       InfoWidget.devices[id].iconRes = R.mipmap.ic_mouse;
      }
      break;
     // keyboard and pointing device
     case BluetoothClass.Device.PERIPHERAL_KEYBOARD_POINTING:
      InfoWidget.devices[id] = resolveDeviceInfo(bd, id);
      if (InfoWidget.devices[id].iconRes == R.mipmap.ic_default) {
       InfoWidget.devices[id].description = "KEYBOARD + MOUSE";
       InfoWidget.devices[id].iconRes = R.mipmap.ic_keyboard;
      }
      break;
     default:
      InfoWidget.devices[id] = resolveDeviceInfo(bd, id);
      if (InfoWidget.devices[id].iconRes == 0){
       InfoWidget.devices[id].description = "PERIPHERAL";
       InfoWidget.devices[id] = resolveDeviceInfo(bd, id);
      }
      break;
    }
   }
   break;
   default:
    // Any other major class keeps ic_default.
    InfoWidget.devices[id].description = "unknown!";
  }
 }

 //--------------------------------------------------------------------------------------------------------------------------------------
 private static synchronized int readBatteryLevel(BluetoothDevice bluetoothDevice) {
  // getBatteryLevel is looked up by reflection on every call. A result of -1 means the method was
  // not found or the call failed, and callers treat it as no reading.
  try {
   Method m = BluetoothDevice.class.getMethod("getBatteryLevel");
   m.setAccessible(true);
   return (Integer) m.invoke(bluetoothDevice);
  } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
   return -1;
  }
 }

 //--------------------------------------------------------------------------------------------------------------------------------------
 public static synchronized Boolean isDeviceConnected(BluetoothDevice bluetoothDevice) {
  // Reads isConnected by reflection, and any failure to look up or call it reports not connected.
  try {
   Method m = BluetoothDevice.class.getMethod("isConnected");
   m.setAccessible(true);
   return (Boolean) m.invoke(bluetoothDevice);
  } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException e) {
   return false;
  }
 }

 //--------------------------------------------------------------------------------------------------------------------------------------
 public static synchronized void loadState(Context context) {
  // Restores the position and the per-slot records that saveDevice writes, each key being a name
  // plus the slot index; for example, slot 3's name is stored under "name3".
  SharedPreferences db = PreferenceHelper.getPreferences(context);
  InfoWidget.position = db.getInt("widget_posic",0);
  // A table is sized to the bonded count only when none exists. Without the BLUETOOTH_CONNECT
  // permission the method returns here, and devices stays null.
  if(InfoWidget.devices == null) {
   BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
   if (ContextCompat.checkSelfPermission(context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
    return;
   }
   mBluetoothAdapter.enable();
   Set<BluetoothDevice> devices = mBluetoothAdapter.getBondedDevices();
   // App.deviceCount is updated only on this path, where the table is created.
   App.deviceCount = devices.size();
   InfoWidget.devices = new DeviceInfo[App.deviceCount];
  }
  int i = 0;
  int size = InfoWidget.devices.length;
  // Every slot gets its connected flag; the full record is read only for connected slots and the
  // slot at position, the rest keep their in-memory values.
  while (i < size) {
    if (InfoWidget.devices[i] == null) {
      InfoWidget.devices[i] = new DeviceInfo();
    }
    InfoWidget.devices[i].connected = db.getBoolean("connect" + i, false);
   //---------------------------------------------------------------------------------------------------
   if (InfoWidget.devices[i].connected | (i == InfoWidget.position)) {
     InfoWidget.devices[i].active = db.getBoolean("active" + i, false);
     InfoWidget.devices[i].connectPhone = db.getBoolean("connectPhone" + i, false);
     InfoWidget.devices[i].connectHeadset = db.getBoolean("connectHeadset" + i, false);
     InfoWidget.devices[i].headsetProfile = db.getBoolean("blsPROFILE_HEADSET" + i, false);
     InfoWidget.devices[i].a2dpProfile = db.getBoolean("blsPROFILE_A2DP" + i, false);
     InfoWidget.devices[i].id = db.getInt("id" + i, 0);
     InfoWidget.devices[i].profile = db.getInt("profile" + i, 0);
     int bl = db.getInt("batLevel" + i, -1);
     // A stored level outside 1..100, including the -1 default for a missing key, keeps the
     // in-memory level.
     if ((bl > 0) & (bl <= 100)) {
       InfoWidget.devices[i].batteryLevel = bl;
     }
     InfoWidget.devices[i].iconRes = db.getInt("resBTIcon" + i, 0);
     InfoWidget.devices[i].name = db.getString("name" + i, null);
     // Key names, spelling included, must stay identical to those in saveDevice, or values will
     // not round-trip.
     InfoWidget.devices[i].address = db.getString("adress" + i, null);
     InfoWidget.devices[i].timeCheck = db.getString("time_check" + i, "");
    }
  i++;
  }
 }

 //--------------------------------------------------------------------------------------------------------------------------------------
 public static synchronized void saveDevice(Context context, int id) {
  // Writes slot id and the position under the keys that loadState reads. Nothing is written when
  // the table is missing or empty. A null slot is replaced by an empty DeviceInfo, and then only
  // the position is written.
  SharedPreferences db = PreferenceHelper.getPreferences(context);
  SharedPreferences.Editor editor = db.edit();
  editor.putInt("widget_posic", InfoWidget.position);
  if (InfoWidget.devices == null) return;
  if (InfoWidget.devices.length == 0) return;
  if (InfoWidget.devices[id] == null) {
   InfoWidget.devices[id] = new DeviceInfo();
  } else {
   editor.putBoolean("active" + id, InfoWidget.devices[id].active);
   editor.putBoolean("connect" + id, InfoWidget.devices[id].connected);
   editor.putBoolean("connectPhone" + id, InfoWidget.devices[id].connectPhone);
   editor.putBoolean("connectHeadset" + id, InfoWidget.devices[id].connectHeadset);
   editor.putBoolean("blsPROFILE_HEADSET" + id, InfoWidget.devices[id].headsetProfile);
   editor.putBoolean("blsPROFILE_A2DP" + id, InfoWidget.devices[id].a2dpProfile);
   editor.putInt("id" + id, InfoWidget.devices[id].id);
   editor.putInt("profile" + id, InfoWidget.devices[id].profile);
   editor.putInt("batLevel" + id, InfoWidget.devices[id].batteryLevel);
   editor.putInt("resBTIcon" + id, InfoWidget.devices[id].iconRes);
   editor.putString("name" + id, InfoWidget.devices[id].name);
   editor.putString("adress" + id, InfoWidget.devices[id].address);
   editor.putString("time_check" + id, InfoWidget.devices[id].timeCheck);
  }
  // apply commits the edits in memory at once and writes them to disk in the background.
  editor.apply();
 }

 //--------------------------------------------------------------------------------------------------------------------------------------
 private static synchronized DeviceInfo resolveDeviceInfo(BluetoothDevice device, int id) {
  // Scans the UUIDs into slot id's icon and description using the same icon priority as
  // setDeviceType, but ids above 22 are dropped. Returns the slot itself, or null if any UUID
  // throws.
  int minPriority = 100;
  InfoWidget.devices[id].description = "";
  ParcelUuid id_[] = device.getUuids();
  if (id_ != null) {
   /** Получить UUID вложенные в устройство */
   for (ParcelUuid i : id_) {
    try {
     if(i.getUuid() != null) {
      int value = BluetoothUuids.profileIdOf(ParcelUuid.fromString(i.getUuid().toString()));
      if (!((value > 0x16) | (value == 2))) {
       if ((value == 1) & (value < minPriority)) {
        InfoWidget.devices[id].iconRes = R.mipmap.ic_a2dp;
        minPriority = value;
       }
       if ((value == 10) & (value < minPriority)) {
        InfoWidget.devices[id].iconRes = R.mipmap.ic_hfp;
        minPriority = 0x0E;
       }
       if ((value == 13) & (value < minPriority)) {
        InfoWidget.devices[id].iconRes = R.mipmap.ic_hsp;
        minPriority = 0x09;
       }
       String profileName = BluetoothProfileNames.profileName(value);
       if (profileName != null) {
        if (InfoWidget.devices[id].description == null) {
         InfoWidget.devices[id].description = profileName;
        } else {
         InfoWidget.devices[id].description += "\n" + profileName;
        }
       }
      }
     }
    } catch (Exception exceptionA) {
     return null;
    }
   }
  }
  return InfoWidget.devices[id];
 }

 //--------------------------------------------------------------------------------------------------------------------------------------
 public static synchronized int refreshDevices(Context context) {
  // Rebuilds the table like loadBondedDevices, saves every slot and the count, and returns the
  // count. It returns -1 when there is no adapter and 0 when nothing is bonded or a step fails.
  // Unlike loadBondedDevices, it clears every refreshed slot's active flag and sizes the array
  // once before the loop.
  int index = 0;
  int size;
  try {
   BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
   if (mBluetoothAdapter == null) return -1;
   mBluetoothAdapter.enable();
   Set<BluetoothDevice> bondedDevices = mBluetoothAdapter.getBondedDevices();
   if (bondedDevices.size() <= 0) return 0;
   size = bondedDevices.size();
   try {
    if (InfoWidget.devices == null)
     InfoWidget.devices = new DeviceInfo[size];
    else if (InfoWidget.devices.length < size)
     InfoWidget.devices = Arrays.copyOf(InfoWidget.devices, size);
    for (BluetoothDevice device : bondedDevices) {
     try {
      if (InfoWidget.devices[index] == null) InfoWidget.devices[index] = new DeviceInfo();
      if (InfoWidget.devices[index].address == null) InfoWidget.devices[index].address = device.getAddress();
      if (InfoWidget.devices[index].address.equals(device.getAddress())) {
       InfoWidget.devices[index].description = null;
       setDeviceType(device, index);
       InfoWidget.devices[index].id = index;
       if (Build.VERSION.SDK_INT >= 30) {
        InfoWidget.devices[index].name = device.getAlias();
       } else {
        InfoWidget.devices[index].name = BluetoothDeviceNames.getDeviceName(device);
       }
       InfoWidget.devices[index].bondState = String.valueOf(device.getBondState());
       InfoWidget.devices[index].address = device.getAddress();
       InfoWidget.devices[index].active = false;
       BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
       // Battery, connection and profile reads use a device fetched again by the stored address.
       BluetoothDevice d = adapter.getRemoteDevice(InfoWidget.devices[index].address);
       int batt_level = BluetoothDeviceUtils.readBatteryLevel(d);
       if (BluetoothDeviceUtils.isDeviceConnected(d)) {
        InfoWidget.devices[index].connected = true;
       } else {
        InfoWidget.devices[index].connected = false;
        InfoWidget.devices[index].connectPhone = false;
        InfoWidget.devices[index].connectHeadset = false;
       }
       // Only levels 1..100 are kept, so a reading of 0 leaves the old level, unlike
       // loadBondedDevices, which stores 0.
       if ((batt_level > 0) & (batt_level <= 100)) {
        InfoWidget.devices[index].batteryLevel = batt_level;
       }
       if (BluetoothDeviceUtils.hasProfile(1, d)) {
        InfoWidget.devices[index].profile = 1;
        InfoWidget.devices[index].headsetProfile = true;
        if (!InfoWidget.devices[index].connected) InfoWidget.devices[index].connectHeadset = false;
       }
       if (BluetoothDeviceUtils.hasProfile(2, d)) {
        InfoWidget.devices[index].profile = 2;
        InfoWidget.devices[index].a2dpProfile = true;
        if (!InfoWidget.devices[index].connected) InfoWidget.devices[index].connectPhone = false;

       }
      }
     } catch (Exception ignored) {
     }
     // Every index is saved, including slots that the address check skipped or that threw, so
     // preferences mirror the table up to size.
     saveDevice(context, index);
     index++;
    }
   } catch (Exception e) {
    return 0;
   }
   SharedPreferences db = PreferenceHelper.getPreferences(context);
   SharedPreferences.Editor editor = db.edit();
   // count_device stores the bonded count next to the per-slot keys.
   editor.putInt("count_device", size);
   editor.apply();
  } catch (Exception ex1) {
   return 0;
  }
  return size;
 }
}
