package com.pridavan.onestore;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the ad page "url" (started by PridaVan.showAd with "url" and "isTest"). A link with a
 * "package" query parameter is an install ad: its package goes into the cpi_log setting and the
 * link is opened with ACTION_VIEW.
 */
public class ADScreen extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Utility util = Utility.getInstance(getBaseContext());
		Intent intent = getIntent();
		String url = Uri.parse(intent.getStringExtra("url")).buildUpon()
				.appendQueryParameter("test", intent.getBooleanExtra("isTest", false) ? "1" : "0")
				.build().toString();
		
		WebView webView = new WebView(this);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String link) {
				String packageName = Utility.getPackagenameFromUrl(link);
				if(packageName == null || packageName.equals("")){
					return false;
				}
				util.addCpiLog(packageName);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
				return true;
			}
		});
		setContentView(webView);
		webView.loadUrl(url);
	}
}
