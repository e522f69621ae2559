/*
 * Shows a draggable overlay window over other apps with a device name and the left, right and case
 * battery numbers taken from the launch intent, then finishes the activity straight away. onCreate
 * copies the intent extras into fields and onResume calls showOverlay, so the extras are in place
 * before the overlay is built. The overlay view is kept in a static field so that a later show can
 * remove an earlier overlay. Its position comes from and goes back to this activity's private
 * preferences. The overlay closes on a tap that is not part of a drag, or on its own after 15
 * seconds.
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

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import battery.RfcommConnection;

import mag.com.bluetoothwidget.free.App;
import mag.com.bluetoothwidget.free.R;
import mag.com.bluetoothwidget.free.batt.service.BatteryBTService;
import mag.com.bluetoothwidget.free.booster.BoosterService;

public class TwsBudsWin extends Activity
{
	static View overlayView;
	/**
	 * Window offset in pixels. It is loaded before each show, changed while dragging, and written
	 * back on release and on auto-hide.
	 */
	int posX, posY;
	/**
	 * Gap between the window position and the finger at ACTION_DOWN. It keeps the window from
	 * jumping: with posX 500 and rawX 520 the gap is -20, so moving the finger to 600 puts posX at
	 * 580.
	 */
	private float touchOffsetX;
	private float touchOffsetY;
	/**
	 * Becomes true 300 ms after a move is seen and false 10 ms after release. The click listener
	 * reads it to ignore the tap that ends a drag.
	 */
	boolean dragging = false;
	/**
	 * Limits the dragging timer to one posted runnable per 300 ms, however many move events
	 * arrive.
	 */
	boolean repositionAllowed = true;
	/**
	 * Filled from the intent extras in onCreate. A case level of 0 hides the case row.
	 */
	int levelLeft = 0, levelRight = 0, levelCase=0;
	String deviceName = "";
	Handler handler = null;
	Runnable hideRunnable = null;
	boolean initialized = true;
	
	/**
	 * Reads from this activity's own preferences file, not a shared one. The default 1 selects the
	 * light theme in onCreate.
	 */
	private int getThemeSetting()
	{
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		return prefs.getInt("myatheme", 1);
	}

	private void showOverlay(Context context, String forDev)
	{
		loadPosition();

		// Drops an overlay left from an earlier show before inflating a new one. The catch also
		// covers a null overlayView: before the first show and after an overlay was closed.
		try
		{
			WindowManager overlayManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			if(overlayView.getParent()!=null)overlayManager.removeView(overlayView);
		}
		catch (RuntimeException e)
		{
			e.printStackTrace();
		}
		android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);

        DisplayMetrics size = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(size);

		// Integer division comes first, so a 1000-pixel-wide screen gives 333 * 2 = 666 pixels.
		final int width = (size.widthPixels / 3)*2;

		// onResume sets this flag true just before calling here, so it stays true only until this
		// point.
		RfcommConnection.binaryMode = false;

      	try
		{
			overlayView = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tws_buds_win, null);
			((TextView)overlayView.findViewById(R.id.lefev_name)).setText(deviceName);
			((TextView)overlayView.findViewById(R.id.lefev_left)).setText(String.valueOf(levelLeft));
			((TextView)overlayView.findViewById(R.id.lefev_right)).setText(String.valueOf(levelRight));
			LinearLayout caseRow = overlayView.findViewById(R.id.case_force);
			// Zero covers both a missing "budC" extra and a reported 0.
			if(levelCase!=0)
			{
				((TextView)overlayView.findViewById(R.id.lefev_case)).setText(String.valueOf(levelCase));
				caseRow.setVisibility(View.VISIBLE);
			}else caseRow.setVisibility(View.GONE);
			overlayView.findViewById(R.id.buds_touch).setOnTouchListener(new View.OnTouchListener()
			{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				final int action = event.getAction();
				switch (action)
				{
				  case MotionEvent.ACTION_DOWN:
					  // The gap stays fixed for the whole gesture, so each move is just the raw
					  // finger position plus this gap.
					  touchOffsetX = posX - event.getRawX();
					  touchOffsetY = posY - event.getRawY();
					  dragging = false;
					  break;
				  case MotionEvent.ACTION_MOVE:
					  posX = (int) ((event.getRawX() + touchOffsetX));
					  posY = (int) ((event.getRawY() + touchOffsetY));

					  try
					  {
						  // Parameters are rebuilt on every move. Before Android O the window uses
						  // TYPE_SYSTEM_ERROR plus the wake and keyguard flags; from O it uses
						  // TYPE_APPLICATION_OVERLAY. FLAG_NOT_FOCUSABLE and FLAG_NOT_TOUCH_MODAL
						  // let touches outside the overlay reach the windows below.
						  WindowManager.LayoutParams params ;
						  if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
							  params = new WindowManager.LayoutParams(width, WRAP_CONTENT, 0, 0, TYPE_SYSTEM_ERROR,
									  FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON | FLAG_DISMISS_KEYGUARD,
									  PixelFormat.TRANSLUCENT);
						  else
							  params = new WindowManager.LayoutParams(width, WRAP_CONTENT, TYPE_APPLICATION_OVERLAY,
									  FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_SHOW_WHEN_LOCKED,
									  PixelFormat.TRANSPARENT);

						  params.x = posX;
						  params.y = posY;
						  BatteryBTService.budsWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
						  BatteryBTService.budsWindowManager.updateViewLayout(overlayView, params);
                          // Only a gesture that is still moving after 300 ms sets dragging. A
                          // shorter drag leaves it false, so its release is taken as a tap and
                          // closes the overlay.
                          if(repositionAllowed)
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
					  }
					  catch (Exception ignored)
					  {
					  }
					  break;
					case MotionEvent.ACTION_UP:
                        // The reset is delayed so that the click raised for this same release
                        // still sees the drag state.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                dragging = false;
                            }
                        }, 10);

							// Runs on every release, taps included, so the stored position always
							// matches the last drag.
							savePosition();
					  break;
				}
				// Returning false lets the view's own touch handling run, and that handling is
				// what fires the click listener below.
				return false;
			}
			});
			// A tap detaches the overlay and cancels the pending auto-hide. Clearing overlayView
			// makes the next show skip the removal step.
			overlayView.findViewById(R.id.buds_touch).setOnClickListener(view ->
			{
    			try {
    				if (!dragging) {
    					WindowManager overlayManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    					if (overlayView.getParent() != null) {
    						overlayManager.removeView(overlayView);
    						handler.removeCallbacks(hideRunnable);
    						overlayView = null;
    					}
    				}
    			} catch (Exception ignored) {}

    		});

			WindowManager.LayoutParams params ;
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
				params = new WindowManager.LayoutParams(width, WRAP_CONTENT, 0, 0, TYPE_SYSTEM_ERROR,
						FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_SHOW_WHEN_LOCKED | FLAG_TURN_SCREEN_ON | FLAG_DISMISS_KEYGUARD,
						PixelFormat.TRANSLUCENT);
			else
				params = new WindowManager.LayoutParams(width, WRAP_CONTENT, TYPE_APPLICATION_OVERLAY,
						FLAG_NOT_FOCUSABLE | FLAG_NOT_TOUCH_MODAL | FLAG_SHOW_WHEN_LOCKED,
						PixelFormat.TRANSPARENT);
			params.x = posX;
			params.y = posY;
			// Uses the application context's window manager, not this activity's window. The
			// overlay is therefore not tied to the activity that finishes right after.
			BatteryBTService.budsWindowManager = (WindowManager) App.getAppContext().getSystemService(Context.WINDOW_SERVICE);
			// The view was inflated just above, so it normally has no parent and takes the addView
			// path.
			if(overlayView.getParent()!=null)BatteryBTService.budsWindowManager.updateViewLayout(overlayView, params);
			else BatteryBTService.budsWindowManager.addView(overlayView, params);
			Looper loop = Looper.getMainLooper();
			// A new handler is made on each show. A timer from an earlier show is not cancelled
			// here; the shownView check below keeps it from removing a newer overlay.
			handler = new Handler(loop);
			// The view shown now: a later show replaces overlayView, and this timer must not hide
			// that newer overlay.
			final View shownView = overlayView;
			hideRunnable = new Runnable()
			{
			@Override
			public void run()
			{
				WindowManager overlayManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
				// Once the overlay has been closed by a tap it is already detached, so the timer
				// does nothing.
				if(shownView.getParent()!=null)
				{
					overlayManager.removeView(shownView);
					overlayView = null;
					savePosition();
				}
			}
			};
			// The overlay hides itself 15 seconds after it is shown unless it was tapped away
			// first.
			handler.postDelayed(hideRunnable, 15000);

		}catch(Exception e)
		{
		}

	}

	@SuppressWarnings("deprecation")
	public void loadPosition()
	{
		DisplayMetrics size = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(size);

		int screenWidth = size.widthPixels;
		int screenHeight = size.heightPixels;

		SharedPreferences prefs=getPreferences(MODE_PRIVATE);
		// With no stored value the window starts at the screen centre: a 1080x2340 screen gives
		// 540, 1170.
		posX=prefs.getInt("mCurrentX",(screenWidth/2));
		posY= prefs.getInt("mCurrentY",(screenHeight/2));
	}

	protected void savePosition()
	{
		SharedPreferences.Editor editPosition = getPreferences(MODE_PRIVATE).edit();
		editPosition.putInt("mCurrentX", posX);
		editPosition.putInt("mCurrentY", posY);
		editPosition.apply();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The theme has to be set before setContentView. Values other than 0 and 1 keep the
		// manifest theme.
		int themeMode = getThemeSetting();
		switch (themeMode) {
			case 0:
				this.setTheme(R.style.AppThemeDark);
				break;
			case 1:
				this.setTheme(R.style.AppThemeLight);
				break;
		}
		setContentView(R.layout.activity_blanked);

        Intent launchIntent = getIntent();
        String action = launchIntent.getAction();
        // Any other action leaves the defaults: an empty name and zero levels, so the case row is
        // hidden.
        if ((action!=null) && (action.equals("mag.samsung.buds")))
        {
            deviceName = launchIntent.getStringExtra("btname");
            levelLeft = launchIntent.getIntExtra("budL", 0);
            levelRight = launchIntent.getIntExtra("budR", 0);
            levelCase = launchIntent.getIntExtra("budC", 0);
        }

	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Any exception from stopping BoosterService is swallowed so that destruction carries on.
		try{stopService(new Intent(getApplicationContext(), BoosterService.class));}catch(Exception e){}

		System.gc();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		RfcommConnection.binaryMode = true;
		showOverlay(this, "");
		// The activity ends as soon as the overlay is added; only the overlay stays on screen.
		finish();
	}

	@Override
	protected void onStart()
	{
		super.onStart();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
	}
}
