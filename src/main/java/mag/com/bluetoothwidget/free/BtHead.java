/*
 * Drives a screen that shows and sets the Bluetooth call (SCO) and music volumes and lets the user
 * connect or disconnect the headset and A2DP profiles through BTfunction. Volumes are read from
 * AudioManager into fields, copied onto two seek bars, and written back to the streams when the
 * user touches a bar. Stored preferences decide which profile panels are visible and which device
 * name is shown, and they are re-read on every resume. A reset path switches Bluetooth off and on,
 * wipes the stored preference files, and redraws the widget and this screen. onStart registers
 * this activity with BluetoothReceiver, and onCreate hands it to BTfunction.
 */
package mag.com.bluetoothwidget.free;

import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;

import mag.com.bluetoothwidget.free.btheadset.BTfunction;

public class BtHead extends Activity implements View.OnTouchListener {
    // Bluetooth SCO audio stream (hidden AudioManager constant)
    private static final int STREAM_BLUETOOTH_SCO = 6;

    /**
     * Set to true in onCreate; no code in this class sets it back to false.
     */
    public static boolean isActiv = false;
    /**
     * The two profile flags and statusbluetooth are filled by loadPreferences; the profile flags
     * decide which control panels onResume shows.
     */
    boolean btHeadset, statusbluetooth, blPROFILE_A2DP, blPROFILE_HEADSET;
    boolean onstart = true;
    /**
     * Current and maximum levels of the SCO and music streams, refreshed by readVolumes;
     * mAppWidgetId is taken from the launching intent in get_BTdivice.
     */
    int scoVolume = 0, mAppWidgetId, scoMaxVolume = 0, musicMaxVolume = 0, musicVolume = 0;
    String nameHead;

    /**
     * Static so that loadInterstitial can be called without an instance; a new object is assigned
     * each time onCreate runs.
     */
    public static InterstitialAd mInterstitialAd;
    public boolean checkAd = false;
    @Override
    protected void onStart() {
        super.onStart();
        BluetoothReceiver.parentAct = this;
    }

