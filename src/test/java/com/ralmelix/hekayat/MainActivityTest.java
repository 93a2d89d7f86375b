/*
 * Robolectric tests that check how MainActivity sets up and drives its WebView: the launch setup,
 * the delayed reveal after polling, link routing, the offline notice, state restore and back
 * navigation. Each test gets a set-up activity from the field initialisers, calls the installed
 * WebViewClient's callbacks directly, then reads what ShadowWebView recorded: the last URL loaded,
 * the last script evaluated and its callback. Posted delays are advanced with idle on the paused
 * main looper, so paired checks at 199/200 or 249/250 ms pin exact timings.
 */
package com.ralmelix.hekayat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * The exact script expected while polling: the restyling JS, then an expression that is true
     * only once an element with class files-runtime exists. Tests compare with assertEquals, so
     * any change to MainActivity.JS or the marker selector breaks them.
     */
    static final String CHECK = MainActivity.JS + "!!document.querySelector('.files-runtime')";

    /**
     * JUnit makes a new instance for each test, so every test gets its own fully set-up activity.
     * setup runs the lifecycle through resume, so webView and its client already exist when the
     * next fields read them.
     */
    ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    MainActivity activity = controller.get();
    ShadowWebView web = shadowOf(activity.webView);
    WebViewClient client = web.getWebViewClient();

    /**
     * Only the URL and the main-frame flag vary between calls. The other members are fixed, and
     * the headers are null.
     */
    static WebResourceRequest request(final String url, final boolean mainFrame) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return mainFrame; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * idleFor moves the looper clock forward by ms and runs every task that falls due, so a delay
     * of 250 fires at idle(250) but not at idle(249).
     */
    static void idle(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    @Test public void launcherStartsMainActivityWithThePageLoadedInAHiddenWebView() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // setPackage limits resolution to this app, so the assertion proves the manifest's
        // launcher entry is MainActivity.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.ralmelix.hekayat");
        ResolveInfo info = context.getPackageManager().resolveActivity(launch, 0);
        assertEquals(MainActivity.class.getName(), info.activityInfo.name);

        // The activity is built from the resolved class name with the launcher intent, so this
        // tests the actual manifest entry.
        Activity launched = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
        // The WebView must be the first child of the content root, which shows it was set as the
        // content view itself.
        WebView webView = (WebView) ((ViewGroup) launched.findViewById(android.R.id.content)).getChildAt(0);
        assertSame(((MainActivity) launched).webView, webView);
        assertEquals(MainActivity.URL, shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.INVISIBLE, webView.getVisibility());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(webView.getSettings().getDomStorageEnabled());
        assertEquals(Color.parseColor("#fdfcfb"), launched.getWindow().getStatusBarColor());
        assertEquals(Color.parseColor("#fdfcfb"), launched.getWindow().getNavigationBarColor());
    }

    /**
     * A "true" answer to CHECK schedules the reveal 250 ms later. The view is still invisible at
     * 249 ms and visible at 250 ms.
     */
    @Test public void pageStartRestylesAndPageFinishPollsForTheMarkerUntilItShows() {
        client.onPageStarted(activity.webView, MainActivity.URL, null);
        assertEquals(MainActivity.JS, web.getLastEvaluatedJavascript());

        client.onPageFinished(activity.webView, MainActivity.URL);
        assertEquals(CHECK, web.getLastEvaluatedJavascript());
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        idle(249);
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        idle(1);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());

        // Once visible, a later page finish only re-applies JS and does not poll again.
        client.onPageFinished(activity.webView, MainActivity.URL);
        assertEquals(MainActivity.JS, web.getLastEvaluatedJavascript());
    }

    /**
     * Each "false" answer schedules the next CHECK 200 ms later, seen as a new callback at 200 ms
     * but not 199 ms. After 41 failed checks, the 42nd answer, "null", still leads to the 250 ms
     * reveal.
     */
    @Test public void revealGivesUpAfterFortyTwoFailedChecks() {
        client.onPageFinished(activity.webView, MainActivity.URL);
        for (int check = 1; check < 42; check++) {
            ValueCallback<String> callback = web.getLastEvaluatedJavascriptCallback();
            callback.onReceiveValue("false");
            idle(199);
            assertSame(callback, web.getLastEvaluatedJavascriptCallback());
            idle(1);
            assertNotSame(callback, web.getLastEvaluatedJavascriptCallback());
            assertEquals(CHECK, web.getLastEvaluatedJavascript());
        }
        assertEquals(View.INVISIBLE, activity.webView.getVisibility());
        web.getLastEvaluatedJavascriptCallback().onReceiveValue("null");
        idle(250);
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
    }

    /**
     * The first URLs return false, so the WebView loads them itself and nothing is started.
     */
    @Test public void mainFrameLinksOutsideTheAllowedDomainsGoToOtherApps() {
        for (String url : new String[] {"https://instinct.com/a", "https://files.instinct.com/b",
                "https://instinctusercontent.com/c", "https://cloudflare.com/d"}) {
            assertFalse(url, client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
        }
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The others return true and start ACTION_VIEW with the same URI. This covers a host that
        // merely ends with an allowed name, and a non-web scheme.
        for (String url : new String[] {"https://badinstinct.com/", "https://example.org/x", "mailto:a@example.org"}) {
            assertTrue(url, client.shouldOverrideUrlLoading(activity.webView, request(url, true)));
            Intent started = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, started.getAction());
            assertEquals(Uri.parse(url), started.getData());
        }

        // A sub-frame returns false whatever its host.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/frame", false)));
        // With checkActivities on, starting an intent that nothing resolves throws. The call still
        // returns true, so the failure is handled inside the client.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.org/x", true)));
    }

    /**
     * An error on a sub-resource loads nothing, while a main-frame error loads the notice through
     * loadDataWithBaseURL.
     */
    @Test public void onlyAMainFrameErrorShowsTheOfflineNotice() {
        client.onReceivedError(activity.webView, request("https://files.instinct.com/a.png", false), null);
        assertNull(web.getLastLoadDataWithBaseURL());

        client.onReceivedError(activity.webView, request(MainActivity.URL, true), null);
        // Loaded as plain markup, not a data: URL, so the '#' of the colours cuts nothing off.
        assertNull(web.getLastLoadData());
        String notice = web.getLastLoadDataWithBaseURL().data;
        assertTrue(notice.startsWith("<html dir='rtl'><body style='background:#fdfcfb;color:#333;"));
        assertTrue(notice.endsWith("<h2>مفيش نت</h2><p>افتح النت وارجع تاني.</p></body></html>"));
    }

    /**
     * The recreated WebView ends on the history entry saved before recreation rather than on
     * MainActivity.URL.
     */
    @Test public void recreationRestoresHistoryInsteadOfLoadingAgain() {
        web.pushEntryToHistory("https://files.instinct.com/story");
        MainActivity recreated = controller.recreate().get();
        assertEquals("https://files.instinct.com/story", shadowOf(recreated.webView).getLastLoadedUrl());
    }

    @Test public void backWalksTheWebViewHistoryBeforeFinishing() {
        web.setCanGoBack(true);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // goBack stays at one call, so pressing back with no history finishes the activity without
        // going back.
        web.setCanGoBack(false);
        activity.onBackPressed();
        assertEquals(1, web.getGoBackInvocations());
        assertTrue(activity.isFinishing());
    }
}
