/*
 * Shows the courses in Course.courseListArray as swipeable pager pages, after applying the
 * language stored in the app's preferences. Each page carries the course image, category,
 * organisation, counts and an expandable module list. Like and bookmark taps update the icon at
 * once, queue the page position and post a network request to a background HandlerThread. The
 * request updates the course model and sends a message to mHandler on the UI thread. mHandler then
 * redraws the page's icons, found by position-based ids, and updates the static member, folder and
 * course lists.
 */
package valrilio.horizons;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.adapters.ModuleExpAdapter;
import valrilio.horizons.functions.PagerContainer;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.AudioPlayer;
import valrilio.horizons.objects.Background;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;

public class CourseFragment extends Fragment {
	PagerAdapter adapter;
	private ViewPager pager;
	private CourseFragment courseFragment = this;
	private AQuery aq;
	/**
	 * Id bases for the per-page views: a view's id is its base plus the page position, so position
	 * 3 gives courseIcon 800003 and favourIcon 900003. The bases are 100000 apart, so ids of
	 * different kinds stay distinct while positions stay below 100000.
	 */
	private final int courseIconIdHead = 800000;
	private final int favourIconIdHead = 900000;
	private final int peopleCountIdHead = 700000;
	private final int likeCourseProgressHead = 600000;
	private final int bookmarkFolderProgressHead = 500000;
	private final int likeCourseHead = 400000;
	private final int bookmarkFolder = 300000;
	/**
	 * Distinct what codes for mHandler. LIKE, UNLIKE, BOOKMARK and UNBOOKMARK follow a successful
	 * request. The NOCHANGE codes follow a rejected or failed one and make the handler redraw the
	 * icon from the unchanged model.
	 */
	private final int BOOKMARK = 9987709;
	private final int UNBOOKMARK = 9987760;
	private final int LIKE = 8493820;
	private final int UNLIKE = 9338739;
	private final int NOCHANGELIKE = 9273093;
	private final int NOCHANGEBOOKMARK = 9378392;
	/**
	 * Positions of the pages whose like or bookmark was tapped, in the order of the taps. The
	 * worker runs the requests in the order they were posted, so each runnable takes the oldest
	 * one and hands it to mHandler with its reply; a later tap changes neither.
	 */
	private final ConcurrentLinkedQueue<Integer> tappedPositions = new ConcurrentLinkedQueue<Integer>();
	/**
	 * Holds the pager; mHandler searches it for the views of a finished request's page.
	 */
	private PagerContainer mContainer;
	private MediaPlayer mediaPlayer;
	private ImageView module_audio_play_public, module_audio_pause_public;
	/**
	 * Worker thread and its handler; the like and bookmark runnables run here so the network calls
	 * stay off the UI thread, and both are also handed to every ModuleExpAdapter.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
	private RelativeLayout flowerRL;
	private Dialog daloading;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Resources res=getResources(); 
		// The language chosen inside the app overrides the device's; it is read before any layout
		// is inflated.
		SharedPreferences sharedPreferences = getActivity().getSharedPreferences("ValriLio", Activity.MODE_PRIVATE);
		String chooseLocale = sharedPreferences.getString("current_locale", "");
		Log.i("locale", chooseLocale);
		
		DisplayMetrics dm=res.getDisplayMetrics();   
		Configuration conf=res.getConfiguration(); 
		// Only the exact values zh_TW and zh_CN select Chinese; the other languages match on
		// prefix, so both "th" and "th_TH" give Thai. "zh_HK", an unknown code or an unset
		// preference matches nothing and falls back to Locale.US.
		if(chooseLocale.equals("zh_TW")){
			conf.locale=Locale.TRADITIONAL_CHINESE; 
		}else if(chooseLocale.equals("zh_CN")){
			conf.locale=Locale.SIMPLIFIED_CHINESE; 
		}else if(chooseLocale.startsWith("th")){
			conf.locale=new Locale("th", "th", "TH");
		}else if(chooseLocale.startsWith("ro")){
			conf.locale=new Locale("ro", "ro", "RO");
		}else if(chooseLocale.startsWith("es")){
			conf.locale=new Locale("es", "es", "ES");
		}else if(chooseLocale.startsWith("pt")){
			conf.locale=new Locale("pt", "pt", "PT");
		}else if(chooseLocale.startsWith("de")){
			conf.locale=new Locale("de", "de", "DE");
		}else if(chooseLocale.startsWith("fr")){
			conf.locale=new Locale("fr", "fr", "FR");
		}else if(chooseLocale.startsWith("it")){
			conf.locale=new Locale("it", "it", "IT");
		}else if(chooseLocale.startsWith("cs")){
			conf.locale=new Locale("cs", "cs", "CS");
		}else if(chooseLocale.startsWith("sk")){
			conf.locale=new Locale("sk", "sk", "SK");
		}else if(chooseLocale.startsWith("hu")){
			conf.locale=new Locale("hu", "hu", "HU");
		}else if(chooseLocale.startsWith("ru")){
			conf.locale=new Locale("ru", "ru", "RU");
		}else if(chooseLocale.startsWith("lt")){
			conf.locale=new Locale("lt", "lt", "LT");
		}else if(chooseLocale.startsWith("lv")){
			conf.locale=new Locale("lv", "lv", "LV");
		}else if(chooseLocale.startsWith("vi")){
			conf.locale=new Locale("vi", "vi", "VI");
		}else{
			conf.locale=Locale.US;
		}
		// Writes the chosen locale into the resources before the inflate below, so the inflated
		// views take their strings in that language.
		res.updateConfiguration(conf, dm);  
		// The worker's looper runs posted runnables one at a time in posting order, which is what
		// lets each runnable take the oldest entry of tappedPositions as its own.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());
		
		final View view = inflater.inflate(R.layout.course_page, container, false);
		// Starts an empty list of favourites marked for removal; mHandler's UNBOOKMARK adds page
		// positions to it and BOOKMARK removes them.
		Course.deleteCourseList.clear();
		PageControl.setCurrentPage(PageControl.COURSE_PAGE);
		aq = new AQuery(view);
		aq.id(R.id.courseBackground).image(Background.bgId);
		mContainer = (PagerContainer) view.findViewById(R.id.CoursepagerContainer);
        flowerRL = (RelativeLayout)view.findViewById(R.id.flowerRL);
        // Tapping the overlay layer empties it and puts the pager back on top; the same layer is
        // passed to every ModuleExpAdapter, which can fill it.
        flowerRL.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View v) {
				flowerRL.removeAllViews();
				mContainer.bringToFront();
			}
		});
		
		IndexActivity.viewActionsContentView.setSwipingType(1);
		for(int i = 0; i < Course.courseListArray.size(); i++){
			Log.i("Cid", ""+Course.courseListArray.get(i).getCid());
		}
		
		mContainer = (PagerContainer) view.findViewById(R.id.CoursepagerContainer);
		
		Log.d("Fragment 1", "onStart");
		pager = mContainer.getViewPager();
        adapter = new MyPagerAdapter();

        Log.d("Course currentPage", ""+Course.currentCoursePage);
        // Two pages on each side stay built, so up to five pages exist at once and mHandler can
        // still reach a nearby page's views after a swipe.
        pager.setOffscreenPageLimit(2);
        
        pager.setPageMargin(0);
        pager.setClipChildren(true);
        pager.setAdapter(adapter);
		// Returns to the page last selected, which onPageSelected keeps in
		// Course.currentCoursePage.
		pager.setCurrentItem(Course.currentCoursePage);
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

	        @Override
	        public void onPageScrollStateChanged(int state) {
	        	// Every scroll state change, from the start of a drag to settling, releases the
	        	// shared audio player, so a module's audio does not go on across pages.
	        	if (AudioPlayer.mediaPlayer != null){
					AudioPlayer.mediaPlayer.release();
					AudioPlayer.mediaPlayer = null;
				}
	        }

	        @Override
	        public void onPageScrolled(int position,
	                float positionOffset, int positionOffsetPixels) {
	        }

	        @Override
	        public void onPageSelected(int position) {
	            Course.currentCoursePage = position;
	        }
	    });
		return view;
	}
	
	/**
	 * Builds each course page from Course.courseListArray at its position; the number of pages
	 * follows that list's size.
	 */
	private class MyPagerAdapter extends PagerAdapter {
		private MyPagerAdapter mypageadapter = this;
		@Override
		public Object instantiateItem(ViewGroup container, final int position) {
			// Inflated without a parent; the finished page is added to the container at the end,
			// as ViewPager expects of instantiateItem.
			View v = getActivity().getLayoutInflater().inflate(R.layout.courselayout, null);
		
            
            RelativeLayout topBar = (RelativeLayout) v.findViewById(R.id.topBar);
            final TextView category = (TextView) v.findViewById(R.id.category);
            final ImageView leftMenuImage = (ImageView) v.findViewById(R.id.leftmenuimage);
            final ImageView moduleIcon = (ImageView) v.findViewById(R.id.moduleIcon);
            // page-unique ids so that mHandler can find this page's views
            final ImageView courseIcon = (ImageView) v.findViewById(R.id.courseIcon);
            courseIcon.setId(courseIconIdHead+position);
            final ImageView favourIcon = (ImageView) v.findViewById(R.id.favourIcon);
            favourIcon.setId(favourIconIdHead+position);
            final TextView peopleCount = (TextView) v.findViewById(R.id.peopleCount);
            peopleCount.setId(peopleCountIdHead+position);
            final ProgressBar likeCourseProgress = (ProgressBar) v.findViewById(R.id.likeCourseProgress);
            likeCourseProgress.setId(likeCourseProgressHead+position);
            final ProgressBar bookmarkFolderProgress = (ProgressBar) v.findViewById(R.id.bookmarkFolderProgress);
            bookmarkFolderProgress.setId(bookmarkFolderProgressHead+position);
            TextView courseTitle = (TextView) v.findViewById(R.id.CourseTitle);
            TextView courseTitleWord = (TextView) v.findViewById(R.id.CourseTitleWord);
            TextView courseDetail = (TextView) v.findViewById(R.id.courseDetail);
            TextView createDate = (TextView) v.findViewById(R.id.CreateDate);
            TextView moduleCount = (TextView) v.findViewById(R.id.moduleCount);
            TextView organization = (TextView) v.findViewById(R.id.organization);
            TextView bookmarkCount = (TextView) v.findViewById(R.id.bookmarkCount);
            final LinearLayout courseTitleLL = (LinearLayout) v.findViewById(R.id.courseTitleLL);
            ExpandableListView moduleExpandableListView = (ExpandableListView)v.findViewById(R.id.moduleExpandableListView);
            final LinearLayout likeCourse = (LinearLayout) v.findViewById(R.id.likeCourse);
            final LinearLayout bookmarkFolder = (LinearLayout) v.findViewById(R.id.bookmarkFolder);
            final ImageView courseImage = (ImageView) v.findViewById(R.id.courseImage);
            // The default picture shows until the AQuery load below completes, and stays if it
            // fails.
            courseImage.setImageResource(R.drawable.class_default_bg);
            String courseImageUrl = Course.courseListArray.get(position).getImgWideUrl();
            // The time as a query value makes the URL differ on every call, so the image is
            // fetched anew instead of served from AQuery's cache under the plain URL.
            String courseImageUrlStamp = courseImageUrl+"?v="+System.currentTimeMillis();
            
            String filename = Course.courseListArray.get(position).getFilenameWide();
			
			aq = new AQuery(getActivity(),v);
			// A non-empty wide filename selects the wide image, otherwise the regular one. A file
			// cached under the plain URL is shown directly, scaled to a target width of 300,
			// unless the course is flagged for a photo update. A flagged or uncached image is
			// downloaded with the timestamped URL, kept out of the memory cache but saved to the
			// file cache.
			if(filename!=null && !filename.equals("")){
				Log.i("Course Image 05", filename);
				File cachedFile = aq.getCachedFile(courseImageUrl);
				if (cachedFile!=null){
					
					if(Course.courseListArray.get(position).getIsPhotoNeedUpdate()){
						aq.id(R.id.courseImage).image(courseImageUrlStamp, false, true);
						Log.i("Course Image 06", courseImageUrlStamp);
					}else{
						aq.id(R.id.courseImage).image(cachedFile, 300);
						Log.i("Course Image 07", courseImageUrl+"2");
					}
				}else{
					aq.id(R.id.courseImage).image(courseImageUrlStamp, false, true);
					Log.i("Course Image 08", courseImageUrl+"3");
				}
			}else{
				Log.i("Course Image 01", Course.courseListArray.get(position).getFilename());
				File cachedFile = aq.getCachedFile(Course.courseListArray.get(position).getImgUrl());
				if (cachedFile!=null){
					
					if(Course.courseListArray.get(position).getIsPhotoNeedUpdate()){
						aq.id(R.id.courseImage).image(Course.courseListArray.get(position).getImgUrl()+"?v="+System.currentTimeMillis(), false, true);
						Log.i("Course Image 02", Course.courseListArray.get(position).getImgUrl()+"1");
					}else{
						aq.id(R.id.courseImage).image(cachedFile, 300);
						Log.i("Course Image 03", Course.courseListArray.get(position).getImgUrl()+"2");
					}
				}else{
					aq.id(R.id.courseImage).image(Course.courseListArray.get(position).getImgUrl()+"?v="+System.currentTimeMillis(), false, true);
					Log.i("Course Image 04", Course.courseListArray.get(position).getImgUrl()+"3");
				}
			}
            // The category label comes from the org folder with the course's catId, in the
            // language of Member.locale. zh with HK or TW gives the traditional name, any other zh
            // the simplified one, each listed prefix its language, and anything else English. With
            // no such folder the label keeps its layout text.
            if(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()) != null){
            	if(Member.locale.contains("zh")){
            		if(Member.locale.contains("HK") || Member.locale.contains("TW")){
            			category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_tw());
            		}else{
            			category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_cn());
            		}
            	}else if(Member.locale.startsWith("th")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_th());
            	}else if(Member.locale.startsWith("ro")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_ro());
            	}else if(Member.locale.startsWith("es")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_es());
            	}else if(Member.locale.startsWith("pt")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_pt());
            	}else if(Member.locale.startsWith("de")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_de());
            	}else if(Member.locale.startsWith("fr")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_fr());
            	}else if(Member.locale.startsWith("it")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_it());
            	}else if(Member.locale.startsWith("cs")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_cs());
            	}else if(Member.locale.startsWith("sk")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_sk());
            	}else if(Member.locale.startsWith("hu")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_hu());
            	}else if(Member.locale.startsWith("ru")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_ru());
            	}else if(Member.locale.startsWith("lt")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_lt());
            	}else if(Member.locale.startsWith("lv")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_lv());
            	}else if(Member.locale.startsWith("vi")){
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_vi());
            	}else{
            		category.setText(Folder.orgFolder.get(Course.courseListArray.get(position).getCatId()).getName_en());
            	}
            }
            
            // The menu icon toggles between the side actions and the content.
            leftMenuImage.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					// If the actions are showing...
					if (IndexActivity.viewActionsContentView.isActionsShown()) {
						// Show the content
						IndexActivity.viewActionsContentView.showContent();
					} else {
						// Show the actions...
						IndexActivity.viewActionsContentView.showActions();
					}
				}
            	
            });
            // A catRGB such as ff8800 becomes "#ff8800"; a value parseColor cannot read throws,
            // and the catch keeps the layout colour so the rest of the page is still built.
            try{
            	courseTitleLL.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(position).getCatRGB()));
            }catch(Exception e){
            	e.printStackTrace();
            }
            // The organisation line is shown only for a non-null, non-empty name; otherwise it
            // keeps its layout visibility.
            if(Course.courseListArray.get(position).getOrgName()!=null&&!Course.courseListArray.get(position).getOrgName().equals("")){
            	organization.setText(Course.courseListArray.get(position).getOrgName());
            	organization.setVisibility(View.VISIBLE);
            }
			// A course without modules gets no adapter, so its list stays empty.
			if(Course.courseListArray.get(position).getModuleList().size()>0){
				moduleExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
					  @Override
					  public boolean onGroupClick(ExpandableListView parent, View v, int pos, long id) {
					    // Opening or closing a module releases the shared audio player; returning
					    // false lets the list expand or collapse as usual.
					    if (AudioPlayer.mediaPlayer != null){
							AudioPlayer.mediaPlayer.release();
							AudioPlayer.mediaPlayer = null;
						}
					    return false;
					  }
					});
				ModuleExpAdapter moduleAdapter = new ModuleExpAdapter(getActivity(), Course.courseListArray.get(position).getModuleList(), Course.courseListArray.get(position).getCatId(), moduleExpandableListView, courseFragment, position,mThreadHandler,mThread,flowerRL,mContainer);
				moduleExpandableListView.setAdapter(moduleAdapter);
			}
			try{
	            // Re-opens the module group that was open, only on the restored current page and
	            // only once, since the flag is cleared after use. The catch keeps a failing
	            // expandGroup from stopping the page build.
	            if(position==Course.currentCoursePage && valrilio.horizons.objects.Module.isGroupOpen==true){
	            	moduleExpandableListView.expandGroup(valrilio.horizons.objects.Module.currentModulePosition);
	            	valrilio.horizons.objects.Module.isGroupOpen=false;
	            }
			}catch(Exception e){
				e.printStackTrace();
			}
			
			try{
				moduleIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(position).getCatRGB()));
			}catch(Exception e){
				e.printStackTrace();
			}
			
			// A liked course shows its icon in the category colour, otherwise grey.
			if(Course.courseListArray.get(position).getIsLike()){
				try{
					courseIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(position).getCatRGB()));
				}catch(Exception e){
					e.printStackTrace();
				}
			}else{
				courseIcon.setBackgroundColor(Color.parseColor("#cccccc"));
			}
			// Only a bookmarked course changes the bookmark icon; otherwise the layout's default
			// stays.
			if(Course.courseListArray.get(position).getIsBookmarked()){
				favourIcon.setImageResource(R.drawable.bookmarkedicon);
				try{
					favourIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(position).getCatRGB()));
				}catch(Exception e){
					e.printStackTrace();
				}
			}
			
            try{
            	courseTitleWord.setTextColor(Color.parseColor("#" + Course.courseListArray.get(position).getCatRGB()));
            }catch(Exception e){
            	e.printStackTrace();
            }
			
            courseTitle.setText(Course.courseListArray.get(position).getName());
            courseDetail.setText(Course.courseListArray.get(position).getDescription());
            createDate.setText(Course.courseListArray.get(position).getPublishDateString());
            moduleCount.setText(Course.courseListArray.get(position).getModuleListSize()+"");
            String likeCountString;
            int likeCountNumber = Course.courseListArray.get(position).getLikeCount();
            final ImageView courseIconView = courseIcon;
            // Counts are shortened by integer division: 999 shows as 999, 2500 as 2k, 3400000 as
            // 3m.
            if(likeCountNumber<1000){
            	peopleCount.setText(Course.courseListArray.get(position).getLikeCount()+"");
            }else if(likeCountNumber>=1000 && likeCountNumber<1000000){
            	likeCountString = likeCountNumber/1000+"k";
            	peopleCount.setText(likeCountString);
            }else if(likeCountNumber>=1000000){
            	likeCountString = likeCountNumber/1000000+"m";
            	peopleCount.setText(likeCountString);
            }
            // The choice of like or unlike is read from the model, which only changes after the
            // server replies. The tap shows the new state at once and disables the icon until
            // mHandler re-enables it. The position is queued before the post, so the runnable's
            // poll finds it.
            likeCourse.setOnClickListener(new OnClickListener(){
				@Override
				public void onClick(View v) {
					tappedPositions.add(position);
					courseIconView.setEnabled(false);
					if(Course.courseListArray.get(position).getIsLike()){
						courseIconView.setBackgroundColor(Color.parseColor("#cccccc"));
						mThreadHandler.post(unlikeCourse);
					}else{
						try{
							courseIconView.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(position).getCatRGB()));
						}catch(Exception e){
							e.printStackTrace();
						}
						mThreadHandler.post(likeCourseR);
					}

				}
            	
            });
            final ImageView favourIconView = favourIcon;
            // Same pattern as the like tap: optimistic icon, queued position, then bookmark or
            // unbookmark on the worker depending on the model's current state.
            bookmarkFolder.setOnClickListener(new OnClickListener(){

				@Override
				public void onClick(View v) {
					tappedPositions.add(position);
					favourIconView.setEnabled(false);
					if(Course.courseListArray.get(position).getIsBookmarked()){
						favourIconView.setImageResource(R.drawable.bkicon_new);
						favourIconView.setBackgroundColor(Color.TRANSPARENT);
						mThreadHandler.post(unbookmarkCourse);
					}else{
						favourIconView.setImageResource(R.drawable.bookmarkedicon);
						try{
							favourIconView.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(position).getCatRGB()));
						}catch(Exception e){
							e.printStackTrace();
						}
						mThreadHandler.post(bookmarkCourse);
					}
					
				}
            	
            });
			container.addView(v);

			return v;
		}

 
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// A destroyed page's views leave the container, so mHandler's id lookups for that
			// position return null until the page is built again.
			container.removeView((View) object);
		}
		
		@Override
		public int getCount() {
			return Course.courseListArray.size();
		}
		
	

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}
		
		/**
		 * POSITION_NONE makes notifyDataSetChanged destroy and rebuild every page instead of
		 * keeping existing views.
		 */
		@Override
	    public int getItemPosition(Object object) {
	        return POSITION_NONE;
	    }
		
	}
	
	/**
	 * Runs on the worker: takes the oldest tapped position and posts the like for that course's
	 * cid with Member.param. On a "success" result it marks the course liked and raises its count
	 * by one before sending LIKE, so the handler reads the new values. Any other result or
	 * exception sends NOCHANGELIKE, and the icon is redrawn from the unchanged model.
	 */
	private Runnable likeCourseR = new Runnable(){

		@Override
		public void run() {
			final int currentPosition = tappedPositions.poll();
			JSONObject json = new JSONObject();

			String urlString = URLs.postCourse_likeURL(Course.courseListArray.get(currentPosition).getCid());
			try {
				json = getJSON.postJSONObject(getJSON.httpClient,urlString, Member.param);
				if(json.getString("result")
						.equals("success")) {
					Course.courseListArray.get(currentPosition).setIsLike(true);
					Course.courseListArray.get(currentPosition).setLikeCount(Course.courseListArray.get(currentPosition).getLikeCount()+1);
					mHandler.obtainMessage(LIKE, currentPosition, 0).sendToTarget();
				}else {
					mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			}
		}
		
	};
	
	/**
	 * Mirror of the like request: on success it clears the like and lowers the count by one before
	 * sending UNLIKE, otherwise NOCHANGELIKE.
	 */
	private Runnable unlikeCourse = new Runnable() {

		@Override
		public void run() {
			final int currentPosition = tappedPositions.poll();
			JSONObject json = new JSONObject();

			String urlString = URLs.postCourse_unlikeURL(Course.courseListArray.get(currentPosition).getCid());
			try {
				json = getJSON.postJSONObject(getJSON.httpClient,urlString, Member.param);
				if(json.getString("result")
						.equals("success")) {
					Course.courseListArray.get(currentPosition).setIsLike(false);
					Course.courseListArray.get(currentPosition).setLikeCount(Course.courseListArray.get(currentPosition).getLikeCount()-1);
					mHandler.obtainMessage(UNLIKE, currentPosition, 0).sendToTarget();
				}else {
					mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGELIKE, currentPosition, 0).sendToTarget();
			}
		}
		
	};
	
	/**
	 * Adds the course to the member's favourite folder, Folder.myFavourFolder. Only the course's
	 * bookmarked flag changes here; the shared lists are updated by mHandler on the UI thread.
	 */
	private Runnable bookmarkCourse = new Runnable(){

		@Override
		public void run() {
			final int currentPosition = tappedPositions.poll();
			JSONObject json = new JSONObject();
			Log.i("course cid", ""+Course.courseListArray.get(currentPosition).getCid());
			Log.i("favourite folder", ""+Folder.myFavourFolder);
			String urlString = URLs.postAddCourseToFavourURL(Course.courseListArray.get(currentPosition).getCid(),Folder.myFavourFolder);
			try {
				json = getJSON.postJSONObject(getJSON.httpClient,urlString, Member.param);
				if(json.getString("result")
						.equals("success")) {
					Course.courseListArray.get(currentPosition).setIsBookmarked(true);
					mHandler.obtainMessage(BOOKMARK, currentPosition, 0).sendToTarget();
				}else {
					mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			}
		}
		
	};
	
	/**
	 * Removes the course from the favourite folder; on success the bookmarked flag is cleared
	 * before UNBOOKMARK is sent, otherwise NOCHANGEBOOKMARK.
	 */
	private Runnable unbookmarkCourse = new Runnable() {

		@Override
		public void run() {
			final int currentPosition = tappedPositions.poll();
			JSONObject json = new JSONObject();

			String urlString = URLs.postDeleteCourseFromFavourURL(Course.courseListArray.get(currentPosition).getCid(),Folder.myFavourFolder);
			Log.i("current course", ""+Course.courseListArray.get(currentPosition).getCid());
			Log.i("favourite folder", ""+Folder.myFavourFolder);
			try {
				json = getJSON.postJSONObject(getJSON.httpClient,urlString, Member.param);
				String result = json.getString("result");
				Log.i("unbookmarked course result",result);
				if(result
						.equals("success")) {
					Course.courseListArray.get(currentPosition).setIsBookmarked(false);
					mHandler.obtainMessage(UNBOOKMARK, currentPosition, 0).sendToTarget();
				}else {
					mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
				}
			} catch (ClientProtocolException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (IOException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (JSONException e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			} catch (Exception e) {
				e.printStackTrace();
				mHandler.obtainMessage(NOCHANGEBOOKMARK, currentPosition, 0).sendToTarget();
			}
		}
		
	};
	
	// Updates the page at the request's position (arg1) once a like/bookmark request has finished
	private Handler mHandler = new Handler() {
		// Built without a looper argument, the handler runs on the looper of the thread that
		// creates the fragment, so all view changes and shared list updates below happen there and
		// not on the worker.
		@Override
		public void handleMessage(Message msg) {
			// arg1 carries the page position the request was made for; what selects the reply
			// kind.
			final int currentPosition = msg.arg1;
			// Views are looked up by position-based id in this fragment's pager, which is still held
			// when Back has taken the fragment from its activity. A page the pager has destroyed since
			// is not found; it is built again from the model when shown, so only the model changes.
			final ImageView likeIcon = (ImageView)mContainer.findViewById(currentPosition+courseIconIdHead);
			final ImageView bookmarkIcon = (ImageView)mContainer.findViewById(currentPosition+favourIconIdHead);
			final TextView countView = (TextView)mContainer.findViewById(currentPosition+peopleCountIdHead);
			String countNumber;
			switch(msg.what){
				case LIKE:
					if(likeIcon!=null){
						likeIcon.setEnabled(true);
						try{
							likeIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(currentPosition).getCatRGB()));
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					// The full course list is looked up by cid, not by page position, so it gets
					// the same like state as the page model.
					Course.fullCourseListArray.get(Course.courseListArray.get(currentPosition).getCid()).setIsLike(true);
					Member.likedCourses.add(Course.courseListArray.get(currentPosition).getCid());
					int likeCountNumberLike = Course.courseListArray.get(currentPosition).getLikeCount();
					// The three ranges cover every int, so the last branch only makes countNumber
					// assigned on every path; 1000 shows as 1k, as on the page.
					if(likeCountNumberLike<1000){
						countNumber = ""+likeCountNumberLike;
						
					}else if(likeCountNumberLike>=1000 && likeCountNumberLike<1000000){
						countNumber = (likeCountNumberLike/1000)+"k";
						
					}else if(likeCountNumberLike>=1000000){
						countNumber = (likeCountNumberLike/1000000)+"m";
						
					}else{
						countNumber = "";
					}
					// With the page not built, only the model holds the new count, and the page
					// shows it when rebuilt.
					if(countView!=null)
						countView.setText(countNumber);
					break;
				case UNLIKE:
					if(likeIcon!=null){
						likeIcon.setEnabled(true);
						likeIcon.setBackgroundColor(Color.parseColor("#cccccc"));
					}
					Course.fullCourseListArray.get(Course.courseListArray.get(currentPosition).getCid()).setIsLike(false);
					// Takes the course's cid out of the member's liked courses.
					for(int i=0; i<Member.likedCourses.size(); i++){
						if(Member.likedCourses.get(i)==Course.courseListArray.get(currentPosition).getCid())
							Member.likedCourses.remove(i);
					}
					int likeCountNumberUnlike = Course.courseListArray.get(currentPosition).getLikeCount();
					if(likeCountNumberUnlike<1000){
						countNumber = ""+likeCountNumberUnlike;
						
					}else if(likeCountNumberUnlike>=1000 && likeCountNumberUnlike<1000000){
						countNumber = (likeCountNumberUnlike/1000)+"k";
						
					}else if(likeCountNumberUnlike>=1000000){
						countNumber = (likeCountNumberUnlike/1000000)+"m";
						
					}else{
						countNumber = "";
					}
					if(countView!=null)
						countView.setText(countNumber);
					break;
				case NOCHANGELIKE:
					if(likeIcon==null)
						break;
					likeIcon.setEnabled(true);
					// Redraws the icon from the model to undo the tap-time change; a failed like
					// turns a category-coloured icon back to grey.
					if(Course.courseListArray.get(currentPosition).getIsLike()){
						try{
							likeIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(currentPosition).getCatRGB()));
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						likeIcon.setBackgroundColor(Color.parseColor("#cccccc"));
					}
					break;
				case BOOKMARK:
					// Logs the bookmark with the course cid, using the container's context.
					Logs.addToLogs(Logs.BOOKMARK_COURSE, Course.courseListArray.get(currentPosition).getCid()+"", mContainer.getContext());
					if(bookmarkIcon!=null){
						bookmarkIcon.setEnabled(true);
						bookmarkIcon.setImageResource(R.drawable.bookmarkedicon);
						try{
							bookmarkIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(currentPosition).getCatRGB()));
						}catch(Exception e){
							e.printStackTrace();
						}
					}
					Course.fullCourseListArray.get(Course.courseListArray.get(currentPosition).getCid()).setIsBookmarked(true);
					// The newest bookmark goes to the front of the member's list.
					Member.bookmarkedCourses.add(0,Course.courseListArray.get(currentPosition).getCid());
					// The favourite folder's entry in IndexFolder gains the cid, and its size
					// grows by one to stay in step with its children.
					for(int y=0; y<Folder.IndexFolder.size(); y++){
						if(Folder.IndexFolder.get(y).getFolderId()==Folder.myFavourFolder){
							Folder.IndexFolder.get(y).getChildCourses().add(Course.courseListArray.get(currentPosition).getCid());
							Folder.IndexFolder.get(y).setSize(Folder.IndexFolder.get(y).getSize()+1);
						}
					}
					Log.i("Folder CurrentId", ""+Folder.currentFolderId);
					// While the favourites folder is the one open, a position an earlier
					// unbookmark had marked for removal is taken off the list, so unbookmark
					// followed by bookmark cancels out there.
					if(Folder.currentFolderId == Folder.myFavourFolder){
						for(int ind=0; ind<Course.deleteCourseList.size(); ind++){
							if(Course.deleteCourseList.get(ind)==currentPosition ){
								Course.deleteCourseList.remove(ind);
							}
						}
					}
					
					break;
				case UNBOOKMARK:
					Logs.addToLogs(Logs.UNBOOKMARK_COURSE, Course.courseListArray.get(currentPosition).getCid()+"", mContainer.getContext());
					if(bookmarkIcon!=null){
						bookmarkIcon.setEnabled(true);
						bookmarkIcon.setImageResource(R.drawable.bkicon_new);
						bookmarkIcon.setBackgroundColor(Color.TRANSPARENT);
					}
					Log.i("current position", ""+currentPosition);
					Log.i("current Folder id and my fav folder id", Folder.currentFolderId+" & "+Folder.myFavourFolder);
					Course.fullCourseListArray.get(Course.courseListArray.get(currentPosition).getCid()).setIsBookmarked(false);
					// Takes the cid out of the favourite folder's children and lowers its size for
					// each removal, never below zero.
					for(int y=0; y<Folder.IndexFolder.size(); y++){
						if(Folder.IndexFolder.get(y).getFolderId()==Folder.myFavourFolder){
							for(int ind=0; ind<Folder.IndexFolder.get(y).getChildCourses().size(); ind++){
								// intValue makes this a value comparison
								// with the cid.
								if(Folder.IndexFolder.get(y).getChildCourses().get(ind).intValue()==Course.courseListArray.get(currentPosition).getCid()){
									Folder.IndexFolder.get(y).getChildCourses().remove(ind);
									if(Folder.IndexFolder.get(y).getSize()>0){
										Folder.IndexFolder.get(y).setSize(Folder.IndexFolder.get(y).getSize()-1);
									}
								}
							}
						}
					}
					// Takes the cid out of the member's bookmarked courses.
					for(int i=0; i<Member.bookmarkedCourses.size(); i++){
						if(Member.bookmarkedCourses.get(i)==Course.courseListArray.get(currentPosition).getCid())
							Member.bookmarkedCourses.remove(i);
					}
					Log.i("Folder CurrentId", ""+Folder.currentFolderId);
					// Only while the favourites folder is open is the page position marked for
					// removal; a later BOOKMARK for it removes the mark.
					if(Folder.currentFolderId == Folder.myFavourFolder){
						Course.deleteCourseList.add(currentPosition);
					}
					
					break;
				case NOCHANGEBOOKMARK:
					if(bookmarkIcon==null)
						break;
					bookmarkIcon.setEnabled(true);
					// Redraws from the model: a failed bookmark shows the plain icon again, a
					// failed unbookmark the coloured one.
					if(Course.courseListArray.get(currentPosition).getIsBookmarked()){
						bookmarkIcon.setImageResource(R.drawable.bookmarkedicon);
						try{
							bookmarkIcon.setBackgroundColor(Color.parseColor("#" + Course.courseListArray.get(currentPosition).getCatRGB()));
						}catch(Exception e){
							e.printStackTrace();
						}
					}else{
						bookmarkIcon.setImageResource(R.drawable.bkicon_new);
						bookmarkIcon.setBackgroundColor(Color.TRANSPARENT);
					}
					break;
			}
		}

	};
	
	/**
	 * Fetches one count for a module in the background and shows it in a text view. The view is
	 * held weakly, so the task does not keep it alive.
	 */
	private class PostEnrollCount extends AsyncTask<Integer, Void, Integer> {
		private final WeakReference<TextView> textViewReference;
		public PostEnrollCount(TextView count) {
			textViewReference = new WeakReference<TextView>(count);
		}
		@Override
		protected Integer doInBackground(Integer... params) {
			JSONObject json = new JSONObject();
			// Expects three values in order: module id, a flag, and the course position whose
			// model receives the count.
			int moduleId = params[0];
			int enrollFlag = params[1];
			int childPosition = params[2];
			String urlString = URLs.postModuleListURL(moduleId);
			Integer enrollCount = null;
			try {
				json = getJSON.postJSONObject(urlString, Member.param);
				Log.i("moduleList", urlString);
				if(json!=null){
					String result = json.getString("result");
					// Flag 0 reads enrollCount and flag 1 reads bookmarkCount, each stored on the
					// course. Any other flag, a non-success result, a null reply or an exception
					// leaves the result null.
					if(result.equals("success") && enrollFlag==0){
						enrollCount = json.getInt("enrollCount");
						Course.courseListArray.get(childPosition).setEnrollCount(enrollCount);
					}else if(result.equals("success") && enrollFlag==1){
						enrollCount = json.getInt("bookmarkCount");
						Course.courseListArray.get(childPosition).setBookmarkCount(enrollCount);
					}
				}
	
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return enrollCount;
		}
		
		@Override
		protected void onPostExecute(Integer enrollCount) {
			// Runs on the UI thread; a null count leaves the text unchanged, and so does a view
			// that has been collected.
			if (textViewReference != null &&  enrollCount!=null) {
				TextView t = textViewReference.get();
				if(t!=null){
					t.setText(""+enrollCount);
					Log.i("Have Number", ""+enrollCount);
				}else{
					Log.i("No Number", "No number");
				}
			}
		}
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		final Activity activity = getActivity();
		// Only when the activity is the root of its task does AQuery clean its file cache, and it
		// does so in the background.
		if (activity.isTaskRoot()) {
			AQUtility.cleanCacheAsync(activity);
		}
	}

}
