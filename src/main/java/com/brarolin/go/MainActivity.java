package com.brarolin.go;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewClient;
import org.apache.cordova.engine.SystemWebViewEngine;

public class MainActivity extends CordovaActivity
{
    /**
     * Links the permission result to the pending download.
     */
    private static final int WRITE_REQUEST_CODE = 1;
    private static final String DOWNLOAD_COMPLETE = "Download complete";
    private static final String DEFAULT_DESCRIPTION = "Orchardline report";
    private String pendingUrl;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getIntent().getExtras();

        // enable Cordova apps to be started in the background
        if (bundle != null && bundle.getBoolean("cdvStartInBackground", false)) {
            // Happens before init(), so the WebView is still created for a background start.
            moveTaskToBack(true);
        }

        init();

        // Make sure that the webview exists
        if (super.appView != null) {
            SystemWebView view = (SystemWebView) appView.getView();
            // Kept final so the anonymous client below can use it.
            final CordovaWebViewEngine engine  = appView.getEngine();
            view.setWebViewClient(new SystemWebViewClient((SystemWebViewEngine) appView.getEngine()) {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Set the is_mobile flag in localStorage on the start page
                    if (url.equals("https://my.orchardline.example/")) {
                        // Runs only when the URL matches the start page exactly, including the
                        // trailing slash.
                        engine.evaluateJavascript("localStorage.setItem(\"is_mobile\", \"true\");", value -> {});
                    }
                }

                /**
                 * Saves data URIs as downloads and turns blob URLs into data URIs;
                 * all other URLs are left to the base class.
                 */

                @Override
                public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                    // Only application and text data URIs are saved; other data URIs go to the
                    // base class.
                    if (url.startsWith("data:application") || url.startsWith("data:text")) {
                        // If this is a data URI, check if permissions are granted
                        // File saving filepath: /sdcard/Download/FILENAME

                        // Permission not already granted,
                        // request this permission and then handle download operation
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
                            // set a class variable that holds the url to be downloaded
                            pendingUrl = url;
                            // The download resumes in onRequestPermissionsResult. Only one URL is
                            // held, so a second request before the answer replaces the first.
                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE }, WRITE_REQUEST_CODE);

                        } else {
                            // already have permissions, execute download routine
                            downloadFile(url, "report", DEFAULT_DESCRIPTION);
                        }
                        // the URL is handled here
                        return true;

                    } else if (url.startsWith("blob:")) {
                        // The WebView must be driven from the UI thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Read the blob and navigate to it again as a data URI
                                String jsCode = "var xhr = new XMLHttpRequest(); xhr.responseType = 'blob'; xhr.open('GET', '"
                                        + url.replace("\\", "\\\\").replace("'", "\\'")
                                        + "', true); xhr.setRequestHeader('Injected','1'); xhr.send();"
                                        + "xhr.onreadystatechange = function () {"
                                        + "if(xhr.readyState === 4) {"
                                        + "let reader = new FileReader();" // reader is asynchronous
                                        + "reader.onloadend=function(){"
                                        + "document.location.href = ''+reader.result;};"
                                        + "reader.readAsDataURL(xhr.response);"
                                        + "}"
                                        + "}";

                               // The script navigates to the resulting data URI, which comes back
                               // through this method to the data branch. It is saved only if its
                               // type is application or text.
                               engine.evaluateJavascript(jsCode, value -> {});

                            }
                        });
                        // the URL is handled here
                        return true;
                    }
                    return super.shouldOverrideUrlLoading(webView, url);
                }

                @Override
                public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
                    // -1 and -2 are WebViewClient.ERROR_UNKNOWN and ERROR_HOST_LOOKUP; only
                    // file-host URLs with these codes are handed off.
                    if (failingUrl.contains("https://production-generic-files.s3.amazonaws.com") && (errorCode == WebViewClient.ERROR_UNKNOWN || errorCode == WebViewClient.ERROR_HOST_LOOKUP)) {
                        // A file link failed to load in the webview,
                        // so hand it off to another app to handle

                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(failingUrl));
                        MainActivity.this.startActivity(i);

                    } else {
                        // let the parent class display the error page
                        super.onReceivedError(webView, errorCode, description, failingUrl);

                    }
                }

            });
        }
        // Set by <content src="index.html" /> in config.xml
        loadUrl(launchUrl);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == WRITE_REQUEST_CODE) {
            // permission granted, start download
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.v(TAG,"Permission: "+permissions[0]+ "was "+grantResults[0]);
                // pendingUrl was set when the permission was requested.
                downloadFile(pendingUrl, "report", DEFAULT_DESCRIPTION);

            } else {
                // Dropped on denial so a later grant does not save an old URL.
                pendingUrl = null;
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Decodes a data URI, saves it in the public Downloads folder and registers it with the DownloadManager
     * @param url
     * @param downloadFilename
     * @param description
     */
    private void downloadFile(String url, String downloadFilename, String description) {
        // Everything after the first comma is the payload, base64 or percent-encoded; the URI must
        // contain a ','.
        int comma = url.indexOf(',');
        String header = url.substring(0, comma);

        // determine filetype and MIME
        int semicolon = header.indexOf(';');
        // Skips the five characters of "data:"; for "data:application/pdf;base64,AAAA" the first
        // ';' is at 20, giving "application/pdf". Without a ';' the type ends at the comma.
        String mimeType = header.substring(5, semicolon < 0 ? comma : semicolon);

        // Any other MIME type is saved with no extension.
        String extension = "";
        if (mimeType.equals("application/pdf")) {
            extension = ".pdf";

        }else if (mimeType.equals("application/vnd.ms-excel")) {
            extension = ".xls";

        } else if (mimeType.equals("text/csv")) {
            extension = ".csv";

        } else if(mimeType.equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet")) {
            extension = ".xlsx";
        }

        // Convert b64 or percent-encoded data to bytes
        byte[] bytes = header.endsWith(";base64") ? Base64.decode(url.substring(comma + 1), Base64.DEFAULT)
                : Uri.decode(url.substring(comma + 1)).getBytes(StandardCharsets.UTF_8);

        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadFilename+extension);
        // if the file already exists, rename the file
        int count = 1;
        // Takes the first free name: if report.pdf exists, report-1.pdf, then report-2.pdf, and so
        // on.
        while(file.exists()) {
            file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), downloadFilename+"-"+count+extension);
            count++;
        }

        // A write failure is logged; the file is then neither registered nor announced.
        try (FileOutputStream fos = new FileOutputStream(file.getAbsolutePath())) {
            fos.write(bytes);
        } catch (IOException e){
            e.printStackTrace();
            return;
        }

        DownloadManager manager = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
        // Both flags are true, so the media scanner may index the file and a completion
        // notification is shown. The length is read after writing.
        manager.addCompletedDownload(file.getName(), description, true, mimeType, file.getAbsolutePath(), file.length(), true);

        //Toast for File downloaded
        Toast.makeText(this, DOWNLOAD_COMPLETE, Toast.LENGTH_SHORT).show();

    }



}
