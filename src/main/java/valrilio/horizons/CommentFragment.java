/*
 * Shows the comment list for the current module. onCreateView applies the stored locale, shows a
 * loading dialog that cannot be cancelled, and posts the getComment Runnable to a background
 * HandlerThread. getComment posts the request, rebuilds the shared static Comment.commentList, and
 * reports to mHandler with message codes. mHandler then either draws the list through createList
 * or opens the retry dialog from noConnectionDialog, whose reconnect button reposts the same
 * Runnable. Each row's relative-time label is measured against the server time that getComment
 * stores, so createList depends on getComment having run first.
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
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.androidquery.AQuery;

import java.io.IOException;
import java.net.MalformedURLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.Link;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Comment;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.Module;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class CommentFragment extends Fragment {

	private ListView listView;
	/**
	 * Worker thread created anew in each onCreateView; getComment runs on its looper through
	 * mThreadHandler, so requests run one at a time off the thread that owns the views.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Reassigned for every row in getView, so it only refers to the row bound most recently.
	 */
	private AQuery aq;
	private TextView noComment;
	
	private int folderId=0;
	/**
	 * Message codes sent from the worker thread to mHandler; they only need to differ from one
	 * another.
	 */
	private final int FINISHEDLOADCOMMENT = 999123;
	private final int STAY = 999887;
	private final int NOCONNECTION = 999888;
	
	/**
	 * daloading is the loading spinner and danoconnection the retry dialog; each creation site
	 * dismisses the old instance first, so at most one of each is shown.
	 */
	private Dialog daloading, danoconnection;
	/**
	 * Created with no looper argument, so it handles messages on the looper of the thread that
	 * builds the fragment; getComment sends to it from the worker, which keeps view changes off
	 * the worker thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// This code arrives after every run of getComment, successful or not, so the list is
			// redrawn from whatever Comment.commentList holds and the spinner is closed either
			// way.
			if(msg.what==FINISHEDLOADCOMMENT) {
				if(Comment.commentList.size()<=0) {
					listView.setVisibility(View.GONE);
					noComment.setVisibility(View.VISIBLE);
				} else {
					listView.setVisibility(View.VISIBLE);
					noComment.setVisibility(View.GONE);
					createList(listView, Comment.commentList);	
				}
				
				//Close loading circle
				if(daloading!=null) {
					daloading.dismiss();							
				}	
			} else if(msg.what==NOCONNECTION && getActivity()!=null) {
				// Reached only while attached to an activity, which the new Dialog needs as its
				// context.
				noConnectionDialog(getComment);
			}
		}
	};
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	

		Resources res=getResources();
		SharedPreferences finaldata=getActivity().getSharedPreferences("ValriLio",Context.MODE_PRIVATE);
		// A missing or empty preference falls through every branch below to Locale.US.
		String current_locale=finaldata.getString("current_locale", "");
		Log.i("locale",current_locale);
		DisplayMetrics dm=res.getDisplayMetrics();
		Configuration conf=res.getConfiguration();		
		
		// zh_TW and zh_CN must match exactly, while the other languages match by prefix, so a
		// stored "de_AT" still selects the German branch.
		if(current_locale.equals("zh_TW")) {
			conf.locale=Locale.TRADITIONAL_CHINESE;
		} else if(current_locale.equals("zh_CN")) {
			conf.locale=Locale.SIMPLIFIED_CHINESE;
		} else if(current_locale.startsWith("th")) {
			conf.locale=new Locale("th","th","TH");
		} else if(current_locale.startsWith("ro")) {
			conf.locale=new Locale("ro","ro","RO");
		} else if(current_locale.startsWith("es")) {
			conf.locale=new Locale("es","es","ES");
		} else if(current_locale.startsWith("pt")) {
			conf.locale=new Locale("pt","pt","PT");
		} else if(current_locale.startsWith("de")) {
			conf.locale=new Locale("de","de","DE"); 
		} else if(current_locale.startsWith("fr")) {
			conf.locale=new Locale("fr","fr","FR");
		} else if(current_locale.startsWith("it")) {
			conf.locale=new Locale("it","it","IT");
		} else if(current_locale.startsWith("cs")) {
			conf.locale=new Locale("cs","cs","CS");
		} else if(current_locale.startsWith("sk")) {
			conf.locale=new Locale("sk","sk","SK");
		} else if(current_locale.startsWith("hu")) {
			conf.locale=new Locale("hu","hu","HU");
		} else if(current_locale.startsWith("ru")) {
			conf.locale=new Locale("ru","ru","RU");
		} else if(current_locale.startsWith("lt")) {
			conf.locale=new Locale("lt","lt","LT");
		} else if(current_locale.startsWith("lv")) {
			conf.locale=new Locale("lv","lv","LV");
		} else if(current_locale.startsWith("vi")) {
			conf.locale=new Locale("vi","vi","VI");			
		} else {			
			conf.locale=Locale.US;
		}
		
		
		// Applied before the layout is inflated and before any getString call in this fragment, so
		// text loaded from resources uses the chosen locale.
		res.updateConfiguration(conf, dm);
		
		// onDestroyView quits this thread.
		mThread = new HandlerThread("name");
		mThread.start();

		// mThread must already be started, otherwise getLooper returns null and this Handler
		// cannot be built.
		mThreadHandler = new Handler(mThread.getLooper());

		PageControl.setCurrentPage(PageControl.COMMENT);
		final View myFragmentView = inflater.inflate(R.layout.comment, container, false);		

		IndexActivity.viewActionsContentView.setSwipingType(0);

		//Menu
		FrameLayout leftMenu_Call = (FrameLayout)myFragmentView.findViewById(R.id.leftmenu_call);		

		LinearLayout leaveComment = (LinearLayout) myFragmentView.findViewById(R.id.leaveComment);
		leaveComment.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back returns here through the back stack, which recreates this view and reloads
				// the comments through onCreateView.
				PageControl.setPreviousPage(PageControl.COMMENT);
				CommentLeaveFragment newFragment = new CommentLeaveFragment();

				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.replace(R.id.content, newFragment);
				ft.addToBackStack(null);
				ft.commit();	


			}			
		});

		//left menu
		leftMenu_Call.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the side menu: closes it when shown, otherwise opens it.
				if (IndexActivity.viewActionsContentView.isActionsShown()) {
					IndexActivity.viewActionsContentView.showContent();
				} else {
					IndexActivity.viewActionsContentView.showActions();
				}
			}
		});

		listView = (ListView) myFragmentView.findViewById(R.id.commentList);
		noComment = (TextView)myFragmentView.findViewById(R.id.noComment);

		//loading
		if(daloading!=null) {
			daloading.dismiss();
		}	
		// The dialog cannot be cancelled, so it stays up until mHandler or noConnectionDialog
		// dismisses it.
		daloading=new Dialog(getActivity());
		daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);				
		daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));						
		daloading.setContentView(R.layout.loading);

		daloading.setCancelable(false);					
		daloading.show();


		// Posted last, so listView and noComment are assigned before the worker can report back to
		// mHandler.
		mThreadHandler.post(getComment);
		return myFragmentView;
	}

	Runnable getComment = new Runnable() {

		@Override
		public void run() {
			JSONObject json = new JSONObject();

			try {

				String url = URLs.postCommentURL(Module.currentMid);

				json = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);

				// A result other than "success" throws nothing and leaves commentList untouched,
				// so the following FINISHEDLOADCOMMENT redraws the previous list; a missing
				// "result" key throws JSONException instead.
				if (json.getString("result").equals("success")) {
					
					// Milliseconds since the epoch, kept as the reference time for every relative
					// label in createList.
					Long current_timestamp = json.getLong("current_timestamp");
					Comment.serverCurrentTime = new Date(current_timestamp);
					
					JSONArray jsonArray = json.getJSONArray("comment");
					// Filled locally and swapped in whole at the end, so a parse error partway
					// through keeps the previous commentList.
					ArrayList<Comment> list = new ArrayList<Comment>(); 

					if (jsonArray != null) {
						// newest comments come last in the response, so walk it backwards
						for (int i=jsonArray.length()-1;i>=0;i--){
							
							// With three entries, indices 2, 1 and 0 are read in that order, so
							// the response's last entry becomes position 0, the top row.
							Comment cmt = new Comment();												
							cmt.setMemberId(jsonArray.getJSONObject(i).getInt("memberId"));
							cmt.setName(jsonArray.getJSONObject(i).getString("name"));
							cmt.setComment(jsonArray.getJSONObject(i).getString("comment"));
							cmt.setCommentId(jsonArray.getJSONObject(i).getInt("commentId"));
							cmt.setImgUrl(jsonArray.getJSONObject(i).getString("imgUrl"));	
							
							Long updateDateLong = jsonArray.getJSONObject(i).getLong("createDate");
							Date updateDate = new Date(updateDateLong);
							SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");							
							// The formatted timestamp cut at its last space, leaving the
							// yyyy-MM-dd part; it only feeds the log line below.
							String str = sdf.format(updateDate).substring(0, sdf.format(updateDate).lastIndexOf(" "));
							Log.i("Date", str);
							
							cmt.setUpdateDate(updateDate);
							
							list.add(cmt);
						}

						Comment.commentList = list;							
					}					
				}

			} catch (MalformedURLException e) {
				//Close loading circle
				e.printStackTrace();
				// mHandler opens the retry dialog, whose retry button posts this same Runnable
				// again, so the retry repeats the same request for the same module.
				mHandler.sendEmptyMessage(NOCONNECTION);
			} catch (JSONException e) {
				//Close loading circle
				e.printStackTrace();
				mHandler.sendEmptyMessage(NOCONNECTION);
			} catch (ClientProtocolException e) {
				//Close loading circle
				e.printStackTrace();
				mHandler.sendEmptyMessage(NOCONNECTION);
			} catch (IOException e) {
				//Close loading circle
				e.printStackTrace();
				mHandler.sendEmptyMessage(NOCONNECTION);
			}
			// Runs after the try body and after any catch, so a failure queues NOCONNECTION and
			// then FINISHEDLOADCOMMENT, and mHandler handles them in that order.
			mHandler.sendEmptyMessage(FINISHEDLOADCOMMENT);
		}
	};

	/**
	 * The adapter keeps the list reference passed in, so a later replacement of
	 * Comment.commentList shows only after another createList call.
	 */
	private void createList(ListView listView, final ArrayList<Comment> commentList) {
		listView.setAdapter(new BaseAdapter() {

			@Override
			public int getCount() {
				return commentList.size();
			}

			@Override
			public Object getItem(int position) {
				// getItem and getItemId return fixed values, so callers get null or 0 instead of
				// the Comment at that position.
				return null;
			}

			@Override
			public long getItemId(int position) {
				return 0;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// A fresh cell is inflated on every call because convertView is not reused.
				View cell = getActivity().getLayoutInflater().inflate(R.layout.comment_cell, parent, false);
				TextView person = (TextView) cell.findViewById(R.id.person);
				TextView ago = (TextView) cell.findViewById(R.id.ago);
				TextView comment = (TextView) cell.findViewById(R.id.comment);
				ImageView userPic = (ImageView) cell.findViewById(R.id.userPic);
				person.setText(commentList.get(position).getName());
				comment.setText(commentList.get(position).getComment());

				aq = new AQuery(getActivity(), cell);
				// The two false flags turn off AQuery's memory and file caching, 0 asks for no
				// downscaling, and default_pic is the fallback image.
				aq.id(R.id.userPic).image(Link.getProfilePicURL(commentList.get(position).getMemberId()+"",Link.getProfilePicPrefix+commentList.get(position).getImgUrl()), false, false, 0, R.drawable.default_pic);	
				
				// Both times are formatted in the default time zone, so their fields are compared
				// in the device's zone.
				Date currentTime = Comment.serverCurrentTime;

				// the label uses the first calendar field that differs from the server time
			    SimpleDateFormat year = new SimpleDateFormat("yyyy");
			    SimpleDateFormat month = new SimpleDateFormat("MM");
			    SimpleDateFormat date = new SimpleDateFormat("dd");
			    SimpleDateFormat hour = new SimpleDateFormat("HH");
			    SimpleDateFormat minutes = new SimpleDateFormat("mm");
			    SimpleDateFormat second = new SimpleDateFormat("ss");
			    
			    // Only the first differing field is subtracted, not the full interval: a comment
			    // at 23:58 with server time 00:01 on the next day of the same month reaches the
			    // day branch and reads 1 day ago, and comment month 11 against server month 2 of
			    // the next year reads 1 year ago.
			    if(!year.format(commentList.get(position).getUpdateDate()).equals(year.format(currentTime))) {
				    int years = Math.abs(Integer.parseInt(year.format(commentList.get(position).getUpdateDate()))
				    		-
				    		Integer.parseInt(year.format(currentTime)));
				    // The field strings differ, so the difference is at least 1; the singular
				    // string is used for exactly 1, here and in the branches below.
				    if(years>1) {
				    	ago.setText(years+" "+getActivity().getResources().getString(R.string.years_ago));
				    } else {
				    	ago.setText(years+" "+getActivity().getResources().getString(R.string.year_ago));
				    }
				    
				    
				} else if(!month.format(commentList.get(position).getUpdateDate()).equals(month.format(currentTime))) {				
						int months = Math.abs(Integer.parseInt(month.format(commentList.get(position).getUpdateDate()))
					    		-
					    		Integer.parseInt(month.format(currentTime)));
					    if(months > 1) {
					    	ago.setText(months+" "+getActivity().getResources().getString(R.string.months_ago));
					    } else {
					    	ago.setText(months+" "+getActivity().getResources().getString(R.string.month_ago));
					    }					   					    
					} 
				else if(!date.format(commentList.get(position).getUpdateDate()).equals(date.format(currentTime))) {
					int days = Math.abs(Integer.parseInt(date.format(commentList.get(position).getUpdateDate()))
				    		-
				    		Integer.parseInt(date.format(currentTime)));
				    
				    if(days > 1) {
				    	ago.setText(days+" "+getActivity().getResources().getString(R.string.days_ago));
				    } else {
				    	ago.setText(days+" "+getActivity().getResources().getString(R.string.day_ago));
				    }
				    
				    
				} else if(!hour.format(commentList.get(position).getUpdateDate()).equals(hour.format(currentTime))) {
					int hours = Math.abs(Integer.parseInt(hour.format(commentList.get(position).getUpdateDate()))
				    		-
				    		Integer.parseInt(hour.format(currentTime)));
				    
				    if(hours > 1) {
				    	ago.setText(hours+" "+getActivity().getResources().getString(R.string.hours_ago));
				    } else {
				    	ago.setText(hours+" "+getActivity().getResources().getString(R.string.hour_ago));
				    }
				    
				} else if(!minutes.format(commentList.get(position).getUpdateDate()).equals(minutes.format(currentTime))) {
					int minutess = Math.abs(Integer.parseInt(minutes.format(commentList.get(position).getUpdateDate()))
				    		-
				    		Integer.parseInt(minutes.format(currentTime)));
				    
				    if(minutess > 1) {
				    	ago.setText(minutess+" "+getActivity().getResources().getString(R.string.minutes_ago));
				    } else {
				    	ago.setText(minutess+" "+getActivity().getResources().getString(R.string.minute_ago));
				    }
				    
					
				} else if(!second.format(commentList.get(position).getUpdateDate()).equals(second.format(currentTime))) {
					int seconds = Math.abs(Integer.parseInt(second.format(commentList.get(position).getUpdateDate()))
				    		-
				    		Integer.parseInt(second.format(currentTime)));
					
					if(seconds > 1) {
				    	ago.setText(seconds+" "+getActivity().getResources().getString(R.string.secs_ago));
				    } else {
				    	ago.setText(seconds+" "+getActivity().getResources().getString(R.string.sec_ago));
				    }
					
					
				} else if(second.format(commentList.get(position).getUpdateDate()).equals(second.format(currentTime))) {
					ago.setText(getActivity().getResources().getString(R.string.now));
			    }
				return cell;
			}

		});
	}

	/**
	 * Replaces any open dialogs with the retry dialog; r is what the reconnect button reposts to
	 * the worker thread.
	 */
	private void noConnectionDialog(final Runnable r) {
		//Close loading circle
		if(daloading!=null) {
			daloading.dismiss();					
		}		

		if(danoconnection!=null) {
			danoconnection.dismiss();				
		}	

		danoconnection=new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);						
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));						
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);

		Button button=(Button)danoconnection.findViewById(R.id.confirm_connection_fail);
		button.setOnClickListener(new OnClickListener() {							
			@Override
			public void onClick(View v) {
				// Confirm only closes the dialog and sends no request, so the list stays as the
				// last FINISHEDLOADCOMMENT drew it.
				if(danoconnection!=null) {
					danoconnection.dismiss();				
				}				
			}
		});

		button=(Button)danoconnection.findViewById(R.id.reconnect);
		button.setOnClickListener(new OnClickListener() {							
			@Override
			public void onClick(View v) {
				if(daloading!=null) {
					daloading.dismiss();					
				}		

				if(danoconnection!=null) {
					danoconnection.dismiss();				
				}

				if(daloading!=null) {
					daloading.dismiss();							
				}		
				// The new spinner is closed again when the reposted getComment reports back to
				// mHandler.
				daloading=new Dialog(getActivity());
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

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// quit drops requests still waiting in the queue, but a request already running finishes
		// and still sends its messages to mHandler.
		mThread.quit();
	}
}
