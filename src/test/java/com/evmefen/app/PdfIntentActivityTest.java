/*
 * Robolectric tests for PdfIntentActivity. Each test registers bytes for a content URI with the
 * shadow content resolver, wraps the URI in an intent and starts the activity through setup(). The
 * test then plays the WebView engine by calling the client's page callbacks and advancing the main
 * looper. Results are read back through ShadowWebView (loaded URL, evaluated script and its
 * callback), ShadowToast and the activity's finishing state. The controller field keeps the last
 * started activity so that a lifecycle test can drive pause, stop and destroy.
 */
package com.evmefen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class PdfIntentActivityTest {
    /**
     * Expected as the first URL loaded; a finished load of this page is what triggers the file
     * injection.
     */
    private static final String VIEWER_URL = "https://www.docreader.example/view?utm_source=android_app&utm_medium=app";
    private static final String HELP_URL = "https://www.docreader.example/help";
    // Long enough that a wrapping Base64 would hold a line break
    private static final byte[] PDF = "%PDF-1.4 ".repeat(12).getBytes();
    /**
     * 108 bytes encode to 144 characters with no line breaks, so the contains checks pass only if
     * the activity also encodes without wrapping.
     */
    private static final String BASE64 = Base64.getEncoder().encodeToString(PDF);

    private ActivityController<PdfIntentActivity> controller;

    /**
     * After this, opening the URI through the content resolver yields these bytes; a URI never
     * registered here has no stream, which the missing-file case relies on.
     */
    private static Uri readable(String uri, byte[] bytes) {
        Uri parsed = Uri.parse(uri);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(parsed, new ByteArrayInputStream(bytes));
        return parsed;
    }

    private static Intent view(Uri uri) {
        return new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/pdf");
    }

    /**
     * Checks that the manifest's filters route the intent to this activity; if nothing matches,
     * resolveActivity returns null and the test fails with a NullPointerException.
     */
    private static void assertResolvesHere(Intent intent) {
        assertEquals(PdfIntentActivity.class.getName(), RuntimeEnvironment.getApplication()
                .getPackageManager().resolveActivity(intent, 0).activityInfo.name);
    }

    /**
     * setup() takes the activity through create, start and resume; the controller is kept for
     * later lifecycle steps.
     */
    private PdfIntentActivity start(Intent intent) {
        controller = Robolectric.buildActivity(PdfIntentActivity.class, intent).setup();
        return controller.get();
    }

    private PdfIntentActivity startWithPdf() {
        return start(view(readable("content://files/report.pdf", PDF)));
    }

    private static WebView webView(PdfIntentActivity activity) {
        return activity.findViewById(R.id.webView);
    }

    /** Plays the engine's part: the page at url starts and finishes loading. */
    private static ShadowWebView loadPage(PdfIntentActivity activity, String url) {
        ShadowWebView web = shadowOf(webView(activity));
        // The shadow runs no page engine, so the client's callbacks are called directly with the
        // given URL.
        web.getWebViewClient().onPageStarted(webView(activity), url, null);
        web.getWebViewClient().onPageFinished(webView(activity), url);
        return web;
    }

    private static String injectedScript(PdfIntentActivity activity) {
        ShadowWebView web = loadPage(activity, VIEWER_URL);
        // Two seconds is the exact delay before injection, as opensPdfHandedOverWithView shows.
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        return web.getLastEvaluatedJavascript();
    }

    private static WebResourceRequest request(String url) {
        // Every method answers with the parsed Uri, which serves getUrl; a method with another
        // return type, such as a boolean, would fail with ClassCastException.
        return (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
    }

    @Test
    public void opensPdfHandedOverWithView() {
        Intent intent = view(readable("content://files/report.pdf", PDF));
        assertResolvesHere(intent);
        PdfIntentActivity activity = start(intent);
        ShadowWebView web = shadowOf(webView(activity));
        assertEquals(VIEWER_URL, web.getLastLoadedUrl());
        loadPage(activity, VIEWER_URL);
        // 1999 ms gives no script and 1 ms more gives one, pinning the delay at exactly 2000 ms
        // after the page finishes.
        shadowMainLooper().idleFor(Duration.ofMillis(1999));
        assertNull(web.getLastEvaluatedJavascript());
        shadowMainLooper().idleFor(Duration.ofMillis(1));
        // The script passes the file's Base64 and its name as two single-quoted arguments.
        assertTrue(web.getLastEvaluatedJavascript().contains("('" + BASE64 + "', 'report.pdf')"));
    }

    @Test
    public void opensPdfSharedWithSend() {
        Intent intent = new Intent(Intent.ACTION_SEND).setType("application/pdf")
                .putExtra(Intent.EXTRA_STREAM, readable("content://files/shared.pdf", PDF));
        assertResolvesHere(intent);
        assertTrue(injectedScript(start(intent)).contains("('" + BASE64 + "', 'shared.pdf')"));
    }

    @Test
    public void namesFileByLastSegmentAndEscapesIt() {
        // getLastPathSegment decodes %2F and %5C, so "a/O'Neil.pdf" is cut after its last slash
        // and the quote escaped, a lone backslash is doubled, and a segment such as 42 falls back
        // to document.pdf.
        String[][] cases = {
                {"content://files/docs/a%2FO'Neil.pdf", "O\\'Neil.pdf"},
                {"content://files/back%5Cslash.pdf", "back\\\\slash.pdf"},
                {"content://media/42", "document.pdf"}};
        for (String[] c : cases) {
            String script = injectedScript(start(view(readable(c[0], PDF))));
            // The URI is the failure message, so a failing case names itself.
            assertTrue(c[0], script.contains("', '" + c[1] + "')"));
        }
    }

    @Test
    public void refusesWhatCannotBeRead() {
        // An unhandled action, an intent with no data, a URI with no stream and a zero-byte file
        // must each end in the same refusal.
        Intent[] intents = {
                new Intent(Intent.ACTION_EDIT).setDataAndType(readable("content://files/a.pdf", PDF), "application/pdf"),
                new Intent(Intent.ACTION_VIEW),
                view(Uri.parse("content://files/missing.pdf")),
                view(readable("content://files/empty.pdf", new byte[0]))};
        for (Intent intent : intents) {
            // The latest toast persists across starts within one test; without a reset an earlier
            // case's toast would satisfy the next assertion.
            ShadowToast.reset();
            PdfIntentActivity activity = start(intent);
            assertEquals("Could not read PDF file", ShadowToast.getTextOfLatestToast());
            assertTrue(activity.isFinishing());
            assertNull(shadowOf(webView(activity)).getLastLoadedUrl());
        }
    }

    @Test
    public void retriesWhileBridgeIsNotReadyThenGivesUp() {
        PdfIntentActivity activity = startWithPdf();
        injectedScript(activity);
        ShadowWebView web = shadowOf(webView(activity));
        // Each "bridge_not_ready" answer (JSON-quoted, as evaluateJavascript delivers it)
        // schedules a re-evaluation after attempt × 1000 ms, i.e. 1, 2, 3, 4 and 5 s; one
        // millisecond earlier the callback is still the old one.
        for (int attempt = 1; attempt <= 5; attempt++) {
            ValueCallback<String> answer = web.getLastEvaluatedJavascriptCallback();
            answer.onReceiveValue("\"bridge_not_ready\"");
            shadowMainLooper().idleFor(Duration.ofMillis(attempt * 1000L - 1));
            assertSame(answer, web.getLastEvaluatedJavascriptCallback());
            shadowMainLooper().idleFor(Duration.ofMillis(1));
            assertNotSame(answer, web.getLastEvaluatedJavascriptCallback());
        }
        // After five retries no toast has appeared; the sixth not-ready answer shows the failure
        // toast instead of scheduling another retry.
        assertNull(ShadowToast.getTextOfLatestToast());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("\"bridge_not_ready\"");
        assertEquals("Failed to load PDF. Please try again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherAnswerEndsRetries() {
        PdfIntentActivity activity = startWithPdf();
        injectedScript(activity);
        ShadowWebView web = shadowOf(webView(activity));
        ValueCallback<String> first = web.getLastEvaluatedJavascriptCallback();
        // Any other answer, here "loaded" and later null, schedules nothing, yet a not-ready
        // answer on the same callback afterwards still brings a retry one second later.
        first.onReceiveValue("\"loaded\"");
        shadowMainLooper().idleFor(Duration.ofSeconds(20));
        assertSame(first, web.getLastEvaluatedJavascriptCallback());
        first.onReceiveValue("\"bridge_not_ready\"");
        shadowMainLooper().idleFor(Duration.ofSeconds(1));
        ValueCallback<String> retry = web.getLastEvaluatedJavascriptCallback();
        assertNotSame(first, retry);
        retry.onReceiveValue(null);
        shadowMainLooper().idleFor(Duration.ofSeconds(20));
        assertSame(retry, web.getLastEvaluatedJavascriptCallback());
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void keepsViewerLinksAndHandsOthersOn() {
        PdfIntentActivity activity = startWithPdf();
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // False keeps the viewer host's page inside the WebView; other URLs return true and are
        // sent out as ACTION_VIEW intents.
        assertFalse(client.shouldOverrideUrlLoading(webView(activity), request(HELP_URL)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("https://other.example/page")));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://other.example/page", next.getDataString());
        // The trusted name in another host's path is still another host
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("https://other.example/docreader.example")));
        assertEquals("https://other.example/docreader.example", shadowOf(activity).getNextStartedActivity().getDataString());
        // A link no app can open leaves the activity running
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView(activity), request("nohandler:page")));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void showsProgressWhileLoadingAndFadesSplash() {
        PdfIntentActivity activity = startWithPdf();
        View progressBar = activity.findViewById(R.id.progressBar);
        View splash = activity.findViewById(R.id.splashView);
        WebViewClient client = shadowOf(webView(activity)).getWebViewClient();
        // Any page start shows the progress bar. The finish hides it at once, while the splash
        // fades and is gone only after the looper advances.
        client.onPageStarted(webView(activity), HELP_URL, null);
        assertEquals(View.VISIBLE, progressBar.getVisibility());
        assertEquals(View.VISIBLE, splash.getVisibility());
        client.onPageFinished(webView(activity), HELP_URL);
        assertEquals(View.GONE, progressBar.getVisibility());
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, splash.getVisibility());
        // Only a "/view" page on the viewer's host gets the file
        loadPage(activity, "https://other.example/view");
        shadowMainLooper().idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(webView(activity)).getLastEvaluatedJavascript());
    }

    @Test
    public void backWalksHistoryThenLeaves() {
        PdfIntentActivity activity = startWithPdf();
        ShadowWebView web = shadowOf(webView(activity));
        // With two entries the first press can go back one entry; the second finds none earlier
        // and finishes the activity.
        web.pushEntryToHistory(VIEWER_URL);
        web.pushEntryToHistory(HELP_URL);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void drawsDarkFullScreenWithJavaScriptOn() {
        PdfIntentActivity activity = startWithPdf();
        // The status bar, the navigation bar and the WebView background must all use this one
        // color.
        int dark = Color.parseColor("#030712");
        assertEquals(dark, activity.getWindow().getStatusBarColor());
        assertEquals(dark, activity.getWindow().getNavigationBarColor());
        WebView webView = webView(activity);
        assertEquals(dark, shadowOf(webView).getBackgroundColor());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        // The default user agent is kept and the app's suffix appended to it.
        assertTrue(webView.getSettings().getUserAgentString().endsWith(" EvmeFen-Android/1.0"));
        assertTrue(CookieManager.getInstance().acceptCookie());
    }

    @Test
    public void webViewFollowsTheLifecycle() {
        ShadowWebView web = shadowOf(webView(startWithPdf()));
        // setup() has already resumed the activity, so the WebView's onResume has run before any
        // step here.
        assertTrue(web.wasOnResumeCalled());
        controller.pause();
        assertTrue(web.wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(web.wasDestroyCalled());
    }
}
