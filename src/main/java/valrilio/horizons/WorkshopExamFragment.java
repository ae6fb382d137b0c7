/*
 * Runs a multiple-choice exam as a pager of question pages and submits the chosen answers to the
 * server. Each option tap stores question id to option id in QuestionAnswerMap and moves to the
 * next page; the last page, the submit button and a time-out each open a summary dialog built from
 * that map. Confirming posts submitRunnable to a background HandlerThread, which sends the answers
 * and reports back through mHandler2 on the main thread to show the score, a retry dialog or the
 * server's error. When Workshop.TimeConstraint is nonzero, a Timer ticks every 100 ms and has the
 * UI thread redraw the countdown through timerTickRunnable. onCreateView must run before anything
 * else, because it creates the worker thread, the timer and the views that the other members use.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.FixedSpeedScroller;
import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Workshop;

/**
 * Reads exam data from static Workshop fields (questionList, Ws_question_number, TimeConstraint,
 * TimeWarn, wid), so these must be filled in before the view is created; the adapter and every
 * summary dialog index questionList directly.
 */
public class WorkshopExamFragment extends Fragment{
	/**
	 * Each field holds the current dialog of one kind; code dismisses the old one before building
	 * a replacement, so at most one of each kind stays open.
	 */
	private Dialog daloading, danoconnection, daSubmitExam, ws_back_dialog, daresult;
	private ViewPager pager;
	private int currentPosition;
	private TextView WsTimeCount;
	private ProgressBar WsProgressGreen, WsProgressRed;
	/**
	 * timer exists only when a time limit is set; isTimerStart records this, and every cancel call
	 * checks it because timer is otherwise null.
	 */
	private Timer timer;
    private boolean isTimerStart;
    private int timercount;
    /**
     * Message codes for the two main-thread handlers; they only need to differ from one another
     * within each handler.
     */
    private final int NEXTPOSITION = 9988998, GOTORESULT = 999998, NOCONNECTION = 999997;
    /**
     * Written by the timer thread on each tick and read by timerTickRunnable on the UI thread;
     * only its what field is used, and it holds the tick count.
     */
    private Message bigMsg;
    /**
     * Maps question id to the chosen option id. A later tap on the same question replaces the
     * entry, so its size is the number of answered questions, which is compared with
     * questionList's size to decide whether the exam is complete.
     */
    private final HashMap<Integer, Integer> QuestionAnswerMap = new HashMap<Integer, Integer>();
    /**
     * Holds the last server reply; it starts empty, so reading "result" from it throws
     * JSONException and leaves the result empty.
     */
    private JSONObject jsonObject1 = new JSONObject();
    /**
     * Request parameters, cleared and refilled on each submission so that a retry never sends
     * duplicates.
     */
    private List<NameValuePair> param = new ArrayList<NameValuePair>();
    /**
     * The worker thread runs submitRunnable, which keeps the network call off the main thread;
     * posts to mThreadHandler run one at a time in order.
     */
    private HandlerThread mThread;
    private Handler mThreadHandler;
    PagerContainer mContainer;
    
    /**
     * Main-thread handler that moves the pager one page past currentPosition when it receives
     * NEXTPOSITION.
     */
    private Handler mHandler = new Handler(){
    	@Override
		public void handleMessage(Message msg) {
			if (msg.what==NEXTPOSITION){
				pager.setCurrentItem(currentPosition + 1);
				Log.i("Inside NEXTPOSITION", "INSIDE NEXT POSITION");
			}
		}    	
    };
    
