/*
 * A compiled fixture for the instrumentation: an Application subclass without onCreate, a click
 * and location listener, and calls on dialogs, popup windows, menus, list views and web views. The
 * bodies keep only the call sites, and parameters supply the receivers. The nested Screen is a
 * Fragment subclass with no members.
 */
package com.example.app;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.location.Location;
import android.location.LocationListener;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListPopupWindow;
import android.widget.PopupMenu;
import android.widget.PopupWindow;

/** An app's Application (without onCreate), listeners and view calls, as instrumentation targets. */
public class Views extends Application implements View.OnClickListener, LocationListener {

    @Override
    public void onClick(View view) {
        view.setTag(null);
    }

    @Override
    public void onLocationChanged(Location location) {
    }

    /**
     * Each show, showAsDropDown and dismiss is its own call site. The time argument is only passed
     * back out.
     */
    long show(Dialog dialog, PopupWindow popup, View anchor, long time, PopupMenu menu, ListPopupWindow list) {
        dialog.show();
        popup.showAsDropDown(anchor, 1, 2);
        menu.show();
        list.show();
        list.dismiss();
        menu.dismiss();
        return time;
    }

    /**
     * The listener setters receive null; only the calls themselves are present. Adapter and client
     * are passed through unchanged.
     */
    void listen(CompoundButton button, AbsListView list, ListAdapter adapter, WebView webView, WebViewClient client) {
        button.setOnCheckedChangeListener(null);
        list.setOnScrollListener(null);
        list.setOnTouchListener(null);
        list.setAdapter(adapter);
        webView.setWebViewClient(client);
        webView.loadUrl("https://example.com");
    }

    AlertDialog create(AlertDialog.Builder builder) {
        // Returns the dialog produced by the builder call, without showing it.
        return builder.create();
    }

    /** A fragment without onViewCreated. */
    public static class Screen extends Fragment {
    }
}
