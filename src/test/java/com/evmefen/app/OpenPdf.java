/*
 * Runs PdfIntentActivity once under Robolectric on a real file from disk and prints what it did,
 * asserting nothing. The intent is built from system properties and the activity is fully set up.
 * If it loaded a page, the engine's start and finish callbacks are played by hand and the main
 * looper is advanced so any delayed script runs. The script, the latest toast and the finishing
 * state are then printed.
 */
package com.evmefen.app;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * The start: Robolectric plays Android handing the PDF named by -Dpdf to the app (ACTION_VIEW, or
 * ACTION_SEND with -Daction=send) and the WebView engine loading the page once, then prints what
 * the app did. Named so that the test command does not run it; the README says how.
 */
@RunWith(RobolectricTestRunner.class)
public class OpenPdf {
    @Test
    public void open() throws Exception {
        // Made absolute so that Uri.fromFile gets a full path; without a pdf property, new
        // File(null) throws NullPointerException.
        File file = new File(System.getProperty("pdf")).getAbsoluteFile();
        Uri uri = Uri.fromFile(file);
        Intent intent = "send".equals(System.getProperty("action"))
                ? new Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, uri)
                : new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
        PdfIntentActivity activity = Robolectric.buildActivity(PdfIntentActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView web = shadowOf(webView);
        String url = web.getLastLoadedUrl();
        // A null URL means the activity loaded nothing, as when it refused the file, so the page
        // callbacks are skipped.
        if (url != null) {
            web.getWebViewClient().onPageStarted(webView, url, null);
            web.getWebViewClient().onPageFinished(webView, url);
            // Two seconds covers the delay between the page finishing and the script being
            // evaluated, which the tests pin at 2000 ms.
            shadowMainLooper().idleFor(Duration.ofSeconds(2));
        }
        System.out.println("loaded: " + url);
        String script = web.getLastEvaluatedJavascript();
        if (script != null) {
            // The script carries the whole file; replacing the one-line Base64 with its length
            // keeps the output short, e.g. 1,048,576 bytes gives 1,398,104 chars.
            String base64 = Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP);
            System.out.println("script: " + script.replace(base64, "<Base64 of the file, " + base64.length() + " chars>"));
        }
        // getTextOfLatestToast gives null when no toast was shown.
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "; finishing: " + activity.isFinishing());
    }
}