    /**
     * Runs on the UI thread for each tick and chooses one of three bands by tick count, where
     * TimeConstraint*10 ticks is the limit. Example: TimeConstraint 60 and TimeWarn 10 give green
     * for ticks 1 to 499, red for 500 to 599, and the time-out path from 600 on.
     */
    private Runnable timerTickRunnable = new Runnable(){
		
		@Override
		public void run() {
			if (bigMsg.what > 0 && bigMsg.what < Workshop.TimeConstraint*10-Workshop.TimeWarn*10){
				WsProgressGreen.bringToFront();
				// Ticks are tenths of a second. Under a minute the decimal is shown (for example
				// 42.5 plus the sec string); otherwise 754 ticks give 75.4 s, shown as 1 minute
				// and 15 seconds.
				double time = (double)bigMsg.what/10;
				if (time < 60){
				WsTimeCount.setText(time + getActivity().getResources().getString(R.string.sec));
				}else{
					int min = (int)(time/60);
					int sec = (int)(time%60);
					WsTimeCount.setText(min + getActivity().getResources().getString(R.string.minutes) + sec +getActivity().getResources().getString(R.string.sec));
				}
				
				// t is the number of ticks per percent of the limit, so ticks/t gives a 0 to 100
				// progress value. With TimeConstraint 60, t is 6 and tick 300 gives 50. Limits
				// under 10 would make t zero and the division throw, so t is forced up to 1.
				int t = Workshop.TimeConstraint/10;
				if (t <= 0){
					t = 1;
				}
				
				WsProgressGreen.setProgress(bigMsg.what/t);
				WsProgressRed.setProgress(bigMsg.what/t);
			}
			else if (bigMsg.what >= Workshop.TimeConstraint*10-Workshop.TimeWarn*10 && bigMsg.what < Workshop.TimeConstraint*10)
			{
				WsProgressRed.bringToFront();
				double time = (double)bigMsg.what/10;
				if (time <= 60){
				WsTimeCount.setText(time + getActivity().getResources().getString(R.string.sec));
				}else{
					int min = (int)(time/60);
					int sec = (int)(time%60);
					WsTimeCount.setText(min + getActivity().getResources().getString(R.string.minutes) + sec +getActivity().getResources().getString(R.string.sec));
				}
				
				int t = Workshop.TimeConstraint/10;
				if (t <= 0){
					t = 1;
				}
				
				WsProgressGreen.setProgress(bigMsg.what/t);
				WsProgressRed.setProgress(bigMsg.what/t);
			}
			else if (bigMsg.what >= Workshop.TimeConstraint*10){
				WsProgressGreen.setProgress(100);
				WsProgressRed.setProgress(100);
				double time = (double)bigMsg.what/10;
				if (time <= 60){
				WsTimeCount.setText(time + getActivity().getResources().getString(R.string.sec));
				}else{
					int min = (int)(time/60);
					int sec = (int)(time%60);
					WsTimeCount.setText(min + getActivity().getResources().getString(R.string.minutes) + sec +getActivity().getResources().getString(R.string.sec));
				}

				// Cancelling here, on the UI thread, stops further ticks, so this time-out dialog
				// is built only once.
				timer.cancel();
				
				// Replaces any summary dialog the user already has open, so only the overtime
				// version remains.
				if (daSubmitExam != null){
					daSubmitExam.dismiss();
				}
				
				daSubmitExam = new Dialog(getActivity());
				daSubmitExam.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daSubmitExam.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daSubmitExam.setContentView(R.layout.workshop_submit_exam);
				daSubmitExam.setCancelable(false);
				
				LinearLayout examQuestionll = (LinearLayout) daSubmitExam.findViewById(R.id.examQuestionll);
				Button cancelWsExam = (Button) daSubmitExam.findViewById(R.id.cancelWsExam);
				Button WsExamSubmitButton = (Button) daSubmitExam.findViewById(R.id.submitWsExam);
				TextView Warning1 = (TextView) daSubmitExam.findViewById(R.id.WsSubmitWarning);
				TextView Warning2 = (TextView) daSubmitExam.findViewById(R.id.WsSubmitWarning2);				
				// Cancel is hidden and the dialog cannot be cancelled, so submitting is the only
				// way to leave it.
				cancelWsExam.setVisibility(View.GONE);
				Warning1.setText(getActivity().getResources().getString(R.string.overtime));
				Warning2.setText(getActivity().getResources().getString(R.string.please_submit_question_and_answer));
				
				// One row per question, in list order, marked finished or not finished by whether
				// its id is in QuestionAnswerMap.
				for (int i=0;i<Workshop.questionList.size();i++){
					
					View content = View.inflate(getActivity(), R.layout.workshop_exam_question_in_submit, null);
					
					TextView questionNo = (TextView) content.findViewById(R.id.questionNo);
					TextView question = (TextView) content.findViewById(R.id.question);
					TextView isFinished = (TextView) content.findViewById(R.id.isFinished);
					questionNo.setText((i+1) + "");
					question.setText(Workshop.questionList.get(i).getTitle());
					if (QuestionAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
						isFinished.setText(getActivity().getResources().getString(R.string.not_finished));
						isFinished.setTextColor(Color.RED);
					}else{
						isFinished.setText(getActivity().getResources().getString(R.string.finished2));
						isFinished.setTextColor(Color.GREEN);
					}
					examQuestionll.addView(content);
				}
				
				// Shows a modal loading dialog, then hands the submission to the worker thread;
				// mHandler2 later dismisses the loading dialog.
				WsExamSubmitButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						if (daloading != null){
							daloading.dismiss();
						}
						daloading = new Dialog(getActivity());
						daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
						daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						daloading.setContentView(R.layout.loading);
						daloading.setCancelable(false);
						daloading.show();
						mThreadHandler.post(submitRunnable);
					}
				});

