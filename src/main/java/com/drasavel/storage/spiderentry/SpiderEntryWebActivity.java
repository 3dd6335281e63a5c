package com.drasavel.storage.spiderentry;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.drasavel.storage.utils.ApiUrl;
import com.drasavel.storage.utils.PrefsHelper;

/**
 * The managers' pages, on the host the managers' login posts to, signed in with the stored
 * managers' cookie.
 */
public class SpiderEntryWebActivity extends AppCompatActivity {

    public static Intent createIntent(Context context) {
        return new Intent(context, SpiderEntryWebActivity.class);
    }

    /** The login's host, e.g. "https://api.storageapp.example/". */
    static String hostUrl() {
        Uri api = Uri.parse(ApiUrl.PRODUCTION_URL);
        return api.getScheme() + "://" + api.getAuthority() + "/";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Links open inside this WebView, where the cookie is.
        webView.setWebViewClient(new WebViewClient());
        setContentView(webView);

        String cookie = new PrefsHelper(getApplication()).getManagerCookie();
        if (cookie.length() > 0) {
            CookieManager.getInstance().setCookie(hostUrl(), cookie);
        }
        webView.loadUrl(hostUrl() + "managers");
    }
}
