/*
 * Home-screen widget that shows whether the booster service is running and opens the main screen
 * when tapped. updateWidgets draws the background from the "mywtheme" preference and picks the
 * bolt icon from BoosterService.isRunning(). It then attaches a click intent that broadcasts
 * "ActionShowBooster" back to this provider. onReceive answers that broadcast by starting
 * MainActivity and redrawing.
 */
package mag.com.bluetoothwidget.free.booster;

import preferences.PreferenceHelper;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.widget.RemoteViews;

import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;

public class BoostWidget extends AppWidgetProvider {

	@Override
	public void onDeleted(final Context context, final int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

	@Override
	public void onDisabled(final Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onEnabled(final Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onReceive(final Context context, final Intent intent) {
		// The custom tap action is handled here before super.onReceive dispatches the standard
		// widget broadcasts such as updates.
		if ("ActionShowBooster".equals(intent.getAction())) {
			final Intent startActivityBIntent = new Intent();
			startActivityBIntent.setClass(context, MainActivity.class);
			startActivityBIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// The extra value 4 and the action "mag.position" are read by MainActivity.
			startActivityBIntent.putExtra("keystart", 4);
			startActivityBIntent.setAction("mag.position");
			context.startActivity(startActivityBIntent);
			// Redraws right away so the icon reflects the service state after the tap.
			updateWidgets(context);
		}
		super.onReceive(context, intent);
	}

	@Override
	public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		updateWidgets(context);
	}

	
	/**
	 * Static so other code can refresh every instance, for example when the booster starts or
	 * stops. A single RemoteViews is shared by all widget ids.
	 */
	public static void updateWidgets(final Context context) {
		try {
			final ComponentName thisWidget = new ComponentName(context, BoostWidget.class);
			final AppWidgetManager manager = AppWidgetManager.getInstance(context);
			final int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
			final RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_boost);
			final SharedPreferences widgetPrefs = PreferenceHelper.getPreferences(context);
			final int theme = widgetPrefs.getInt("mywtheme", 0);
			// Only theme value 1 selects yellow; any other value, including the default 0, gives
			// green.
			if (theme == 1) {
				views.setInt(R.id.boostwidgetImage, "setBackgroundResource", R.drawable.widget_yellow_bg);
				views.setInt(R.id.boostwidgetImage, "setColorFilter", Color.argb(250, 240, 240, 240));
			} else {
				views.setInt(R.id.boostwidgetImage, "setBackgroundResource", R.drawable.widget_green_bg);
				views.setInt(R.id.boostwidgetImage, "setColorFilter", Color.argb(250, 80, 80, 80));
			}
			if (BoosterService.isRunning()) {
				views.setImageViewResource(R.id.boostwidgetImage, R.mipmap.ic_bolt_white);
			} else {
				views.setImageViewResource(R.id.boostwidgetImage, R.mipmap.ic_bolt_grey);
			}
			try {
				// Each id is updated separately so that one failing widget does not stop the
				// others.
				for (int i : appWidgetIds) {
					try {
						manager.updateAppWidget(i, views);
					} catch (final Exception e) {
					}
				}
			} catch (final Exception e) {
			}

			final Intent intentUpdate = new Intent(context, BoostWidget.class);
			intentUpdate.setAction("ActionShowBooster");
			final PendingIntent pendingUpdate;
			// Android 12 and later require an explicit mutability flag. Older versions use a
			// one-shot immutable intent with request code 0.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
				pendingUpdate = PendingIntent.getBroadcast(context, 0, intentUpdate, PendingIntent.FLAG_MUTABLE);
			} else {
				pendingUpdate = PendingIntent.getBroadcast(context, 0, intentUpdate, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
			}
			views.setOnClickPendingIntent(R.id.boostwidgetImage, pendingUpdate);
			// The views are pushed again so that every widget also gets the click intent.
			manager.updateAppWidget(appWidgetIds, views);
		} catch (final Exception e) {
		}
	}
}
