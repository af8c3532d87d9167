/*
 * Shows footnote HTML taken from the launching intent in a WebView, escaped first so the WebView
 * reads it as page text.
 */
package com.galnodor.schlock.android.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.galnodor.schlock.android.R;
import com.galnodor.schlock.android.util.WebDataCleaner;

/**
 * Shows a strip's footnote, passed as HTML in the "Footnote" extra.
 */
public class FootnoteActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.footnote);

		WebView webView = (WebView) findViewById(R.id.webView);
		// loadData reads its text as URI data, so WebDataCleaner percent-encodes the reserved
		// characters first; a missing "Footnote" extra passes through clean as null.
		webView.loadData(WebDataCleaner.clean(getIntent().getStringExtra("Footnote")), "text/html", "UTF-8");
	}
}
