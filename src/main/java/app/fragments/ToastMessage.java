/*
 * A Toast whose view is the inflated toast_layout, with the message shown in its toast_text view.
 */
package app.fragments;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import mag.com.bluetoothwidget.free.R;

public class ToastMessage extends Toast {
 //---------------------------------------------------------------------------------------------
 private final Context context;
 private final String message;

 //---------------------------------------------------------------------------------------------
 public ToastMessage(Context ctx, String message, int duration) {
  super(ctx);
  this.context = ctx;
  this.message = message;

  LayoutInflater inflater = LayoutInflater.from(ctx);
  // Inflated with no parent, so the root element's layout parameters are not applied.
  View layout = inflater.inflate(R.layout.toast_layout, null);

  // Set the text in the layout
  TextView tv = layout.findViewById(R.id.toast_text);
  tv.setText(message);

  // Set the layout as Toast view
  setView(layout);
  setDuration(Toast.LENGTH_SHORT);
 }
}
