/*
 * Opens an RFCOMM socket to a bonded Bluetooth device on a background thread and reads battery
 * data from it, reporting progress, values, errors and completion through a ReadCallback. connect
 * checks the adapter and the bond state, connects a secure socket or, if that cannot be created,
 * an insecure one, and starts ReadLoop on a second thread. ReadLoop either reads text lines and
 * passes each to handleAtCommand, or reads one binary chunk and passes it to handleTwsPacket or
 * handleBudsPacket. handleAtCommand answers hands-free style AT commands with fixed replies and
 * takes a battery value from the lines that carry one. The static ready flag lets only one connect
 * run at a time across all instances, and the static mode flags set by one connection decide how
 * the next ReadLoop reads.
 */
package battery;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.os.SystemClock;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import bluetooth.BluetoothDeviceInfo;
import mag.com.bluetoothwidget.free.App;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.alarm.TimerWorker;
import mag.com.bluetoothwidget.free.tws.TwsBudsWin;

public class RfcommConnection {
    /**
     * Shared by all instances. connect goes ahead only while this is true and clears it at once.
     * It is set again by disconnect with a non-zero code, by the ERROR, CSRBATT, BIEV and
     * IPHONEACCEV replies, by both packet handlers and by the desktopFlag branch of a failed
     * connect. A plain disconnect(0) leaves it unchanged.
     */
    public static boolean ready = true;
    /**
     * When true, the next ReadLoop does one raw read and passes the bytes to handleTwsPacket
     * instead of reading text lines. A BIEV reply sets it together with fallbackPending; the
     * packet handlers clear it.
     */
    public static boolean binaryMode;
    /**
     * Selects handleBudsPacket in the reader loop, but only when binaryMode is false.
     * handleBudsPacket and the failed-connect path clear it.
     */
    public static boolean budsMode;
    /**
     * Set with binaryMode after a BIEV reply. A failed socket connect that finds it set ends with
     * binaryMode, fallbackPending and budsMode all false.
     */
    public static boolean fallbackPending;
    /**
     * Holds the device address set in connect, not a display name. The reader loop passes it to
     * the packet handlers, which send it as the btname extra.
     */
    String deviceName = "";
    private final Context context;
    private final boolean secure;
    private final ReadCallback listener;
    private BluetoothDeviceInfo device;
    private String deviceAddress;
    private BluetoothAdapter bluetoothAdapter = null;
    private BluetoothSocket socket = null;
    private InputStream inputStream;
    private OutputStream outputStream = null;
    /**
     * Mirrors bit 0x80 of the last byte decoded by stripFlag; a byte that decodes to -1 leaves it
     * unchanged.
     */
    public boolean hasFlag = false;
    /**
     * Filled by parseBinaryPacket; handleBudsPacket copies left, right and case into its intent.
     */
    public int leftBattery = 0;
    public int rightBattery = 0;
    public int caseBattery = 0;
    public int ancMode = 0;
    public int batteryLevel = 0;
    private boolean connecting = true;
    /**
     * write sends nothing while this is true. connect's worker thread clears it once an adapter
     * exists; disconnect and any write failure set it.
     */
    public boolean disconnected = true;
    Thread readerThread = null;
    /**
     * This one ReadLoop instance is reused by every reader thread this connection starts.
     */
    Runnable readLoop = new ReadLoop(this);
    static boolean handling;

    RfcommConnection(Context context, boolean secure, ReadCallback listener) {
        this.context = context;
        this.secure = secure;
        this.listener = listener;
    }

