/*
 * Shows the course list screen. When its view is built, it applies the saved "current_locale"
 * preference to the app resources. It then fills a DragSortListView from the static
 * Course.courseListArray, with one extra row at position 0 whose menu image toggles the side
 * actions panel. Tapping a course row stores its index in Course.currentCoursePage, logs the view
 * and swaps a CourseFragment into the content container. The drop and remove listeners edit that
 * same static list and refresh the adapter. A background HandlerThread is started with each view
 * and quit in onDestroyView.
 */
package valrilio.horizons;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.androidquery.AQuery;
import com.androidquery.util.AQUtility;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.util.Locale;

import org.json.JSONObject;

import valrilio.horizons.functions.ColorManager;
import valrilio.horizons.objects.Background;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.Screen;

public class InviFragment extends Fragment {

	/**
	 * Reassigned in getView for each course row, so after the list has drawn, this points at the
	 * last built row rather than the fragment root.
	 */
	private AQuery aq;
	private JSONObject jsonObject1 = new JSONObject();
	private Dialog daloading;
	private int folderId=0;
	DragSortListView listView;
	private HandlerThread mThread;
	private Handler mThreadHandler;
	private final int GOTOCOURSE=999123;
	private final int STAY=999887;
	
	



	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
	    Resources res = getResources();
	    DisplayMetrics dm = res.getDisplayMetrics();
	    android.content.res.Configuration conf = res.getConfiguration();
	    SharedPreferences sp = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		String locale = sp.getString("current_locale", "");
		Log.i("locale", locale);
		// The two Chinese variants need an exact match, and every other language matches by
		// prefix, so "pt_BR" resolves to the pt locale. An empty or unlisted value such as "zh_HK"
		// falls back to US English.
		if (locale.equals("zh_TW")) {
			conf.locale = Locale.TRADITIONAL_CHINESE;
		} else if (locale.equals("zh_CN")) {
			conf.locale = Locale.SIMPLIFIED_CHINESE;
		} else if (locale.startsWith("th")) {
			conf.locale = new Locale("th","th", "TH");
		} else if(locale.startsWith("ro")) {
			conf.locale= new Locale("ro", "ro", "RO");
		} else if(locale.startsWith("es")) {
			conf.locale= new Locale("es", "es", "ES");
		} else if(locale.startsWith("pt")) {
			conf.locale= new Locale("pt", "pt", "PT");
		} else if(locale.startsWith("de")) {
			conf.locale= new Locale("de", "de", "DE");
		} else if(locale.startsWith("fr")) {
			conf.locale= new Locale("fr", "fr", "FR");
		} else if(locale.startsWith("it")) {
			conf.locale= new Locale("it", "it", "IT");
		} else if(locale.startsWith("cs")) {
			conf.locale= new Locale("cs", "cs", "CS");
		} else if(locale.startsWith("sk")) {
			conf.locale= new Locale("sk", "sk", "SK");
		} else if(locale.startsWith("hu")) {
			conf.locale= new Locale("hu", "hu", "HU");
		} else if(locale.startsWith("ru")) {
			conf.locale= new Locale("ru", "ru", "RU");
		} else if(locale.startsWith("lt")) {
			conf.locale= new Locale("lt", "lt", "LT");
		} else if(locale.startsWith("lv")) {
			conf.locale= new Locale("lv", "lv", "LV");
		} else if(locale.startsWith("vi")) {
			conf.locale= new Locale("vi", "vi", "VI");
		} else {
			conf.locale = Locale.US;
		}
	    // This runs before the layout is inflated below, so string resources in that layout
	    // resolve in the chosen language.
	    res.updateConfiguration(conf, dm);// 语言更改后，更新界面显示
	    mThread=new HandlerThread("name");
	    mThread.start();
	    
	    // The handler is bound to the worker's looper, so anything posted to it runs off the UI
	    // thread. getLooper returns null if the thread was never started, which is why start()
	    // comes first.
	    mThreadHandler=new Handler(mThread.getLooper());

