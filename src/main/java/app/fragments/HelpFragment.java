/*
 * Shows the bundled help page from the app's assets in a full-size WebView with JavaScript on and
 * zoom off. When the static useTopicTen flag is set at view creation, the page opens at its t10
 * anchor instead of the top.
 */
package app.fragments;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;

import mag.com.bluetoothwidget.free.R;

public class HelpFragment extends Fragment {
    private View rootView;
    /**
     * Read only in onCreateView, so a change takes effect the next time the view is created;
     * nothing here resets it after use.
     */
    public static boolean useTopicTen=false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_help, container, false);
        WebView webView = rootView.findViewById(R.id.webview_info);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(false);
        webView.getSettings().setJavaScriptEnabled(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        webView.setLayoutParams(lp);
        if(useTopicTen)webView.loadUrl("file:///android_asset/help.html#t10");
        else webView.loadUrl("file:///android_asset/help.html");
System.gc();
        return rootView;
    }

}