    // Collects the numbers in the message; the third one is the battery level.
    private int parseBattery(String packet) {
        // Splits the ASCII bytes into runs of the digits 0 to 9 and turns each run into one
        // decimal number; any other byte ends the run. For example "=2,1,5" gives the numbers 2, 1
        // and 5, with num 3.
        byte[] bytes = packet.getBytes(StandardCharsets.US_ASCII);
        int[] numbers = new int[16];
        int i;
        int num = 0;
        boolean inToken = false;
        for (i = 0; i < bytes.length ; i++) {
            boolean isDigit = (bytes[i] >= 48) & (bytes[i] <= 57);
            if (isDigit) {
                if (inToken) {
                    numbers[num - 1] = numbers[num - 1]*10+(bytes[i]-48);
                }else {
                    numbers[num] = bytes[i] - 48;
                    num++;
                    inToken = true;
                }
            } else {
                inToken = false;
            }
        }
        int value = 0;
        try {
            for (i = 0; i < num; i++) {
                switch (i){
                    case 2:// battery
                        value = numbers[i];
                        break;
                    case 0:
                    case 1:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        //others
                        break;
                    default: break;
                }
            }
            // The third number becomes value*10+10, so 5 is reported as 60. With fewer than three
            // numbers, value stays 0 and the result is 10.
            int result = value * 10 + 10;
            listener.onValue(device, result);
            return result;
        } catch (Exception _e) {
        }
        // Reached only when listener.onValue throws, because nothing else in the try block can
        // fail.
        return 99;
    }

    /**
     * Keeps the low seven bits as the level and records the high bit in hasFlag. A byte arrives
     * sign-extended, so 0x85 comes in as -123 but still yields 5 and sets hasFlag. A low part of 7
     * returns -1 before hasFlag is changed.
     */
    private int stripFlag(final int raw) {
        float value = raw & 0x7F;
        if (value == 7.0f) {
            return -1;
        }
        if ((raw & 0x80) > 0) {
            hasFlag = true;
        } else {
            hasFlag = false;
        }
        return (int) value;
    }

    /**
     * The packet starts with a four-byte header: two type bytes, then a big-endian length. For
     * example 03 03 00 03 followed by three bytes fills left, right and case. Type 03 03 with
     * length 1 fills batteryLevel instead. Type 03 04 sets ancMode from one byte, or from two
     * bytes read big-endian. Any other type or length changes nothing.
     */
    public void parseBinaryPacket(byte[] data) {
        if (data.length < 4) return;
        byte first = data[0], second = data[1];
        // data[3] is signed, so a low length byte of 0x80 or more lowers the sum. The next check
        // rejects a size that is negative or longer than the bytes that follow the header.
        int size = data[3] + (data[2] << 8);
        if (size < 0 || size > data.length - 4) return;
        byte[] payload = new byte[size + 1];
        System.arraycopy(data, 4, payload, 0, size);
        if (first == (byte) 0x03 & second == (byte) 0x03) {//battery
            if (size == 1) {
                batteryLevel = stripFlag(payload[0]);
            } else if (size == 3) {
                leftBattery = stripFlag(payload[0]);
                rightBattery = stripFlag(payload[1]);
                caseBattery = stripFlag(payload[2]);
            }
        }

        if (second == (byte) 0x04 & first == (byte) 0x03) {
            if (size == 2) {
                ancMode = payload[1] + (payload[0] << 8);
            }
            if (size == 1) {
                ancMode = payload[0];
            }
        }
    }

