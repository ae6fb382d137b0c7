/*
 * Shows a terms-and-conditions web page inside the app. The URL passed to newInstance gets the
 * saved locale appended as a lang query parameter and is loaded into a WebView. A custom
 * WebViewClient keeps link navigation inside the view and passes mailto: links to an email chooser
 * through sendEmail. The left menu image toggles the shared side menu between its actions and
 * content panes.
 */
package valrilio.horizons;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import valrilio.horizons.objects.PageControl;

public class TermAndConditionFragment extends Fragment {

	/**
	 * Keeps the URL in the fragment arguments, so it survives fragment recreation; onCreateView
	 * reads it back under the key "url".
	 */
	public static TermAndConditionFragment newInstance(
			String url) {
		TermAndConditionFragment f = new TermAndConditionFragment();
		Bundle args = new Bundle();
		args.putString("url", url);
		f.setArguments(args);
		return f;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Plain concatenation; for example, a base page with the saved locale "de_DE" becomes
		// page?lang=de_DE.
		String url = getArguments().getString("url")+"?lang="+getActivity().getSharedPreferences("ValriLio",
						Context.MODE_PRIVATE).getString("current_locale", "");
		
		if (PageControl.isBackablePage(PageControl.getCurrentPage())) {
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		}
		PageControl.setCurrentPage(PageControl.T_and_C_Page);

		View contentView = inflater.inflate(R.layout.page_t_and_c, container,
				false);

		ImageView leftMenuImage = (ImageView) contentView
				.findViewById(R.id.leftmenuimage);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		
		leftMenuImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// Shows the content pane if the actions pane is open, and the actions pane
				// otherwise.
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
					IndexActivity.viewActionsContentView.showContent();
				} else {
					IndexActivity.viewActionsContentView.showActions();
				}
			}
		});		

		WebView webView = (WebView) contentView.findViewById(R.id.wv_t_and_c);
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		webView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
		// Every request from this view sends this fixed mobile browser user agent.
		webView.getSettings()
				.setUserAgentString(
						"Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
		// 系统默认会通过手机浏览器打开网页，为了能够直接通过WebView显示网页，则必须设置
		webView.setWebViewClient(new YourWebClient());
		webView.loadUrl(url);
		
		return contentView;
	}
	
	// 设置点击结束后,保持在原页面,而不跳转到浏览器
	private class YourWebClient extends WebViewClient {
		public void onPageStarted(WebView view, String url){

		}
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
		}

		/**
		 * Every path returns true, so the WebView never navigates on its own: mailto links go to
		 * email, and all other links are loaded explicitly here.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A mailto: url opens the email chooser, and the WebView does not load it.
			if(url.startsWith("mailto:")){
				sendEmail(url);
				return true;
			}
			
			view.loadUrl(url);                         //如果不需要其他对点击链接事件的处理返回true，否则返回false
			return true;
			
			
		}
	}
	
	public void sendEmail(String mailtoUrl){
		// The single recipient is the text after the first colon of the mailto URL, and the
		// subject and body are left empty.
		Intent email = new Intent(android.content.Intent.ACTION_SEND);

		// 收件人
		email.putExtra(android.content.Intent.EXTRA_EMAIL,   
			new String[]{ mailtoUrl.substring(mailtoUrl.indexOf(":")+1)});   
		// 主题   
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, "");   
		// 正文   
		email.putExtra(android.content.Intent.EXTRA_TEXT, "");   
		email.setType("text/plain");   
		
		// The chooser lets the user pick which app sends the message.
		getActivity().startActivity(Intent.createChooser(email, "Send mail..."));  
	}
	
}
