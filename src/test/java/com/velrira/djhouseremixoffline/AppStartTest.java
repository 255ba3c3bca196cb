/*
 * Starts the launcher and the second screen under Robolectric, with their services bound through
 * AppHost. It checks the launcher's title and its three rows, and that only the second screen
 * handles Up.
 */
package com.velrira.djhouseremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherScreenShowsItsThreeTracks() {
        new AppHost().bindScreenServices();
        // setup() takes the activity through create, start and resume, so the services are bound
        // and the list is filled.
        Audio213377 screen = Robolectric.buildActivity(Audio213377.class).setup().get();

        assertEquals("DJ House Remix", screen.getSupportActionBar().getTitle());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // Measuring and laying out the recycler by hand at 1080 by 1920 makes it attach its rows.
        // Without this, getChildCount would be 0.
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        assertEquals(3, recycler.getChildCount());
        // Each child is cast straight to TextView, so the row layout's root view is the title
        // itself.
        assertEquals("Deep House Intro", ((TextView) recycler.getChildAt(0)).getText().toString());
        // Index 2 is the third and last of the three rows.
        assertEquals("Sunset Remix", ((TextView) recycler.getChildAt(2)).getText().toString());
        assertTrue(screen.findViewById(R.id.play).isShown());
    }

    @Test
    public void onlyTheSecondScreenGoesUpToTheLauncherScreen() {
        new AppHost().bindScreenServices();
        Audio213377 launcher = Robolectric.buildActivity(Audio213377.class).setup().get();
        assertFalse(launcher.isParentReachable());
        // false means the launcher leaves the home item unhandled.
        assertFalse(launcher.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));

        Audio248666 podcast = Robolectric.buildActivity(Audio248666.class).setup().get();
        // true means the second screen consumed Up. The following assertions check that it started
        // the launcher screen and finished.
        assertTrue(podcast.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        Intent up = shadowOf(podcast).getNextStartedActivity();
        assertEquals(Audio213377.class.getName(), up.getComponent().getClassName());
        assertTrue(podcast.isFinishing());
    }
}