    /**
     * Only the first branch whose key appears anywhere in the line runs, in the order written.
     * CSRBATT, BIEV and IPHONEACCEV carry the battery value and end the session, ERROR ends it
     * without a value, and any other line gets a fixed reply.
     */
    public void handleAtCommand(String message) {
        SystemClock.sleep(1);
        // A null line, which readLine returns at end of stream, throws here. ReadLoop catches
        // that, sends OK and leaves its loop.
        if (message.equals("")) return;
        if (message.contains("BRSF")) {
            listener.onProgress(device, 70);
            sendLine("+BRSF: 1024");
            sendLine("OK");
            return;
        }
        if (message.contains("CIND=?")) {
            sendLine("+CIND:=?");
            sendLine("+CIND:(\"service\",(0-1)),(\"callheld\",(0-2)),(\"call\",(0-1)),(\"callsetup\",(0-3)),(\"battchg\",(0-5)),(\"signal\",(0-5)),(\"roam\",(0-1))");
            sendLine("OK");
            return;
        }
        if (message.contains("CIND?")) {
            // Reports each of the seven indicators listed in the CIND=? reply as 0.
            sendLine("+CIND:0,0,0,0,0,0,0");
            sendLine("OK");
            return;
        }
        if (message.contains("CMER")) {
            sendLine("+CMER:3,0,0,1");
            sendLine("OK");
            return;
        }
        if (message.contains("CHLD=?")) {
            sendLine("OK");
            return;
        }
        if (message.contains("AT+APLSIRI?")) {
            sendLine("+APLSIRI:0");
            sendLine("OK");
            return;
        }
        if (message.contains("BTRH=?")) {
            sendLine("OK");
            return;
        }
        if (message.contains("BTRH?")) {
            sendLine("OK");
            return;
        }
        if (message.contains("CLCC")) {
            sendLine("OK");
            return;
        }
        if (message.contains("BIND=?")) {
            sendLine("+BIND: (2)");
            sendLine("OK");
            return;
        }
        if (message.contains("BIND?")) {
            sendLine("+BIND: 2,1");
            sendLine("OK");
            return;
        }
        if (message.contains("CLIP")) {
            sendLine("OK");
            return;
        }
        if (message.contains("SAMSUNG")) {
            sendLine("+CSRBATT?");
            sendLine("OK");
            return;
        }
        if (message.contains("BIA")) {
            sendLine("+BIA: 1");
            sendLine("OK");
            return;
        }
        if (message.contains("XAPL")) {
            sendLine("+XAPL=iPhone,7");
            sendLine("OK");
            return;
        }
        if (message.contains("XEVENT")) {
            sendLine("OK");
            return;
        }
        if (message.contains("VGS")) {
            sendLine("OK");
            sendLine("OK");
            return;
        }
        if (message.contains("VGM")) {
            sendLine("OK");
            return;
        }
        if (message.contains("NREC=")) {
            sendLine("OK");
            return;
        }
        if (message.contains("CCWA=")) {
            sendLine("OK");
            return;
        }
        // handle errors
        if (message.contains("ERROR")) {
            // Frees ready first so the next connect can run, then reports progress 0 and sends
            // AT+RESET and OK while the link is still open. The disconnect then fires onComplete
            // before the final progress of -1.
            ready = true;
            listener.onProgress(device, 0);
            sendLine("AT+RESET");
            sendLine("OK");
            disconnect(0);
            listener.onProgress(device, -1);
            return;
        }
        if (message.contains("CSRSF")) {
            // Echoes everything after the first '=' with a +CSRSF: prefix and sends a +CSRBATT?
            // query. A line with no '=' throws on split()[1], and ReadLoop turns that into an OK
            // and the end of its loop.
            sendLine("+CSRSF:" + message.split("=")[1]);
            sendLine("+CSRBATT?");
            sendLine("OK");
            return;
        }
        if (message.contains("CSRBATT")) {
            listener.onProgress(device, 90);
            sendLine("OK");
            ready = true;
            // The number after '=' is reported as (value+1)*10, so 4 becomes 50. A value that is
            // not a plain integer throws before onValue and disconnect are reached, but ready has
            // already been freed.
            int value = Integer.valueOf(message.split("=")[1]);
            listener.onValue(device, (value + 1) * 10);
            disconnect(0);
            return;
        }
        if (message.contains("BIEV")) {
            listener.onProgress(device, 90);
            sendLine("OK");
            // Splits the line at the first '=' and the first ','. For "AT+BIEV=2,80", value is "2"
            // and chargeStr is "80", so 80 is reported unscaled. Any other indicator id reports
            // nothing. A line with no comma, or a comma before the '=', throws in substring.
            int lastToken = message.length();
            int ofs = message.indexOf(",");
            int ofs2 = message.indexOf("=");
            String value = message.substring(ofs2 + 1, ofs);
            String chargeStr = message.substring(ofs + 1, lastToken);
            value = value.trim();
            chargeStr = chargeStr.trim();
            boolean isBat = value.equals("2");
            if (isBat) {
                try {
                    int charge = Integer.valueOf(chargeStr);
                    listener.onValue(device, charge);
                } catch (Exception e) {
                }
            }
            disconnect(0);
            MainActivity.refreshing = false;
            ready = true;
            try {
                if (inputStream != null) inputStream.close();
                if (inputStream != null) outputStream.close();
                if (socket != null) socket.close();
            } catch (Exception ignored) {
            }
            // After this session closes, binaryMode and fallbackPending make the next ReadLoop do
            // one raw read and pass it to handleTwsPacket instead of reading lines. TimerWorker is
            // then asked to start the battery service.
            binaryMode = true;
            fallbackPending = true;
            TimerWorker.startBatteryService(context);
            return;
        }
        if (message.contains("IPHONEACCEV")) {
            listener.onProgress(device, 90);
            sendLine("OK");
            // Unlike the BIEV branch, this one leaves the mode flags unchanged.
            parseBattery(message);
            disconnect(0);
            MainActivity.refreshing = false;
            ready = true;
            try {
                inputStream.close();
                outputStream.close();
                socket.close();
            } catch (Exception _e) {
            }
            return;
        }
        // Any line not matched above is acknowledged with a bare OK.
        sendLine("OK");
    }

