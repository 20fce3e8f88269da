/*
 * Receives a PDF opened or shared from another app, reads all of its bytes up front, then loads a
 * remote viewer page in a WebView and passes the bytes to that page as a Base64 string through a
 * JavaScript function. onCreate reads the bytes and finishes the activity if none arrive. The
 * WebViewClient's onPageFinished schedules injectPdfIntoViewer, which hands off to retryInjection
 * with growing delays while the page reports that its bridge is missing. The pdfBytes and
 * pdfFileName fields are filled once in onCreate and read by every later injection. Links that
 * leave the viewer host are handed to other apps.
 */
package com.evmefen.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * PdfIntentActivity — Opens a PDF received from another app
 *
 * How it works:
 * 1. Android routes the PDF intent to this activity
 * 2. Activity reads PDF bytes from the content URI
 * 3. WebView loads the viewer page
 * 4. After page load, PDF bytes are Base64-encoded and injected via
 *    window.__evmeFen_loadFile(base64, filename)
 */
public class PdfIntentActivity extends AppCompatActivity {

    private static final String TAG = "PdfIntentActivity";
    /**
     * onPageFinished only injects on a URL whose host is this host or a subdomain and that
     * contains "/view", which this URL satisfies.
     */
    private static final String VIEWER_URL = "https://www.docreader.example/view?utm_source=android_app&utm_medium=app";

    private WebView webView;
    private ProgressBar progressBar;
    private FrameLayout splashView;
    /**
     * Kept for the activity's whole life, so each reload of the viewer can inject the same bytes
     * again.
     */
    private byte[] pdfBytes;
    /**
     * Default kept when the URI's last segment does not end in ".pdf"; readPdfFromIntent may
     * overwrite it before reading the bytes.
     */
    private String pdfFileName = "document.pdf";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupFullScreen();
        setContentView(R.layout.activity_main);

        webView = findViewById(R.id.webView);
        progressBar = findViewById(R.id.progressBar);
        splashView = findViewById(R.id.splashView);

        // 1. Read the PDF from the incoming intent
        pdfBytes = readPdfFromIntent();
        // An empty stream counts as failure too, so the viewer never loads without bytes; finish()
        // does not end onCreate by itself, hence the return.
        if (pdfBytes == null || pdfBytes.length == 0) {
            Toast.makeText(this, "Could not read PDF file", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        Log.d(TAG, "PDF loaded: " + pdfFileName + " (" + pdfBytes.length + " bytes)");

        // 2. Setup WebView
        setupWebView();

        // 3. Load the viewer page
        webView.loadUrl(VIEWER_URL);
    }

    // ── Read PDF from Intent ──────────────────────────────────────────────────
    private byte[] readPdfFromIntent() {
        Intent intent = getIntent();
        if (intent == null)
            return null;

        Uri uri = null;
        String action = intent.getAction();

        // ACTION_VIEW carries the URI as intent data and ACTION_SEND as the EXTRA_STREAM extra;
        // any other action leaves uri null and the method returns null.
        if (Intent.ACTION_VIEW.equals(action)) {
            uri = intent.getData();
        } else if (Intent.ACTION_SEND.equals(action)) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }

        if (uri == null)
            return null;

        // Try to get the correct file name
        try {
            // Only a segment ending in ".pdf" (case-sensitive) replaces the default, e.g.
            // "Docs/report.pdf" becomes "report.pdf"; a segment such as "1234" keeps
            // "document.pdf". A failure here is only logged and the read still happens.
            String lastSegment = uri.getLastPathSegment();
            if (lastSegment != null && lastSegment.endsWith(".pdf")) {
                pdfFileName = lastSegment;
                // Strip path from filename
                if (pdfFileName.contains("/")) {
                    pdfFileName = pdfFileName.substring(pdfFileName.lastIndexOf("/") + 1);
                }
            }
        } catch (Exception e) {
            Log.w(TAG, "Could not extract filename", e);
        }

        // try-with-resources closes the stream even when read throws; any exception, such as a
        // missing file or a SecurityException, is logged and yields null.
        try (InputStream is = getContentResolver().openInputStream(uri)) {
            if (is == null)
                return null;
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // Copies in 8 KB chunks until read returns -1, so the whole file sits in memory: a 3
            // MB PDF becomes a 3 MB array and about 4 MB of Base64 text at injection.
            byte[] buffer = new byte[8192];
            int length;
            while ((length = is.read(buffer)) != -1)
                baos.write(buffer, 0, length);
            return baos.toByteArray();
        } catch (Exception e) {
            Log.e(TAG, "Failed to read PDF from intent", e);
            return null;
        }
    }

