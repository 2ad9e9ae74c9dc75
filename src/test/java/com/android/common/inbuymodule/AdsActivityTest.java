/*
 * Runs a subclass of AdsActivity under Robolectric and checks its banner from outside. The start
 * helper builds the activity with an ad unit id, a bought flag and the first position in its
 * intent. Each test then reads the banner container and the AdView calls logged under the "AdView"
 * tag. Online parameters written through TestHost decide whether the banner may show and which
 * unit id it loads.
 */
package com.android.common.inbuymodule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.lantavel.themestudio.common.material.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class AdsActivityTest {

    /** A subclass as a keyboard app writes one: a RelativeLayout mainLayout for the banner. */
    public static class HostActivity extends AdsActivity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            RelativeLayout banner = new RelativeLayout(this);
            // The container carries R.id.mainLayout, the id that start() looks the banner up by.
            banner.setId(R.id.mainLayout);
            setContentView(banner);
        }
    }

    private ActivityController<HostActivity> mController;

    private RelativeLayout start(boolean bought) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HostActivity.class)
                .putExtra(AdsActivity.PARAM_ADSID, "intent-unit").putExtra(AdsActivity.PARAM_BUYSTATUS, bought)
                .putExtra(AdsActivity.PARAM_POSITION, AdsActivity.POSITION_FIRST);
        // setup() drives create, start and resume. Idling the main looper for a second lets any
        // work the activity posted there run before the banner is read.
        mController = Robolectric.buildActivity(HostActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return mController.get().findViewById(R.id.mainLayout);
    }

    private static String adLog() {
        // Joins every AdView log message with commas, so a test compares the whole call sequence,
        // in order, as one string. Entries from earlier starts in the same test stay in the log.
        return ShadowLog.getLogsForTag("AdView").stream().map(l -> l.msg).collect(Collectors.joining(","));
    }

    @Test
    public void bannerIsAddedAndShownOnceLoadedAndFollowsTheLifecycle() {
        RelativeLayout banner = start(false);
        assertTrue(banner.getChildAt(0) instanceof AdView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        mController.pause().resume();
        mController.pause().stop().destroy();
        // Stop logs nothing. Only the load, each pause and resume, and destroy reach the AdView,
        // each with the intent's unit id.
        assertEquals("loadAd intent-unit,pause intent-unit,resume intent-unit,pause intent-unit,destroy intent-unit", adLog());
    }

    @Test
    public void boughtOrSwitchedOffOnlineHidesTheBannerAndTheOnlineIdWins() {
        assertEquals(View.GONE, start(true).getVisibility());
        // An empty log shows that a bought user causes no AdView call at all.
        assertEquals("", adLog());

        TestHost.setOnlineParam("publish-allow-first", "false");
        RelativeLayout off = start(false);
        assertEquals(View.GONE, off.getVisibility());
        // With the online switch off, no AdView is even added to the container.
        assertEquals(0, off.getChildCount());

        TestHost.setOnlineParam("publish-allow-first", "true");
        TestHost.setOnlineParam("publish-adsid-first", "online-unit");
        assertEquals(View.VISIBLE, start(false).getVisibility());
        // The log holds only this load, so neither start before made one, and the online unit id
        // replaced the intent's "intent-unit".
        assertEquals("loadAd online-unit", adLog());
    }
}