    /**
     * Decodes the packet with parseBinaryPacket, closes the link, opens TwsBudsWin with the three
     * values, reports the higher bud level and clears all three mode flags. disconnect(0) runs
     * before the listener gets progress and value, so onComplete reaches it first.
     */
    public void handleBudsPacket(byte[] pk, String btName) {
        parseBinaryPacket(pk);
        if (socket != null) try {
            socket.close();
        } catch (IOException e) {
            // A failed close is rethrown as an unchecked exception. Inside ReadLoop it lands in
            // the Throwable catch, which resets the connection.
            throw new RuntimeException(e);
        }
        connecting = true;
        disconnect(0);
        Intent handleIntent = new Intent(context, TwsBudsWin.class);
        handleIntent.setAction("mag.samsung.buds");
        handleIntent.putExtra("btname", btName);
        handleIntent.putExtra("budL", leftBattery);
        handleIntent.putExtra("budR", rightBattery);
        handleIntent.putExtra("budC", caseBattery);
        handleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(handleIntent);
        listener.onProgress(device, 90);
        // The levels come from stripFlag, so a bud decoded as -1 loses to the other one; left 60
        // and right -1 report 60.
        listener.onValue(device, (leftBattery > rightBattery) ? leftBattery : rightBattery);
        sendLine("OK");
        disconnect(0);
        MainActivity.refreshing = false;
        ready = true;
        try {
            inputStream = null;
            outputStream = null;
            socket.close();
        } catch (Exception _e) {
        }
        binaryMode = false;
        fallbackPending = false;
        budsMode = false;
    }

