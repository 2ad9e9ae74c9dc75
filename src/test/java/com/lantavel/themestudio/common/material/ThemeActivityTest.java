package com.lantavel.themestudio.common.material;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import com.lantavel.common.thememodule.data.ThemeInfo;
import com.lantavel.common.thememodule.network.RemoteRequestFactory;
import com.lantavel.common.thememodule.view.SuggestPager;
import com.lantavel.common.thememodule.view.ThemeListView;
import com.lantavel.themestudio.common.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

import themeserver.ThemeServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeActivityTest {
    private ThemeServer mServer;
    private ActivityController<ThemeActivity> mController;
    private ThemeActivity mActivity;
    private ThemeListView mGrid;
    private SuggestPager mPosters;

    @Before
    public void startServer() throws Exception {
        mServer = new ThemeServer(0);
        System.setProperty(RemoteRequestFactory.SERVER_PROPERTY, mServer.getUrl());
    }

    @After
    public void stop() {
        if (mController != null) {
            mController.pause().stop().destroy();
        }
        mServer.stop();
    }

    private void open() throws InterruptedException {
        mController = Robolectric.buildActivity(ThemeActivity.class).setup();
        mActivity = mController.get();
        mGrid = mActivity.findViewById(R.id.theme_list);
        mPosters = mActivity.findViewById(R.id.suggest_pager);
        assertTrue(TestHost.idleUntil(() -> mGrid.getCount() > 0 && mPosters.getItemCount() > 1));
    }

    private List<String> gridPkgs() {
        List<String> pkgs = new ArrayList<String>();
        for (int i = 0; i < mGrid.getCount(); i++) {
            pkgs.add(((ThemeInfo) mGrid.getAdapter().getItem(i)).mPkgName);
        }
        return pkgs;
    }

    @Test
    public void opensWithPageOneNotInstalledFirstAndServerPosters() throws Exception {
        TestHost.install("com.lantavel.themestudio.ocean", "com.lantavel.themestudio.sunset");
        open();

        List<String> pkgs = gridPkgs();
        assertEquals(9, pkgs.size());
        assertEquals("com.lantavel.themestudio.forest", pkgs.get(0));
        assertEquals("com.lantavel.themestudio.berry", pkgs.get(6));
        assertEquals("com.lantavel.themestudio.ocean", pkgs.get(7));
        assertEquals("com.lantavel.themestudio.sunset", pkgs.get(8));
        assertEquals(View.GONE, mActivity.findViewById(R.id.iv_no_data).getVisibility());
        assertEquals("4.5", ((android.widget.TextView) mActivity.findViewById(R.id.btn_rate)).getText().toString());

        // the local poster, then the server's without this app's own package
        assertEquals(3, mPosters.getItemCount());
        String posters = ShadowLog.getLogsForTag("ThemeActivity").stream().map(l -> l.msg)
                .filter(m -> m.contains("imgUrl")).reduce((a, b) -> b).get();
        assertTrue(posters, posters.matches("(?s).*No.0: \\nimgUrl: drawable://com.lantavel.themestudio.common\\+\\d+, "
                + "data: com.crazystudio.emoji.kitkat.*No.1: \\n.*data: com.lantavel.themestudio.neon.*No.2: .*stickers.*"));
    }
}
