/*
 * Shows either a web page or raw HTML passed in the LoadData extra, inside a WebView created in
 * code. If the extra is a URL, cookies for its origin may be seeded first. A progress dialog
 * covers each page load, and network images stay blocked until the first page finishes loading.
 * Local file: pages that finish loading are recorded and deleted on destroy, together with all
 * WebView cookies and the WebView itself. The back key steps through WebView history before it
 * leaves the screen.
 */
package com.weldenex.activity;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.maintenancemaster.R;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

/**
 * 路由远程控制
 */
public class WebViewActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleBackView;
    private TextView titleView;

    private ProgressDialog progressDialog;
    private WebView webView;

    /**
     * Filled by onPageFinished and emptied by deleteLoadedFiles.
     */
    private List<File> loadedFiles = new LinkedList<>();

    @Override
    protected int layoutResId() {
        return R.layout.aty_webview;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        titleBackView = findViewById(R.id.title_back_tv);
        titleView = findViewById(R.id.title_subject_tv);
        titleBackView.setOnClickListener(this);
        String name = getRouterName();
        titleView.setText(name);

        // Built with the application context and added to the placeholder layout in code, so
        // destroyWebView can detach and destroy it.
        webView = new WebView(getApplicationContext());
        LinearLayout parentView = findViewById(R.id.webview_parent);
        parentView.addView(webView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

        final WebSettings settings = webView.getSettings();
        settings.setAllowFileAccess(true);
        settings.setJavaScriptEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Images stay blocked until onPageFinished lifts the block, so page text can load first.
        settings.setBlockNetworkImage(true);

        String loadData = getIntent().getStringExtra("LoadData");
        String cookies = getIntent().getStringExtra("cookies");
        // Cookies are stored before any URL is loaded, so the first request already carries them.
        setCookies(loadData, cookies);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Links load in this same WebView instead of being handed to another app.
                view.loadUrl(url);
                return true;
            }
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // A page with a certificate error is not loaded, because cancel stops that
                // request.
                handler.cancel();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Every page start reuses the one dialog and only changes its message.
                showLoading("正在加载页面...");
            }
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                settings.setBlockNetworkImage(false);
                hideLoading();

                //记录加载过的本地文件,退出时删除
                if (url.startsWith("file:")) {
                    File file = new File(Uri.parse(url).getPath());
                    if (file.exists()) {
                        loadedFiles.add(file);
                    }
                }
            }
        });

        loadData = getIntent().getStringExtra("LoadData");
        if (loadData != null && !"".equals(loadData)) {
            // Text starting with http or file: is treated as a URL. Anything else, such as an HTML
            // fragment, is rendered as HTML with no base URL.
            if (loadData.startsWith("http") || loadData.startsWith("file:")) {
                webView.loadUrl(loadData);
            } else {
                webView.loadDataWithBaseURL(null, loadData, "text/html", "UTF-8", null);
            }
        }
    }

    /**
     * Uses the trimmed RouterName extra, and falls back to the default title when that extra is
     * missing or blank.
     */
    public String getRouterName() {
        String name = "路由远程";
        String val = getIntent().getStringExtra("RouterName");
        if (val != null && !"".equals(val.trim())) {
            name = val.trim();
        }
        return name;
    }

    public void setCookies(String url, String cookies) {
        if (url != null && (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://"))
                && cookies != null) {
            try {
                Uri loadUri = Uri.parse(url);
                CookieManager cookieManager = CookieManager.getInstance();
                cookieManager.setAcceptCookie(true);
                String urlWithoutPath = loadUri.getScheme() + "://" + loadUri.getAuthority();
                String[] cookiesArr = cookies.split(";");
                for (String cookie : cookiesArr) {
                    cookieManager.setCookie(urlWithoutPath, cookie);
                }
            } catch (Throwable e) {
            }
        }
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }
    @Override
    protected void onResume() {
        webView.onResume();
        super.onResume();
    }
    @Override
    protected void onDestroy() {
        // The WebView is torn down before cookies and recorded files are cleared, and the dialog
        // is dismissed before the base class finishes destroying.
        destroyWebView();
        clearCookies();
        deleteLoadedFiles();
        hideLoading();
        super.onDestroy();
    }

    private void destroyWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            // The view is detached from its layout before destroy is called.
            ViewGroup parent = (ViewGroup) webView.getParent();
            parent.removeView(webView);
            webView.destroy();
            webView = null;
        }
    }
    private void clearCookies() {
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every cookie in the WebView store, not only those set by setCookies.
        cookieManager.removeAllCookie();
    }
    private void deleteLoadedFiles() {
        for (File file : loadedFiles) {
            if (file.exists()) {
                file.delete();
            }
        }
        loadedFiles.clear();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_back_tv:
                finish();
                break;
            default:break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back walks the page history first; the activity handles the key only when there is no
        // earlier page.
        if (keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return true;
    }

    public void showLoading(String msg) {
        // No dialog is shown while the activity is finishing, because page events can still arrive
        // then.
        if (isFinishing()) return;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
    }
    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
