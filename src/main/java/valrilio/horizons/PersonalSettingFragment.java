/*
 * Runs the personal settings screen. It applies the stored language, wires the name, picture,
 * web-page, contact and logout controls, and sends most network work to one background
 * HandlerThread; logout alone goes to AsyncTask's serial executor. That thread starts in
 * onCreateView, is shared with the expandable list adapter and is quit in onDestroyView, so each
 * Runnable posted to mThreadHandler depends on the view still existing. Failed requests reach
 * noConnectionDialog, which can post the same Runnable again as a retry. Results come back to the
 * UI through mHandler or through Handlers built on the main looper.
 */
package valrilio.horizons;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebSettings.PluginState;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.androidquery.AQuery;
import com.facebook.Session;
import com.theartofdev.edmodo.cropper.CropImage;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.adapters.PersonalSettingExpAdapter;
import valrilio.horizons.fcm.FCMService;
import valrilio.horizons.functions.FileManager;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.UploadLogs;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.FolderOrder;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Profile;
import valrilio.horizons.objects.URLs;

public class PersonalSettingFragment extends Fragment{
    private TextView changeUserNameTV;
    /**
     * Each of these dialog fields is dismissed before a replacement is assigned, so the field
     * always refers to the newest dialog of its role and the older one does not linger on screen.
     */
    private Dialog daloading,dachoose,danoconnection,dawebview,dachangename;
    /**
     * Keeps a reference to the fragment for the anonymous listeners, where "this" would mean the
     * listener, so they can hand the fragment to CropImage and to the list adapter.
     */
    private PersonalSettingFragment psf=this;
    private HandlerThread mThread;
    private Handler mThreadHandler; 
    private ImageView profilePic;
    private AQuery aq;
    View thisview;
    /**
     * Set in onActivityResult just before postNewProfilePic is posted; that Runnable reads it on
     * the worker thread.
     */
    private Uri tempImageUri;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

    	Resources res = getResources();

     	// This same preferences file holds the saved user name and is wiped completely at logout.
     	SharedPreferences spre = getActivity().getSharedPreferences("ValriLio", Activity.MODE_PRIVATE);
   
    	// When no locale was saved the empty default matches no branch below, and the screen falls
    	// back to Locale.US.
    	String temp = spre.getString("current_locale", "");
    	Log.i("locale", temp);

    	DisplayMetrics dm = res.getDisplayMetrics();
    	Configuration conf = res.getConfiguration();

    	// The two Chinese codes need an exact match and the rest match by prefix. For example,
    	// "pt_BR" takes the "pt" branch, while "zh_HK" equals neither Chinese string and starts
    	// with no listed prefix, so it ends on Locale.US. The three-argument constructors set
    	// language, country and variant.
    	if(temp.equals("zh_TW")){
    		conf.locale = Locale.TRADITIONAL_CHINESE; 
    	} else if(temp.equals("zh_CN")){
    		conf.locale = Locale.SIMPLIFIED_CHINESE; 
    	} else if(temp.startsWith("th")){
    		conf.locale = new Locale("th", "th", "TH");
    	} else if(temp.startsWith("ro")){
    		conf.locale = new Locale("ro","ro","RO");
    	} else if (temp.startsWith("es")){
    		conf.locale = new Locale("es","es","ES");
    	} else if(temp.startsWith("pt")){
    		conf.locale = new Locale("pt","pt","PT");
    	} else if(temp.startsWith("de")){
    		conf.locale = new Locale("de","de","DE");
    	} else if(temp.startsWith("fr")){
    		conf.locale = new Locale("fr","fr","FR");
    	} else if(temp.startsWith("it")){
    		conf.locale = new Locale("it","it","IT");
    	} else if(temp.startsWith("cs")){
    		conf.locale = new Locale("cs","cs","CS");
    	} else if(temp.startsWith("sk")){
    		conf.locale = new Locale("sk","sk","SK");
    	} else if(temp.startsWith("hu")){
    		conf.locale = new Locale("hu","hu","HU");
    	} else if(temp.startsWith("ru")){
    		conf.locale = new Locale("ru","ru","RU");
    	} else if(temp.startsWith("lt")){
    		conf.locale = new Locale("lt","lt","LT");
    	} else if(temp.startsWith("lv")){
    		conf.locale = new Locale("lv","lv","LV");
    	} else if (temp.startsWith("vi")){
    		conf.locale = new Locale("vi", "vi", "VI");
    	}else{
    		conf.locale = Locale.US;
    	}

