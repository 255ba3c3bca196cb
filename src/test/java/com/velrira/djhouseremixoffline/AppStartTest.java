package com.velrira.djhouseremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherScreenShowsItsThreeTracks() {
        new AppHost().bindScreenServices();
        Audio213377 screen = Robolectric.buildActivity(Audio213377.class).setup().get();

        assertEquals("DJ House Remix", screen.getSupportActionBar().getTitle());
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        assertEquals(3, recycler.getChildCount());
        assertEquals("Deep House Intro", ((TextView) recycler.getChildAt(0)).getText().toString());
        assertEquals("Sunset Remix", ((TextView) recycler.getChildAt(2)).getText().toString());
        assertTrue(screen.findViewById(R.id.play).isShown());
    }
}
