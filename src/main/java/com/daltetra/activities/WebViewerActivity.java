/*
 * A screen that shows a generated HTML page in a web view. Subclasses build the page in
 * generateHtml and call onDataReady when its data has loaded, which rebuilds the options menu;
 * links on the page go to handleUrlLoad. Line wrapping is a preference shared by all such pages.
 * Once the data is ready, the menu's Print item prints the page's print variant.
 */
package com.daltetra.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.print.PrintManager;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.daltetra.BaseActivity;
import com.daltetra.Gl4Application;
import com.daltetra.R;
import com.daltetra.utils.IntentUtils;

public abstract class WebViewerActivity extends BaseActivity {
	private static final String PREF_WRAP_LINES = "web_wrap_lines";

	private WebView mWebView;
	private boolean mDataReady;
	/** The print page's web view, kept until it has loaded and is handed to the print manager. */
	private WebView mPrintView;

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mWebView = new WebView(this);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
				handleUrlLoad(request.getUrl());
				return true;
			}
		});
		setContentView(mWebView);
		setContentShown(false);
	}

	/** Builds the page; param is "dark" or "light", toolbar adds the document title. */
	protected abstract String generateHtml(String param, boolean toolbar);

	protected abstract String getDocumentTitle();

	/** Shows the page built from the loaded data. */
	protected void onDataReady() {
		boolean dark = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
				== Configuration.UI_MODE_NIGHT_YES;
		load(mWebView, generateHtml(dark ? "dark" : "light", false));
		setContentShown(true);
		mDataReady = true;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.print, Menu.CATEGORY_SECONDARY, R.string.print).setVisible(mDataReady);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.print) {
			print();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Loads the print page into its own web view and, once loaded, hands it to the print manager. */
	private void print() {
		mPrintView = new WebView(this);
		mPrintView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				PrintManager printManager = (PrintManager) getSystemService(Context.PRINT_SERVICE);
				printManager.print(getDocumentTitle(), view.createPrintDocumentAdapter(getDocumentTitle()), null);
				mPrintView = null;
			}
		});
		load(mPrintView, generateHtml("print", true));
	}

	/** Loads a built page, with links relative to the instance. */
	private static void load(WebView view, String html) {
		view.loadDataWithBaseURL(Gl4Application.get().getInstanceUrl(), html, "text/html", "utf-8", null);
	}

	@SuppressLint("JavascriptInterface")
	protected void addPageInterface(Object object, String name) {
		mWebView.addJavascriptInterface(object, name);
	}

	protected void runPageScript(String script) {
		mWebView.evaluateJavascript(script, null);
	}

	protected void handleUrlLoad(Uri uri) {
		IntentUtils.openLinkInternallyOrExternally(this, uri);
	}

	protected boolean shouldWrapLines() {
		return getPrefs().getBoolean(PREF_WRAP_LINES, false);
	}

	protected void toggleLineWrapping() {
		boolean wrap = !shouldWrapLines();
		getPrefs().edit().putBoolean(PREF_WRAP_LINES, wrap).apply();
		runPageScript("applyLineWrapping(" + wrap + ")");
	}
}