    	// Writes the chosen locale into the shared Resources before the layout is inflated below,
    	// so the inflated strings and later getString calls use that language.
    	res.updateConfiguration(conf, dm);
    	
		// The page being left is kept as the previous page only when PageControl treats it as
		// backable; after that this screen becomes the current one.
		if (PageControl.isBackablePage(PageControl.getCurrentPage()))
			PageControl.setPreviousPage(PageControl.getCurrentPage());
		PageControl.setCurrentPage(PageControl.PERSONAL_SETTING);

        View v=inflater.inflate(R.layout.personal_setting, container,false);
        // start must come before getLooper, because getLooper returns null for a thread that is
        // not alive and otherwise waits until the thread's looper is ready.
        mThread=new HandlerThread("name");
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
        
		ImageView leftMenuImage = (ImageView) v
				.findViewById(R.id.leftmenuimage);
		IndexActivity.viewActionsContentView.setSwipingType(0);
		leftMenuImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
					IndexActivity.viewActionsContentView.showContent();
				} else {
					IndexActivity.viewActionsContentView.showActions();
				}
			}
		});
        
        
        LinearLayout rulesAndTreatysLL=(LinearLayout)v.findViewById(R.id.rulesandtreatysLL);
        LinearLayout privatePolicyLL=(LinearLayout)v.findViewById(R.id.privatePolicyLL);
        LinearLayout termslL=(LinearLayout)v.findViewById(R.id.termsLL);
        LinearLayout logoutLL=(LinearLayout)v.findViewById(R.id.logout);
        TextView contactus=(TextView)v.findViewById(R.id.contactus);
        TextView version=(TextView)v.findViewById(R.id.version);
        // The toggle is hidden but still mirrors Link.isgoogleversion: checked and labelled
        // Production when it is true, unchecked and labelled UAT otherwise.
        final ToggleButton proOruat=(ToggleButton)v.findViewById(R.id.proOrUat);
        proOruat.setVisibility(View.GONE);
        if(Link.isgoogleversion){
        	proOruat.setSelected(true);
        	proOruat.setChecked(true);
        	proOruat.setText("Production");
        }
        else{
        	proOruat.setSelected(false);
        	proOruat.setChecked(false);
        	proOruat.setText("UAT");
        }
        version.setText(Profile.version);
        changeUserNameTV=(TextView)v.findViewById(R.id.changeUserNametv);
        	//change username
        changeUserNameTV.setText(Member.name);
        changeUserNameTV.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
					if(dachangename!=null)
						dachangename.dismiss();
					 dachangename = new Dialog(getActivity());
					
					dachangename.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dachangename.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55C1BDB3")));
					dachangename.setContentView(R.layout.change_username_dialog);
					dachangename.setCancelable(false);
					// Only an empty string is rejected below; text made only of spaces is not
					// equal to "" and is sent.
					final EditText newname=(EditText)dachangename.findViewById(R.id.changeUserName);
					TextView enter=(TextView)dachangename.findViewById(R.id.enter);
					TextView cancel=(TextView)dachangename.findViewById(R.id.cancel);
					enter.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							if(newname.getText().toString().equals(""))
							{
								Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.cannot_no_name), Toast.LENGTH_SHORT).show();
							}
							else
							{
								// The name goes into a field before the post because
								// changeUserNameThread reads newName on the worker thread, not the
								// EditText.
								newName=newname.getText().toString();
								
								if(daloading!=null)
									daloading.dismiss();
								daloading=new Dialog(getActivity());
								daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
								daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								daloading.setContentView(R.layout.loading);
								daloading.setCancelable(false);
								daloading.show();
								
								mThreadHandler.post(changeUserNameThread);								
							}
						}

					});
					cancel.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View arg0) {
							dachangename.dismiss();
						}
					});
					dachangename.show();	
			}
		});
        	//logout
		logoutLL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if(daloading!=null)
					daloading.dismiss();

				daloading=new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// The folder order is written to the log before the upload, so it is included in
				// the logs sent at logout. Both steps run on the main thread, and the logout
				// request queues behind the upload task on the same serial executor.
				FolderOrder.putFolderOrderJSONStringTOLog(getActivity());
				new UploadLogs(getActivity()).uploadLogs();
				AsyncTask.SERIAL_EXECUTOR.execute(Logout);
			}
		});
		
		// The four web-link handlers (privacy, rules, terms, contact) share one pattern. Each
		// builds a fresh non-cancelable dialog, so the back key does not close it and the exit
		// image is the way out, and each loads a different Link URL into an identically configured
		// WebView.
		privatePolicyLL.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				if(dawebview!=null)
					dawebview.dismiss();
				dawebview = new Dialog(getActivity());
				dawebview.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dawebview.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dawebview.setContentView(R.layout.webview_dialog);
				dawebview.setCancelable(false);
				ImageView exitButton=(ImageView)dawebview.findViewById(R.id.exitButton);
				WebView myWebView=(WebView)dawebview.findViewById(R.id.webView1);
				myWebView.getSettings().setPluginState(PluginState.ON);
				myWebView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				myWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
				// YourWebClient keeps followed links inside this dialog and sends mailto: links to
				// sendEmail.
				myWebView.setWebViewClient(new YourWebClient());
				
				exitButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if(dawebview!=null)
							dawebview.dismiss();
					}
				});
				
				myWebView.loadUrl(Link.privacy);
				dawebview.show();
			}
		});
		
		//rulesAndTreatysLL
		rulesAndTreatysLL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(dawebview!=null)
					dawebview.dismiss();
				dawebview = new Dialog(getActivity());
				dawebview.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dawebview.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dawebview.setContentView(R.layout.webview_dialog);
				dawebview.setCancelable(false);
				ImageView exitButton=(ImageView)dawebview.findViewById(R.id.exitButton);
				WebView myWebView=(WebView)dawebview.findViewById(R.id.webView1);
				myWebView.getSettings().setPluginState(PluginState.ON);
				myWebView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				myWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
				myWebView.setWebViewClient(new YourWebClient());
				
				exitButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if(dawebview!=null)
							dawebview.dismiss();
					}
				});
				
				myWebView.loadUrl(Link.rulesandtreaty);
				dawebview.show();
			}
		});
		
		termslL.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if(dawebview!=null)
					dawebview.dismiss();
				dawebview = new Dialog(getActivity());
				dawebview.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dawebview.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dawebview.setContentView(R.layout.webview_dialog);
				dawebview.setCancelable(false);
				ImageView exitButton=(ImageView)dawebview.findViewById(R.id.exitButton);
				WebView myWebView=(WebView)dawebview.findViewById(R.id.webView1);
				myWebView.getSettings().setPluginState(PluginState.ON);
				myWebView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				myWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
				myWebView.setWebViewClient(new YourWebClient());
				
				exitButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if(dawebview!=null)
							dawebview.dismiss();
					}
				});
				
				myWebView.loadUrl(Link.terms);
				dawebview.show();
			}
		});
    	contactus.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				
				if(dawebview!=null)
					dawebview.dismiss();
				dawebview = new Dialog(getActivity());
				dawebview.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dawebview.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#55C1BDB3")));
				dawebview.setContentView(R.layout.webview_dialog);
				dawebview.setCancelable(false);
				ImageView exitButton=(ImageView)dawebview.findViewById(R.id.exitButton);
				WebView myWebView=(WebView)dawebview.findViewById(R.id.webView1);
				myWebView.getSettings().setPluginState(PluginState.ON);
				myWebView.setBackgroundColor(Color.parseColor("#FFFFFFFF"));
				myWebView.getSettings().setUserAgentString("Mozilla/5.0 (Linux; U; Android 2.0; en-us; Droid Build/ESD20) AppleWebKit/530.17 (KHTML, like Gecko) Version/4.0 Mobile Safari/530.17");
				myWebView.setWebViewClient(new YourWebClient());
				
				exitButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						if(dawebview!=null)
							dawebview.dismiss();
					}
				});
				
				myWebView.loadUrl(Link.contactus);
				dawebview.show();
				
			}
		});
    	
    	profilePic=(ImageView) v.findViewById(R.id.profileUserPic);
    	// The two false flags turn off AQuery's memory and file caches, so the picture is fetched
    	// again each time and a new upload shows up when it is reloaded.
    	aq = new AQuery(getActivity(),v);
    	aq.id(R.id.profileUserPic).image(Link.getProfilePicURL(Member.memberId), false, false, 0, R.drawable.default_pic);
    	
    	FrameLayout changeProfilePic = (FrameLayout) v.findViewById(R.id.changeProfilePic);
    	
    	changeProfilePic.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing the fragment makes the crop result come back to this fragment's
				// onActivityResult rather than only to the activity.
				CropImage.activity().start(getActivity(), psf);
			}
		});
    	
        ExpandableListView expand=(ExpandableListView)v.findViewById(R.id.personSettingEXPListView);
        // The adapter gets the same handler and thread, so its posted work waits in the same queue
        // as the uploads and stops when onDestroyView quits the thread.
        expand.setAdapter(new PersonalSettingExpAdapter(getActivity(), expand ,mThreadHandler,mThread,psf));
        expand.expandGroup(0);
        return v;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After quit the looper stops, and Runnables posted to mThreadHandler later are not run
        // because Handler.post returns false on a quit looper.
        mThread.quit();
    }

    /**
     * Opens a chooser for a plain-text mail addressed to whatever follows the link scheme, with an
     * empty subject and body.
     */
    public void sendEmail(String url)
	{
		Intent email = new Intent(Intent.ACTION_SEND);
		email.setType("text/plain");
		// Keeps everything after the first colon, so a "mailto:" prefix is dropped; with no colon
		// indexOf gives -1, the start index becomes 0 and the whole string is kept.
		url = url.substring(url.indexOf(":")+1);
		email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{url});  
		email.putExtra(android.content.Intent.EXTRA_SUBJECT, "");
		email.putExtra(android.content.Intent.EXTRA_TEXT, "");
		getActivity().startActivity(Intent.createChooser(email, "Send mail..."));
	}
    
    /**
     * Shared by the four web dialogs; returning true from shouldOverrideUrlLoading means the
     * client has handled each link itself.
     */
    private class YourWebClient extends WebViewClient { 
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
        }
	
		public void onPageStarted(WebView view, String url) 
		{
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// A mailto: link opens the mail chooser and nothing more. Every other link is loaded
			// inside the same WebView rather than in an external browser.
			if(url.startsWith("mailto:"))
			{
				sendEmail(url);
				return true;
			}
			view.loadUrl(url);
			return true;
        } 
    }

	private String newName="";
	/**
	 * Arbitrary what codes; they only need to differ from each other for the switch in mHandler.
	 */
	private final int PASTE_USERNAME=998898;
    private final int FAIL_CHANGEUSERNAME=889978;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the fragment. Both
     * cases close the loading and rename dialogs and differ only in the toast they show.
     */
    private Handler mHandler=new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what)
			{
			case PASTE_USERNAME:
				Toast.makeText(getActivity(), getResources().getString(R.string.change_name_successfully), Toast.LENGTH_SHORT).show();
				if(daloading!=null)
					daloading.dismiss();
				if(dachangename!=null)
					dachangename.dismiss();
				Log.i("finish upload name","true");
				break;
			case FAIL_CHANGEUSERNAME:
				if(daloading!=null)
					daloading.dismiss();
				if(dachangename!=null)
					dachangename.dismiss();
				Toast.makeText(getActivity(), getResources().getString(R.string.change_name_fail), Toast.LENGTH_SHORT).show();
				break;
			}
		}
	};
	
	private Bitmap bp = null;
	/**
	 * Returns the smaller of the rounded height and width ratios, or 1 when the image already
	 * fits. Example: a 4000x3000 image with a 1000x1000 request gives round(3.0)=3 and
	 * round(4.0)=4, so 3 is returned; 800x600 with the same request returns 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		
		final int width = options.outWidth;
		final int height = options.outHeight;

		int inSampleSize = 1;

		if (height > reqHeight || width > reqWidth) {

			// Despite their names these hold rounded ratios of actual to requested size, not
			// halves.
			final int halfHeight = Math.round((float) height / (float) reqHeight);
			final int halfWidth = Math.round((float) width / (float) reqWidth);

			// Choose the smallest ratio as inSampleSize value, this will guarantee
			// a final image with both dimensions larger than or equal to the
			// requested height and width.
			inSampleSize = halfHeight < halfWidth ? halfHeight : halfWidth;
		}
		return inSampleSize;
	}
    /**
     * Uploads the cropped file, then opens a fresh copy of this screen and reloads the picture; on
     * an IOException it offers a retry and returns before any of that.
     */
    private Runnable postNewProfilePic = new Runnable(){
    	@Override
        public void run(){
    		
    		File file = new File(tempImageUri.getPath());
        	
        	Map<String, String> params = new HashMap<>();
			
        	// The member id and token go as form fields and the image as the "uploadFile" part;
        	// postImageBitmap sends the same three.
        	params.put("bi", Member.memberId);
        	params.put("bt", Member.token);
        	Map<String, File> params2 = new HashMap<>();
        	params2.put("uploadFile", file);
        	
        	try {
				String myResponse = FileManager.post(URLs.postPicUpdateURL(), params , params2);
				Log.i("request", myResponse);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(postNewProfilePic);
				return;
			}
    		// A new instance replaces the content view and is added to the back stack, so the old
    		// screen can be reached with back.
    		PersonalSettingFragment psf = new PersonalSettingFragment();
            FragmentManager fm1 = getFragmentManager();
            FragmentTransaction ft1 = fm1.beginTransaction();
            ft1.replace(R.id.content, psf);

            ft1.addToBackStack(null);
            ft1.commit();
            // The uploaded file is moved to tempProfilepic.jpg in the cache folder, the same path
            // postImageBitmap writes to.
            File renamefile = new File(Link.cacheFile + File.separator + "tempProfilepic.jpg");
            file.renameTo(renamefile);
            
            // The picture view is touched on the main looper, not on this worker thread.
            Handler handler=new Handler(Looper.getMainLooper());
            handler.post( new Runnable(){
                public void run(){
                    aq.id(profilePic.getId()).image(Link.getProfilePicURL(Member.memberId), false, false, 0, R.drawable.default_pic);
                }
            });
        }
    };
    
    /**
     * Compresses the bitmap in bp to JPEG at quality 70 into the cache file and then uploads that
     * file. Each IOException is printed and offers this Runnable again through noConnectionDialog.
     */
    private Runnable postImageBitmap = new Runnable(){
    	@Override
        public void run(){
    		
    		File cacheFolder = new File(Link.cacheFile);
    		File tempProfilePic = new File(Link.cacheFile + File.separator + "tempProfilepic.jpg");
    		Log.d("file", Link.cacheFile + File.separator + "tempProfilepic.jpg");
    		// mkdir creates only the last folder level, so the parent of Link.cacheFile has to
    		// exist already.
    		if(!cacheFolder.exists())
    			cacheFolder.mkdir();
    		
    		try {
    			tempProfilePic.createNewFile();
    			ByteArrayOutputStream bos = new ByteArrayOutputStream();
    			bp.compress(Bitmap.CompressFormat.JPEG, 70, bos);
    			
    			byte[] bitmapdata = bos.toByteArray();
        		FileOutputStream fos;
    			fos = new FileOutputStream(tempProfilePic);
    			fos.write(bitmapdata);
			} catch (IOException e1) {
				e1.printStackTrace();
				noConnectionDialog(postImageBitmap);
			}

    		Map<String, String> params = new HashMap<>();
			
        	params.put("bi", Member.memberId);
        	params.put("bt", Member.token);
        	Map<String, File> params2 = new HashMap<>();
        	params2.put("uploadFile", tempProfilePic);
        	try {
				String myResponse = FileManager.post(URLs.postPicUpdateURL(), params , params2);
				Log.i("request", myResponse);
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(postImageBitmap);
			}
        }
    };
    
	/**
	 * Sends the rename with newName in the URL and Member.param as the body. Every exception from
	 * the request shows the retry dialog and returns at once, so no result message reaches
	 * mHandler in those cases.
	 */
	private Runnable changeUserNameThread =new Runnable()
	{
		@Override
		public void run()
		{
			JSONObject jsonObject = new JSONObject();
			// The two nulls leave the other profile values out; only the name is passed.
			String url=URLs.postUpdateProfileURL(null,null,newName);
			try {
				jsonObject=getJSON.postJSONObject(getJSON.httpClient, url, Member.param);
			} catch (MalformedURLException e) {
				e.printStackTrace();
				noConnectionDialog(changeUserNameThread);
				return;
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				noConnectionDialog(changeUserNameThread);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				noConnectionDialog(changeUserNameThread);
				return;
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(changeUserNameThread);
				return;
			}
			// A failed request has offered its retry dialog and returned above. A reply without a
			// result makes getString throw, which offers a retry and counts as a failure.
			String response="";
			try {
				response=jsonObject.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
				noConnectionDialog(changeUserNameThread);
				response="";
			}
			// Only the exact string "success" counts; any other result, including the empty string
			// left by a parse failure, sends FAIL_CHANGEUSERNAME.
			if(response.equals("success"))
			{
				// The new name is kept in memory and under the "name" key in preferences, and the
				// label update is posted to the main looper because this code runs on the worker
				// thread.
				Member.name=newName;
				SharedPreferences spre = getActivity().getSharedPreferences("ValriLio", Activity.MODE_PRIVATE);
		        Editor editor = spre.edit();
		        editor.putString("name", newName);
				editor.commit();
				
				Handler handler=new Handler(Looper.getMainLooper());
		        handler.post( new Runnable(){
			        public void run(){
			        	changeUserNameTV.setText(Member.name);
			        }
			    });
				
				mHandler.sendEmptyMessage(PASTE_USERNAME);
			}
			else{
				mHandler.sendEmptyMessage(FAIL_CHANGEUSERNAME);
			}
		}
	};

	/**
	 * Logs the device out using its FCM token. Exceptions from the request are only printed, so
	 * jsonobj stays an empty object, getString throws, response stays "" and the user remains on
	 * this screen with just the loading dialog closed.
	 */
	private Runnable Logout=new Runnable()
	{
		@Override
		public void run()
		{
			JSONObject jsonobj=new JSONObject();
			String url=URLs.postLogoutURL(FCMService.getDeviceToken());
			try {
				jsonobj=getJSON.postJSONObject(url, Member.param);
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			String response="";
			try {
				response=jsonobj.getString("result");
			} catch (JSONException e) {
				response="";
				e.printStackTrace();
			}
			if(daloading!=null)
				daloading.dismiss();
			if(response.equals("success"))
			{
				final SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ValriLio", Activity.MODE_PRIVATE);
				// The Facebook session is closed and its token cleared only for Facebook logins,
				// and only when the session is still open.
				if( "facebook".equals(Member.LoginType) && Member.LoginType.equals("facebook")) {
					Log.i("login type","facebook");
					Session session = Session.getActiveSession();
					if (!session.isClosed()) {
						Log.i("session is not closed","session is not closed");
						session.closeAndClearTokenInformation();
					}
				}
				// Clearing the whole file also removes current_locale, so a later onCreateView
				// here finds an empty value and uses Locale.US.
				sharedPreferences.edit().clear().commit();
			    // The page state and the course-data flag are reset before the activity finishes,
			    // so the next screen built after login starts from the index page with course data
			    // marked not ready.
			    PageControl.setCurrentPage(PageControl.INDEX);
			    Intent intent = new Intent(getActivity().getApplicationContext(),LoginActivity.class); 
			    startActivity(intent); 
			    IndexActivity.isCourseDataReady=false;
			    getActivity().finish();
			}
		}
	};
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
		
	    Log.i("crop-image", "PersonalSettingFragment.onActivityResult: " + requestCode + " result: " + resultCode);
	    
	    if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
	        CropImage.ActivityResult result = CropImage.getActivityResult(data);
	        if (resultCode == Activity.RESULT_OK) {
	        	tempImageUri = result.getUri();
	        	mThreadHandler.post(postNewProfilePic);

	        } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
	            Exception error = result.getError();
	        }
	    }
	    
	}
	
	/**
	 * Shows a retry dialog for a failed step. Closing it only dismisses it, while reconnect shows
	 * a new loading dialog and posts the same Runnable to the worker thread again, so the whole
	 * request runs again from its start.
	 */
	private void noConnectionDialog(final Runnable run)
	{
		if(daloading!=null)
			daloading.dismiss();
		
		if(danoconnection!=null)	danoconnection.dismiss();
		
		 danoconnection=new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);
		
		Button confirm_connection_fail=(Button)danoconnection.findViewById(R.id.confirm_connection_fail);
		confirm_connection_fail.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(danoconnection!=null)
					danoconnection.dismiss();
			}
		});
		
		Button reconnect=(Button)danoconnection.findViewById(R.id.reconnect);
		reconnect.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if(daloading!=null)
					daloading.dismiss();
				
				if(danoconnection!=null)
					danoconnection.dismiss();
				if(daloading!=null)
					daloading.dismiss();
				daloading=new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();

				// run is the Runnable that failed, passed in by itself, so each retry goes through
				// the same error handling and can open this dialog again.
				mThreadHandler.post(run);
			}
		});
		
		danoconnection.show();
	}
	
}
