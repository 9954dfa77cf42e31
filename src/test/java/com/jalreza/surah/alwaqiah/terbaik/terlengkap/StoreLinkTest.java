/*
 * Robolectric tests for the store link and the Glide options.
 * Googleplay_1582130776_e1151e168d.runIntent is expected to open the web address while only that
 * address resolves, and the market URI, with FLAG_ACTIVITY_NEW_TASK, once the market URI resolves
 * too. The Glide test finds the app's modules through the manifest and records the decode format
 * they set.
 */
package com.jalreza.surah.alwaqiah.terbaik.terlengkap;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StoreLinkTest {
    private static final String MARKET = "market://details?id=com.jalreza.surah.alwaqiah.terbaik.terlengkap";
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // With this on, starting an intent that no activity resolves throws
        // ActivityNotFoundException instead of being recorded, and the first assertion relies on
        // that.
        shadowOf(app).checkActivities(true);
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.jalreza.surah.alwaqiah.terbaik.terlengkap")), browser());
    }

    /**
     * A made-up activity that counts as a match for whichever intent it is registered under.
     */
    private static ResolveInfo browser() {
        final ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "a.browser";
        info.activityInfo.name = "a.browser.Main";
        return info;
    }

    @Test
    public void storeLinkOpensTheMarketOrTheWebAddress() {
        new Googleplay_1582130776_e1151e168d().runIntent(app);
        assertEquals("http://play.google.com/store/apps/details?id=com.jalreza.surah.alwaqiah.terbaik.terlengkap",
                shadowOf(app).getNextStartedActivity().getDataString());

        // From here the market URI resolves too, so the second run is expected to open it rather
        // than the web address.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(MARKET)), browser());
        new Googleplay_1582130776_e1151e168d().runIntent(app);
        final Intent market = shadowOf(app).getNextStartedActivity();
        assertEquals(MARKET, market.getDataString());
        // Masks out every other flag, so only the NEW_TASK bit is checked.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, market.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
    }

    @Test
    public void glideConfigurationPrefersArgb8888() {
        // A one-element array lets the anonymous subclass hand back the format it was given, since
        // a captured local must be effectively final.
        final DecodeFormat[] set = new DecodeFormat[1];
        final GlideBuilder builder = new GlideBuilder(app) {
            @Override
            public GlideBuilder setDecodeFormat(final DecodeFormat format) {
                set[0] = format;
                return super.setDecodeFormat(format);
            }
        };
        // Glide finds the module through the manifest, as it does when the app first loads an image.
        for (final GlideModule module : new ManifestParser(app).parse()) {
            module.applyOptions(app, builder);
        }
        // If no module calls setDecodeFormat, the slot stays null and the test fails.
        assertEquals(DecodeFormat.PREFER_ARGB_8888, set[0]);
    }
}