    // ── Inject PDF bytes into WebView as Base64 ───────────────────────────────
    private void injectPdfIntoViewer() {
        // onCreate already guarantees bytes before the page loads; this guards the delayed
        // callbacks.
        if (pdfBytes == null)
            return;

        // Encode to Base64 (NO_WRAP = no newlines in result)
        String base64 = Base64.encodeToString(pdfBytes, Base64.NO_WRAP);

        // Escape the filename for use in JS string
        String safeFileName = pdfFileName.replace("\\", "\\\\").replace("'", "\\'");

        // Call the page's JS bridge: window.__evmeFen_loadFile(base64, filename)
        String js = "(function() {"
                + "  if (typeof window.__evmeFen_loadFile === 'function') {"
                + "    return window.__evmeFen_loadFile('" + base64 + "', '" + safeFileName + "');"
                + "  } else {"
                + "    return 'bridge_not_ready';"
                + "  }"
                + "})();";

        // The callback gets the function's return value JSON-encoded, e.g. "\"bridge_not_ready\""
        // with quotes, which is why contains is used instead of equals. Only that marker starts a
        // retry; any other result ends the attempt.
        webView.evaluateJavascript(js, result -> {
            Log.d(TAG, "PDF injection result: " + result);
            // If bridge wasn't ready yet, retry after a delay
            if (result != null && result.contains("bridge_not_ready")) {
                retryInjection(js, 1);
            }
        });
    }

    /**
     * Each try is scheduled from the previous try's callback, so tries never overlap: waits of 1,
     * 2, 3, 4 and 5 s, 15 s in all after the first miss. Attempt 6 shows the failure toast instead
     * of trying.
     */
    private void retryInjection(String js, int attempt) {
        if (attempt > 5) {
            Log.e(TAG, "PDF injection failed after 5 retries");
            Toast.makeText(this, "Failed to load PDF. Please try again.", Toast.LENGTH_SHORT).show();
            return;
        }
        long delay = attempt * 1000L; // 1s, 2s, 3s...
        Log.d(TAG, "Retrying injection, attempt " + attempt + " in " + delay + "ms");
        // The same js string is reused, so every retry sends the full Base64 payload again.
        webView.postDelayed(() -> webView.evaluateJavascript(js, result -> {
            Log.d(TAG, "Retry " + attempt + " result: " + result);
            if (result != null && result.contains("bridge_not_ready")) {
                retryInjection(js, attempt + 1);
            }
        }), delay);
    }

    // ── Full Screen / Status Bar ──────────────────────────────────────────────
    private void setupFullScreen() {
        Window window = getWindow();
        // Lets content draw behind the system bars; passing false below asks for light bar icons
        // over the dark #030712 color.
        WindowCompat.setDecorFitsSystemWindows(window, false);
        window.setStatusBarColor(Color.parseColor("#030712"));
        window.setNavigationBarColor(Color.parseColor("#030712"));
        WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
        controller.setAppearanceLightStatusBars(false);
        controller.setAppearanceLightNavigationBars(false);
    }

    // ── WebView Configuration ─────────────────────────────────────────────────
    private void setupWebView() {
        WebSettings s = webView.getSettings();
        // JavaScript must be on for evaluateJavascript to reach the page's bridge function.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setDatabaseEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        // The viewer is loaded over HTTPS, and this setting keeps its HTTP subresources from
        // loading.
        s.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        String ua = s.getUserAgentString();
        // Appends a marker to the stock user agent, so every request from this WebView carries it.
        s.setUserAgentString(ua + " EvmeFen-Android/1.0");

        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Links on this host or its subdomains stay in the WebView; every other link is
                // handed to another app through ACTION_VIEW and never loads here.
                if (isViewerHost(request.getUrl()))
                    return false;
                // Both paths below return true, so the WebView never loads the link, even when no
                // app can open it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, request.getUrl()));
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, "No app opens " + request.getUrl(), e);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
                // Only the first finished page fades the splash; later loads find it GONE and skip
                // the animation.
                if (splashView.getVisibility() == View.VISIBLE) {
                    splashView.animate().alpha(0).setDuration(300)
                            .withEndAction(() -> splashView.setVisibility(View.GONE)).start();
                }
                // Every finished page on the viewer's host whose URL contains "/view" schedules its
                // own injection 2 s later, so reloading the viewer injects the same bytes again.
                if (isViewerHost(Uri.parse(url)) && url.contains("/view")) {
                    // Wait 2s for the page to get ready before injecting
                    webView.postDelayed(() -> injectPdfIntoViewer(), 2000);
                }
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
        webView.setBackgroundColor(Color.parseColor("#030712"));
    }

    /**
     * Accepts the exact host or a subdomain; the leading dot keeps a name like
     * "otherdocreader.example" from matching. A URI without a host returns false.
     */
    private static boolean isViewerHost(Uri uri) {
        String host = uri.getHost();
        return host != null && (host.equals("docreader.example") || host.endsWith(".docreader.example"));
    }

    @Override
    public void onBackPressed() {
        // Steps back through the WebView's history first, so back leaves the activity only from
        // the first page.
        if (webView.canGoBack())
            webView.goBack();
        else
            super.onBackPressed();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The WebView resumes after the activity and pauses before it, in mirrored order.
        if (webView != null)
            webView.onResume();
    }

    @Override
    protected void onPause() {
        if (webView != null)
            webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Also runs when onCreate finished early without a PDF, because webView was already found
        // by then.
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }
}
