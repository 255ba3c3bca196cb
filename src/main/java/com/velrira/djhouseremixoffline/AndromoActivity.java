/*
 * Gives every screen the same start. onCreate lets the subclass build its views, then finds the
 * toolbar and either makes it the action bar, with Up shown when a parent can be reached, or hides
 * it. onPostCreate reads the toolbar's background colour, paints the status bar with it when the
 * screen asks for that, and hands the colour to the screen. Up in the menu goes to the first
 * parent class name that ParentChecker can resolve, bringing that screen forward and closing this
 * one.
 */
package com.velrira.djhouseremixoffline;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

/**
 * Base of the app's screens: sets the content through the setContentView() hook, shows the
 * toolbar with its title and, when a parent screen can be reached, the Up button, and tells the
 * screen the toolbar's colour once the screen has built its views.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract void setContentView();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * swatchColor is the toolbar's colour, -1 when it has none; themeColor -1 asks the screen to
     * take its own colours from the theme.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int themeColor);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must come first: the toolbar is looked up among the views this hook inflates, so
        // without it findViewById finds nothing and the toolbar is left alone.
        setContentView();

        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                setSupportActionBar(toolbar);
                // setSupportActionBar has just installed the action bar, so it is not null here;
                // the Up arrow shows only when isParentReachable holds.
                getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The screen's own onCreate has built its views by now, and no service has connected yet to
     * set the state of its controls, which the screen's colours would otherwise override.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null && isToolbarEnabled()) {
            Drawable background = toolbar.getBackground();
            // Only a plain colour background gives a swatch; a gradient or image background gives
            // -1.
            int swatch = background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1;
            // The status bar colour can be set from API 21 on, and only screens that handle the
            // window colour themselves get it.
            if (swatch != -1 && getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
                getWindow().setStatusBarColor(swatch);
            }
            // This is called even when the swatch is -1, so every screen with a shown toolbar gets
            // the chance to set its colours.
            onToolbarSwatchReady(swatch, -1);
        }
    }

    void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * Called by the screens once they have inflated their menu into the given one.
     */
    boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean unused) {
        // The inflater and the third argument go unused; only the menu the screen filled is passed
        // to the framework's default.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled here only when a parent can be reached; any other item, or Up without a
        // parent, goes to the default handling.
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            String parent = ParentChecker.findParent(this);
            Intent intent = new Intent().setClassName(this, parent);
            // CLEAR_TOP with SINGLE_TOP brings back a running instance of the parent and closes
            // the screens above it, instead of stacking a new copy.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
            // This screen is closed as well, so Back from the parent does not return to it.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides whether a screen can go Up: one of its parent class names must be another screen of
     * this app, and Up belongs to the "material" navigation style.
     */
    static class ParentChecker {
        public ParentChecker() {
        }

        boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return "material".equals(navigationStyle) && findParent(activity) != null;
        }

        static String findParent(AndromoActivity activity) {
            // Names are tried in array order and the first that passes wins; a screen never counts
            // as its own parent, and a name that no activity in the package manager answers to is
            // skipped.
            for (String name : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, name);
                if (!name.equals(activity.getClass().getName())
                        && intent.resolveActivity(activity.getPackageManager()) != null) {
                    return name;
                }
            }
            // Null when no name qualifies, which also makes isReachable false.
            return null;
        }
    }
}
