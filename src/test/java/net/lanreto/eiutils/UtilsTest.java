/*
 * Builds MainActivity under Robolectric, then checks that each static Utils getter returns the
 * same directory paths, manifest meta-data, package name and version that the app reports.
 */
package net.lanreto.eiutils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import demo.MainActivity;

/** What eiutils.Utils tells the script about the app. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void answersDirsMetaDataPackageAndVersion() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Expected paths come from the running activity itself, so they follow whatever
        // directories Robolectric assigns rather than fixed strings.
        assertEquals(main.getFilesDir().getPath(), Utils.getFilesDir());
        assertEquals(main.getCacheDir().getPath(), Utils.getCacheDir());
        assertEquals(main.getExternalFilesDir(null).getPath(), Utils.getExternalFilesDir());
        assertEquals(main.getExternalCacheDir().getPath(), Utils.getExternalCacheDir());
        assertEquals("wifinormal", Utils.getManifestMeta("CHANNEL"));
        // An absent meta-data key must give null, not an empty string or an exception.
        assertNull(Utils.getManifestMeta("NO_SUCH_KEY"));
        // These literals mirror the app's manifest and build values, so a change to the package or
        // version there must be repeated here.
        assertEquals("net.lanreto.layaboxh5", Utils.getPackageName());
        assertEquals("1.0", Utils.getVersionName());
        assertEquals(1, Utils.getVersionCode());
    }
}
