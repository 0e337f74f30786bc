/*
 * Declares the callbacks a web view client can forward when a page starts loading, finishes
 * loading, or fails with an error code.
 */
package com.SoldeLin.SupportTool;

import android.graphics.Bitmap;
import android.webkit.WebView;

public interface CustomWebViewClientListener
{
    void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
    void onPageStarted(WebView view, String url, Bitmap favIcon);
    void onPageFinished(WebView view, String url);
}