    /**
     * Decodes a packet only when its first byte is 0xFD or 0xFE. Type 0x60 takes left, right and
     * case from bytes 5, 6 and 10; type 0x61 takes them from bytes 6, 7 and 11; other types report
     * zeros. Such packets need at least 11 or 12 bytes, or the index throws into ReadLoop's catch.
     * In every case the socket is closed, ready is freed and binaryMode and fallbackPending are
     * cleared.
     */
    public void handleTwsPacket(byte[] pk, String btName) {
        if (pk.length < 4) return;
        if ((pk[0] == (byte) 0xFD) | (pk[0] == (byte) 0xFE)) {
            byte second = pk[1], third = pk[2], type = pk[3];
            byte leftBud = 0;
            byte rightBud = 0;
            byte caseBud = 0;
            if (type == (byte) 0x60) {
                leftBud = pk[5];
                rightBud = pk[6];
                caseBud = pk[10];
            }
            if (type == (byte) 0x61) {
                leftBud = pk[6];
                rightBud = pk[7];
                caseBud = pk[11];
            }
            listener.onProgress(device, 90);
            // The bytes are signed, so a level above 0x7F compares as negative. Otherwise the
            // higher bud is reported; 70 and 50 give 70.
            listener.onValue(device, (leftBud > rightBud) ? leftBud : rightBud);
            Intent handleIntent = new Intent(App.getAppContext(), TwsBudsWin.class);
            handleIntent.setAction("mag.samsung.buds");

            handleIntent.putExtra("btname", btName);
            handleIntent.putExtra("budL", (int) leftBud);
            handleIntent.putExtra("budR", (int) rightBud);
            handleIntent.putExtra("budC", (int) caseBud);
            handleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(handleIntent);
        }
        if (socket != null) try {
            socket.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        // Nothing here calls disconnect. With budsMode false, ReadLoop's next pass reaches the
        // text branch, which has no reader, so it throws, breaks out of the loop and then
        // disconnects.
        connecting = true;
        MainActivity.refreshing = false;
        ready = true;
        try {
            inputStream = null;
            outputStream = null;
            socket.close();
        } catch (Exception _e) {
        }
        binaryMode = false;
        fallbackPending = false;
    }

    /**
     * Sends only when disconnected is false, the socket reports connected and an output stream
     * exists. With addNewLine the text gets CRLF on both sides, so "OK" goes out as CR LF, OK, CR
     * LF. The bytes use the platform default charset. Any failure, including a null socket, marks
     * the link down and calls reset, which fires onComplete.
     */
    public void write(String message, boolean addNewLine) {
        try {
            if (disconnected) return;
            if (!socket.isConnected()) return;
            if (outputStream == null) return;
            if (addNewLine)
                message = "\r\n" + message + "\r\n";
            try {
                outputStream.write(message.getBytes());
            } catch (Throwable e) {
                disconnected = true;
                reset();
            }
        } catch (Throwable e) {
            disconnected = true;
            reset();
        }
    }

    public void sendLine(String message) {
        write(message, true);
    }

    /**
     * Closes the output, the input, the reader thread and the socket in that order and swallows
     * every close error. A non-zero code frees ready and reports onError; 0 reports onComplete.
     * connect uses 6 for no adapter, 7 when the adapter is not on, 8 for an unbonded device and 9
     * for socket failures. When a handler calls this on the reader thread, interrupting
     * readerThread interrupts that same thread, which ends ReadLoop's do-while.
     */
    public void disconnect(int errorNum) {
        // SystemClock.sleep ignores interrupts, so this pause completes even on an interrupted
        // reader thread.
        SystemClock.sleep(100);
        disconnected = true;
        if (outputStream != null) {
            try {
                outputStream.flush();
            } catch (Throwable ignored) {
            }
            try {
                outputStream.close();
            } catch (Throwable ignored) {
            }
            outputStream = null;
        }
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }
            try {
                inputStream.close();
            } catch (Throwable ignored) {
            }
            inputStream = null;
        }
        if (readerThread != null) {
            try {
                readerThread.interrupt();
                readerThread = null;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (socket != null) {
            try {
                if (inputStream != null) inputStream.close();
                SystemClock.sleep(1);
                socket.close();
                inputStream = null;
            } catch (Throwable e) {
            }
        }
        if (errorNum != 0) {
            // A failed read frees the next one, as a finished read does.
            ready = true;
            listener.onError(device, errorNum);
        } else {
            try {
                if (inputStream != null) inputStream.close();
                SystemClock.sleep(50);
                socket.close();
                inputStream = null;
            } catch (Throwable e) {
            }
            listener.onComplete(device);
        }
    }

    public void reset() {
        disconnect(0);
    }

    /**
     * Always starts with disconnect(0), so the listener gets onComplete even when no session was
     * open. The attempt runs only while ready is true; otherwise the call ends after that
     * disconnect. The worker reports progress 20 once an adapter exists and 25 once a socket
     * object exists, then blocks in socket.connect and, on success, starts a new reader thread.
     */
    public void connect(final BluetoothDeviceInfo device, final UUID uuid) {
        SystemClock.sleep(100);
        disconnect(0);
        this.device = device;
        deviceName = device.getAddress();
        // ready is claimed on the caller's thread, so a second connect cannot start until a reply
        // handler, a packet handler or an error disconnect sets it back.
        if (ready) {
            ready = false;
            try {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
                            if (bluetoothAdapter == null) {
                                disconnect(6);
                                return;
                            }
                            disconnected = false;
                            listener.onProgress(device, 20);
                            boolean enabled = bluetoothAdapter.isEnabled();
                            if (enabled) {
                                int state = bluetoothAdapter.getState();
                                if (state == BluetoothAdapter.STATE_TURNING_ON) {
                                    disconnect(7);
                                } else if (state == BluetoothAdapter.STATE_ON) {
                                    deviceAddress = device.getAddress();
                                    boolean paired = device.getDevice().getBondState() == BluetoothDevice.BOND_BONDED;
                                    if (!paired) {
                                        disconnect(8);
                                        return;
                                    }
                                    try {
                                        // Discovery is cancelled first because a running scan
                                        // slows down RFCOMM connections.
                                        bluetoothAdapter.cancelDiscovery();
                                        try {
                                            socket = device.getDevice().createRfcommSocketToServiceRecord(uuid);
                                        } catch (Exception e) {
                                        }
                                        // The insecure socket is tried only when creating the
                                        // secure one threw or returned null. A secure socket that
                                        // later fails to connect is not retried as insecure.
                                        if (socket == null) {
                                            try {
                                                socket = device.getDevice().createInsecureRfcommSocketToServiceRecord(uuid);
                                            } catch (Exception e) {
                                            }
                                        }
                                        SystemClock.sleep(1);
                                        if (socket == null) {
                                            disconnect(9);
                                            return;
                                        }
                                        listener.onProgress(device, 25);
                                    } catch (Throwable e) {
                                        disconnect(9);
                                        return;
                                    }

                                    try {
                                        connecting = true;
                                        try {
                                            if (!socket.isConnected())
                                                socket.connect();
                                            else {
                                                socket.close();
                                                socket.connect();
                                            }
                                        } catch (Exception e) {
                                            try {
                                                if (socket != null) socket.close();
                                            } catch (IOException ioException) {
                                            }
                                            connecting = true;
                                            // A failed connect reports error 9 and frees ready
                                            // through disconnect before the flag handling below.
                                            disconnect(9);
                                            // When desktopFlag is set, it is cleared and a
                                            // broadcast with progress 0 is sent on the
                                            // mag.com.battery.level action, and binaryMode and
                                            // fallbackPending are cleared.
                                            if (MainActivity.desktopFlag) {
                                                MainActivity.desktopFlag = false;
                                                ready = true;
                                                try {
                                                    Intent intent = new Intent("mag.com.battery.level");
                                                    // Add data to the intent
                                                    intent.putExtra("btMessage", 7577);
                                                    intent.putExtra("progress", 0);
                                                    context.sendBroadcast(intent);
                                                    binaryMode = false;
                                                    fallbackPending = false;
                                                } catch (Exception _e) { }
                                            }
                                            // Together, the two blocks below leave binaryMode,
                                            // fallbackPending and budsMode all false when
                                            // fallbackPending or budsMode was set on entry;
                                            // otherwise they change nothing.
                                            if (fallbackPending)
                                            {
                                                binaryMode = false;
                                                fallbackPending = false;
                                                budsMode = true;
                                            }
                                            if (budsMode)
                                            {
                                                binaryMode = false;
                                                fallbackPending = false;
                                                budsMode = false;
                                            }
                                            return;
                                        }
                                        connecting = false;
                                        try {
                                            inputStream = socket.getInputStream();
                                            outputStream = socket.getOutputStream();
                                        } catch (Throwable e) {
                                            disconnect(9);
                                            return;
                                        }
                                        try {
                                            if (readerThread != null) try {
                                                readerThread.interrupt();
                                            } catch (Throwable e) {
                                            }
                                            // Any older reader is interrupted first. The new
                                            // thread runs the shared readLoop against the streams
                                            // just opened.
                                            readerThread = new Thread(readLoop);
                                            if (readerThread != null)
                                                readerThread.start();

                                        } catch (Throwable e) {
                                            disconnect(9);
                                            return;
                                        }
                                    } catch (Throwable e) {
                                        socket.close();
                                        disconnect(9);
                                        return;
                                    }
                                    // ready stays false after a successful connect until a reply
                                    // or packet handler sets it back.
                                    return;
                                } else {
                                    disconnect(7);
                                }
                            } else {
                                disconnect(7);
                            }
                        } catch (Throwable e) {
                            disconnect(9);
                        }
                    }
                }).start();
            } catch (Throwable e) {
                disconnect(9);
            }
        }
    }

    /**
     * Chooses its mode once at start: text lines through a BufferedReader, or, when binaryMode is
     * set, a single read of up to 127 bytes kept as pk. Each pass waits 5 ms and then passes pk to
     * handleTwsPacket, passes pk to handleBudsPacket when budsMode is set, or passes the next line
     * to handleAtCommand. The loop ends when the thread is interrupted, or when the text branch
     * throws and OK is sent. It then calls disconnect(0).
     */
    class ReadLoop implements Runnable {
        final RfcommConnection owner;
        ReadLoop(RfcommConnection o) {
            owner = o;
        }

        @Override
        public void run() {
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);
            try {
                BufferedReader reader = null;
                byte[] pk = null;
                if (!binaryMode){
                    InputStreamReader isReader = new InputStreamReader(inputStream);
                    reader = new BufferedReader(isReader);
                }
                else {
                    BufferedInputStream reader2 = new BufferedInputStream(inputStream);
                    byte[] _pk = new byte[127];
                    // At end of stream the read returns -1 and the array allocation throws; the
                    // outer catch then resets the connection.
                    int length = reader2.read(_pk);
                    pk = new byte[length];
                    System.arraycopy(_pk, 0, pk, 0, length);
                }
                do {
                    try {
                        SystemClock.sleep(5);
                        if (binaryMode) {
                            handling = false;
                            final byte[] reply = pk;
                            owner.handleTwsPacket(reply, deviceName);
                        } else {
                            if (budsMode) {
                                handling = false;
                                final byte[] reply = pk;
                                owner.handleBudsPacket(reply, deviceName);
                            } else {
                                try {
                                    String message = reader.readLine();
                                    handling = false;
                                    owner.handleAtCommand(message);
                                } catch (Exception e) {
                                    sendLine("OK");
                                    break;
                                }
                            }
                        }
                    } catch (Throwable e) {
                        // Failures from the binary handlers land here. Thread.interrupted() also
                        // clears the interrupt flag, so the while check below does not see this
                        // interrupt.
                        if (Thread.interrupted()) {
                            owner.disconnect(0);
                        }
                        owner.disconnected = true;
                        owner.reset();
                    }
                }
                while (!Thread.interrupted());
                // Runs after the loop ends, so onComplete fires again even when the handler has
                // already disconnected.
                owner.disconnect(0);
            } catch (Throwable e) {
                owner.disconnected = true;
                owner.reset();
            }

        }
    }
}
