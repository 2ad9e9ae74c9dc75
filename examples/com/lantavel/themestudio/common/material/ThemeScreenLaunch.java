/*
 * A Robolectric test that renders ThemeActivity with native graphics on a 360x640dp xhdpi screen
 * against a local ThemeServer. The server's url goes into the system property RemoteRequestFactory
 * reads, so the activity's requests reach it. The test waits until the theme grid has an entry and
 * the poster carousel has more than one. It then prints the button counts, the poster log lines,
 * the grid's themes and the state of the no-data view and gift item. It saves a PNG of the decor
 * view, taps the gift item and prints the matching logs, then destroys the activity before
 * stopping the server.
 */
package com.lantavel.themestudio.common.material;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.lantavel.common.thememodule.data.ThemeInfo;
import com.lantavel.common.thememodule.network.RemoteRequestFactory;
import com.lantavel.common.thememodule.view.SuggestPager;
import com.lantavel.common.thememodule.view.ThemeListView;
import com.lantavel.themestudio.common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.FileOutputStream;
import java.time.Duration;

import themeserver.ThemeServer;

/**
 * The start: the host's part. Runs the theme server stand-in on loopback, opens ThemeActivity
 * under Robolectric, prints what the screen shows and saves target/theme-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ThemeScreenLaunch {

    @Test
    public void launch() throws Exception {
        ThemeServer server = new ThemeServer(0);
        // getServer reads this property each time a url is built, so it has to be set before setup
        // starts the activity's requests.
        System.setProperty(RemoteRequestFactory.SERVER_PROPERTY, server.getUrl());
        ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
        ThemeActivity activity = controller.get();
        ThemeListView grid = activity.findViewById(R.id.theme_list);
        SuggestPager posters = activity.findViewById(R.id.suggest_pager);
        TestHost.idleUntil(() -> grid.getCount() > 0 && posters.getItemCount() > 1);
        // the images
        Thread.sleep(500);
        // Image results that background threads posted during the sleep only run once the main
        // looper is idled.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("server: " + server.getUrl());
        System.out.println("comments " + text(activity, R.id.btn_comment) + ", likes " + text(activity, R.id.btn_like)
                + ", rate " + text(activity, R.id.btn_rate));
        System.out.println("posters in the carousel: " + posters.getItemCount());
        // The filter keeps lines holding the text SuggestInfo.toString produces.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ThemeActivity")) {
            if (item.msg.contains("imgUrl")) {
                System.out.println(item.msg);
            }
        }
        System.out.println("themes in the grid:");
        // getCount walks every adapter item, not just the cells laid out on screen.
        for (int i = 0; i < grid.getCount(); i++) {
            ThemeInfo info = (ThemeInfo) grid.getAdapter().getItem(i);
            System.out.println("  " + info.mName + " (" + info.mPkgName + ")" + (info.mInstalled ? " installed" : ""));
        }
        System.out.println("no-data view shown: " + (activity.findViewById(R.id.iv_no_data).getVisibility() == View.VISIBLE));
        // the ads load after their delay
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // The gift item sits in the action bar outside the content view, so it is searched for
        // from the decor view; null means the menu has no such item.
        View gift = activity.getWindow().getDecorView().findViewById(R.id.menu_gift);
        System.out.println("gift item in the action bar: " + (gift != null && gift.isShown()));

        View root = activity.getWindow().getDecorView();
        // The decor view was laid out by setup, so its size is the screen's; under NATIVE graphics
        // mode draw produces real pixels.
        Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(shot));
        // The target directory has to exist, or FileOutputStream throws; quality 100 has no effect
        // on lossless PNG.
        try (FileOutputStream out = new FileOutputStream("target/theme-screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/theme-screen.png");
        if (gift != null) {
            gift.performClick();
            System.out.println("gift tapped; the ads entry's log and the events:");
            for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
                if (item.tag.equals("YhAdsEntry") || item.msg.startsWith("theme_btn_click")) {
                    System.out.println("  " + item.tag + ": " + item.msg);
                }
            }
        }

        // The activity is destroyed while the server still answers, so in-flight requests do not
        // fail on a closed socket.
        controller.pause().stop().destroy();
        server.stop();
    }

    private static String text(ThemeActivity activity, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
