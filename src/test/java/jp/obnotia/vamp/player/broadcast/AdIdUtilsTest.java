/*
 * Checks that AdIdUtils reports an advertising ID only when a package under the Play services name
 * is installed. Before that, the ID is empty and tracking counts as limited; after it, a fresh
 * fetch yields a 36-character ID with tracking not limited.
 */
package jp.obnotia.vamp.player.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jp.obnotia.vamp.TestServer;

@RunWith(RobolectricTestRunner.class)
public class AdIdUtilsTest {

    private static void fetch(Context context) throws InterruptedException {
        AtomicBoolean finished = new AtomicBoolean();
        AdIdUtils.fetchAdvertisingId(context);
        // idleUntil pumps the main looper until the done callback has set the flag; the assert
        // fails if it never does within the wait.
        AdIdUtils.waitForProcessDone(() -> finished.set(true));
        TestServer.idleUntil(finished::get);
        assertTrue(finished.get());
    }

    @Test
    public void advertisingIdOnlyWithPlayServicesInstalled() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        fetch(context);
        assertEquals("", AdIdUtils.getAdvertisingId());
        assertTrue(AdIdUtils.isLimitAdTrackingEnabled());

        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(context.getPackageManager()).installPackage(gms);
        fetch(context);
        TestServer.idleUntil(() -> AdIdUtils.isLimitAdTrackingEnabled() == false);
        assertFalse(AdIdUtils.isLimitAdTrackingEnabled());
        // 36 is the length of a UUID in its text form: 32 hex digits and 4 hyphens.
        assertEquals(36, AdIdUtils.getAdvertisingId().length());
    }
}
