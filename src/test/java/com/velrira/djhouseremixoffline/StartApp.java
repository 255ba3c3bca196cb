/*
 * Starts every launcher activity the app declares under Robolectric and prints what each screen
 * shows, asserting nothing. AppHost.provideMedia runs first, and then the screen services are
 * bound. Each launcher activity is found through the package manager, built with a launcher intent
 * and set up, and the services it started are run before its views are printed. print lays the
 * list out, then reads the toolbar title, the rows, the now-playing text, the times and the
 * visible controls.
 */
package com.velrira.djhouseremixoffline;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start under Robolectric: each launcher screen of the manifest is started as Android
 * would, with its services bound and started, and what it shows is printed.
 * Run with: mvn -B -ntp test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.provideMedia(3000);
        AppHost host = new AppHost().bindScreenServices();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        // Restricting the query to the app's package returns only its own launcher activities;
        // each is started with a copy of the launcher intent with its class set.
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            Intent intent = new Intent(launcher).setClassName(host.app, info.activityInfo.name);
            Class<? extends AppCompatActivity> screen =
                    Class.forName(info.activityInfo.name).asSubclass(AppCompatActivity.class);
            AppCompatActivity activity = Robolectric.buildActivity(screen, intent).setup().get();
            host.runStartedServices();
            print(activity);
        }
    }

    private static void print(AppCompatActivity activity) {
        System.out.println("== " + activity.getSupportActionBar().getTitle() + " ==");
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        // A fixed measure and layout pass makes the RecyclerView create its row views, so
        // getChildCount counts the rows that fit the height.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        for (int i = 0; i < recycler.getChildCount(); i++) {
            System.out.println("  row " + i + ": " + ((TextView) recycler.getChildAt(i)).getText());
        }
        System.out.println("  now playing: " + text(activity, R.id.track_title));
        System.out.println("  time: " + text(activity, R.id.time_current) + " / " + text(activity, R.id.time_total));
        StringBuilder controls = new StringBuilder("  controls:");
        // Only controls that are VISIBLE are listed, by content description, so the line reflects
        // the player's current state.
        for (int id : new int[]{R.id.indicator_shuffle, R.id.prev, R.id.play, R.id.pause, R.id.stop, R.id.next, R.id.indicator_repeat}) {
            View view = activity.findViewById(id);
            if (view.getVisibility() == View.VISIBLE) {
                controls.append(" [").append(view.getContentDescription()).append(']');
            }
        }
        System.out.println(controls);
    }

    private static CharSequence text(AppCompatActivity activity, int id) {
        // Every id read here is cast to TextView.
        return ((TextView) activity.findViewById(id)).getText();
    }
}
