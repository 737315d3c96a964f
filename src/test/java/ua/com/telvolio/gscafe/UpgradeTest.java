/*
 * Checks the app's upgrade path: the server offers app_version and an apk_file, the app shows
 * fabUpgrade, and a click downloads the file into its cache. The app then compares the signatures
 * the downloaded package declares with those of the installed package. A match starts
 * ACTION_INSTALL_PACKAGE on a FileProvider content URI with read permission. A mismatch is logged,
 * the file is deleted and no installer starts. The @Before step sets the server's version and file
 * and the installed package's signature; downloadSignedWith sets what the downloaded file
 * declares, and must run before the click that starts the download.
 */
package ua.com.telvolio.gscafe;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;

import ua.com.telvolio.gscafe.fragment.FragmentNewShift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** New-version check (`ver` at update_url) and the upgrade: download, signature check, install through the FileProvider. */
public class UpgradeTest extends AppHost {
    /**
     * Only whether the two signatures are equal matters to the check; their bytes mean nothing
     * here.
     */
    private static final Signature APP_KEY = new Signature("0a11ce"), OTHER_KEY = new Signature("0b0b");
    /**
     * Any existing file serves as the download body; its bytes are compared with the saved copy
     * once the download finishes.
     */
    private final File apk = new File("target/resources.ap_");

    @Before
    public void newVersionOnServer() throws Exception {
        server.data().put("app_version", 1099003).put("apk_file", apk.getAbsolutePath());
        // The installed package's signatures, which the app compares with those of the downloaded
        // file.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("ua.com.telvolio.gscafe").signatures = new Signature[]{APP_KEY};
    }

    private File download() {
        // Where the app saves the download; the FileProvider maps this cache path to the content
        // URI asserted below.
        return new File(activity.getCacheDir(), "downloads/gscafe.update.apk");
    }

    /** Robolectric has no package parser: the host says what the downloaded file declares. */
    private void downloadSignedWith(Signature key) {
        PackageInfo archive = new PackageInfo();
        archive.packageName = "ua.com.telvolio.gscafe";
        archive.signatures = new Signature[]{key};
        // Keyed by the absolute path, so it only applies if the app saves to exactly download().
        shadowOf(activity.getPackageManager()).setPackageArchiveInfo(download().getAbsolutePath(), archive);
    }

    private View offered() {
        start();
        View fab = activity.findViewById(R.id.fabUpgrade);
        // The button becomes visible only after the app has checked the version at the server.
        waitUntil("upgrade offered", () -> fab.getVisibility() == View.VISIBLE);
        return fab;
    }

    @Test
    public void newVersionDownloadedAndHandedToInstaller() throws Exception {
        View fab = offered();
        downloadSignedWith(APP_KEY);
        click(fab);
        waitUntil("installer started", () -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://ua.com.telvolio.gscafe/downloads/gscafe.update.apk", install.getData().toString());
        // Masks out one flag, so other flags on the intent do not affect the check.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
        assertArrayEquals(Files.readAllBytes(apk.toPath()), Files.readAllBytes(download().toPath()));
    }

    @Test
    public void foreignPackageRefusedAndNoOfferWithoutNewerVersion() throws Exception {
        View fab = offered();
        downloadSignedWith(OTHER_KEY);
        click(fab);
        // The download dialog closes whether the download succeeds or is refused.
        waitUntil("download ended", () -> !dialog().isShowing());
        assertTrue(ShadowLog.getLogsForTag("dLog-Api").stream().anyMatch(l -> l.msg.contains("does not match")));
        // A refused package is deleted rather than left in the cache.
        assertFalse(download().exists());
        assertNull(shadowOf(activity).peekNextStartedActivity());

        // A version that is not newer; the new check triggered by the login must hide the button
        // again.
        server.data().put("app_version", 1099002);
        login("1234", FragmentNewShift.class);
        waitUntil("offer withdrawn", () -> fab.getVisibility() == View.GONE);
    }
}
