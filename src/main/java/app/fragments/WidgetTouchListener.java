/*
 * Handles touches on window-added views, chosen by view id. The close view removes its own root
 * from the window manager. The title view opens MainActivity with keystart 5 and removes
 * InfoWidget.popupView. The status-info view opens MainActivity with keystart 1.
 */
package app.fragments;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import mag.com.bluetoothwidget.free.InfoWidget;
import mag.com.bluetoothwidget.free.MainActivity;
import mag.com.bluetoothwidget.free.R;

public class WidgetTouchListener implements View.OnTouchListener {
 //---------------------------------------------------------------------------------------------
 private final Context context;

 //---------------------------------------------------------------------------------------------
 public WidgetTouchListener(Context ctx){
  context = ctx;
 }
 //---------------------------------------------------------------------------------------------
 @Override
 public boolean onTouch(View v, MotionEvent event) {
  if(v.getId() == R.id.txt_close){
   View add_view = v.getRootView();
   try {
    // Removal is tried only while the root still has a parent, and any other failure is logged.
    if(add_view.getParent() != null) {
     WindowManager wm;
     wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
     wm.removeView(add_view);
    }
   } catch (RuntimeException e) {
    e.printStackTrace();
   }
  }
  else
  if(v.getId() == R.id.txt_title)
  {
   Intent intent = new Intent();
   intent.setClass(context, MainActivity.class);
   // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a context that is not an activity.
   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   intent.putExtra("keystart", 5);
   intent.setAction("mag.position");
   HelpFragment.useTopicTen = true;
   context.startActivity(intent);
   try {
    WindowManager wm1 = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    // Removes the shared popup view, not v's root. If it is not attached, the RuntimeException is
    // logged and ignored.
    wm1.removeView(InfoWidget.popupView);
   } catch (RuntimeException e) {
    e.printStackTrace();
   }
  }
  else if(v.getId() == R.id.txt_stt_info)
  {
   Intent intent = new Intent();
   intent.setClass(context, MainActivity.class);
   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
   intent.putExtra("keystart", 1);
   intent.setAction("mag.position");
   context.startActivity(intent);
  }
  // Returning false leaves the event unconsumed, so other handlers on the view still receive it.
  return false;
 }
}
