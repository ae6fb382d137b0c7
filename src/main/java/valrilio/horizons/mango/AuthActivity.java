package valrilio.horizons.mango;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import valrilio.horizons.R;
import valrilio.horizons.functions.Link;

/**
 * MangoApps sign-in page. It loads the OAuth authorize page in a WebView and, when the page
 * redirects to the redirect_uri named in that authorize URL, returns RESULT_OK with the redirect's
 * "code" parameter. A redirect without a code (for example a refused sign-in) or Back returns
 * RESULT_CANCELED.
 */
public class AuthActivity extends Activity {

	private String redirectUrl;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mango_auth);
		// The prefix comes from the same authorize URL, so the two addresses cannot disagree.
		redirectUrl = Uri.parse(Link.mangoAuthUrl).getQueryParameter("redirect_uri");

		WebView webView = (WebView) findViewById(R.id.mangoWebview);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Every other address, the sign-in pages included, loads normally in the WebView.
				if (!url.startsWith(redirectUrl)) {
					return false;
				}
				// The redirect is not loaded: its address only carries the result.
				String code = Uri.parse(url).getQueryParameter("code");
				// With no code, setResult is never called and the result stays RESULT_CANCELED.
				if (code != null) {
					Intent data = new Intent();
					data.putExtra("code", code);
					setResult(RESULT_OK, data);
				}
				finish();
				return true;
			}
		});
		webView.loadUrl(Link.mangoAuthUrl);
	}
}
