/*
 * Keeps a floating battery widget for a pair of earbuds and their case on screen and redraws it
 * whenever a "mag.com.battery.tws" broadcast arrives. The receiver copies levels, charging states
 * and case flags into fields, then calls showWidget. showWidget fills the shared view with
 * percentages, level icons and a case picture, and plays a sound on certain case-flag changes. The
 * widget view and its window manager live in static BatteryBTService fields, so they outlive a
 * single activity instance. While the widget is being dragged, redraws are switched off. A tap
 * closes the widget and finishes the activity, and a 30-second timer started on the first show
 * removes the widget and finishes it too. onStart sets MainActivity flags that allow the redraws.
 */
package mag.com.bluetoothwidget.free.tws;

import static android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
import static android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
import static android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED;
import static android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
import static android.view.WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
import static android.view.WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
import static android.view.WindowManager.LayoutParams.WRAP_CONTENT;

import preferences.PreferenceHelper;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import mag.com.bluetoothwidget.free.App;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;

public class TwsWin extends Activity
{
	String deviceName;
	private int screenWidth, screenHeight;
	int posX, posY;
	boolean paired=false;
	/**
	 * Switches between the two alert sounds so each plays once per state change. s1 plays when the
	 * case shows both buds charging and this is true, which sets it false. s4 plays when both case
	 * bits are set and this is false, which sets it back to true.
	 */
	boolean alertReady = true;
	/**
	 * Percentages, where 127 means unknown: it shows "?" and the question-mark icon.
	 */
	int levelRight = 0, levelLeft = 0, levelCase=0;
	boolean rightCharging = false, leftCharging = false, caseCharging = false;
	boolean caseOpen = false;
	/**
	 * Only bits 0 and 3 (mask 9) are tested in showWidget.
	 */
	int caseFlags = 0;
	boolean dragging = false;
	boolean repositionAllowed = true;
	/**
	 * updateEnabled is false from touch-down until 10 ms after release. During that time
	 * showWidget returns at once, so a broadcast cannot redraw mid-drag.
	 */
	boolean updateEnabled = true, closedByUser = true;
    Handler handler = null;
    /**
     * Created once per activity instance on the first show, so later updates do not restart the
     * 30-second timeout.
     */
    Runnable timeoutRunnable = null;

