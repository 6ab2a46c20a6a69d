/*
 * Builds a page's view once for each controller: an NKLayout on the saved activity that holds a
 * JavaScript-enabled WebView. The NKAction and Sencha objects are made for this page name and
 * exposed under their own names, and the page is then loaded from the app's assets.
 */
package com.sencha.nimblekit;

import android.webkit.WebView;

/**
 * One page: its WebView, with the page's <code>NKAction</code> and <code>Sencha</code>, filling the
 * page's view.
 */
public class NKViewController {
	public NKLayout view = null;
	private WebView webView = null;
	
	public NKViewController(String page) {
		view = new NKLayout(NKBridge.Instance().getSavedActivity());
		webView = new WebView(view.getContext());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(new NKAction(page), "NKAction");
		webView.addJavascriptInterface(new Sencha(page), "Sencha");
		view.addView(webView, new NKLayout.LayoutParams(0, 0, 
				NKLayout.LayoutParams.MATCH_PARENT, NKLayout.LayoutParams.MATCH_PARENT));
		// Loads only after the interfaces are added, so the page's scripts can find them; page is
		// a path under the assets folder, such as index.html.
		webView.loadUrl("file:///android_asset/" + page);
	}
	
	public WebView GetWebView() {
		return webView;
	}
}
