package com.weldenex.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.weldenex.util.ToastUtils;

public class QQWebViewActivity extends BaseActivity {
    private WebView webView;
    private ProgressDialog progressDialog;

    @Override
    protected int layoutResId() {
        // There is no layout resource. initialize adds the WebView to the content frame itself.
        return 0;
    }

    @Override
    protected void initialize(Bundle savedInstanceState) {
        // Built with the application context and sized to fill the content frame.
        webView = new WebView(getApplicationContext());
        ((ViewGroup)findViewById(android.R.id.content)).addView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings webSettings = webView.getSettings();
        webSettings.setAllowFileAccess(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        webSettings.setSupportZoom(true);
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false); // 屏蔽缩放按钮
        webSettings.setBlockNetworkImage(false); // 显示图片

        webView.setWebViewClient(new WebViewClient() {
            private boolean qqOpened;

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!qqOpened && url.startsWith("mqqwpa://")) {
                    qqOpened = true;
                    openQQ(url);
                } else if (!qqOpened || !url.startsWith("mqqwpa://")) {
                    view.loadUrl(url);
                }
                // Always true, so every navigation goes through the branches above instead of the
                // WebView's default handling.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                showLoading("请稍后...");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                hideLoading();
            }
        });
        webView.loadUrl(getIntent().getStringExtra("qidianqqurl"));
    }

    private void openQQ(String url) {
        try {
            hideLoading();
            // A failed launch, for example when no app handles the scheme, lands in the catch,
            // which shows a toast and finishes.
            startActivityForResult(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), 0);
        } catch (Exception e) {
            ToastUtils.showToast(this, "未安装QQ！");
            finish();
        }
    }

    @Override
    protected void onPause() {
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onDestroy() {
        // The WebView is torn down before the activity's own destroy runs.
        destroyWebView();
        super.onDestroy();
    }

    private void destroyWebView() {
        if (webView != null) {
            webView.stopLoading();
            webView.clearHistory();
            webView.destroy();
            ((ViewGroup)webView.getParent()).removeView(webView);
            // The field is nulled so a second call does nothing.
            webView = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back closes the screen through onBackPressed instead of stepping back in the WebView
            // history.
            onBackPressed();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    public void showLoading(String message) {
        // Page events that arrive while the activity is finishing do not show the dialog. The
        // dialog is created once and reused.
        if (isFinishing())
            return;
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCanceledOnTouchOutside(false);
        }
        progressDialog.setMessage(message);
        progressDialog.show();
    }

    public void hideLoading() {
        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Finishes on any request or result code, so returning from the outside app closes this
        // screen.
        finish();
    }

}