		// Records this screen as current in the shared PageControl state before the view is built.
		PageControl.setCurrentPage(PageControl.INVI_PAGE);
		View v = inflater.inflate(R.layout.inviview, container, false);
		// Sets swiping type 1 on the shared actions/content view, while the language screen sets
		// 0.
		IndexActivity.viewActionsContentView.setSwipingType(1);
			
		aq = new AQuery(getActivity(), v);
		aq.id(R.id.inviRelative).background(Background.bgId);
		listView=(DragSortListView)v.findViewById(R.id.dragSortListView1);

		createList(listView);
		return v;
	}
	/**
	 * Sort, remove and drag are all switched off here. The rrl drag handle and the long-press
	 * start mode only matter if dragging is enabled later.
	 */
	private void createList(DragSortListView listView)
	{
		DragSortController controller = new DragSortController(listView);
		controller.setDragHandleId(R.id.rrl);
		controller.setRemoveEnabled(false);
		controller.setSortEnabled(false);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);

		listView.setDrawingCacheEnabled(true);
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);
		listView.setDragEnabled(false);
		listView.setDropListener(onDrop);
		listView.setRemoveListener(onRemove);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// position 0 is the top menu cell
				if (position>=1) {
					// Adapter positions are shifted by one for the header row, so tapping position
					// 3 selects courseListArray index 2.
					Course.currentCoursePage=position-1;
					Logs.addToLogs(Logs.VIEW_COURSE_FROM_COURSE_LIST, Course.courseListArray.get(Course.currentCoursePage).getCid()+"", getActivity());
					PageControl.setPreviousPage(PageControl.INVI_PAGE);					
					CourseFragment cf=new CourseFragment();
					FragmentTransaction transaction = getFragmentManager().beginTransaction();
					transaction.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left);
					// The transaction replaces the content container and adds itself to the back
					// stack, so Back returns to this list.
					transaction.replace(R.id.content, cf);
					transaction.addToBackStack(null);
					transaction.commit();
				}
	
			}
		});
		

		listView.setAdapter(ba);
		// Course c sits at adapter position c+1, so selecting c-3 places it four rows below the
		// first visible one. For example, course 5 gives selection 2 with the course at position
		// 6.
		listView.setSelection(Course.currentCoursePage-3);
	}
	
	/**
	 * Draws a filled red circle of radius 75 px centred at (75, 75).
	 */
	public class SampleView extends View {
		public SampleView(Context context) {
			super(context);
		}
		@Override
		protected void onDraw(Canvas canvas) {
			Paint p=new Paint();
			p.setColor(0XFFFF0000);
			canvas.drawCircle(75, 75, 75, p);
		}

	}

	
	/**
	 * The count is the course count plus one header row. getItem returns null and every id is 0,
	 * so click handling relies on position alone. convertView is ignored, and each call inflates a
	 * new row.
	 */
	public BaseAdapter ba=new BaseAdapter(){

		@Override
		public int getCount() {
			return Course.courseListArray.size()+1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			// The header row's menu image toggles the side panel between actions and content.
			if (position==0) {
				View v = getActivity().getLayoutInflater().inflate(R.layout.folder_top_menu_cell, parent, false);
				ImageView im=(ImageView)v.findViewById(R.id.leftmenuimage);
				im.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (IndexActivity.viewActionsContentView.isActionsShown()) {
							IndexActivity.viewActionsContentView.showContent(); 
						}else {
							IndexActivity.viewActionsContentView.showActions(); 
						}
					}
				});
				return v;	
			}else {
				View v = getActivity().getLayoutInflater().inflate(R.layout.inviview_cell, parent, false);
				LinearLayout ll=(LinearLayout)v.findViewById(R.id.rrl);
				ll.setBackgroundResource(R.drawable.listview_bg);
				aq = new AQuery(getActivity(), v);
				aq.id(R.id.courseTitle).text(Course.courseListArray.get(position-1).getName());
				// getCatRGB is prefixed with "#" before parsing. A malformed value makes
				// parseColor throw, and the catch lets the row still render without a bar colour.
				try{
					aq.id(R.id.inviBlockRightBar).backgroundColor(Color.parseColor("#"+Course.courseListArray.get(position-1).getCatRGB()));
				}catch(Exception e)
				{
					e.printStackTrace();
				}
				int catId=Course.courseListArray.get(position-1).getCatId();



				aq.id(R.id.modulenumber).text(Course.courseListArray.get(position-1).getModuleListSize()+"");
				aq.id(R.id.peoplecount).text(Course.courseListArray.get(position-1).getLikeCount()+"");
				// The dot size is bucketed by screen width: below 300 gives 10, 300–479 gives 18,
				// 480–719 gives 20, and 720 or more gives 25. A 540-wide screen gets 20.
				int r;
				if (Screen.width < 300)
				{
					r = 10;
				}
				else
				{
					if (Screen.width >= 300 && Screen.width < 480)
					{
						r = 18;
					}
					else
					{
						if (Screen.width >= 480 && Screen.width < 720)
						{
							r = 20;
						}
						else
						{
							if (Screen.width >= 720)
							{
								r = 25;
							}
							else
							{
								r = 0;
							}
						}
					}
				}
					
				// Appends one coloured dot per module to the colorball layout. Each dot is an r×r
				// bitmap with a filled circle of radius r/2 at its centre, and with r=25 integer
				// division gives centre (12, 12) and radius 12.
				for(int i=0;i<Course.courseListArray.get(position-1).getModuleList().size();i++)
				{
					LinearLayout ballLL=(LinearLayout)v.findViewById(R.id.colorball);
					FrameLayout f=new FrameLayout(getActivity());
					FrameLayout.LayoutParams l=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER_VERTICAL);
					f.setLayoutParams(l);
					// The same params object l is shared by the frame and the image, so this right
					// margin of 5 applies to both.
					l.setMargins(0, 0, 5, 0);
					ImageView img=new ImageView(getActivity());
					img.setLayoutParams(l);
					Bitmap bitmap =Bitmap.createBitmap(r, r, Bitmap.Config.ARGB_8888);// creating new bitmap object
					Canvas canvas = new Canvas(bitmap);
					img.setImageBitmap(bitmap);
					Paint Ppaint = new Paint();// first creating paint object

					// ColorManager.getResultColor maps the module score to a colour string, which
					// is then parsed into the paint colour.
					Ppaint.setColor(Color.parseColor(ColorManager.getResultColor(Double.valueOf(Course.courseListArray.get(position-1).getModuleList().get(i).getModuleScore()))));
					Ppaint.setStyle(Paint.Style.FILL);
					Ppaint.setAntiAlias(true);
					canvas.drawCircle(r/2, r/2, r/2, Ppaint);
					f.addView(img);
					ballLL.addView(f);	

				}

				return v;
			}
		}

	};
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Stops the worker looper started in onCreateView; each new view creation starts a fresh
		// thread.
		mThread.quit();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The AQuery cache is cleaned only when the hosting activity is the root of its task.
		if(getActivity().isTaskRoot())
		AQUtility.cleanCacheAsync(getActivity());
	}
	
	/**
	 * Moves the course at index from to index to, shifting the courses in between. For example, a
	 * drop from 2 to 0 puts the third course first. A drop in place is skipped, so the adapter is
	 * not refreshed.
	 */
	private DragSortListView.DropListener onDrop = new DragSortListView.DropListener() {
		@Override
		public void drop(int from, int to) {
			if (from != to) {
				Course item = Course.courseListArray.get(from);
				Course.courseListArray.remove(from);
				Course.courseListArray.add(to, item);
				ba.notifyDataSetChanged();
			}
		}
	};

	/**
	 * Deletes the course at index which from the shared list and redraws the rows.
	 */
	private DragSortListView.RemoveListener onRemove = new DragSortListView.RemoveListener() {
		@Override
		public void remove(int which) {
			Course.courseListArray.remove(which);
			ba.notifyDataSetChanged();
		}
	};
	
}
