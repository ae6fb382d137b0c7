/*
 * Runs a timed multiple-choice exam over the shared static Question.questionList, showing one
 * question at a time on up to four answer buttons. timerstart fills the buttons, posts a start
 * request to a background HandlerThread and starts a java.util.Timer whose ticks drive two
 * progress bars through mHandler, which submits an empty answer once time is up. A tap or time-out
 * posts postNewAnswerRunnable, whose parsed reply reaches mHandler2 on the main thread as
 * NEXTQUESTION or NOCONNECTION; NEXTQUESTION marks the buttons and opens the dialog from
 * buildNextDialog. Tapping that dialog either resets the buttons and restarts the timer, or after
 * the last question sends the end request, stores a score and replaces this fragment with the next
 * course page. Fields such as CurrentQuestionNo, answer, currentOid, correctAnswerOid and
 * jsonObject1 are shared by the main, timer and worker threads.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.text.method.ScrollingMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.ExamResult;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.Option;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Question;
import valrilio.horizons.objects.URLs;

public class ExamFragment extends Fragment {
	
	/**
	 * Set by buildNextDialog and cleared by the dialog's tap handler; while true, timerstart still
	 * loads the question but schedules no ticks.
	 */
	private boolean isExamStop;
	/**
	 * CurrentQuestionNo is the zero-based index into Question.questionList; timercount counts 100
	 * ms ticks; answer is the tapped button index 0 to 3, or 4 after a time-out, which matches no
	 * button; currentOid is the option id sent to the server, -1 after a time-out.
	 */
	private int 
	CurrentQuestionNo = 0,  CurrentOptionNo, currentQid, timercount = 0,
	answer, currentOid, TotalQuestionNo;
	/**
	 * correctAnswerOid holds the reply's "answer" string, which is either "correct" or compared
	 * against the shown option ids; answerWord holds the reply's "msg" text shown in the result
	 * dialog.
	 */
	private String 
	CurrentQuestion, currentOpt1, currentOpt2, currentOpt3, currentOpt4, correctAnswerOid, answerWord;
	
	private TextView ExamQuestionNo,ExamQuestion;
	private Timer t;
	private ProgressBar ProgressRed, ProgressGreen;
	private ImageView correctOrNot1,  correctOrNot2,  correctOrNot3,  correctOrNot4;
	private Button ans1, ans2, ans3, ans4;
	private Dialog daloading, danoconnection, daresult, nextDialog;
	/**
	 * SimpleDateFormat is not thread-safe; here it is used only inside runnables posted to the
	 * single worker thread, so its format calls never overlap.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmssSSS");
	 private Calendar cal;
	 /**
	  * One reply slot shared by every request; each runnable writes it before reading it, and
	  * because all of them run one at a time on the worker thread, a reply is not overwritten
	  * mid-parse by another request.
	  */
	 private JSONObject jsonObject1 = new JSONObject();
	 /**
	  * Message codes for mHandler2 only; tick counts go to mHandler, so these values only need to
	  * differ from each other.
	  */
	 private final int NEXTQUESTION = 9988778;
	 private final int WATCHRESULT = 999999;
	 private final int NOCONNECTION = 999998;
	 private FragmentTransaction transaction = null;
	 /**
	  * correctCount grows by one per "correct" reply; currentOid1 to currentOid4 are the option
	  * ids of the buttons, used to find which button to tick after a wrong answer.
	  */
	 private int correctCount = 0, currentOid1, currentOid2, currentOid3, currentOid4;
	 /**
	  * callingAPI is set when postNewAnswerRunnable starts and cleared only after it sends
	  * NEXTQUESTION; onStart reads it to avoid starting a timer while an answer is being
	  * submitted.
	  */
	 private boolean correctAnswerSelected,callingAPI = false;
	 /**
	  * A single background looper: every network runnable posted to mThreadHandler runs on it, in
	  * posting order.
	  */
	 private HandlerThread mThread;
	 private Handler mThreadHandler;
	 PagerAdapter adapter;
	 PagerContainer mContainer;
	 
		/**
		 * Applies the saved language before inflating so the layout's strings come out in it,
		 * starts the worker thread, resets the counters and wires the four answer buttons.
		 */
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {
			Resources res =getResources(); 
			  // An empty or unknown stored value falls through every branch below to Locale.US.
			  String currentLocale = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE).getString("current_locale", "");  
			  Log.i("locale", currentLocale);
			    DisplayMetrics dm = res.getDisplayMetrics(); 
			    Configuration conf = res.getConfiguration(); 
			  // The two Chinese values must match exactly, while the others match by prefix, so
			  // for example "pt_BR" and "pt" both take the "pt" branch.
			  if(currentLocale.equals("zh_TW")){
				  conf.locale = Locale.TRADITIONAL_CHINESE;
			  }else 	if(currentLocale.equals("zh_CN")){
				  conf.locale = Locale.SIMPLIFIED_CHINESE;
			  }
			  else if(currentLocale.startsWith("th")){
					conf.locale = new Locale("th", "th", "TH"); 
				}else if(currentLocale.startsWith("ro")){
					conf.locale = new Locale("ro", "ro", "RO"); 
				}else if(currentLocale.startsWith("es")){
					conf.locale = new Locale("es", "es", "ES"); 
				}else if(currentLocale.startsWith("pt")){
					conf.locale = new Locale("pt", "pt", "PT"); 
				}else if(currentLocale.startsWith("de")){
					conf.locale = new Locale("de", "de", "DE"); 
				}else if(currentLocale.startsWith("fr")){
					conf.locale = new Locale("fr", "fr", "FR"); 
				}else if(currentLocale.startsWith("it")){
					conf.locale = new Locale("it", "it", "IT"); 
				}else if(currentLocale.startsWith("cs")){
					conf.locale = new Locale("cs", "cs", "CS"); 
				}else if(currentLocale.startsWith("sk")){
					conf.locale = new Locale("sk", "sk", "SK"); 
				}else if(currentLocale.startsWith("hu")){
					conf.locale = new Locale("hu", "hu", "HU"); 
				}else if(currentLocale.startsWith("ru")){
					conf.locale = new Locale("ru", "ru", "RU"); 
				}else if(currentLocale.startsWith("lt")){
					conf.locale = new Locale("lt", "lt", "LT"); 
				}else if(currentLocale.startsWith("lv")){
					conf.locale = new Locale("lv", "lv", "LV"); 
				}else if(currentLocale.startsWith("vi")){
					conf.locale = new Locale("vi", "vi", "VI"); 
				}else{
					conf.locale = Locale.US;
				}
			    // Must run before inflate on the next lines, since views read their strings from
			    // these Resources.
			    res.updateConfiguration(conf, dm); 
			    
			    // start() must come before getLooper(), which gives null for a thread that is not
			    // running, leaving the Handler without a looper.
			    mThread = new HandlerThread("name");
				mThread.start();
				mThreadHandler = new Handler(mThread.getLooper());
			    View view= inflater.inflate(R.layout.exam, container,false);
			    PageControl.setCurrentPage(PageControl.EXAM_PAGE);
	    		IndexActivity.viewActionsContentView.setSwipingType(1);
	    	   	IndexActivity.viewActionsContentView.setSwipingEdgeWidth(0);
			    // Reset here so a freshly created view begins at the first question with a zero
			    // score.
			    CurrentQuestionNo=0;
			    correctCount=0;
			    ProgressRed = (ProgressBar) view.findViewById(R.id.ProgressRed);
		    	ProgressGreen = (ProgressBar) view.findViewById(R.id.ProgressGreen);
		    	ExamQuestionNo  = (TextView) view.findViewById(R.id.ExamQuestionNo);
		    	ExamQuestion  = (TextView) view.findViewById(R.id.ExamQuestion);
		    	ans1 = (Button)view.findViewById(R.id.ExamButton1);
		    	ans2 = (Button)view.findViewById(R.id.ExamButton2);
		    	ans3 = (Button)view.findViewById(R.id.ExamButton3);
		    	ans4 = (Button)view.findViewById(R.id.ExamButton4);
		    	correctOrNot1 = (ImageView) view.findViewById(R.id.correctOrNot1);
		    	correctOrNot2 = (ImageView) view.findViewById(R.id.correctOrNot2);
		    	correctOrNot3 = (ImageView) view.findViewById(R.id.correctOrNot3);
		    	correctOrNot4 = (ImageView) view.findViewById(R.id.correctOrNot4);

		    	// Captured once; buildNextDialog and the dialog's tap handler compare the index
		    	// against it.
		    	TotalQuestionNo = Question.questionList.size();

		    	// The four listeners differ only in option index: disabling all buttons keeps a
		    	// second tap from posting another answer, cancelling the timer freezes the bars,
		    	// and the non-cancelable loading dialog stays until mHandler2 or
		    	// noConnectionDialog dismisses it. For example, tapping ans3 sets answer to 2 and
		    	// currentOid to the id of option 2.
		    	ans1.setOnClickListener(new OnClickListener(){
		    		public void onClick(View v){
		    			
		    			ans1.setEnabled(false);
		    			ans2.setEnabled(false);
		    			ans3.setEnabled(false);
		    			ans4.setEnabled(false);
		    			t.cancel();
		    			currentOid =(Question.questionList.get(CurrentQuestionNo).getOptList().get(0).getOid());
		    			answer=0;
		    			// The old dialog is dismissed before its reference is replaced, otherwise
		    			// it would stay on screen with nothing left to close it.
		    			if(daloading!=null)daloading.dismiss();
		        		daloading = new Dialog(getActivity());

		        		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		        		daloading.setContentView(R.layout.loading);
		        		daloading.setCancelable(false);
		        		daloading.show();
		        		mThreadHandler.post(postNewAnswerRunnable);  	
		    		}
		    	});
		    	ans2.setOnClickListener(new OnClickListener(){
		    		public void onClick(View v){
		    			
		    			ans1.setEnabled(false);
		    			ans2.setEnabled(false);
		    			ans3.setEnabled(false);
		    			ans4.setEnabled(false);
		    			t.cancel();
		    			currentOid =(Question.questionList.get(CurrentQuestionNo).getOptList().get(1).getOid());
		    			answer=1;
		    			if(daloading!=null)daloading.dismiss();
		        		daloading = new Dialog(getActivity());

		        		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		        		daloading.setContentView(R.layout.loading);
		        		daloading.setCancelable(false);
		        		daloading.show();
		        		mThreadHandler.post(postNewAnswerRunnable);  	    			
		    		}
		    	});
		    	ans3.setOnClickListener(new OnClickListener(){
		    		public void onClick(View v){
		    			
		    			ans1.setEnabled(false);
		    			ans2.setEnabled(false);
		    			ans3.setEnabled(false);
		    			ans4.setEnabled(false);
		    			t.cancel();
		    			currentOid =(Question.questionList.get(CurrentQuestionNo).getOptList().get(2).getOid());
		    			answer=2;
		    			if(daloading!=null)daloading.dismiss();
		        		daloading = new Dialog(getActivity());

		        		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		        		daloading.setContentView(R.layout.loading);
		        		daloading.setCancelable(false);
		        		daloading.show();
		        		mThreadHandler.post(postNewAnswerRunnable);  	    			
		    		}
		    	});
		    	// Same steps for option index 3; this button is only visible for four-option
		    	// questions, so get(3) has an element to read.
		    	ans4.setOnClickListener(new OnClickListener(){
		    		public void onClick(View v){
		    			ans1.setEnabled(false);
		    			ans2.setEnabled(false);
		    			ans3.setEnabled(false);
		    			ans4.setEnabled(false);
		    			t.cancel();
		    			currentOid =(Question.questionList.get(CurrentQuestionNo).getOptList().get(3).getOid());
		    			answer=3;
		    			if(daloading!=null)daloading.dismiss();
		        		daloading = new Dialog(getActivity());
		        		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
		        		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		        		daloading.setContentView(R.layout.loading);
		        		daloading.setCancelable(false);
		        		daloading.show();
		        		mThreadHandler.post(postNewAnswerRunnable);  	    			
		    		}
		    	});

				return view;
			}
		
		/**
		 * Shows the current question when the index is still in range and restarts the timer
		 * unless an answer is being sent; past the end it only logs. Since timercount is not reset
		 * here, a timer stopped by onPause resumes from its last tick.
		 */
		@Override
		public void onStart() {
			super.onStart();
			if(CurrentQuestionNo<Question.questionList.size()){
				Log.i("CHEKCING","CurrentQuestionNo < Question.questionList.size()?? Yes & CurrentQuestionNo="+CurrentQuestionNo+"& Question.questionList.size()"+Question.questionList.size());
				Question currentQuestion = Question.questionList.get(CurrentQuestionNo);
				CurrentQuestion = currentQuestion.getTitle();
				ArrayList <Option> currentOptList = currentQuestion.getOptList();
				CurrentOptionNo = currentOptList.size();
				currentQid = currentQuestion.getQid();
				Log.i("CHEKCING","Question & Option No & qid "+CurrentQuestion+CurrentOptionNo+currentQid);
				ExamQuestionNo.setText(getActivity().getString(R.string.question)+" "+(CurrentQuestionNo+1));
				// Only two, three or four options are handled; a two-option question hides ans3
				// and ans4 and keeps only the first two ids. Any other count matches no case and
				// leaves the buttons as they were.
				switch(CurrentOptionNo){
				case 2:
					currentOpt1 = currentOptList.get(0).getOptTitle();
					currentOpt2 = currentOptList.get(1).getOptTitle();
					currentOid1 = currentOptList.get(0).getOid();
					currentOid2 = currentOptList.get(1).getOid();
					ans3.setVisibility(View.GONE);
					ans4.setVisibility(View.GONE);
					ans1.setText(currentOpt1);
					ans2.setText(currentOpt2);				
					break;
				case 3:
					currentOpt1 = currentOptList.get(0).getOptTitle();
					currentOpt2 = currentOptList.get(1).getOptTitle();
					currentOpt3 = currentOptList.get(2).getOptTitle();
					currentOid1 = currentOptList.get(0).getOid();
					currentOid2 = currentOptList.get(1).getOid();
					currentOid3 = currentOptList.get(2).getOid();
					ans4.setVisibility(View.GONE);
					ans1.setText(currentOpt1);
					ans2.setText(currentOpt2);	
					ans3.setText(currentOpt3);
					break;
				case 4:
					currentOpt1 = currentOptList.get(0).getOptTitle();
					currentOpt2 = currentOptList.get(1).getOptTitle();
					currentOpt3 = currentOptList.get(2).getOptTitle();
					currentOpt4 = currentOptList.get(3).getOptTitle();
					currentOid1 = currentOptList.get(0).getOid();
					currentOid2 = currentOptList.get(1).getOid();
					currentOid3 = currentOptList.get(2).getOid();
					currentOid4 = currentOptList.get(3).getOid();
					ans1.setText(currentOpt1);
					ans2.setText(currentOpt2);	
					ans3.setText(currentOpt3);
					ans4.setText(currentOpt4);
					break;
				}	
				
					// While a submission is in flight its reply will open the result dialog, so no
					// new countdown is started.
					if(!callingAPI)timerstart();
			}else{
				Log.i("CurrentQuestionNo < Question.questionList.size()??","No & CurrentQuestionNo="+CurrentQuestionNo+"& Question.questionList.size()"+Question.questionList.size());
				
			}
		}
				// Timer ticks every 100 ms: red bar from 200 ticks on, time is up at 300 ticks.
				private Handler mHandler = new Handler() {
					@Override
					public void handleMessage(Message msg) {
						super.handleMessage(msg);
						// Both bars have a maximum of 100, so progress is ticks/3: tick 150 gives
						// 50 and tick 299 gives 99. Below 200 ticks the green bar sits in front;
						// from 200 the red one is brought forward with the same value, so only the
						// colour changes.
						if (msg.what > 0 && msg.what < 200) {
							ProgressGreen.bringToFront();
							Double.valueOf((msg.what/10.0));
							ProgressGreen.setProgress(msg.what/3);
							ProgressRed.setProgress(msg.what/3);
						}
						else if(msg.what >= 200 && msg.what < 300 ){
							ProgressRed.bringToFront();
							Double.valueOf((msg.what/10.0));
							ProgressGreen.setProgress(msg.what/3);
							ProgressRed.setProgress(msg.what/3);
						}
						else if (msg.what >=300){
							Log.i("Killing Timer",msg.what+"");
							t.cancel();
							t=null;
							answer = 4;
							ProgressGreen.setProgress(100);
							ProgressRed.setProgress(100);
							Double.valueOf((msg.what/10.0));
			    			// -1 goes into the request URL as the option id of an unanswered
			    			// question.
			    			currentOid =-1;
			    			if(daloading!=null)daloading.dismiss();
				    		daloading = new Dialog(getActivity());

				    		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				    		daloading.setContentView(R.layout.loading);
				    		daloading.setCancelable(false);
				    		daloading.show();
				    		mThreadHandler.post(postNewAnswerRunnable);  	
							if(t!=null){t.cancel();t=null;}
						}
					}	
				};	
				
				
				
				/**
				 * Runs on the worker thread each time timerstart shows a question, including
				 * retries; the reply lands in jsonObject1 and is not examined here, and any
				 * failure offers a retry of this same runnable.
				 */
				private Runnable postStartRunnable = new Runnable()
				{
					@Override
					public void run() 
					{
						cal = Calendar.getInstance();
						// The timestamp is in yyyyMMddHHmmssSSS format, on a 24-hour clock.
						String timestamp = sdf.format( cal.getTime());
				 		try{ 
				 		String postStartURL =URLs.postStartURL(currentQid, timestamp);
				 		jsonObject1 = getJSON.getJSONObject(getJSON.httpClient, postStartURL);
				 		}catch(Exception e){
				 			e.printStackTrace();
				 			noConnectionDialog(postStartRunnable);
				 		}
					}
				};	
				
				/**
				 * Submits currentOid for currentQid and turns the reply into shared fields, then
				 * hands control back to the main thread through mHandler2.
				 */
				private Runnable postNewAnswerRunnable = new Runnable()
				{
					@Override
					public void run() 
					{
						callingAPI = true;
						cal = Calendar.getInstance();
						String timestamp = sdf.format( cal.getTime());
				 		try{ 
					 		
				 			// The option id comes from the button listener or the time-out branch,
				 			// which set currentOid before posting this runnable.
				 			String postNewAnswerURL =URLs.postNewAnswerURL(Module.currentMid,currentQid, currentOid, timestamp);
				 			jsonObject1 = getJSON.getJSONObject(getJSON.httpClient, postNewAnswerURL);
					 		}catch(Exception e){
					 			e.printStackTrace();
					 			// The dialog must be built on the main thread, so failures are
					 			// passed to mHandler2, whose NOCONNECTION case reposts this
					 			// runnable on reconnect.
					 			mHandler2.sendEmptyMessage(NOCONNECTION);
					 			return;
					 		}
				 		
				 		
				 		// A failed request returns above. An unreachable server gives an empty reply,
				 		// which is offered for retry too, so no earlier answer's judgement is shown.
				 		try {
				 			// "counter" is only logged, but getInt throws when it is missing,
				 			// which sends the reply down the retry path below.
				 			Log.i("isCorrect",""+jsonObject1.getInt("counter"));
							correctAnswerOid = jsonObject1.getString("answer");
							Log.i("correctness", ""+correctAnswerOid);
							
								// Only the literal "correct" counts; any other value is kept so
								// mHandler2 can compare it with the option ids to tick the right
								// one.
								if(correctAnswerOid.equals("correct")){
									correctCount++;
									correctAnswerSelected = true;
								}else correctAnswerSelected = false;
							

							
							answerWord= jsonObject1.getString("msg");
							Log.i("answerWord", answerWord);
						} catch (JSONException e) {
							e.printStackTrace();
							mHandler2.sendEmptyMessage(NOCONNECTION);
							return;
						}
				 		// Sent only after correctAnswerOid, correctAnswerSelected and answerWord
				 		// are all set, so the main thread reads a finished result.
				 		mHandler2.sendEmptyMessage(NEXTQUESTION);
				 		callingAPI = false;
					}
				};	
				

				
				/**
				 * A variant that sends the answer by POST with Member.param as the body and no
				 * module id; transport errors show the retry dialog, while JSON errors in the
				 * reply are only printed and NEXTQUESTION is sent either way.
				 */
				private Runnable postAnswerRunnable = new Runnable()
				{
					@Override
					public void run() 
					{
						cal = Calendar.getInstance();
						String timestamp = sdf.format( cal.getTime());
						try 
						{
							String postAnswerURL =URLs.postAnswerURL(currentQid, currentOid, timestamp);
							jsonObject1 = getJSON.postJSONObject(getJSON.httpClient, postAnswerURL, Member.param);
						
						} 
						catch (MalformedURLException e) 
						{
							e.printStackTrace();
							noConnectionDialog(postAnswerRunnable);
						} 
						catch (ClientProtocolException e) 
						{
						
							e.printStackTrace();
							noConnectionDialog(postAnswerRunnable);
						} 
						catch (IOException e) 
						{
					
							e.printStackTrace();
							noConnectionDialog(postAnswerRunnable);
						} 
						catch (JSONException e) 
						{
							e.printStackTrace();
							noConnectionDialog(postAnswerRunnable);
						}
				 		
				 		
				 		try {
				 			Log.i("isCorrect",""+jsonObject1.getInt("counter"));
							correctAnswerOid = jsonObject1.getString("answer");
							Log.i("correctness", ""+correctAnswerOid);
							
								if(correctAnswerOid.equals("correct")){
									correctCount++;
									correctAnswerSelected = true;
								}else correctAnswerSelected = false;
							

							
							answerWord= jsonObject1.getString("msg");
							Log.i("answerWord", answerWord);
						} catch (JSONException e) {
							e.printStackTrace();
						}
				 		mHandler2.sendEmptyMessage(NEXTQUESTION);
					}
				};	
	
		/**
		 * Asks the server to end the exam for Module.currentMid and logs the reply; on failure the
		 * retry dialog reposts this runnable.
		 */
		private Runnable postEndExamRunnable = new Runnable()
		{
			@Override
			public void run() 
			{
		 		try 
					{ 
			 		String postEndExamURL =URLs.postEnd_examURL(Module.currentMid);
					jsonObject1 = getJSON.getJSONObject(getJSON.httpClient, postEndExamURL);
					Log.i("Exam Result", jsonObject1.toString());
					}
					catch(Exception e)
					{
						e.printStackTrace();
						
						noConnectionDialog(postEndExamRunnable);
					}
			}
		};
		/**
		 * Main-thread handler for results from the worker thread and the result dialog:
		 * NEXTQUESTION marks the answer, WATCHRESULT leaves the exam, NOCONNECTION offers a retry.
		 */
		private Handler mHandler2 = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
             switch(msg.what)
             {
             case NEXTQUESTION:
            	 
            		
            	 if(daloading!=null)daloading.dismiss();

            	
            	 Log.i("currentQuestion", ""+CurrentQuestion);
            		// Before any parsed reply the field is null; an empty string lets the equals
            		// checks below run without throwing.
            		if(correctAnswerOid==null)correctAnswerOid = "";
            		
            		// A right answer greys the tapped button with a white tick, and the tick stays
            		// hidden when Question.forceRetry is set.
            		if(correctAnswerOid.equals("correct")){
            			
                		if(answer==0){
                			
                			ans1.setBackgroundResource(R.drawable.dark_greybtnstyle);
        					ans1.setTextColor(Color.WHITE);
        					correctOrNot1.setImageResource(R.drawable.tick_white);
        					if(!Question.forceRetry)correctOrNot1.setVisibility(View.VISIBLE);

        				}else if(answer==1){
        					
        					ans2.setBackgroundResource(R.drawable.dark_greybtnstyle);
        					ans2.setTextColor(Color.WHITE);
        					correctOrNot2.setImageResource(R.drawable.tick_white);
        					if(!Question.forceRetry)correctOrNot2.setVisibility(View.VISIBLE);
        				}else if(answer==2){
        					
        					ans3.setBackgroundResource(R.drawable.dark_greybtnstyle);
        					ans3.setTextColor(Color.WHITE);
        					correctOrNot3.setImageResource(R.drawable.tick_white);
        					if(!Question.forceRetry)correctOrNot3.setVisibility(View.VISIBLE);
        						
        				}else if(answer==3){
        					
        					ans4.setBackgroundResource(R.drawable.dark_greybtnstyle);
        					ans4.setTextColor(Color.WHITE);
        					correctOrNot4.setImageResource(R.drawable.tick_white);
        					if(!Question.forceRetry)correctOrNot4.setVisibility(View.VISIBLE);
        				} 		
            		}
            		
            		
            		else{
            			// A wrong answer always shows a white cross on the tapped button; after a
            			// time-out answer is 4, so no cross appears.
            			if(answer==0){
            				ans1.setBackgroundResource(R.drawable.dark_greybtnstyle);
        					ans1.setTextColor(Color.WHITE);
        					correctOrNot1.setImageResource(R.drawable.cross_white);
        					correctOrNot1.setVisibility(View.VISIBLE);

        				}else if(answer==1){
        					
        					ans2.setBackgroundResource(R.drawable.dark_greybtnstyle);
        					ans2.setTextColor(Color.WHITE);
        					correctOrNot2.setImageResource(R.drawable.cross_white);
        					correctOrNot2.setVisibility(View.VISIBLE);
        				}else if(answer==2){
        					
        					ans3.setBackgroundResource(R.drawable.dark_greybtnstyle);
        					ans3.setTextColor(Color.WHITE);
        					correctOrNot3.setImageResource(R.drawable.cross_white);
        					correctOrNot3.setVisibility(View.VISIBLE);
        						
        				}else if(answer==3){
        					
        					ans4.setBackgroundResource(R.drawable.dark_greybtnstyle);
        					ans4.setTextColor(Color.WHITE);
        					correctOrNot4.setImageResource(R.drawable.cross_white);
        					correctOrNot4.setVisibility(View.VISIBLE);
        				} 
           
            		Log.i("correctAnswerOid", correctAnswerOid);
            		Log.i("currentOpt1", ""+currentOid1);
            		Log.i("currentOpt2", ""+currentOid2);
            		Log.i("currentOpt3", ""+currentOid3);
            		Log.i("currentOpt4", ""+currentOid4);
    				
            		// The reply string is matched to an option id to tick the right option: with a
            		// reply of "42" and currentOid3 equal to 42, correctOrNot3 gets the tick.
            		if(correctAnswerOid.equals(""+currentOid1)){
        				correctOrNot1.setImageResource(R.drawable.tick);
        				if(!Question.forceRetry)correctOrNot1.setVisibility(View.VISIBLE);

        			}else if(correctAnswerOid.equals(""+currentOid2)){
        				
        				correctOrNot2.setImageResource(R.drawable.tick);
        				if(!Question.forceRetry)correctOrNot2.setVisibility(View.VISIBLE);

        			}else if(correctAnswerOid.equals(""+currentOid3)){
        				
        				correctOrNot3.setImageResource(R.drawable.tick);
        				if(!Question.forceRetry)correctOrNot3.setVisibility(View.VISIBLE);

        			}else if(correctAnswerOid.equals(""+currentOid4)){
        				
        				correctOrNot4.setImageResource(R.drawable.tick);
        				if(!Question.forceRetry)correctOrNot4.setVisibility(View.VISIBLE);

        			}
            		
            	}
            		// The dialog is built before the index moves, so it reads the question just
            		// answered; the index then advances unless retries are forced and the answer
            		// was wrong. For example, a wrong answer at index 1 with forceRetry keeps
            		// index 1, so the next tap reloads the same question.
            		if(nextDialog!=null)nextDialog.dismiss();
            	nextDialog = buildNextDialog();
            	nextDialog.show();
            	if(correctAnswerSelected||!Question.forceRetry)CurrentQuestionNo=CurrentQuestionNo+1;
      
            	break;
             
             // Saves the exam score when it beats the stored module score, then picks where to go:
             // below 3 back to the same module, else the next module, else the first module of the
             // next course page, else back to the first page and the index screen.
             case WATCHRESULT:
            		if(daloading!=null)daloading.dismiss();
            		if(daresult!=null)daresult.dismiss();
            		int cid=Course.courseListArray.get(Course.currentCoursePage).getCid();
            		if(Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).getModuleScore()<ExamResult.score)
            		{    	
            			
            			Course.courseListArray.get(Course.currentCoursePage).getModuleList().get(Module.currentModulePosition).setModuleScore(ExamResult.score);
            			// fullCourseListArray is indexed by the course id, not by the page
            			// position used on the line above.
            			Course.fullCourseListArray.get(cid).getModuleList().get(Module.currentModulePosition).setModuleScore(ExamResult.score);
            		}
            		
            		
            		// With score = correctCount*5/TotalQuestionNo, 3 needs at least 60 percent: 6
            		// of 10 gives 30/10 = 3, while 5 of 10 gives 25/10 = 2, which returns to the
            		// same module.
            		if(ExamResult.score>=0&& ExamResult.score<3 ){
            			
            			CourseFragment courseFragment = new CourseFragment();
            			PageControl.setCurrentPage(PageControl.COURSE_PAGE);
            			transaction= getFragmentManager().beginTransaction();
            			transaction.replace(R.id.content, courseFragment);
            			transaction.addToBackStack(null);
            		}else if(Module.currentModulePosition<Course.courseListArray.get(Course.currentCoursePage).getModuleList().size()-1){
            			Module.currentModulePosition++;		
            			PageControl.setCurrentPage(PageControl.COURSE_PAGE);
            			CourseFragment courseFragment = new CourseFragment();
            			transaction= getFragmentManager().beginTransaction();
            			transaction.replace(R.id.content, courseFragment);
            			transaction.addToBackStack(null);
            		}else if(Module.currentModulePosition>=Course.courseListArray.get(Course.currentCoursePage).getModuleList().size()-1&&Course.currentCoursePage < Course.courseListArray.size()-1  ){
            			Module.currentModulePosition = 0;
            			Course.currentCoursePage++;
            			
            			PageControl.setCurrentPage(PageControl.COURSE_PAGE);
            			CourseFragment courseFragment = new CourseFragment();
            			transaction= getFragmentManager().beginTransaction();
            			transaction.replace(R.id.content, courseFragment);
            			transaction.addToBackStack(null);
            		}else if( Module.currentModulePosition>=Course.courseListArray.get(Course.currentCoursePage).getModuleList().size()-1&& Course.currentCoursePage >= Course.courseListArray.size()-1 ){
            			Module.currentModulePosition = 0;
            			Course.currentCoursePage = 0;
            			
            			PageControl.setCurrentPage(3);
            			IndexFragment indexfragment = new IndexFragment();
            			transaction= getFragmentManager().beginTransaction();
            			transaction.replace(R.id.content, indexfragment);
            			transaction.addToBackStack(null);
            		}	
            				// Queued requests and the timer are dropped before the commit so none
            				// of them runs against the fragment being replaced; a request already
            				// running is not stopped.
            				if(t!=null)t.cancel();
            			if(mThreadHandler!=null){
            				mThreadHandler.removeCallbacks(postStartRunnable);
            				mThreadHandler.removeCallbacks(postAnswerRunnable);
            				mThreadHandler.removeCallbacks(postEndExamRunnable);
            				mThreadHandler.removeCallbacks(postNewAnswerRunnable);
            			}
            			transaction.commit();
            	 break;
             case NOCONNECTION:
            	 // Only postNewAnswerRunnable sends NOCONNECTION, so that is the runnable offered
            	 // for retry.
            	 noConnectionDialog(postNewAnswerRunnable);
            	 break;
             }
			}
			
		};
			
			
			
			/**
			 * Builds the non-cancelable dialog shown after each answer, with the server's message,
			 * the running score, the explanation when Question.showExplanation is set, and a
			 * Retry, Next or Submit label; its tap handler moves to the next step.
			 */
			private Dialog buildNextDialog(){
				Question currentQuestion = Question.questionList.get(CurrentQuestionNo);
				 Dialog dialog = new Dialog( getActivity() );
				 dialog.requestWindowFeature (Window.FEATURE_NO_TITLE);
				 dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				 dialog.setContentView(R.layout. exam_result_page );
				 dialog.setCancelable(false);
				 RelativeLayout exitDialog= (RelativeLayout) dialog.findViewById(R.id.exitDialog);				 
				 TextView resultWord = (TextView) dialog.findViewById(R.id.resultWord);
				 resultWord.setText(answerWord);
				 TextView examResultScore = (TextView) dialog.findViewById(R.id.examResultScore);
				 // Shows correct answers so far over all questions, e.g. "3/10".
				 examResultScore.setText(correctCount + "/" + Question.questionList.size());
				 TextView explanationDetail = (TextView) dialog.findViewById(R.id.explanationDetail);
				 explanationDetail.setMovementMethod(ScrollingMovementMethod.getInstance());
				 TextView retakeOrNext = (TextView) dialog.findViewById(R.id.retakeOrNext);
				 
				 if(Question.showExplanation)explanationDetail.setText(currentQuestion.getExplanation());
				 else explanationDetail.setText("");
				 if(Question.forceRetry && !correctAnswerSelected)retakeOrNext.setText(R.string.retry);
				 else retakeOrNext.setText(R.string.nextQuestion);
				 // Runs after the other label checks, so on the last question Submit replaces
				 // Retry or Next.
				 if(CurrentQuestionNo>= TotalQuestionNo-1)retakeOrNext.setText(R.string.submit);
				 // This flag stops timerstart from scheduling ticks until the dialog is
				 // tapped and the flag is cleared.
				 isExamStop = true;
				 // Runs after NEXTQUESTION has already moved the index, so an index equal to the
				 // total means the last question has been passed and the exam is finished.
				 exitDialog.setOnClickListener(new OnClickListener(){
					 public void onClick(View v) {
						 if(CurrentQuestionNo>=TotalQuestionNo){
							 if(nextDialog!=null)nextDialog.dismiss();
							 if(daloading!=null)daloading.dismiss();
							 daloading = new Dialog(getActivity());
				    		 daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
				    		 daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				    		 daloading.setContentView(R.layout.loading);
				    		 daloading.setCancelable(false);
				    		 daloading.show();
				    		 timercount = 0;
					 		 // The end request is only queued; the score is computed locally and
					 		 // WATCHRESULT is sent right away without waiting for that reply. For
					 		 // example, 7 correct of 10 gives 35/10 = 3.
					 		 mThreadHandler.post(postEndExamRunnable);      		 
					 		 ExamResult.score =correctCount*5/TotalQuestionNo ;
					 		 mHandler2.sendEmptyMessage(WATCHRESULT);
					 		 
						 }else{
							 
						 // All four buttons are restored, hidden ones too, so a later question
						 // with more options does not show an earlier question's marks.
						 ans1.setBackgroundResource(R.drawable.greybtnstyle);
    					 ans1.setTextColor(Color.BLACK);
    					 correctOrNot1.setVisibility(View.GONE);
						 ans2.setBackgroundResource(R.drawable.greybtnstyle);
    					 ans2.setTextColor(Color.BLACK);
    					 correctOrNot2.setVisibility(View.GONE);
						 ans3.setBackgroundResource(R.drawable.greybtnstyle);
    					 ans3.setTextColor(Color.BLACK);
    					 correctOrNot3.setVisibility(View.GONE);
						 ans4.setBackgroundResource(R.drawable.greybtnstyle);
    					 ans4.setTextColor(Color.BLACK);
    					 correctOrNot4.setVisibility(View.GONE);
						 // Both must be reset before timerstart, which seeds the bars from
						 // timercount and schedules ticks only when isExamStop is false.
						 timercount = 0;
						 isExamStop = false;
						 if( nextDialog !=null)nextDialog.dismiss();
						 timerstart();
						 ans1.setEnabled(true);
						 ans2.setEnabled(true);
						 ans3.setEnabled(true);
						 ans4.setEnabled(true);
						 }
					 }
					 });
				 
				 return dialog;
			}
			
			

			/**
			 * Loads the question at CurrentQuestionNo into the views, posts its start request and
			 * starts a new countdown; the index must be in range or get() throws. All four buttons
			 * are made visible first so the switch can hide the ones a shorter question does not
			 * use.
			 */
			private void timerstart(){
				ans1.setVisibility(View.VISIBLE);
	    		ans2.setVisibility(View.VISIBLE);
	    		ans3.setVisibility(View.VISIBLE);
	    		ans4.setVisibility(View.VISIBLE);
				Question currentQuestion = Question.questionList.get(CurrentQuestionNo);
				CurrentQuestion = currentQuestion.getTitle();
				currentQid = currentQuestion.getQid();
				ExamQuestion.setText((CurrentQuestionNo+1)+". "+CurrentQuestion);
				ExamQuestionNo.setText(getActivity().getString(R.string.question)+" "+(CurrentQuestionNo+1));
				ArrayList <Option> currentOptList = currentQuestion.getOptList();
				CurrentOptionNo = currentOptList.size();
				switch(CurrentOptionNo){
				case 2:
					currentOpt1 = currentOptList.get(0).getOptTitle();
					currentOpt2 = currentOptList.get(1).getOptTitle();
					currentOid1 = currentOptList.get(0).getOid();
					currentOid2 = currentOptList.get(1).getOid();
					ans3.setVisibility(View.GONE);
					ans4.setVisibility(View.GONE);
					ans1.setText(currentOpt1);
					ans2.setText(currentOpt2);		
					break;
				case 3:
					currentOpt1 = currentOptList.get(0).getOptTitle();
					currentOpt2 = currentOptList.get(1).getOptTitle();
					currentOpt3 = currentOptList.get(2).getOptTitle();
					currentOid1 = currentOptList.get(0).getOid();
					currentOid2 = currentOptList.get(1).getOid();
					currentOid3 = currentOptList.get(2).getOid();
					ans4.setVisibility(View.GONE);
					ans1.setText(currentOpt1);
					ans2.setText(currentOpt2);	
					ans3.setText(currentOpt3);
					break;
				case 4:
					currentOpt1 = currentOptList.get(0).getOptTitle();
					currentOpt2 = currentOptList.get(1).getOptTitle();
					currentOpt3 = currentOptList.get(2).getOptTitle();
					currentOpt4 = currentOptList.get(3).getOptTitle();
					currentOid1 = currentOptList.get(0).getOid();
					currentOid2 = currentOptList.get(1).getOid();
					currentOid3 = currentOptList.get(2).getOid();
					currentOid4 = currentOptList.get(3).getOid();
					ans1.setText(currentOpt1);
					ans2.setText(currentOpt2);	
					ans3.setText(currentOpt3);
					ans4.setText(currentOpt4);		
					break;
				}
				mThreadHandler.post(postStartRunnable);
			 
				// A cancelled Timer cannot schedule again, so each countdown gets a new one.
				t = new Timer();
				ProgressGreen.bringToFront();
				ProgressGreen.setMax(100);
				ProgressRed.setMax(100);
				// 0 for a fresh question; after onPause this resumes the bars at the old count,
				// e.g. 90 ticks gives 30.
				ProgressGreen.setProgress(timercount/3);
				ProgressRed.setProgress(timercount/3);
						if (!isExamStop) {
							t.schedule(new TimerTask() {
								@Override
								public void run() {
									// Runs on the Timer's own thread; the count travels in
									// message.what so mHandler, on the main thread, gets the value
									// as it was at that tick.
									Message message = new Message();
									timercount++;
									message.what = timercount;
									mHandler.sendMessage(message);
								}
							}, 0, 100);
						
				}
			}
			
			/**
			 * Stops the countdown and drops queued requests while the fragment is hidden; onStart
			 * builds a new timer through timerstart.
			 */
			public void onPause() {
				super.onPause();
				
				if(t!=null)t.cancel();
			if(mThreadHandler!=null){
			mThreadHandler.removeCallbacks(postStartRunnable);
			mThreadHandler.removeCallbacks(postAnswerRunnable);
			mThreadHandler.removeCallbacks(postEndExamRunnable);
			mThreadHandler.removeCallbacks(postNewAnswerRunnable);
			}
				
			}
			/**
			 * Same cleanup as onPause, in case the fragment is destroyed without another pause.
			 */
			public void onDestroy() {
				super.onDestroy();
				if(t!=null)t.cancel();
				if(mThreadHandler!=null){
			mThreadHandler.removeCallbacks(postStartRunnable);
			mThreadHandler.removeCallbacks(postAnswerRunnable);
			mThreadHandler.removeCallbacks(postEndExamRunnable);
			mThreadHandler.removeCallbacks(postNewAnswerRunnable);
				}
			}
			
			/**
			 * Replaces any loading or earlier connection dialog with a non-cancelable one: confirm
			 * only closes it, while reconnect shows the loading dialog again and reposts the given
			 * runnable to the worker thread.
			 */
			private void noConnectionDialog(final Runnable r){
				if(daloading!=null)daloading.dismiss();
				if(danoconnection!=null)danoconnection.dismiss();
				danoconnection = new Dialog(getActivity());
				danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
				danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
				danoconnection.setContentView(R.layout.connection_fail);
				danoconnection.setCancelable(false);
				
				Button confirm_connection_fail = (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
				confirm_connection_fail.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						if( danoconnection!=null)danoconnection.dismiss();
					}
				});
				
				Button reconnect = (Button) danoconnection.findViewById(R.id.reconnect);
				reconnect.setOnClickListener(new View.OnClickListener(){
					public void onClick(View v) {
						if(daloading!=null)daloading.dismiss();
						if(danoconnection!=null)danoconnection.dismiss();

						if(daloading!=null)daloading.dismiss();
						daloading = new Dialog(getActivity());
						daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
						daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
						daloading.setContentView(R.layout.loading);
						daloading.setCancelable(false);
						daloading.show();
						mThreadHandler.post(r); 

					}
				});
				
				danoconnection.show();
			}
		}
