/*
 * Wraps one web page in a full-screen WebView that starts invisible, restyles the page with
 * injected script, and shows the view once a marker element appears or polling gives up. The
 * WebViewClient injects JS when each page starts and finishes loading, and onPageFinished then
 * starts reveal(), which shares the shown flag and the main-thread handler. Main-frame navigation
 * outside three allowed domains goes to other apps. A main-frame load error replaces the page with
 * a local right-to-left offline notice.
 */
package com.ralmelix.hekayat;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class MainActivity extends Activity {
    WebView webView;
    /**
     * URL is loaded only on a fresh start. JS holds two self-guarded scripts, so repeated
     * injection is harmless. The first adds a style element with id kx and re-adds it through a
     * MutationObserver whenever the DOM changes, with window.__kx keeping that observer single.
     * The second uses window.__mkb so its message listener is added only once, and a value of
     * 20000 or more characters is not stored but is still answered with the current list.
     */
    static final String URL = "https://files.instinct.com/YOUR_PAGE_ID";
    static final String JS =
      "(function(){var css='.files-ground>*:not(.files-shell),.files-shell>*:not(.files-scroll),"
      +".files-header-mask,.files-hero-space,.files-attribution,.files-lockup,.files-bar-end"
      +"{display:none!important}"
      +".files-ground,html,body{background:#fdfcfb!important}"
      +".files-card{margin-top:0!important;border-radius:0!important;min-height:100vh}';"
      +"function a(){if(!document.getElementById('kx')){var s=document.createElement('style');"
      +"s.id='kx';s.textContent=css;(document.head||document.documentElement).appendChild(s)}}"
      +"a();if(!window.__kx){window.__kx=1;new MutationObserver(a).observe(document.documentElement,{childList:true,subtree:true})}})();"
      // Favorites bridge: child iframes read and write a favorites list kept in this
      // page's localStorage via postMessage.
      + "(function(){if(window.__mkb)return;window.__mkb=1;"
      + "window.addEventListener('message',function(e){var d=e.data;if(!d||(d.mk!=='get'&&d.mk!=='set'))return;"
      + "var ok=false;var fr=document.querySelectorAll('iframe');for(var i=0;i<fr.length;i++){if(fr[i].contentWindow===e.source)ok=true}if(!ok)return;"
      + "if(d.mk==='set'&&typeof d.value==='string'&&d.value.length<20000){try{localStorage.setItem('mk-fav',d.value)}catch(x){}}"
      + "var v='[]';try{v=localStorage.getItem('mk-fav')||'[]'}catch(x){}"
      + "e.source.postMessage({mk:'fav',value:v},'*')})})();";
    /**
     * This is created during field initialisation, so the polls and the reveal are posted to the
     * thread that constructed the activity.
     */
    Handler handler = new Handler();
    /**
     * Once this is set, later onPageFinished calls return at once and never restart polling.
     */
    boolean shown = false;

    // Poll until the '.files-runtime' element exists (or attempts run out), then show the WebView.
    void reveal(final int attempt) {
        if (shown) return;
        // JS runs again before each check, with a boolean expression appended. The callback gets
        // the last expression's value as a JSON string, so it is "true" only when the element
        // exists.
        webView.evaluateJavascript(JS + "!!document.querySelector('.files-runtime')", new ValueCallback<String>() {
            @Override public void onReceiveValue(String v) {
                // A failing check at attempt 40 still schedules attempt 41. A failure there falls
                // through to showing the view, so there are at most 42 checks about 200 ms apart,
                // roughly 8 seconds.
                if (!"true".equals(v) && attempt <= 40) {
                    handler.postDelayed(new Runnable() { @Override public void run() { reveal(attempt + 1); } }, 200);
                } else {
                    shown = true;
                    // The view becomes visible 250 ms after the final check, whether or not the
                    // marker was found.
                    handler.postDelayed(new Runnable() { @Override public void run() { webView.setVisibility(View.VISIBLE); } }, 250);
                }
            }
        });
    }

    // True if host is the domain itself or one of its subdomains.
    private static boolean isHostOf(String host, String domain) {
        // The leading dot stops a lookalike such as "badexample.com" from matching "example.com".
        // An empty host matches neither branch.
        return host.equals(domain) || host.endsWith("." + domain);
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override protected void onCreate(Bundle s) {
        super.onCreate(s);
        Window w = getWindow();
        w.setStatusBarColor(Color.parseColor("#fdfcfb"));
        w.setNavigationBarColor(Color.parseColor("#fdfcfb"));
        w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);

        webView = new WebView(this);
        webView.setBackgroundColor(Color.parseColor("#fdfcfb"));
        webView.setVisibility(View.INVISIBLE); // hidden until reveal() shows it
        setContentView(webView);

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setMediaPlaybackRequiresUserGesture(false);
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        ws.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.setWebChromeClient(new WebChromeClient());

        webView.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap f) {
                // Inject early so the host page's chrome is hidden as soon as possible.
                view.evaluateJavascript(JS, null);
            }
            @Override public void onPageFinished(WebView view, String url) {
                view.evaluateJavascript(JS, null); // safety net
                reveal(0);
            }
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                Uri u = req.getUrl();
                // getHost() is null for URIs without an authority, such as mailto: links. Mapping
                // it to "" makes every allow check fail, so those links leave the app.
                String host = u.getHost() == null ? "" : u.getHost();
                // Subframe navigations always load in place, and only top-level navigation is
                // filtered.
                if (!req.isForMainFrame()) return false;
                if (isHostOf(host, "instinct.com") || isHostOf(host, "instinctusercontent.com") || isHostOf(host, "cloudflare.com")) {
                    return false; // allowed hosts stay inside the WebView
                }
                // If no app can handle the URI, the exception is swallowed. Returning true still
                // cancels the navigation.
                try { startActivity(new Intent(Intent.ACTION_VIEW, u)); } catch (Exception ignored) {}
                return true;
            }
            @Override public void onReceivedError(WebView v, WebResourceRequest r, WebResourceError e) {
                // Errors on subresources and frames are ignored, so one failed asset does not
                // replace the whole page.
                if (r.isForMainFrame()) {
                    v.loadDataWithBaseURL(null, "<html dir='rtl'><body style='background:#fdfcfb;color:#333;font-family:sans-serif;text-align:center;padding:40px'>"
                            + "<h2>مفيش نت</h2><p>افتح النت وارجع تاني.</p></body></html>", "text/html; charset=utf-8", "utf-8", null);
                }
            }
        });

        // A non-null bundle means the activity is being recreated, so the history saved by
        // onSaveInstanceState is restored instead of loading URL again.
        if (s != null) webView.restoreState(s); else webView.loadUrl(URL);
    }
    @Override protected void onSaveInstanceState(Bundle o) { super.onSaveInstanceState(o); webView.saveState(o); }
    /**
     * Back walks the WebView history first and leaves the activity only when there is nothing to
     * go back to.
     */
    @Override public void onBackPressed() { if (webView.canGoBack()) webView.goBack(); else super.onBackPressed(); }
}
