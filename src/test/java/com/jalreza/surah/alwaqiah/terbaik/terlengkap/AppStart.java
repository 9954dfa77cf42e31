/*
 * Finds the launcher activity by querying the package manager for the MAIN and LAUNCHER intent
 * limited to this package, builds it through the Robolectric lifecycle, and prints its title, its
 * option menu titles and the address its WebView last loaded. It then draws the window's decor
 * view into a bitmap and writes it to target/start.png. The assertions come last, so the printout
 * and screenshot are produced even when they fail.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The start: launches the manifest's launcher screen under Robolectric, prints what it shows and saves a screenshot. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    @Test
    public void startsTheLauncherScreen() throws Exception {
        final Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        final List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        // Takes the first match; no match fails here with IndexOutOfBoundsException.
        final Class<? extends Activity> launcher = Class.forName(launchers.get(0).activityInfo.name).asSubclass(Activity.class);
        // setup() runs create, start, postCreate, resume and visible, so the menu and the WebView
        // exist before they are read.
        final Activity activity = Robolectric.buildActivity(launcher, main).setup().get();

        System.out.println("Screen: " + activity.getTitle());
        final Menu menu = OptionsMenu.of(activity);
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Menu: " + menu.getItem(i).getTitle());
        }
        final WebView webView = activity.findViewById(R.id.webView1);
        System.out.println("Page: " + shadowOf(webView).getLastLoadedUrl());

        final View decor = activity.getWindow().getDecorView();
        // The decor may report zero size when not laid out; Math.max keeps the bitmap at least
        // 1x1, since createBitmap rejects zero.
        final Bitmap bitmap = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        final File screenshot = new File("target/start.png");
        try (OutputStream out = new FileOutputStream(screenshot)) {
            // The quality value is ignored for PNG, which is lossless.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + screenshot.getAbsolutePath());

        // The launcher must be Html106890, opening its bundled index page.
        assertEquals(Html106890.class, launcher);
        assertEquals("file:///android_asset/Html106890/index.html", shadowOf(webView).getLastLoadedUrl());
    }
}
