package net.alvevik.mobilepos;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the maker's other apps in a web view; the page's address is the other_apps_url string.
 */
public class OtherApps extends Activity {

	WebView other_apps_webview;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The view is built in code, so this screen needs no layout resource.
		other_apps_webview = new WebView(this);
		setContentView(other_apps_webview);
		other_apps_webview.loadUrl(getString(R.string.other_apps_url));
	}
}