	private final BroadcastReceiver btReceiver = new BroadcastReceiver()
	{
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Fields change only for message code 0x11E0. Any other broadcast on this action
            // redraws with the values already held.
            if (intent.getIntExtra("btTWSMessage", 0x00) == 0x11E0)
            {

				levelRight = intent.getIntExtra("levelR", 0);
				levelLeft = intent.getIntExtra("levelL", 0);
				levelCase = intent.getIntExtra("levelC", 0);

				rightCharging = intent.getBooleanExtra("statR", false);
				leftCharging = intent.getBooleanExtra("statL", false);
				caseCharging = intent.getBooleanExtra("statC", false);

				caseOpen = intent.getBooleanExtra("caseStat", false);
				caseFlags = intent.getIntExtra("caseParam", 0);
				paired = intent.getBooleanExtra("pairDev", false);
				deviceName = intent.getStringExtra("leName");
				intent.getIntExtra("levelRssi", 0);
            }

			// Blocks the receiving thread for 100 ms before redrawing.
			SystemClock.sleep(100);
			// MainActivity.showTwsWidget becomes false when the user taps the widget closed, which
			// stops redraws from this receiver.
			if(MainActivity.showTwsWidget)
				showWidget(context, "");
        }
	};

	/**
	 * Picks the icon from the tens digit of the level: 47 gives 4 and bat_3, 100 gives 10 and the
	 * full icon. Several tens share one icon. A tens digit outside 0-10, such as from 110 or -15,
	 * falls through to the question mark.
	 */
	private Drawable getBatteryIcon(int level, boolean charging)
	{
		if(level==127)return getResources().getDrawable(R.drawable.b_bat_questionmark);

		level /= 10;
		if(!charging)
		{
			switch (level)
			{
				case 0:
					return getResources().getDrawable(R.drawable.bat_0);
				case 1:
					return getResources().getDrawable(R.drawable.bat_0);
				case 2:
					return getResources().getDrawable(R.drawable.bat_0);
				case 3:
					return getResources().getDrawable(R.drawable.bat_3);
				case 4:
					return getResources().getDrawable(R.drawable.bat_3);
				case 5:
					return getResources().getDrawable(R.drawable.bat_5);
				case 6:
					return getResources().getDrawable(R.drawable.bat_6);
				case 7:
					return getResources().getDrawable(R.drawable.bat_6);
				case 8:
					return getResources().getDrawable(R.drawable.bat_8);
				case 9:
					return getResources().getDrawable(R.drawable.bat_9);
				case 10:
					return getResources().getDrawable(R.drawable.bat_full);
			}
		}else
		{
			switch (level)
			{
				case 0:
					return getResources().getDrawable(R.drawable.bat_c_0);
				case 1:
					return getResources().getDrawable(R.drawable.bat_c_0);
				case 2:
					return getResources().getDrawable(R.drawable.bat_c_0);
				case 3:
					return getResources().getDrawable(R.drawable.bat_c_3);
				case 4:
					return getResources().getDrawable(R.drawable.bat_c_3);
				case 5:
					return getResources().getDrawable(R.drawable.bat_c_5);
				case 6:
					return getResources().getDrawable(R.drawable.bat_c_6);
				case 7:
					return getResources().getDrawable(R.drawable.bat_c_6);
				case 8:
					return getResources().getDrawable(R.drawable.bat_c_8);
				case 9:
					return getResources().getDrawable(R.drawable.bat_c_9);
				case 10:
					return getResources().getDrawable(R.drawable.bat_c_full);
			}
		}

		return getResources().getDrawable(R.drawable.b_bat_questionmark);
	}

	private int getThemeMode(Context context)
	{
		// Reads the theme from the shared preferences given by PreferenceHelper, not from this
		// activity's own file.
		SharedPreferences sharedPreferences = PreferenceHelper.getPreferences(context);
		return sharedPreferences.getInt("myatheme", 1);
	}

	private void showWidget(Context context, String forDev)
	{
        // Skipped entirely while a drag is in progress; see updateEnabled.
        if(updateEnabled)
        {
            loadPosition();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

            DisplayMetrics size = new DisplayMetrics();
            Display display = getWindowManager().getDefaultDisplay();
            display.getMetrics(size);

            int width = size.widthPixels;
            width = width / 3;
            final int windowWidth;
            try
            {
                // Two thirds of the screen width after integer division: 1080 pixels gives 360 * 2
                // = 720.
                windowWidth = (width * 2);

                // Inflated only once and then reused by later calls and later activity instances.
                // A tap or onDestroy clears it.
                if (BatteryBTService.twsWidgetView == null)
                {
                    LayoutInflater overlayInflate = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    BatteryBTService.twsWidgetView = overlayInflate.inflate(R.layout.plugin_tws_widget, null);
                }

                // A new listener is set on every redraw and replaces the old one. Its offsets are
                // its own fields, which is why redraws must not happen in the middle of a gesture.
                BatteryBTService.twsWidgetView.findViewById(R.id.apTouchBar).setOnTouchListener(new View.OnTouchListener()
                {
                    private float touchOffsetX;
                    private float touchOffsetY;

                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        final int action = event.getAction();
                        switch (action)
                        {
                            // Freezes broadcast redraws for the whole gesture; the ACTION_UP
                            // handler, also reached when the gesture is cancelled, turns them back
                            // on.
                            case MotionEvent.ACTION_DOWN:
                                // Stores the gap between the window and the finger, so the moves
                                // below can add it to the raw position without the window jumping.
                                touchOffsetX = posX - event.getRawX();
                                touchOffsetY = posY - event.getRawY();
                                dragging = false;
                                updateEnabled = false;
                                break;
                            case MotionEvent.ACTION_MOVE:
                                posX = (int) ((event.getRawX() + touchOffsetX));
                                posY = (int) ((event.getRawY() + touchOffsetY));

                                try
                                {
                                    WindowManager.LayoutParams params;
                                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                                        params = new WindowManager.LayoutParams(windowWidth, WRAP_CONTENT, 0, 0, TYPE_SYSTEM_ERROR,
                                                FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON | FLAG_DISMISS_KEYGUARD,
                                                PixelFormat.TRANSLUCENT);
                                    else
                                        params = new WindowManager.LayoutParams(windowWidth, WRAP_CONTENT, TYPE_APPLICATION_OVERLAY,
                                                FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_SHOW_WHEN_LOCKED,
                                                PixelFormat.TRANSPARENT);

                                    params.x = posX;
                                    params.y = posY;
                                    // Also stores the window manager in the shared field, so a
                                    // later showWidget updates the layout instead of adding the
                                    // view again.
                                    BatteryBTService.twsWindowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                                    BatteryBTService.twsWindowManager.updateViewLayout(BatteryBTService.twsWidgetView, params);
                                    // As in the drag handling: only a gesture still moving after
                                    // 300 ms counts as a drag, and repositionAllowed limits the
                                    // posted runnable to one per 300 ms.
                                    if (repositionAllowed)
                                    {
                                        repositionAllowed = false;
                                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                                        {
                                            @Override
                                            public void run()
                                            {
                                                dragging = true;
                                                repositionAllowed = true;
                                            }
                                        }, 300);
                                    }
                                } catch (Exception ignored)
                                {
                                }
                                break;
                            case MotionEvent.ACTION_CANCEL:
                            case MotionEvent.ACTION_UP:
                                new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        dragging = false;
                                        updateEnabled = true;
                                        // The position is saved only after the gesture ends, and
                                        // redraws resume at the same moment.
                                        savePosition();
                                    }
                                }, 10);
                                break;
                        }
                        return false;
                    }
                });
                BatteryBTService.twsWidgetView.findViewById(R.id.apTouchBar).setOnClickListener(new View.OnClickListener()
                {

                    @SuppressLint("MissingPermission")
                    @Override
                    public void onClick(View view)
                    {
                        try
                        {
                            // Clearing both static fields makes the next showWidget inflate and
                            // add a fresh view. Setting showTwsWidget false stops the receiver
                            // from showing it again until onStart sets it back.
                            if (!dragging)
                            {
                                WindowManager overlayManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                                if (BatteryBTService.twsWidgetView.getParent() != null)
                                {
                                    overlayManager.removeView(BatteryBTService.twsWidgetView);
                                    BatteryBTService.twsWidgetView = null;
                                    BatteryBTService.twsWindowManager = null;


                                    closedByUser = true;
                                    MainActivity.showTwsWidget = false;
                                    savePosition();
                                    MainActivity.twsWidgetClosed = true;
                                    finish();
                                }
                                handler.removeCallbacks(timeoutRunnable);
                            }
                        } catch (Exception ignored)
                        {
                        }

                    }
                });

                ImageView case_image = BatteryBTService.twsWidgetView.findViewById(R.id.case_image);
                // Bit 3 set with bit 0 clear; for example caseFlags 8 or 10 (10 & 9 = 8). The
                // picture then follows which buds are charging.
                if (((caseFlags & 9) == 8))
                {
                    // Both buds charging plays s1 on its own thread, only while alertReady is
                    // true. The s4 branch re-arms it.
                    if (leftCharging & rightCharging)
                    {
                        case_image.setImageResource(R.drawable.im_case_alm1);
                        if (alertReady)
                        {
                            alertReady = false;
                            new Thread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    MediaPlayer player = MediaPlayer.create(context, R.raw.s1);
                                    player.setOnCompletionListener(MediaPlayer::release);
                                    player.start();
                                }
                            }).start();

                        }
                    }
                    // Exactly one of these four conditions holds, so one picture is always chosen
                    // for this case state.
                    if (leftCharging & !rightCharging)
                        case_image.setImageResource(R.drawable.im_case_left);
                    if (!leftCharging & rightCharging)
                        case_image.setImageResource(R.drawable.im_case_rite);
                    if (!leftCharging & !rightCharging)
                        case_image.setImageResource(R.drawable.im_case_chrg);
                }

                // Both bits set, for example 9 or 13. The alert picture is shown, and s4 plays
                // once if s1 played since the last s4.
                if ((caseFlags & 9) == 9)
                {
                    case_image.setImageResource(R.drawable.im_case_alrt);
                    if (!alertReady)
                    {
                        alertReady = true;
                        new Thread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                MediaPlayer player = MediaPlayer.create(context, R.raw.s4);
                                player.setOnCompletionListener(MediaPlayer::release);
                                player.start();
                            }
                        }).start();

                    }
                }
                boolean fault = false;
                TextView leftText = BatteryBTService.twsWidgetView.findViewById(R.id.lefev_left);
                TextView rightText = BatteryBTService.twsWidgetView.findViewById(R.id.lefev_right);
                TextView caseText = BatteryBTService.twsWidgetView.findViewById(R.id.lefev_case);

                TextView nameText = BatteryBTService.twsWidgetView.findViewById(R.id.lefev_name);
                nameText.setText(deviceName);
                caseOpen = true;

                ((ImageView) BatteryBTService.twsWidgetView.findViewById(R.id.bat_ire)).setImageDrawable(getBatteryIcon(levelLeft, leftCharging));
                ((ImageView) BatteryBTService.twsWidgetView.findViewById(R.id.bat_ihe)).setImageDrawable(getBatteryIcon(levelRight, rightCharging));
                ((ImageView) BatteryBTService.twsWidgetView.findViewById(R.id.bat_ice)).setImageDrawable(getBatteryIcon(levelCase, caseCharging));

                // A known level prints as a percentage. 127 prints "?" and marks a fault, which
                // the case row check below uses.
                if (levelLeft != 127)
                    leftText.setText(levelLeft + "%");
                else
                {
                    leftText.setText("?");
                    fault = true;
                }
                if (levelRight != 127)
                    rightText.setText(levelRight + "%");
                else
                {
                    rightText.setText("?");
                    fault = true;
                }
                // Known case level: the row is shown with its percentage. Unknown case with both
                // buds known: the row is hidden. Unknown case with a bud also unknown: the text is
                // "?" and the row keeps its current visibility.
                if (levelCase != 127)
                {
                    LinearLayout caseRow = BatteryBTService.twsWidgetView.findViewById(R.id.case_force);
                    caseRow.setVisibility(View.VISIBLE);

                    caseText.setText(levelCase + "%");
                } else if (!fault)
                {
                    LinearLayout caseRow = BatteryBTService.twsWidgetView.findViewById(R.id.case_force);
                    caseRow.setVisibility(View.GONE);
                } else
                    caseText.setText("?");

            } catch (Exception textViewError)
            {
                // Any failure while filling the view stops this redraw before the window is added
                // or updated.
                Log.e("BATTBTCLIENT", textViewError.toString());
                return;
            }

            final WindowManager.LayoutParams params;
            try
            {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    params = new WindowManager.LayoutParams(windowWidth, WRAP_CONTENT, 0, 0, TYPE_SYSTEM_ERROR,
                            FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON | FLAG_DISMISS_KEYGUARD,
                            PixelFormat.TRANSLUCENT);
                else
                    params = new WindowManager.LayoutParams(windowWidth, WRAP_CONTENT, TYPE_APPLICATION_OVERLAY,
                            FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_SHOW_WHEN_LOCKED,
                            PixelFormat.TRANSPARENT);
                params.x = posX;
                params.y = posY;
                try
                {
                    // A non-null shared window manager is taken to mean the view is attached, so
                    // only its layout is updated. Otherwise the view is added, but only when
                    // MainActivity is not in the foreground; in that case nothing is shown on this
                    // call.
                    if (BatteryBTService.twsWindowManager != null)
                        BatteryBTService.twsWindowManager.updateViewLayout(BatteryBTService.twsWidgetView, params);
                    else if(!MainActivity.inForeground)
                    {
                        BatteryBTService.twsWindowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                        BatteryBTService.twsWindowManager.addView(BatteryBTService.twsWidgetView, params);
                    }
                } catch (RuntimeException ignored)
                {
                }

                // Armed on the first successful show only. Thirty seconds later it removes the
                // view and finishes the activity, whatever updates came in between.
                if (timeoutRunnable == null)
                {
                    Looper loop = Looper.getMainLooper();
                    handler = new Handler(loop);
                    timeoutRunnable = new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            try
                            {
                                WindowManager overlayManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
                                overlayManager.removeView(BatteryBTService.twsWidgetView);
                            } catch (Exception ignored)
                            {
                            }
                            finish();
                        }
                    };

                    handler.postDelayed(timeoutRunnable, 30000);
                }
            } catch (Exception ignored)
            {
            }
        }
	}

	@SuppressWarnings("deprecation")
	public void loadPosition()
	{
		DisplayMetrics size = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(size);

		screenWidth = size.widthPixels;
		screenHeight = size.heightPixels;

		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		// These keys differ from the ones TwsBudsWin uses, and the default is the screen centre.
		posX= prefs.getInt("apCurrentX",(screenWidth/2));
		posY= prefs.getInt("apCurrentY",(screenHeight/2));
	}

	protected void savePosition()
	{
		try
		{
			// apply() writes in the background; any exception is swallowed so that a failed save
			// never breaks a drag or a close.
			SharedPreferences.Editor editPosition = getPreferences(MODE_PRIVATE).edit();
			editPosition.putInt("apCurrentX", posX);
			editPosition.putInt("apCurrentY", posY);
			editPosition.apply();
        }catch(Exception e){}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		int themeMode = getThemeMode(this);
		switch (themeMode) {
			case 0:
				this.setTheme(R.style.AppThemeDark);
				break;
			case 1:
				this.setTheme(R.style.AppThemeLight);
				break;
		}
		setContentView(R.layout.activity_blanked);

		// Cleared so that the first showWidget of this instance takes the addView path instead of
		// updating.
		BatteryBTService.twsWindowManager = null;

		try
		{
			try
			{
				// Unregistering a receiver that is not registered throws; the exception is caught,
				// so this only ensures a single registration.
				if(btReceiver !=null)unregisterReceiver(btReceiver);
			}catch (Exception ignored){}

			IntentFilter fil = new IntentFilter("mag.com.battery.tws");
			// From Android 13 an export flag is passed. RECEIVER_EXPORTED lets broadcasts with
			// this action arrive from other apps as well.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
				registerReceiver(btReceiver, fil, RECEIVER_EXPORTED);
			else registerReceiver(btReceiver, fil);
		}
		catch(RuntimeException e){}

	}

	@Override
	protected void onDestroy()
	{
		try
		{
			if(btReceiver !=null)unregisterReceiver(btReceiver);
		}catch (Exception ignored){}
		try
		{
			WindowManager overlayManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
			// The view is removed and the static fields cleared only while it is still attached.
			// If the timeout already removed it, the fields are left as they are.
			if (BatteryBTService.twsWidgetView.getParent() != null)
			{
				overlayManager.removeView(BatteryBTService.twsWidgetView);
				BatteryBTService.twsWidgetView = null;
				BatteryBTService.twsWindowManager = null;
				closedByUser = true;
			}
		}catch (Exception ignored){}
		super.onDestroy();
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		showWidget(this, "");
		// Sends the task to the back unless MainActivity is showing, so only the overlay remains
		// visible.
		if(!MainActivity.inForeground)moveTaskToBack (true);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		// showTwsWidget true lets the broadcast receiver redraw the widget again after a tap had
		// turned that off.
		MainActivity.twsWinStarted = true;
		MainActivity.showTwsWidget = true;
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
