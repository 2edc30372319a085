/*
 * Declares, as a test target, an Activity that implements the item-click, item-selection,
 * menu-click, ViewPager page-change and drawer listener interfaces, with bodies that are empty or
 * return a fixed value. It also has methods that build an OkHttpClient, show and dismiss popups,
 * and set a RecyclerView adapter and a NestedScrollView scroll listener. No state is kept, and
 * nothing here calls these methods itself. They exist only as call sites and overrides to be found
 * in the code. The nested Pages class adds a ViewPager2 page-selected override on its own callback
 * type.
 */
package com.example.app;

import android.app.Activity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.appcompat.widget.ListPopupWindow;
import androidx.appcompat.widget.PopupMenu;
import androidx.core.widget.NestedScrollView;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import okhttp3.OkHttpClient;

/** An app's screen using the listeners and library classes the plugin hooks, as an instrumentation target. */
public class AppScreen extends Activity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener,
        MenuItem.OnMenuItemClickListener, ViewPager.OnPageChangeListener,
        DrawerLayout.DrawerListener {

    OkHttpClient client() {
        return new OkHttpClient.Builder().build();
    }

    /**
     * Each popup is shown and later dismissed in reverse order, so every show call has a matching
     * dismiss call within the same method.
     */
    void popups(PopupMenu menu, ListPopupWindow list) {
        menu.show();
        list.show();
        list.dismiss();
        menu.dismiss();
    }

    void scroll(RecyclerView list, RecyclerView.Adapter<?> adapter, NestedScrollView scrollView,
                NestedScrollView.OnScrollChangeListener listener) {
        list.setAdapter(adapter);
        scrollView.setOnScrollChangeListener(listener);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves the item unconsumed, so the Activity's normal menu processing
        // goes on.
        return false;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Returning true marks the menu item click as consumed.
        return true;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    @Override
    public void onDrawerClosed(View drawerView) {
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /** A ViewPager2 page callback. */
    public static class Pages extends ViewPager2.OnPageChangeCallback {
        @Override
        public void onPageSelected(int position) {
        }
    }
}