    /**
     * Shows the ad only once it has finished loading; otherwise it tells the user and starts a
     * load so that a later call can show it.
     */
    private void showInterstitial() {
        if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
        }else{
            Toast.makeText(this, "Ad did not load", Toast.LENGTH_SHORT).show();
            loadInterstitial();
        }
    }

    /**
     * Skips the request while a load is running or an ad is already waiting, so repeated calls do
     * not stack requests; mInterstitialAd must have been created in onCreate before this runs.
     */
    public static void loadInterstitial() {
        if (!mInterstitialAd.isLoading()&&!mInterstitialAd.isLoaded()){
            AdRequest adRequest = new AdRequest.Builder().build();
            mInterstitialAd.loadAd(adRequest);
        }
    }

    /**
     * Re-reads volumes and preferences by calling onResume directly, ignoring any exception it
     * throws, and then tries to show an ad.
     */
    public void refresh() {
        try{
            onResume();
        }catch(Exception e){}

        showInterstitial();
    }
    /**
     * finish does not end this method, so showInterstitial still runs after the close is
     * requested.
     */
    public void onCloseApp(View v){
        finish();
        showInterstitial();
    }

    public void onAbout(View v) {
        Intent myIntent = new Intent(this, About.class);
        startActivity(myIntent);
    }

    @Override
    protected void onResume() {
        // Volumes are read again because they may have changed while the screen was hidden; each
        // max is set before its progress so the progress is not clamped to an older maximum.
        readVolumes();

        ((SeekBar) findViewById(R.id.seekBarBT)).setMax(scoMaxVolume);
        ((SeekBar) findViewById(R.id.seekBarBT)).setProgress(scoVolume);

        ((SeekBar) findViewById(R.id.seekBarVolume)).setMax(musicMaxVolume);
        ((SeekBar) findViewById(R.id.seekBarVolume)).setProgress(musicVolume);

        loadPreferences();
        // With both profile flags false, as they are on a fresh install, both panels are hidden.
        if (blPROFILE_HEADSET) {
            ((LinearLayout) findViewById(R.id.viewHeadset)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.viewHeadset)).setVisibility(View.GONE);
        }

        if (blPROFILE_A2DP) {
            ((LinearLayout) findViewById(R.id.viewA2DP)).setVisibility(View.VISIBLE);
        } else {
            ((LinearLayout) findViewById(R.id.viewA2DP)).setVisibility(View.GONE);
        }

        ((TextView) findViewById(R.id.textViewheadset)).setText(getString(R.string.message4) + nameHead);

        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        // The action bar's home button closes this screen; any other item goes to the default
        // handling.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_head_bt);
        // Created here, before any ad method can run, because loadInterstitial uses it without a
        // null check.
        mInterstitialAd = new InterstitialAd(this);

            isActiv = true;
        ((SeekBar) findViewById(R.id.seekBarBT)).setOnTouchListener(this);
        ((SeekBar) findViewById(R.id.seekBarVolume)).setOnTouchListener(this);
        // Only the maximums are set here; the progress values are filled in by onResume, which
        // runs after onCreate.
        readVolumes();
        ((SeekBar) findViewById(R.id.seekBarBT)).setMax(scoMaxVolume);
        ((SeekBar) findViewById(R.id.seekBarVolume)).setMax( musicMaxVolume);
        BTfunction.activity=this;
        loadPreferences();

        // Turns Bluetooth on if it is off; any failure, such as getDefaultAdapter returning null
        // on a device without Bluetooth, is ignored.
        try{
            BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            if (!mBluetoothAdapter.isEnabled()){
                mBluetoothAdapter.enable();
            }
        }catch(Exception e){}
    }

    public void get_BTdivice(View v) {
        Bundle extras = getIntent().getExtras();
        // Without extras the field keeps its previous value, which is 0 on first use, before
        // BTfunction.config receives it.
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        BTfunction btfun = new BTfunction(this);
        btfun.parentActivity=this;
        btfun.config(mAppWidgetId );

    }

    /** Get ActionBar and set status text to the resource. */
    public final void setStatus(int resid) {
        ActionBar actionBar = getActionBar();
        actionBar.setSubtitle(resid);
    }

    /** Get ActionBar and set status text to the string. */
    public final void setStatus(CharSequence status) {
        ActionBar actionBar = getActionBar();
        actionBar.setSubtitle(status);
    }

    /**
     * Drops both profiles so that nothing stays connected, whichever one was active.
     */
    public void onBTdisconnect(View v) {
        BTfunction btfun = new BTfunction(this);
        btfun.disconnectBT(BluetoothProfile.HEADSET);
        btfun.disconnectBT(BluetoothProfile.A2DP);
    }

    public void onBTconnect(View v) {
        // Stores 1 as the chosen profile, then disconnects the headset profile before connecting
        // it so that an existing link is restarted.
        saveProfile(this, 1);
        BTfunction btfun = new BTfunction(this);
        btfun.disconnectBT(BluetoothProfile.HEADSET);
        btfun.connectBT(BluetoothProfile.HEADSET);


    }

    public void onDPdisconnect(View v) {
        BTfunction btfun = new BTfunction(this);
        btfun.disconnectBT(BluetoothProfile.A2DP);
        btfun.disconnectBT(BluetoothProfile.HEADSET);
    }

    public void onDPconnect(View v) {
        // Stores 2 as the chosen profile, then disconnects A2DP before connecting it, in the same
        // way as onBTconnect.
        saveProfile(this, 2);
        BTfunction btfun = new BTfunction(this);
        btfun.disconnectBT(BluetoothProfile.A2DP);
        btfun.connectBT(BluetoothProfile.A2DP);
    }

    protected void saveProfile(Context context, int profile) {
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor myEditor = mySharedPreferences.edit();
        myEditor.putInt("profileConnect", profile);
        // commit writes synchronously, so the choice is stored before the connect call that
        // follows.
        myEditor.commit();
    }

    /**
     * Reconnects the headset profile from any context without saving a profile choice.
     */
    public static void remBTconnect(Context context) {
        BTfunction btfun = new BTfunction(context);
        btfun.connectBT(BluetoothProfile.HEADSET);
    }

    /**
     * Blocks the calling thread for one second between disable and enable; when it is reached from
     * the reset dialog, that is the UI thread.
     */
    public void onResetBT() {
        disableBT();
        try {
            Thread.sleep(1000);
        } catch (Exception e) {
        }
        enableBT();
    }

    public static void clearSharedPreferences(Context ctx) {
        try {
            // Each file name is turned back into a preference name by removing .xml, so
            // settings.xml becomes settings. If the directory cannot be listed, list returns null,
            // the loop throws, and the catch below ends the method silently.
            File dir = new File(ctx.getFilesDir().getParent() + "/shared_prefs/");
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                // clear each of the prefrances
                ctx.getSharedPreferences(children[i].replace(".xml", ""), Context.MODE_PRIVATE).edit().clear().commit();
            }

            // Make sure it has enough time to save all the commited changes
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
            }

            // Delete the files
            for (int i = 0; i < children.length; i++) {
                // Files are deleted only after every preference has been cleared and the
                // one-second wait has passed.
                new File(dir, children[i]).delete();
            }
        } catch (Exception e) {
        }
    }

    public void onReset(View v) {

        // The steps run in a set order: Bluetooth is reset, preferences are wiped, and the widget
        // is redrawn with no pending connect. Only then does onResume re-read what are now the
        // default values.
        DialogInterface.OnClickListener ok = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onResetBT();
                clearSharedPreferences(getApplicationContext());
                InfoWidget.pendingConnect = false;
                InfoWidget.updateWidget(getApplicationContext(), InfoWidget.position, false, "BtHead");
                onResume();
            }
        };
        DialogInterface.OnClickListener cancel = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        };

        AlertDialog.Builder builder;
        try {
            // Above KitKat the Material alert theme is used and older versions get a Holo panel;
            // if creating the themed builder throws, a default builder is used.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Holo_Light_Panel);
            }
        }catch (Exception exc){
            builder = new AlertDialog.Builder(this);
        }

        String message = getString(R.string.messag1);
        builder.setTitle("Reset").
                setMessage(message).
                setNegativeButton(android.R.string.cancel, cancel).
                setPositiveButton(android.R.string.ok, ok).create();
        Dialog d = builder.show();

        // Before KitKat Watch the title view is found by its framework id and restyled to dark
        // grey at size 24.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
            int titleId = d.getContext().getResources().getIdentifier("android:id/alertTitle", null, null);
            TextView tv = d.findViewById(titleId);
            tv.setTextColor(0xff222222);
            tv.setTextSize(24);
        }
    }

    public void onINCall(View v) {
        // Opens the system Bluetooth settings screen.
        Intent myIntent = new Intent("android.settings.BLUETOOTH_SETTINGS");
        startActivity(myIntent);
    }

    public void enableBT() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        // enable only starts switching the adapter on; it is not yet on when this returns.
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    public void disableBT() {
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        }
    }

    public void applyScoVolume() {
        // Moves the seek bar to scoVolume and writes that level to the stream. The ADJUST_SAME
        // call with FLAG_SHOW_UI then shows the system volume panel without changing the level.
        // Any exception is ignored.
        try {
            AudioManager localAudioManager = ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE));
            ((SeekBar) findViewById(R.id.seekBarBT)).setProgress(scoVolume);
            localAudioManager.setStreamVolume(STREAM_BLUETOOTH_SCO, scoVolume, 5);
            localAudioManager.adjustStreamVolume(STREAM_BLUETOOTH_SCO, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        } catch (Exception e) {
        }
    }

    public void applyMusicVolume() {
        // Same steps as applyScoVolume, applied to the music stream.
        try {
            AudioManager localAudioManager = ((AudioManager) this.getSystemService(Context.AUDIO_SERVICE));
            ((SeekBar) findViewById(R.id.seekBarVolume)).setProgress(musicVolume);
            localAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, musicVolume, 5);
            localAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_SAME, AudioManager.FLAG_SHOW_UI);
        } catch (Exception e) {
        }
    }

    public void readVolumes() {
        AudioManager localAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        scoVolume = localAudioManager.getStreamVolume(STREAM_BLUETOOTH_SCO);
        scoMaxVolume = localAudioManager.getStreamMaxVolume(STREAM_BLUETOOTH_SCO);
        musicMaxVolume = localAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        musicVolume = localAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The progress is read on DOWN and MOVE events so the volume follows the finger. Returning
        // false lets the SeekBar still handle the touch itself and move its thumb.
        switch (v.getId()) {
            case R.id.seekBarBT:{
                if ((event.getAction() == MotionEvent.ACTION_MOVE) | (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    scoVolume = ((SeekBar) findViewById(R.id.seekBarBT)).getProgress();
                    applyScoVolume();
                }
            }
            break;
            case R.id.seekBarVolume:
                if ((event.getAction() == MotionEvent.ACTION_MOVE) | (event.getAction() == MotionEvent.ACTION_DOWN)) {
                    musicVolume = ((SeekBar) findViewById(R.id.seekBarVolume)).getProgress();
                    applyMusicVolume();
                }
                break;
        }
        return false;
    }

    private void loadPreferences() {
        // Missing keys fall back to defaults: status true, name "headset" and both profile flags
        // false.
        SharedPreferences mySharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        statusbluetooth = mySharedPreferences.getBoolean("headset_status", true);
        nameHead = mySharedPreferences.getString("btHeadName", "headset");
        blPROFILE_HEADSET = mySharedPreferences.getBoolean("blPROFILE_HEADSET", false);
        blPROFILE_A2DP = mySharedPreferences.getBoolean("blPROFILE_A2DP", false);
    }

}