				daSubmitExam.show();
			}
		}		
	};
	
	/**
	 * Runs on the worker thread. It serializes the answers, posts them, and passes every UI step
	 * to the main thread through mHandler2.
	 */
	private Runnable submitRunnable = new Runnable() {
		
		@Override
		public void run() {
			String qMap = null;
			// If some questions are unanswered, a copy of the map is filled with -1 for them before
			// sending, so the server gets one entry per question and the map keeps only the
			// answers given.
			if (Workshop.questionList.size() == QuestionAnswerMap.size()){
				qMap = getJSON.getJSONStringfromMap(QuestionAnswerMap);
			}else{
				// Example: questions with ids 11, 12 and 13, with only 11 answered as 5, give
				// {11:5, 12:-1, 13:-1}.
				HashMap<Integer, Integer> sentAnswerMap = new HashMap<Integer, Integer>(QuestionAnswerMap);
				for (int i=0;i<Workshop.questionList.size();i++){
					if (sentAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
						sentAnswerMap.put(Workshop.questionList.get(i).getQid(), -1); // -1 means the answer is unanswered
					}
				}
				qMap = getJSON.getJSONStringfromMap(sentAnswerMap);
			}
			
			// The request carries the member id, the member token, the answers as a JSON string
			// and the workshop id, and is posted to Link.URLhead plus "ws_postAllAns".
			param.clear();
			param.add(new BasicNameValuePair("bi", Member.memberId));
			param.add(new BasicNameValuePair("bt", Member.token));
			param.add(new BasicNameValuePair("qMap", qMap));
			param.add(new BasicNameValuePair("wid", Workshop.wid+""));
			String url = Link.URLhead + "ws_postAllAns";
			Log.i("submit workshop result URL", url);	
			try{
				jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, url, param);			
			}catch (ClientProtocolException e) {
				e.printStackTrace();
				// On any transport or parse failure, the user is offered a retry, on the main
				// thread, that reposts this same runnable.
				mHandler2.sendEmptyMessage(NOCONNECTION);
			}catch (IOException e) {
				e.printStackTrace();
				mHandler2.sendEmptyMessage(NOCONNECTION);
			}catch (JSONException e) {
				e.printStackTrace();
				mHandler2.sendEmptyMessage(NOCONNECTION);
			}
			
			// result stays empty if the reply lacks a "result" key; any value other than "success"
			// or "error" sends no message from here.
			String result = "";
			try {
				result = jsonObject1.getString("result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The score is stored in Workshop.workshopExamMark before GOTORESULT is sent, so the
			// handler reads the new value on the main thread.
			if (result.equals("success")){
				try {
					Workshop.workshopExamMark = jsonObject1.getInt("score");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				mHandler2.sendEmptyMessage(GOTORESULT);
			}else if (result.equals("error")){
				String reason ="";
				try {
					reason = jsonObject1.getString("reason");
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// A final copy, because the posted anonymous runnable can only capture effectively
				// final locals.
				final String shownReason = reason;
				// The error dialog is built on the main thread, as the results dialog is.
				mHandler2.post(new Runnable() {
					@Override
					public void run() {
				// Closes any earlier error dialog and the loading dialog, so the error is the only
				// thing left on screen.
				if (ws_back_dialog != null){
					ws_back_dialog.dismiss();
				}
				if (daloading != null){
					daloading.dismiss();
				}
				ws_back_dialog = new Dialog(getActivity());
				ws_back_dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				ws_back_dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				ws_back_dialog.setContentView(R.layout.workshop_back_dialog);
				ws_back_dialog.setCancelable(false);
				
				Button ws_back = (Button) ws_back_dialog.findViewById(R.id.ws_back);
				Button ws_back_cancel = (Button) ws_back_dialog.findViewById(R.id.ws_back_cancel);
				TextView ws_back_dialog_title = (TextView) ws_back_dialog.findViewById(R.id.ws_back_dialog_title);
				TextView ws_back_dialog_content = (TextView) ws_back_dialog.findViewById(R.id.ws_back_dialog_content);
				ws_back_dialog_title.setText(getActivity().getResources().getString(R.string.error));
				ws_back_dialog_content.setText(shownReason);
				// Leaves the exam: it marks the index page as current in PageControl and Folder,
				// replaces the content with IndexFragment on the back stack, and closes every exam
				// dialog before committing.
				ws_back.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View arg0) {
						 Log.e("fast check 012","ws_back.setOnClickListener");
						 PageControl.setCurrentPage(PageControl.INDEX);
						 Folder.isIndex = true;
						 Folder.isWorkshop = false;
						 
						 Fragment indexFragment = new IndexFragment();
						 FragmentManager fragmentManager = getFragmentManager();
						 FragmentTransaction ft = fragmentManager.beginTransaction();
						 ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
						 ft.replace(R.id.content, indexFragment);
						 ft.addToBackStack(null);
						 if (daSubmitExam != null){
							 daSubmitExam.dismiss();
						 }
						 if (daresult != null){
							 daresult.dismiss();
						 }
						 ft.commit();
						 ws_back_dialog.dismiss();
					}
				});
				// With cancel hidden and the dialog not cancellable, the back button is the only
				// way out of the error.
				ws_back_cancel.setVisibility(View.GONE);
				ws_back_dialog.show();
					}
				});
			}
		}
	};
	
	/**
	 * Main-thread handler for GOTORESULT and NOCONNECTION; the error dialog is posted to it too.
	 * GOTORESULT closes the loading and submit dialogs and shows the score out of the question count.
	 */
	private Handler mHandler2 = new Handler(){
    	// Runs on the main thread, because this Handler is created with the main looper when the
    	// fragment is constructed.
    	@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// Closes the loading, summary and any earlier result dialogs before showing the score.
			if (msg.what==GOTORESULT){
				
				if (daloading != null){
					daloading.dismiss();
				}
				if (daSubmitExam != null){
					daSubmitExam.dismiss();
				}
				if (daresult != null){
					daresult.dismiss();
				}
				daresult = new Dialog(getActivity());
				daresult.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daresult.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daresult.setContentView(R.layout.workshop_result_page);
				daresult.setCancelable(false);
				
				TextView wsExamResult = (TextView) daresult.findViewById(R.id.wsExamResult);
				Button backtoCourse = (Button) daresult.findViewById(R.id.backtoCourse);
				// Shows the score over the question count, for example "7/10" for a score of 7 on
				// ten questions.
				wsExamResult.setText(Workshop.workshopExamMark + "/" + Workshop.questionList.size());
				// Returns to the index page on the back stack and closes the result dialog.
				backtoCourse.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						PageControl.setCurrentPage(PageControl.INDEX);
						Folder.isIndex = true;
						 
						Fragment indexFragment = new IndexFragment();
						FragmentManager fragmentManager2 = getFragmentManager();
						FragmentTransaction ft2 = fragmentManager2.beginTransaction();
						ft2.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
						ft2.replace(R.id.content, indexFragment);
						ft2.addToBackStack(null);
						if (daresult != null){
							daresult.dismiss();
						}
						ft2.commit();
					}
				});
				daresult.show();
				
			}else if (msg.what==NOCONNECTION){
				// Offers a retry that reposts the same submitRunnable; because param is cleared at
				// the start of each run, the retry sends a fresh request.
				noConnectionDialog(submitRunnable);
			}
		}
    	
    };
	/**
	 * Applies the saved locale, starts the worker thread and the timer, builds the question pager
	 * and wires up the submit button.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    	Resources res = getResources();
		SharedPreferences preference = getActivity().getSharedPreferences("ValriLio",Context.MODE_PRIVATE);
		// A missing preference gives an empty string, which matches no branch and falls through to
		// Locale.US.
		String locale = preference.getString("current_locale", "");
		Log.i("locale", locale);
		DisplayMetrics dm = res.getDisplayMetrics(); 
		Configuration config = res.getConfiguration();
		// zh_TW and zh_CN need an exact match, while the other languages match by prefix, so
		// "pt_BR" gets the same locale as "pt"; any other zh value falls through to US.
		if (locale.equals("zh_TW")){
			config.locale = Locale.TRADITIONAL_CHINESE;
		}else if (locale.equals("zh_CN")){
			config.locale = Locale.SIMPLIFIED_CHINESE;
		}else if (locale.startsWith("th")){
			config.locale = new Locale("th", "th", "TH");
		}else if (locale.startsWith("ro")){
			config.locale = new Locale("ro", "ro", "RO");
		}else if (locale.startsWith("es")){
			config.locale = new Locale("es", "es", "ES");
		}else if (locale.startsWith("pt")){
			config.locale = new Locale("pt", "pt", "PT");
		}else if (locale.startsWith("de")){
			config.locale = new Locale("de", "de", "DE");
		}else if (locale.startsWith("fr")){
			config.locale = new Locale("fr", "fr", "FR");
		}else if (locale.startsWith("it")){
			config.locale = new Locale("it", "it", "IT");
		}else if (locale.startsWith("cs")){
			config.locale = new Locale("cs", "cs", "CS");
		}else if (locale.startsWith("sk")){
			config.locale = new Locale("sk", "sk", "SK");
		}else if (locale.startsWith("hu")){
			config.locale = new Locale("hu", "hu", "HU");
		}else if (locale.startsWith("ru")){
			config.locale = new Locale("ru", "ru", "RU");
		}else if (locale.startsWith("lt")){
			config.locale = new Locale("lt", "lt", "LT");
		}else if (locale.startsWith("lv")){
			config.locale = new Locale("lv", "lv", "LV");
		}else if (locale.startsWith("vi")){
			config.locale = new Locale("vi", "vi", "VI");
		}else{
			config.locale = Locale.US;
		}
		// Changes the shared Resources configuration before inflating, so the layout and every
		// later getString call use the chosen language.
		res.updateConfiguration(config, dm);
		
		// The worker thread has to exist before any submit path posts submitRunnable to
		// mThreadHandler.
		mThread = new HandlerThread("workshop exam thread");
        mThread.start();
        mThreadHandler = new Handler(mThread.getLooper());
		PageControl.setCurrentPage(PageControl.WORKSHOP_EXAM2);
		View view = inflater.inflate(R.layout.workshop_exam2, container, false);
		
		// Sets the activity's content view to swiping type 1 with a swiping edge width of 0 while
		// the exam is shown.
		IndexActivity.viewActionsContentView.setSwipingType(1);
        IndexActivity.viewActionsContentView.setSwipingEdgeWidth(0);
		
        LinearLayout Timerll = (LinearLayout) view.findViewById(R.id.Timerll);
        Button WsExamSubmitButton = (Button) view.findViewById(R.id.wsExamSubmitButton);
        WsProgressGreen = (ProgressBar) view.findViewById(R.id.WsProgressGreen);
        WsProgressRed = (ProgressBar) view.findViewById(R.id.WsProgressRed);
        WsTimeCount = (TextView) view.findViewById(R.id.WsTimeCount);
        
        // A TimeConstraint of 0 means no time limit: the timer row is hidden and no Timer is
        // created.
        if (Workshop.TimeConstraint == 0){
        	Timerll.setVisibility(View.GONE);
        	isTimerStart = false;
        }else{
        	timerstart();
        	isTimerStart = true;
        }
        
        mContainer = (PagerContainer) view.findViewById(R.id.pager_container);
        pager = mContainer.getViewPager();
        // The page count comes from Workshop.Ws_question_number, while pages read questionList by
        // position, so the two must agree.
        MyPagerAdapter pagerAdapter = new MyPagerAdapter();
        pager.setAdapter(pagerAdapter);
        // The offscreen limit equals the page count, so every page is kept alive; instantiateItem
        // builds fresh views with no selection, so the highlighted answer would be lost if a page
        // were destroyed and rebuilt.
        pager.setOffscreenPageLimit(pagerAdapter.getCount());
        pager.setPageMargin(15);
        pager.setClipChildren(false);
        pager.setCurrentItem(0);
        
        // Swaps ViewPager's private mScroller for a FixedSpeedScroller through reflection, which
        // changes how page changes animate. If the field is missing or cannot be set, the
        // exception is ignored and the default scroller stays.
        AccelerateInterpolator sInterpolator = new AccelerateInterpolator();
        try {
			Field mScroller;
			mScroller = ViewPager.class.getDeclaredField("mScroller");
	        mScroller.setAccessible(true);
	        FixedSpeedScroller scroller = new FixedSpeedScroller(pager.getContext(), sInterpolator);
	        mScroller.set(pager, scroller);
		} catch (NoSuchFieldException e) {

		} catch (IllegalArgumentException e) {

		} catch (IllegalAccessException e) {

		}
        
        // Opens the summary dialog on demand: tapping a question's title jumps to its page and
        // closes the dialog, cancel just closes it, and submit sends the answers.
        WsExamSubmitButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (daSubmitExam != null){
					daSubmitExam.dismiss();
				}
				
				daSubmitExam = new Dialog(getActivity());
				daSubmitExam.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daSubmitExam.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daSubmitExam.setContentView(R.layout.workshop_submit_exam);
				daSubmitExam.setCancelable(false);
				
				LinearLayout examQuestionll = (LinearLayout) daSubmitExam.findViewById(R.id.examQuestionll);
				Button cancelWsExam = (Button) daSubmitExam.findViewById(R.id.cancelWsExam);
				Button WsExamSubmitButton = (Button) daSubmitExam.findViewById(R.id.submitWsExam);
				
				for (int i=0;i<Workshop.questionList.size();i++){
					
					View content = View.inflate(getActivity(), R.layout.workshop_exam_question_in_submit, null);
					TextView questionNo = (TextView) content.findViewById(R.id.questionNo);
					TextView question = (TextView) content.findViewById(R.id.question);
					TextView isFinished = (TextView) content.findViewById(R.id.isFinished);
					
					// This dialog and getExamEndMessage label rows as "Q:n", while the time-out
					// dialog shows only the number.
					questionNo.setText("Q:" + (i+1));
					question.setText(Workshop.questionList.get(i).getTitle());
					
					final int tempPosition = i;
					question.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v6) {
							pager.setCurrentItem(tempPosition);
							daSubmitExam.dismiss();
						}
					});
					
					if (QuestionAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
						isFinished.setText(getActivity().getResources().getString(R.string.not_finished));
						isFinished.setTextColor(Color.RED);
					}else{
						isFinished.setText(getActivity().getResources().getString(R.string.finished2));
						isFinished.setTextColor(Color.GREEN);
					}
					examQuestionll.addView(content);
				}
				
				cancelWsExam.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						daSubmitExam.dismiss();
					}
				});
				
				WsExamSubmitButton.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Stops the countdown before sending, so the time-out path cannot replace
						// this dialog while the request is running.
						if (isTimerStart){
							timer.cancel();
						}
						if (daloading != null){
							daloading.dismiss();
						}
						daloading = new Dialog(getActivity());
						daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
						daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						daloading.setContentView(R.layout.loading);
						daloading.setCancelable(false);
						daloading.show();
						mThreadHandler.post(submitRunnable);
					}
				});
		
				daSubmitExam.show();
			}
		});
        
        return view;
	}
	
	/**
	 * Resets both bars to 0 out of 100 and the tick count to 0, then starts ticking; each tick
	 * counts up by one, so the first one the UI sees is 1.
	 */
	private void timerstart(){
		timer = new Timer();
		
		WsProgressGreen.bringToFront();
		WsProgressGreen.setMax(100);
		WsProgressRed.setMax(100);
		WsProgressGreen.setProgress(0);
		WsProgressRed.setProgress(0);
		timercount = 0;
		WsTimeCount.bringToFront();
							
		// ticks every 100 ms; timercount is in tenths of a second
		timer.schedule(new TimerTask() {
        	@Override
			public void run() {
					Message msg = new Message();
					timercount++;
					msg.what = timercount;
					// A new Message is made on each tick, so the UI runnable reads the latest
					// count through bigMsg.what.
					bigMsg= new Message();
					bigMsg.what = timercount;
					getActivity().runOnUiThread(timerTickRunnable);			
				}
        	
        	}, 0, 100);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (isTimerStart){
			timer.cancel();
		}
	}
	
	/**
	 * Page-change listener that wraps the pager around when a drag goes past either end.
	 */
	class MyListener implements ViewPager.OnPageChangeListener{
		private int state = 0;
		
		@Override
		public void onPageScrollStateChanged(int newState) {
			state = newState;
		}

		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
			// wrap around when dragging past either end
			if(positionOffset+positionOffsetPixels==0){
				if(state==ViewPager.SCROLL_STATE_DRAGGING && position==0){
					pager.setCurrentItem(Workshop.Ws_question_number - 1, false);
				}else if(state==ViewPager.SCROLL_STATE_DRAGGING && position==Workshop.Ws_question_number){
					pager.setCurrentItem(1,false);
				}
			}
		}

		@Override
		public void onPageSelected(int arg0) {
			
		}
		
	}
	
	 /**
	  * Builds one page per question, with up to four answer buttons; page views are returned as
	  * their own keys.
	  */
	 private class MyPagerAdapter extends PagerAdapter {  
	        
		 	@Override
	        public Object instantiateItem(ViewGroup container, int position) {  
	        	final View newView = View.inflate(getActivity().getBaseContext(), R.layout.workshop_exam_cell, null);
	        	final TextView WsExamQuestionNo = (TextView) newView.findViewById(R.id.WsExamQuestionNo);
	        	final TextView WsExamQuestion = (TextView) newView.findViewById(R.id.WsExamQuestion);
	        	final Button WsExamButton1 = (Button) newView.findViewById(R.id.WsExamButton1);
	        	final Button WsExamButton2 = (Button) newView.findViewById(R.id.WsExamButton2);
	        	final Button WsExamButton3 = (Button) newView.findViewById(R.id.WsExamButton3);
	        	final Button WsExamButton4 = (Button) newView.findViewById(R.id.WsExamButton4);
	        	
	        	WsExamQuestionNo.setText(getActivity().getResources().getString(R.string.question) + " " + (position+1));
	        	WsExamQuestion.setText((position+1) + ". " + Workshop.questionList.get(position).getTitle());	 
	        	// The option count chooses how many buttons get a title, and unused buttons are
	        	// hidden. A count outside 2 to 4 matches no case, so all four buttons keep their
	        	// layout text and their taps may read an option that does not exist.
	        	switch (Workshop.questionList.get(position).getOptNumber()){
	        		case 2:
	        			WsExamButton1.setText(Workshop.questionList.get(position).getOptList().get(0).getOptTitle());
	        			WsExamButton2.setText(Workshop.questionList.get(position).getOptList().get(1).getOptTitle());
	        			WsExamButton3.setVisibility(View.GONE);
	        			WsExamButton4.setVisibility(View.GONE);
	        			break;
	        		case 3:
	        			WsExamButton1.setText(Workshop.questionList.get(position).getOptList().get(0).getOptTitle());
	        			WsExamButton2.setText(Workshop.questionList.get(position).getOptList().get(1).getOptTitle());
	        			WsExamButton3.setText(Workshop.questionList.get(position).getOptList().get(2).getOptTitle());
	        			WsExamButton4.setVisibility(View.GONE);
	        			break;
	        		case 4:
	        			WsExamButton1.setText(Workshop.questionList.get(position).getOptList().get(0).getOptTitle());
	        			WsExamButton2.setText(Workshop.questionList.get(position).getOptList().get(1).getOptTitle());
	        			WsExamButton3.setText(Workshop.questionList.get(position).getOptList().get(2).getOptTitle());
	        			WsExamButton4.setText(Workshop.questionList.get(position).getOptList().get(3).getOptTitle());
	        			break;
	        	}
	        	// Each button darkens itself, resets the other three, records its option's id for
	        	// this question, and then moves to the next page. On the last question it opens
	        	// the end-of-exam summary instead.
	        	WsExamButton1.setOnClickListener(new OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				WsExamButton1.setBackgroundResource(R.drawable.dark_greybtnstyle);
	    				WsExamButton2.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton3.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton4.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton1.setTextColor(Color.WHITE);
	    				WsExamButton2.setTextColor(Color.BLACK);
	    				WsExamButton3.setTextColor(Color.BLACK);
	    				WsExamButton4.setTextColor(Color.BLACK);
	    				
	    				// put overwrites any earlier choice for this question, so changing an
	    				// answer never adds a second entry.
	    				QuestionAnswerMap.put(Workshop.questionList.get(position).getQid(), Workshop.questionList.get(position).getOptList().get(0).getOid());
	    				
	    				if (position == Workshop.questionList.size()-1){
	    					getExamEndMessage();
	    				}else{
		    				pager.setCurrentItem(position + 1);
	    				}
	    			}
	    		});
	    		
	    		WsExamButton2.setOnClickListener(new OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				WsExamButton1.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton2.setBackgroundResource(R.drawable.dark_greybtnstyle);
	    				WsExamButton3.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton4.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton1.setTextColor(Color.BLACK);
	    				WsExamButton2.setTextColor(Color.WHITE);
	    				WsExamButton3.setTextColor(Color.BLACK);
	    				WsExamButton4.setTextColor(Color.BLACK);
	    				QuestionAnswerMap.put(Workshop.questionList.get(position).getQid(), Workshop.questionList.get(position).getOptList().get(1).getOid());
	    				if (position == Workshop.questionList.size()-1){
	    					getExamEndMessage();
	    				}else{
		    				pager.setCurrentItem(position + 1);
	    				}
	    			}
	    		});
	    		
	    		WsExamButton3.setOnClickListener(new OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				WsExamButton1.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton2.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton3.setBackgroundResource(R.drawable.dark_greybtnstyle);
	    				WsExamButton4.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton1.setTextColor(Color.BLACK);
	    				WsExamButton2.setTextColor(Color.BLACK);
	    				WsExamButton3.setTextColor(Color.WHITE);
	    				WsExamButton4.setTextColor(Color.BLACK);
	    				QuestionAnswerMap.put(Workshop.questionList.get(position).getQid(), Workshop.questionList.get(position).getOptList().get(2).getOid());
	    				if (position == Workshop.questionList.size()-1){
	    					getExamEndMessage();
	    				}else{
		    				pager.setCurrentItem(position + 1);
	    				}
	    			}
	    		});
	    		
	    		WsExamButton4.setOnClickListener(new OnClickListener() {

	    			@Override
	    			public void onClick(View v) {
	    				WsExamButton1.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton2.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton3.setBackgroundResource(R.drawable.greybtnstyle);
	    				WsExamButton4.setBackgroundResource(R.drawable.dark_greybtnstyle);
	    				WsExamButton1.setTextColor(Color.BLACK);
	    				WsExamButton2.setTextColor(Color.BLACK);
	    				WsExamButton3.setTextColor(Color.BLACK);
	    				WsExamButton4.setTextColor(Color.WHITE);
	    				QuestionAnswerMap.put(Workshop.questionList.get(position).getQid(), Workshop.questionList.get(position).getOptList().get(3).getOid());
	    				if (position == Workshop.questionList.size()-1){
	    					getExamEndMessage();
	    				}else{
		    				pager.setCurrentItem(position + 1);
	    				}
	    			}
	    		});
	        	container.addView(newView);  
	        	return newView; 
	        }  
	  
	        @Override  
	        public void destroyItem(ViewGroup container, int position, Object object) {  
	            container.removeView((View) object);
	        }
	  
	        @Override  
	        public int getCount() { 
	            // The count drives how many positions instantiateItem is asked for, each of which
	            // is used as an index into questionList.
	            return Workshop.Ws_question_number;
	        }  
	  
	        @Override  
	        public boolean isViewFromObject(View view, Object object) {  
	            // instantiateItem returns the page view itself, so identity comparison is enough.
	            return view == object;  
	        }  
	    } 
	
	/**
	 * Opened after the last question is answered. If every question has an entry in the map, it
	 * shows a finished message; otherwise it shows how many remain. Both versions let the user
	 * jump back to a question, cancel or submit.
	 */
	public void getExamEndMessage(){
		if (Workshop.questionList.size() == QuestionAnswerMap.size()){
			if (daSubmitExam != null){
				daSubmitExam.dismiss();
			}
			
			daSubmitExam = new Dialog(getActivity());
			daSubmitExam.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daSubmitExam.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			daSubmitExam.setContentView(R.layout.workshop_submit_exam);
			daSubmitExam.setCancelable(false);
			
			LinearLayout examQuestionll = (LinearLayout) daSubmitExam.findViewById(R.id.examQuestionll);
			Button cancelWsExam = (Button) daSubmitExam.findViewById(R.id.cancelWsExam);
			Button WsExamSubmitButton = (Button) daSubmitExam.findViewById(R.id.submitWsExam);
			TextView Warning1 = (TextView) daSubmitExam.findViewById(R.id.WsSubmitWarning);
			TextView Warning2 = (TextView) daSubmitExam.findViewById(R.id.WsSubmitWarning2);
			Warning1.setText(getActivity().getResources().getString(R.string.you_have_finished_all_question));
			Warning2.setText(getActivity().getResources().getString(R.string.please_hand_in_answer));
			
			for (int i=0;i<Workshop.questionList.size();i++){
				
				View content = View.inflate(getActivity(), R.layout.workshop_exam_question_in_submit, null);
				
				TextView questionNo = (TextView) content.findViewById(R.id.questionNo);
				TextView question = (TextView) content.findViewById(R.id.question);
				TextView isFinished = (TextView) content.findViewById(R.id.isFinished);
				questionNo.setText("Q:" + (i+1));
				question.setText(Workshop.questionList.get(i).getTitle());
				
				final int tempPosition = i;
				question.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v6) {
						pager.setCurrentItem(tempPosition);
						daSubmitExam.dismiss();
					}
				});
				
				if (QuestionAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
					isFinished.setText(getActivity().getResources().getString(R.string.not_finished));
					isFinished.setTextColor(Color.RED);
				}else{
					isFinished.setText(getActivity().getResources().getString(R.string.finished2));
					isFinished.setTextColor(Color.GREEN);
				 }
				examQuestionll.addView(content);
			}
			
			cancelWsExam.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					daSubmitExam.dismiss();
				}
			});
			
			WsExamSubmitButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isTimerStart){
						timer.cancel();
					}
					if (daloading != null){
						daloading.dismiss();
					}
					daloading = new Dialog(getActivity());
					daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					daloading.setContentView(R.layout.loading);
					daloading.setCancelable(false);
					daloading.show();
					mThreadHandler.post(submitRunnable);
				}
			});
	
			daSubmitExam.show();
		}else{
			if (daSubmitExam != null){
				daSubmitExam.dismiss();
			}
			
			daSubmitExam = new Dialog(getActivity());
			daSubmitExam.requestWindowFeature(Window.FEATURE_NO_TITLE);
			daSubmitExam.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			daSubmitExam.setContentView(R.layout.workshop_submit_exam);
			daSubmitExam.setCancelable(false);
			
			LinearLayout examQuestionll = (LinearLayout) daSubmitExam.findViewById(R.id.examQuestionll);
			Button cancelWsExam = (Button) daSubmitExam.findViewById(R.id.cancelWsExam);
			Button WsExamSubmitButton = (Button) daSubmitExam.findViewById(R.id.submitWsExam);
			TextView Warning1 = (TextView) daSubmitExam.findViewById(R.id.WsSubmitWarning);
			TextView Warning2 = (TextView) daSubmitExam.findViewById(R.id.WsSubmitWarning2);
			// Example: 10 questions with 7 answered show the you_still_have string, then 3, then
			// the of_question string.
			Warning1.setText(getActivity().getResources().getString(R.string.you_still_have) + (Workshop.questionList.size() - QuestionAnswerMap.size())+getActivity().getResources().getString(R.string.of_question));
			Warning2.setText(getActivity().getResources().getString(R.string.you_can_submit_now_or_after_finish));
			
			for (int i=0;i<Workshop.questionList.size();i++){
				
				View content = View.inflate(getActivity(), R.layout.workshop_exam_question_in_submit, null);
				
				TextView questionNo = (TextView) content.findViewById(R.id.questionNo);
				TextView question = (TextView) content.findViewById(R.id.question);
				TextView isFinished = (TextView) content.findViewById(R.id.isFinished);
				questionNo.setText("Q:" + (i+1));
				question.setText(Workshop.questionList.get(i).getTitle());
				
				final int tempPosition = i;
				question.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v6) {
						pager.setCurrentItem(tempPosition);
						daSubmitExam.dismiss();
					}
				});
				
				if (QuestionAnswerMap.get(Workshop.questionList.get(i).getQid())==null){
					isFinished.setText(getActivity().getResources().getString(R.string.not_finished));
					isFinished.setTextColor(Color.RED);
				}else{
					isFinished.setText(getActivity().getResources().getString(R.string.finished2));
					isFinished.setTextColor(Color.GREEN);
				}
				examQuestionll.addView(content);
			}
			
			cancelWsExam.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					daSubmitExam.dismiss();
				}
			});
			
			// Submitting here sends the incomplete map; submitRunnable fills each unanswered
			// question with -1.
			WsExamSubmitButton.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (isTimerStart){
						timer.cancel();
					}
					if (daloading != null){
						daloading.dismiss();
					}
					daloading = new Dialog(getActivity());
					daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
					daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
					daloading.setContentView(R.layout.loading);
					daloading.setCancelable(false);
					daloading.show();
					mThreadHandler.post(submitRunnable);
				}
			});
			daSubmitExam.show();
		}
	}
	
	/**
	 * Shown after a failed submission. Confirm only closes the dialog, and the answers stay in
	 * memory; reconnect shows a loading dialog and posts r to the worker thread again.
	 */
	private void noConnectionDialog(Runnable r){
		if (daloading != null){
			daloading.dismiss();
		}
		
		if (danoconnection != null){
			danoconnection.dismiss();
		}
		
		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);
		
		Button confirm_connection_fail = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
		Button reconnect = (Button) danoconnection.findViewById(R.id.reconnect);
		confirm_connection_fail.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				if (danoconnection != null){
					danoconnection.dismiss();
				}
			}
		});
		reconnect.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (daloading != null){
					daloading.dismiss();
				}
				
				if (danoconnection != null){
					danoconnection.dismiss();
				}
				if (daloading != null){
					daloading.dismiss();
				}
				daloading = new Dialog(getActivity());
				daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				daloading.setContentView(R.layout.loading);
				daloading.setCancelable(false);
				daloading.show();
				// r is the runnable that failed, so the same request is repeated on the worker
				// thread.
				mThreadHandler.post(r);
			}
		});
		danoconnection.show();
	}
}
