/*
 * Tests smaller app pieces in isolation: the market link helper, the interstitial ad flow of
 * InterstitialHelperBase, and the custom views SlidingPanel, TintableImageView and
 * AspectRatioImageView, which read layout attributes. The market helper and the interstitial base
 * keep static state, and tearDown resets it after each test so that a store choice, a receiver or
 * an awaited item does not leak into the next test. The ad tests go through Helper, a subclass
 * whose ad is always ready and displays at once, with a log that records the order of display and
 * action.
 */
package com.velrira.djhouseremixoffline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.FrameLayout;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LibraryPiecesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // store is static and set to AMAZON in one test; resetting it keeps the other tests on
        // Google Play.
        MarketLinkHelper.store = MarketLinkHelper.GOOGLE_PLAY;
        InterstitialHelperBase.unregisterReceiver(app);
        InterstitialHelperBase.appContext = null;
        InterstitialHelperBase.lastItem = null;
        InterstitialHelperBase.awaitingItem = false;
    }

    @Test
    public void runIntentOpensTheStoreLinkTheWebLinkOrSaysItCannot() {
        new Market207834().runIntent(app);
        assertEquals("market://details?id=com.velrira.djhouseremixoffline", nextView());

        // checkActivities(true) makes starting an intent that nothing resolves fail, so the market
        // link can no longer open; registering a browser for the web link makes the web link the
        // fallback.
        shadowOf(app).checkActivities(true);
        String web = "http://play.google.com/store/apps/details?id=com.velrira.djhouseremixoffline";
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "com.example.browser.Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
        new Market207834().runIntent(app);
        assertEquals(web, nextView());

        // With AMAZON neither link resolves, so no activity starts and a toast reports it.
        MarketLinkHelper.store = MarketLinkHelper.AMAZON;
        new Market207834().runIntent(app);
        assertNull(nextView());
        assertEquals(app.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
        // getAmazonId rewrites the details?id= query into android?p= with the same package name.
        assertEquals("android?p=com.velrira.djhouseremixoffline",
                MarketLinkHelper.getAmazonId("details?id=com.velrira.djhouseremixoffline"));
    }

    @Test
    public void showAdRunsTheActionWhenTheStateSays() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The log shows the order: RUN_BEFORE_SHOW runs the action before displayAd and
        // RUN_AFTER_SHOW after it, while RUN_ON_COMPLETE runs it straight away when displayAd
        // returns false.
        assertEquals("action shown ", showAd(activity, InterstitialState.RUN_BEFORE_SHOW, true).log.toString());
        assertEquals("shown action ", showAd(activity, InterstitialState.RUN_AFTER_SHOW, true).log.toString());
        assertEquals("shown action ", showAd(activity, InterstitialState.RUN_ON_COMPLETE, false).log.toString());

        // Once the ad has shown, RUN_ON_COMPLETE waits: an abort leaves the action unrun, and only
        // completeAdFlow runs it.
        Helper helper = showAd(activity, InterstitialState.RUN_ON_COMPLETE, true);
        helper.abortAdFlow();
        assertEquals("shown ", helper.log.toString());
        helper.completeAdFlow();
        assertEquals("shown action ", helper.log.toString());

        // RUN_ON_COMPLETE_OR_ABORT also runs the action when the flow is aborted.
        helper = showAd(activity, InterstitialState.RUN_ON_COMPLETE_OR_ABORT, true);
        helper.abortAdFlow();
        assertEquals("shown action ", helper.log.toString());
    }

    @Test
    public void thePauseAwaitedIsRecordedOnceAndResumedWhenTheFlowEnds() {
        // With awaitingItem set, the first Paused broadcast records its item and clears the flag,
        // so the second broadcast changes nothing.
        InterstitialHelperBase.registerReceiver(app);
        InterstitialHelperBase.awaitingItem = true;
        paused("First");
        paused("Second");
        assertEquals("First", InterstitialHelperBase.lastItem.title);
        assertFalse(InterstitialHelperBase.awaitingItem);

        Helper helper = showAd(Robolectric.buildActivity(Activity.class).setup().get(),
                InterstitialState.RUN_ON_COMPLETE, true);
        // Completing the flow starts AudioService with ACTION_PLAY_IF_PAUSED; the second
        // completion starts nothing, so the resume is sent only once.
        helper.completeAdFlow();
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals(AppHelper.ACTION_PLAY_IF_PAUSED, resume.getAction());
        assertEquals(AudioService.class.getName(), resume.getComponent().getClassName());
        helper.completeAdFlow();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void widgetsReadTheirAttributes() {
        // A duration of 500 gives the hide animation a length of 500 ms.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.duration, "500").build();
        SlidingPanel panel = new SlidingPanel(app, attrs);
        panel.setId(1);
        panel.hide();
        Animation fade = panel.getAnimation();
        assertEquals(500, fade.getDuration());
        // Asking for transformations at 0 and then at 500 sets the start time and runs the
        // animation to its end, after which the panel is GONE.
        fade.getTransformation(0, new Transformation());
        fade.getTransformation(500, new Transformation());
        assertEquals(View.GONE, panel.getVisibility());
        // The state is saved under id 1, and restoreHierarchyState finds it only because the
        // recreated panel has the same id.
        SparseArray<Parcelable> state = new SparseArray<>();
        panel.saveHierarchyState(state);
        SlidingPanel recreated = new SlidingPanel(app, attrs);
        recreated.setId(1);
        recreated.restoreHierarchyState(state);
        assertEquals(View.GONE, recreated.getVisibility());

        TintableImageView tinted = new TintableImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build());
        // A tint of #ff0000 becomes a SRC_IN filter in pure red.
        assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), tinted.getColorFilter());

        AspectRatioImageView image = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width").build());
        // fit=width derives the height from the drawable's 200 by 100 size: a width of 300 gives
        // 300 * 100 / 200 = 150.
        assertEquals(150, measureHeight(image, 300));
        // The ancestor with id recycler is 400 px wide; with widthRatio 0.5 the expected 100
        // matches a width of 400 * 0.5 = 200 at the 2:1 ratio, in place of the 300 passed in.
        FrameLayout frame = new FrameLayout(app);
        frame.setId(R.id.recycler);
        frame.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
        image = new AspectRatioImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.referenceView, "@id/recycler").addAttribute(R.attr.widthRatio, "0.5").build());
        frame.addView(image);
        assertEquals(100, measureHeight(image, 300));

        // No ancestor has the reference id: the walk ends at the window and the limits stay.
        image = new AspectRatioImageView(app, Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width")
                .addAttribute(R.attr.referenceView, "@id/seekbar").addAttribute(R.attr.widthRatio, "0.5").build());
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(image);
        // 150 is the same height as for an image with no reference view.
        assertEquals(150, measureHeight(image, 300));

        // Fitting both sides in a scrolling container, whose height is UNSPECIFIED, fits the width.
        image = new AspectRatioImageView(app,
                Robolectric.buildAttributeSet().addAttribute(R.attr.fit, "width|height").build());
        measureHeight(image, 300);  // gives it the 200x100 drawable
        // An EXACTLY width of 300 with an UNSPECIFIED height leaves only the width to fit, so the
        // result is 300 by 150.
        image.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        assertEquals(150, image.getMeasuredHeight());
        assertEquals(300, image.getMeasuredWidth());
    }

    /**
     * Sets a fresh 200 by 100 drawable on every call, then measures with an exact width and up to
     * 1000 px of height, so the returned height is the one the view chooses.
     */
    private static int measureHeight(AspectRatioImageView image, int width) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setSize(200, 100);
        image.setImageDrawable(drawable);
        image.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        return image.getMeasuredHeight();
    }

    private void paused(String title) {
        // Sends the same STATE_CHANGED broadcast the receiver listens for, with state Paused and
        // an asset item carrying the title, then idles so the receiver runs.
        app.sendBroadcast(new Intent("com.velrira.djhouseremixoffline.broadcast.STATE_CHANGED")
                .putExtra("com.velrira.djhouseremixoffline.extra.STATE", AudioService.PlaybackState.Paused.name())
                .putExtra("com.velrira.djhouseremixoffline.extra.CURRENT_ITEM",
                        new AudioItem("a.wav", AudioItem.TrackType.ASSET, title, "")));
        AppHost.idle();
    }

    private String nextView() {
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Returns null when no activity was started, which is what runIntent leads to for AMAZON.
        return intent == null ? null : intent.getDataString();
    }

    /**
     * The action appends "action " to the log, so the log shows when it ran relative to displayAd.
     */
    private static Helper showAd(Activity activity, int state, boolean shows) {
        Helper helper = new Helper(state, shows);
        helper.showAd(activity, () -> helper.log.append("action "));
        return helper;
    }

    /**
     * An interstitial helper whose ad shows (or not) at once, logging what happens in order.
     */
    static class Helper extends InterstitialHelperBase {
        /**
         * Grows in call order; the tests compare its whole text.
         */
        final StringBuilder log = new StringBuilder();
        private final int state;
        private final boolean shows;

        Helper(int state, boolean shows) {
            this.state = state;
            this.shows = shows;
        }

        @Override
        protected int getState() {
            return state;
        }

        @Override
        protected boolean canShow(Activity activity) {
            return true;
        }

        @Override
        protected boolean isReady() {
            return true;
        }

        @Override
        protected boolean displayAd(Activity activity) {
            log.append("shown ");
            // shows decides whether the ad counts as displayed; false takes the path where no ad
            // appeared.
            return shows;
        }

        /**
         * Loads nothing, since isReady already reports true.
         */
        @Override
        protected void loadAd() {
        }
    }
}
