/*
 * Checks how MainActivity handles its web view by calling the installed WebViewClient's callbacks
 * directly, as the web view would. The tests cover loading the start page and flagging it as
 * mobile, saving data URIs to the public Downloads folder with registration and a toast, the
 * storage permission round trip, reading blob URLs back through script, and routing of load
 * failures. Before each test a fresh launch replaces activity, webView and client together, so all
 * three always belong to the same activity.
 */
package com.brarolin.go;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.util.Base64;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowDownloadManager.CompletedDownload;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START = "https://my.orchardline.example/";
    private static final String FILE_LINK = "https://production-generic-files.s3.amazonaws.com/r/1.pdf";
    /**
     * Every saved report must match these eight bytes, whether the data URI carries them
     * base64-encoded (dataUri) or percent-encoded (the second save in
     * reportIsSavedRegisteredAndAnnounced).
     */
    private static final byte[] BYTES = "a,b\n1,2\n".getBytes();

    private MainActivity activity;
    private WebView webView;
    private WebViewClient client;

    @Before
    public void start() throws Exception {
        start(Launch.launcherIntent());
    }

    private void start(Intent intent) throws Exception {
        activity = Launch.launch(intent);
        webView = activity.findViewById(100);
        // This is the client the activity installed, so calling its methods exercises the
        // activity's own handlers without any real page load.
        client = shadowOf(webView).getWebViewClient();
    }

    private static String dataUri(String type) {
        // NO_WRAP keeps the base64 text on one line so the URI has no line breaks; the 8 bytes
        // become 12 characters with one padding sign.
        return "data:" + type + ";base64," + Base64.encodeToString(BYTES, Base64.NO_WRAP);
    }

    private static File download(String name) {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), name);
    }

    private ShadowDownloadManager downloads() {
        return shadowOf((DownloadManager) activity.getSystemService(DownloadManager.class));
    }

    private void saveWithPermission(String url) {
        // Granting first makes the save happen at once instead of a permission request; a true
        // return means the activity took the URL itself.
        shadowOf(activity.getApplication()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        assertTrue(client.shouldOverrideUrlLoading(webView, url));
    }

    @Test
    public void launchLoadsStartPageInFront() {
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void backgroundStartMovesTaskBackAndStillLoads() throws Exception {
        // With this extra the activity is expected to move its task to the back yet still load the
        // start page.
        start(Launch.launcherIntent().putExtra("cdvStartInBackground", true));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertEquals(START, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void startPageIsFlaggedMobile() {
        client.onPageFinished(webView, START);
        assertEquals("localStorage.setItem(\"is_mobile\", \"true\");", shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void onlyTheExactStartPageIsFlagged() {
        // Neither the URL without its trailing slash nor one with a path equals START, and neither
        // may trigger the script, so the match is exact.
        client.onPageFinished(webView, "https://my.orchardline.example");
        client.onPageFinished(webView, START + "reports");
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void reportIsSavedRegisteredAndAnnounced() throws Exception {
        saveWithPermission(dataUri("text/csv"));
        File file = download("report.csv");
        assertArrayEquals(BYTES, Files.readAllBytes(file.toPath()));
        // The fields follow DownloadManager.addCompletedDownload: the file name as title, a fixed
        // description, scannable, the MIME type, the absolute path, the length of 8 bytes, and a
        // shown notification.
        assertEquals(new CompletedDownload("report.csv", "Orchardline report", true, "text/csv", file.getAbsolutePath(), BYTES.length, true),
                downloads().getCompletedDownload(0));
        assertEquals("Download complete", ShadowToast.getTextOfLatestToast());
        // report.csv already exists, so this percent-encoded copy of the same bytes must land in
        // report-1.csv.
        saveWithPermission("data:text/csv,a,b%0A1,2%0A");
        assertArrayEquals(BYTES, Files.readAllBytes(download("report-1.csv").toPath()));
    }

    @Test
    public void failedWriteIsNeitherRegisteredNorAnnounced() throws Exception {
        // The link points into a directory that does not exist, so writing report.pdf through it
        // fails.
        Files.createSymbolicLink(download("report.pdf").toPath(), download("missing/report.pdf").toPath());
        saveWithPermission(dataUri("application/pdf"));
        assertEquals(0, downloads().getCompletedDownloadsCount());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void extensionFollowsTheMimeType() {
        saveWithPermission(dataUri("application/pdf"));
        saveWithPermission(dataUri("application/vnd.ms-excel"));
        saveWithPermission(dataUri("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"));
        saveWithPermission(dataUri("application/zip"));
        // pdf, ms-excel and the OpenXML sheet type map to .pdf, .xls and .xlsx; zip gets no
        // extension.
        for (String name : new String[] {"report.pdf", "report.xls", "report.xlsx", "report"}) {
            assertTrue(name, download(name).isFile());
        }
    }

    @Test
    public void nextFreeNameIsTaken() {
        for (int i = 0; i < 3; i++) {
            saveWithPermission(dataUri("application/pdf"));
        }
        // Three saves produce report.pdf, report-1.pdf and report-2.pdf, and index 2 is the third
        // registration.
        assertEquals("report-2.pdf", downloads().getCompletedDownload(2).getTitle());
        assertTrue(download("report-1.pdf").isFile());
    }

    @Test
    public void imagesAndLinksGoToCordova() {
        // Image data URIs and ordinary links are not saved and run no script; they are left to the
        // default handling.
        saveWithPermission(dataUri("image/png"));
        client.shouldOverrideUrlLoading(webView, START + "reports");
        assertEquals(0, downloads().getCompletedDownloadsCount());
        assertNull(shadowOf(webView).getLastEvaluatedJavascript());
    }

    @Test
    public void permissionIsAskedAndGrantSavesHeldReport() throws Exception {
        // With no grant the URL is still claimed, but the activity asks for permission with
        // request code 1 and writes nothing yet.
        assertTrue(client.shouldOverrideUrlLoading(webView, dataUri("application/pdf")));
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertArrayEquals(new String[] {WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        assertFalse(download("report.pdf").exists());
        // Answering with the same request code and a grant writes the report held since the
        // request.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[] {PERMISSION_GRANTED});
        assertArrayEquals(BYTES, Files.readAllBytes(download("report.pdf").toPath()));
    }

    @Test
    public void deniedPermissionSavesNothing() {
        client.shouldOverrideUrlLoading(webView, dataUri("application/pdf"));
        activity.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {PERMISSION_DENIED});
        assertEquals(0, downloads().getCompletedDownloadsCount());
        assertFalse(download("report.pdf").exists());
    }

    /**
     * A blob URL cannot be saved directly, so the activity is expected to run script that fetches
     * it with XHR and reads it as a data URL.
     */
    @Test
    public void blobIsReadBackAsDataUri() {
        String blob = "blob:https://my.orchardline.example/5f1c";
        assertTrue(client.shouldOverrideUrlLoading(webView, blob));
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.contains("xhr.open('GET', '" + blob + "', true)"));
        assertTrue(script, script.contains("reader.readAsDataURL(xhr.response)"));
        client.shouldOverrideUrlLoading(webView, blob + "/o'neil");
        script = shadowOf(webView).getLastEvaluatedJavascript();
        // The quote in o'neil must be backslash-escaped, or it would end the single-quoted string
        // inside the script.
        assertTrue(script, script.contains("xhr.open('GET', '" + blob + "/o\\'neil', true)"));
    }

    @Test
    public void failedFileLinkGoesToAnotherApp() {
        // onPageStarted comes first so the failing URL is the page being loaded; -1
        // (ERROR_UNKNOWN) and -2 (ERROR_HOST_LOOKUP) on a file link must open an ACTION_VIEW
        // intent and show no dialog.
        client.onPageStarted(webView, FILE_LINK, null);
        for (int code : new int[] {-1, -2}) {
            client.onReceivedError(webView, code, "failed", FILE_LINK);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(Uri.parse(FILE_LINK), intent.getData());
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherFailuresGoToCordova() {
        // A connect error (-6) on the file link, or an unknown error on the start page, opens no
        // other app and shows a dialog reading "description (url)".
        for (String[] failure : new String[][] {{"-6", FILE_LINK}, {"-1", START}}) {
            client.onPageStarted(webView, failure[1], null);
            client.onReceivedError(webView, Integer.parseInt(failure[0]), "failed", failure[1]);
            assertNull(shadowOf(activity).getNextStartedActivity());
            assertEquals("failed (" + failure[1] + ")", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        }
    }
}
