/*
 * Shows one level of a folder tree, or a list of workshops handed in through the fragment
 * arguments, as a drag-sortable list whose first row is a menu cell. onCreateView copies pending
 * UpdateUtil results into the static stores on Bookmark, Course, Folder and Member. It applies the
 * saved locale and then fills Folder.tempFolder, which the adapter, the click handler and the drop
 * listener all index with the row position minus one. Folder clicks post getFolderStructure, and
 * workshop code submissions post getWorkshopExamQuestion, to a background HandlerThread. Those
 * runnables fill static lists and send a message code to mHandler, which swaps fragments or closes
 * dialogs on the handler's thread. onResume on page 0 posts checkVersion, which can raise an
 * update dialog that cannot be cancelled.
 */
package valrilio.horizons;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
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
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.androidquery.AQuery;
import com.mobeta.android.dslv.DragSortController;
import com.mobeta.android.dslv.DragSortListView;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import valrilio.horizons.functions.GetQuestionAction;
import valrilio.horizons.functions.getJSON;
import valrilio.horizons.objects.Background;
import valrilio.horizons.objects.Bookmark;
import valrilio.horizons.objects.Course;
import valrilio.horizons.objects.Folder;
import valrilio.horizons.objects.FolderOrder;
import valrilio.horizons.objects.Logs;
import valrilio.horizons.objects.Member;
import valrilio.horizons.objects.PageControl;
import valrilio.horizons.objects.URLs;
import valrilio.horizons.objects.Workshop;
import valrilio.horizons.utils.UpdateUtil;

public class IndexFragment extends Fragment{

	private DragSortListView listView;
	private AQuery aq;
	/**
	 * Id of the folder the user last clicked. The click handler writes this field before posting
	 * getFolderStructure, so the runnable reads the clicked row's folder.
	 */
	private int folderId = 0;
	/**
	 * Index of the clicked folder in Folder.tempFolder, equal to the list position minus one.
	 * getFolderStructure reads it on the worker thread.
	 */
	private int folderListPosition = 0;

	/**
	 * Message codes for mHandler. Each value selects one case in handleMessage; only their
	 * distinctness matters.
	 */
	final private int GOTOCOURSE = 999123;
	final private int STAY = 999887;
	final private int GOTOSUBFOLDER = 998897;

	final private int GOTOWORKSHOPDETAILPAGE = 998877;
	final private int GOTOINVI = 987880;
	final private int NOCONNECTION = 987881;
	/**
	 * Type letter of the last clicked folder. "A" and "C" lead to a course list and "B" to child
	 * folders; getFolderStructure branches on it.
	 */
	private String folderType = "";

	/**
	 * Rows gathered for the current mode before the size filter copies them into the static
	 * Folder.tempFolder.
	 */
	private ArrayList<Folder> tempFolder = new ArrayList<Folder>();

	/**
	 * Contain workshop ID list in order.
	 */
	private ArrayList<String> workshopsIdArrayList;
	/**
	 * Contain workshop title list in order.
	 */
	private ArrayList<String> workshopsTitleArrayList;
	/**
	 * Workshops information from the fragment arguments. Key: workshop ID, Value: workshop title.
	 */
	private HashMap<Integer, String> workshops;
	/**
	 * Workshops information sorted by workshop ID. Key: workshop ID, Value: workshop title.
	 */
	private Map<Integer, String> workshopTreeMap;

	/**
	 * Worker looper that runs the posted runnables one at a time in posting order. It is created
	 * in onCreateView, which the fragment lifecycle runs before onResume posts to it.
	 */
	private HandlerThread mThread;
	private Handler mThreadHandler;
	/**
	 * Each place that shows a new dialog first dismisses the one held in the same field, so at
	 * most one instance per field stays referenced. daloading is the non-cancelable loading
	 * spinner that a later mHandler message closes.
	 */
	private Dialog daloading,danoconnection,daworkshop;
	/**
	 * Resources taken after the locale update, so strings the worker runnables fetch for toasts
	 * come out in the chosen language.
	 */
	private Resources r;
	/**
	 * Saved "current_locale" preference. It picks both the Configuration locale and which
	 * localized folder name getView shows.
	 */
	private String locale_string = "";
	public static int isGoogleServiceAvaliable;
	public static boolean needupdate = false;
	private ArrayList<String> features = new ArrayList<String>();

	/**
	 * Sets up the screen in a fixed order. Pending updates are merged into the static stores
	 * before the mode branch reads Folder.IndexFolder or Folder.subFolder. Folder.tempFolder is
	 * filled before createList attaches the adapter that reads it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.folderfirst, container, false);
		((TextView) rootView.findViewById(R.id.tv_no_workshop)).setVisibility(View.GONE);

		Resources resources = getResources();		
		// The private "ValriLio" preferences supply the locale here and the stored user JSON in
		// the course-update step.
		SharedPreferences pref = getActivity().getSharedPreferences("ValriLio", Context.MODE_PRIVATE);
		locale_string = pref.getString("current_locale", "");
		Log.i("locale", locale_string);

		Bundle getWorkshop;
		// The presence of the "workshopsInfo" key switches this screen into workshop mode. Any
		// other arguments, or none, leave it in folder mode.
		getWorkshop = this.getArguments();

		workshops = new HashMap<Integer, String>();
		workshopsIdArrayList = new ArrayList<String>();
		workshopsTitleArrayList = new ArrayList<String>();

		// There are three outcomes. A non-empty workshop map fills the parallel id and title
		// lists. An empty map shows tv_no_workshop. A missing key or bundle sets all four workshop
		// fields to null, which getCount and getView read as folder mode.
		if (getWorkshop != null) {
			if(getWorkshop.containsKey("workshopsInfo")){
				Folder.isWorkshop = true;
				// Unchecked cast, so the serialized value must have been put in as a
				// HashMap<Integer, String>.
				workshops = (HashMap<Integer, String>) getWorkshop.getSerializable("workshopsInfo");
				if(workshops.size() > 0){
					// The TreeMap orders entries by ascending ID, so the two lists stay parallel
					// and sorted. For example, {7:"B", 3:"A"} gives ids ["3","7"] and titles
					// ["A","B"]. Row 1 then shows "A" and submits wid 3.
					workshopTreeMap = new TreeMap<Integer, String>(workshops);
					Iterator<Integer> iterator = workshopTreeMap.keySet().iterator();
					while(iterator.hasNext()){
						Integer workshopID = iterator.next();
						workshopsIdArrayList.add(workshopID.toString());
						workshopsTitleArrayList.add(workshopTreeMap.get(workshopID));
					}
					((TextView) rootView.findViewById(R.id.tv_no_workshop)).setVisibility(View.GONE);
					Log.e("fast check 007", "workshops.size() > 0.");
				}
				else{
					((TextView) rootView.findViewById(R.id.tv_no_workshop)).setVisibility(View.VISIBLE);
					Log.e("fast check 003", "in workshop page; no workshops.");
				}
			}
			else{
				// Null, rather than an empty map, is what tells the adapter to draw folders
				// instead of workshops.
				workshops = null;
				workshopsIdArrayList = null;
				workshopsTitleArrayList = null;
				workshopTreeMap = null;
				Log.e("fast check 006", "no workshopsInfo in bundle. workshops all set to null.");
			}
		}
		else{
			workshops = null;
			workshopsIdArrayList = null;
			workshopsTitleArrayList = null;
			workshopTreeMap = null;
			Log.e("fast check 005", "no bundle in index fragment. workshops all set to null.");
		}


		// Each update block copies data fetched by UpdateUtil into the static stores and then
		// clears its own flag, so the copy runs once per update.
		if(UpdateUtil.isUpdateBookmarkUpdateDate){			
			Log.i("IndexFragment","Bookmark need update");
			Bookmark.allBookmarkTid = UpdateUtil.updatedtid;
			Bookmark.allBookmarkTag =UpdateUtil.updatedtag;
			Bookmark.AllBookmark=UpdateUtil.updatedAllTag;
			UpdateUtil.isUpdateBookmarkUpdateDate = false;
		}

		if(UpdateUtil.isUpdateCourseUpdateDate){			
			Log.i("IndexFragment","Course need update");
			// The new course list replaces the full one, and then the stored user JSON is
			// reapplied. If that stored string does not parse, an empty JSONObject is passed on
			// instead.
			Course.fullCourseListArray = UpdateUtil.updatedCourse;
			
			String Jsonstorage = pref.getString("UserJsonStorage", "");
			JSONObject data = new JSONObject();
			try {
				data = new JSONObject(Jsonstorage);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			UpdateUtil.putJsontoUserObject(data);

			ba.notifyDataSetChanged();
			UpdateUtil.isUpdateCourseUpdateDate = false;
		}

		if(UpdateUtil.isUpdateFolderUpdateDate){
			Log.i("IndexFragment","Folder need update");
			// Rebuilds Folder.IndexFolder. First come the children of the root entry, each looked
			// up in Folder.orgFolder by its child value, then the user's own folders, with any
			// folder whose id is 1 moved to the front. For example, root children [5, 9] plus user
			// folders with ids 1 and 4 give [1, 5, 9, 4], with the user folders in the map's
			// iteration order.
			Folder.orgFolder = UpdateUtil.updatedFolder;

			ArrayList<Folder> tempList = new ArrayList<Folder>();

			// The guard covers a null store, a null root entry and a null child list. In each case
			// only the user folders end up in the list.
			if(Folder.orgFolder!=null&&Folder.orgFolder.get(0)!=null&&Folder.orgFolder.get(0).getChildFolders()!=null){
				Log.i("ChildFolder size", ""+Folder.orgFolder.get(0).getChildFolders().size());
				for(int i=0;i<Folder.orgFolder.get(0).getChildFolders().size();i++){
					tempList.add(Folder.orgFolder.get(Folder.orgFolder.get(0).getChildFolders().get(i)));
				}
			}else{
				Log.i("ChildFolder size", "Folder.orgFolder.get(0).getChildFolders() null");
			}

			Log.i("Member.userIndexFolders", "size: "+Member.userIndexFolders.size());
			for (Folder f :Member.userIndexFolders.values()) {

				if(f.getFolderId()==1){
					Log.i("Folder size in Auth", ""+f.getSize());
					tempList.add(0,f);
				}else{
					Log.i("Folder size in Auth", f.getSize()+" & "+ f.getName());
					tempList.add(f);
				}
			}

			Folder.IndexFolder = tempList;
			try {
				// When FolderOrder.getFolderOrder returns true, the list is replaced by
				// FolderOrder.reOrderIndexArray for folder 0. A JSONException leaves the order
				// built above.
				boolean setfolderOrder = FolderOrder.getFolderOrder(getActivity());
				if(setfolderOrder){
					ArrayList<Folder> reOrderarray= new ArrayList<Folder>();
					reOrderarray = FolderOrder.reOrderIndexArray(0,Folder.IndexFolder);
					Folder.IndexFolder = reOrderarray;				
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			
			ba.notifyDataSetChanged();
		}

		// A like-count update only clears its flag here.
		if(UpdateUtil.isUpdateLikeCountUpdateDate){
			Log.i("IndexFragment","Like Count need update");
			UpdateUtil.isUpdateLikeCountUpdateDate = false;
		}

		// Moves the temporary member data into Member and then clears the flag.
		if(UpdateUtil.isUpdateUserUpdateDate){
			Log.i("IndexFragment", "User need update");
			UpdateUtil.putTmpMemberToMember();
			UpdateUtil.isUpdateUserUpdateDate=false;
		}



		// Maps the saved string to a Locale. zh_TW and zh_CN must match exactly, the other
		// languages match on their two-letter prefix, and anything else falls back to Locale.US.
		// For example, "de_AT" matches the "de" branch. The same branch order appears in getView's
		// name selection, and the two chains must stay in step.
		DisplayMetrics dm = resources.getDisplayMetrics();
		Configuration config = resources.getConfiguration();
		if(locale_string.equals("zh_TW")){
			config.locale = Locale.TRADITIONAL_CHINESE;
		}else if(locale_string.equals("zh_CN")){
			config.locale = Locale.SIMPLIFIED_CHINESE;
		}else if(locale_string.startsWith("ro")){
			config.locale = new Locale("ro","ro","RO");
		}else if(locale_string.startsWith("th")){
			config.locale = new Locale("th","th","TH");
		}else if(locale_string.startsWith("es")){
			config.locale = new Locale("es","es","ES");
		}else if(locale_string.startsWith("pt")){
			config.locale = new Locale("pt","pt","PT");
		}else if(locale_string.startsWith("de")){
			config.locale = new Locale("de","de","DE");
		}else if(locale_string.startsWith("fr")){
			config.locale = new Locale("fr","fr","FR");
		}else if(locale_string.startsWith("it")){
			config.locale = new Locale("it","it","IT");
		}else if(locale_string.startsWith("cs")){
			config.locale = new Locale("cs","cs","CS");
		}else if(locale_string.startsWith("sk")){
			config.locale = new Locale("sk","sk","SK");
		}else if(locale_string.startsWith("hu")){
			config.locale = new Locale("hu","hu","HU");
		}else if(locale_string.startsWith("ru")){
			config.locale = new Locale("ru","ru","RU");
		}else if(locale_string.startsWith("lt")){
			config.locale = new Locale("lt","lt","LT");
		}else if(locale_string.startsWith("lv")){
			config.locale = new Locale("lv","lv","LV");
		}else if(locale_string.startsWith("vi")){
			config.locale = new Locale("vi","vi","VI");
		}else{
			config.locale = Locale.US;
		}
		// Writing the locale into these Resources makes strings loaded afterwards through them
		// follow the chosen language. r is read after this line for that reason.
		resources.updateConfiguration(config, dm);
		r = getActivity().getResources();

		// A new HandlerThread is started for each onCreateView, and mThreadHandler queues work
		// onto its looper.
		mThread = new HandlerThread("name");
		mThread.start();
		mThreadHandler = new Handler(mThread.getLooper());


		aq = new AQuery(rootView);

		//set background image
		aq.id(R.id.index_background).image(Background.bgId);


		IndexActivity.viewActionsContentView.setSwipingType(0);


		// Folder.isIndex and Folder.isWorkshop, set by the previous screen, pick the mode. On the
		// index level the current folder is reset to 0 and only folders with a size above 0 are
		// collected.
		if(Folder.isIndex){
			PageControl.setCurrentPage(PageControl.INDEX);
			Folder.currentFolderId = 0;
			for(int i = 0; i<Folder.IndexFolder.size();i++){
				if(Folder.IndexFolder.get(i).getSize()>0){
					Log.i(Folder.IndexFolder.get(i).getName(), Folder.IndexFolder.get(i).getSize()+" & "+Folder.IndexFolder.get(i).getChildCourses().size()+ " & "+Folder.IndexFolder.get(i).getChildFolders().size());
					tempFolder.add(Folder.IndexFolder.get(i));
				}
			}

			Log.e("fast check 010", "Folder.isIndex");
		}
		else if(!Folder.isIndex && !Folder.isWorkshop){
			try{
				// In sub-folder mode the current folder id moves to the parent of the folder that
				// was current. Any exception, such as a missing entry, resets it to 0.
				Folder.currentFolderId = Folder.orgFolder.get(Folder.currentFolderId).getParentFolderId();
			}
			catch (Exception e){
				Folder.currentFolderId = 0;
			}
			PageControl.setCurrentPage(PageControl.FOLDER_PAGE);
			for(int i = 0; i<Folder.subFolder.size();i++){
				if(Folder.subFolder.get(i).getSize()>0)
					tempFolder.add(Folder.subFolder.get(i));
			}

			Log.e("fast check 010", "!Folder.isIndex && !Folder.isWorkshop");
		}
		
		else if(!Folder.isIndex && Folder.isWorkshop){
			// In workshop sub-folder mode every child is copied, but the size filter below still
			// drops the empty ones.
			PageControl.setCurrentPage(17);
			for(int i = 0; i<Folder.subFolder.size(); i++){
				tempFolder.add(Folder.subFolder.get(i));
			}

			Log.e("fast check 011", "!Folder.isIndex && Folder.isWorkshop");
		}
			

		// Only folders with a size above 0 reach Folder.tempFolder. Row position p on screen is
		// index p-1 of this list.
		ArrayList<Folder> foldertempFolder = new ArrayList<Folder>();

		for (Folder F: tempFolder) {
			if (F.getSize()> 0 )
				foldertempFolder.add(F);
		}

		Folder.tempFolder=foldertempFolder;		

		listView = (DragSortListView) rootView.findViewById(R.id.indexListView);
		createList(listView);

		// When UpdateUtil flags a new app version, updateApp is queued on the worker thread.
		if (UpdateUtil.isAppVersionNeedUpdate)
		{
			Log.i("IndexFragment","App need Update");
			mThreadHandler.post(updateApp);
		}

		return rootView;
	}

	/**
	 * Configures dragging: a long press on the indexCellLL2 handle starts a drag, sorting is
	 * allowed only on the index level, and removal is switched off.
	 */
	private void createList(DragSortListView listView) {
		DragSortController controller = new DragSortController(listView);

		controller.setDragHandleId(R.id.indexCellLL2);
		controller.setDragInitMode(DragSortController.ON_LONG_PRESS);
		controller.setRemoveEnabled(false);

		if(Folder.isIndex){
			controller.setSortEnabled(true);
			listView.setDragEnabled(true);
		}else{
			controller.setSortEnabled(false);
			listView.setDragEnabled(false);
		}

		listView.setDrawingCacheEnabled(true);
		// The controller serves as both float-view manager and touch listener, so it sees the
		// touches that start a drag.
		listView.setFloatViewManager(controller);
		listView.setOnTouchListener(controller);

		listView.setDropListener(onDrop);
		listView.setOnItemClickListener(new OnItemClickListener (){

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.i("position", ""+position);
				// Clicks are ignored, with a "preparing" toast, until
				// IndexActivity.isCourseDataReady is set.
				if (IndexActivity.isCourseDataReady) {
					// Position 0 is the menu cell and carries no folder; every folder click
					// subtracts one to index Folder.tempFolder, the list on screen.
					if(position>=1){
						folderType = Folder.tempFolder.get(position-1).getType();
						Log.i("Folder Type", Folder.tempFolder.get(position-1).getType());
						folderId = Folder.tempFolder.get(position-1).getFolderId();
						folderListPosition = position-1;

						// Logs a folder view with the folder id as a string.
						Logs.addToLogs(Logs.VIEW_FOLDER, folderId+"", getActivity());

						// Types A, B and C show the loading dialog and hand off to
						// getFolderStructure. The dialog stays up until mHandler receives a code
						// that dismisses it. Type W is only logged here.
						if(folderType.equals("A")||folderType.equals("B")||folderType.equals("C")){
							Log.d("Type", folderType);
							if (daloading != null)
								daloading.dismiss();

							daloading = new Dialog(getActivity());
							daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
							daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
							daloading.setContentView(R.layout.loading);
							daloading.setCancelable(false);
							daloading.show();

							mThreadHandler.post(getFolderStructure);			
						}
						else if(folderType.equals("W"))
							Log.d("Type W", folderType);
					}
				}else {
					Toast.makeText(getActivity(), getActivity().getResources().getString(R.string.preparing_msg), Toast.LENGTH_SHORT).show();
				}
			}

		});
		listView.setAdapter(ba);

	}


	/**
	 * Row 0 is always the menu cell, so the count is the item count plus one. In workshop mode the
	 * items are the workshop map, otherwise Folder.tempFolder. For example, three folders give
	 * four rows.
	 */
	public BaseAdapter ba = new BaseAdapter(){
		// Shared across getView calls; each call reassigns them from the row it just inflated
		// before using them.
		TextView indexTitle,indexCount;
		LinearLayout indexCellLL2;

		@Override
		public int getCount() {
			int  count = 0;

			if(workshops != null && workshopsIdArrayList != null && workshopsTitleArrayList != null)
			{
				count = workshops.size() + 1;
				Log.e("fate check 008", "getcount : workshops.size() = " + workshops.size());
			}
			else
			{
				count = Folder.tempFolder.size() + 1;
				Log.e("fate check 009", "getcount : Folder.tempFolder.size() = " + Folder.tempFolder.size());
			}

			return count;
		}

		// getItem and getItemId return fixed values. The click and drop handlers read
		// Folder.tempFolder directly by position instead.
		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		// Inflates a fresh view on every call rather than reusing convertView, so listeners
		// attached for one row never carry over to another.
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			if(position==0){
				view = getActivity().getLayoutInflater().inflate(R.layout.folder_top_menu_cell, parent,false);

				ImageView menuBtn = (ImageView) view.findViewById(R.id.leftmenuimage);
				// The menu image toggles the activity's side actions between shown and hidden.
				menuBtn.setOnClickListener(new OnClickListener(){

					@Override
					public void onClick(View v) {
						if(IndexActivity.viewActionsContentView.isActionsShown()){
							IndexActivity.viewActionsContentView.showContent();
						}else{
							IndexActivity.viewActionsContentView.showActions();
						}

					}

				});

			}else{
				view = getActivity().getLayoutInflater().inflate(
						R.layout.index_cell, parent, false);

				// Maps the list row to its data index, skipping the menu row. It is final so the
				// click listeners capture it.
				final int new_position = position-1;

				indexTitle = (TextView) view.findViewById(R.id.indexTitle);
				indexCount = (TextView) view.findViewById(R.id.indexCount);

				indexCellLL2 = (LinearLayout) view.findViewById(R.id.indexCellLL2);
				indexCellLL2.setBackgroundResource(R.drawable.listview_bg);

				ImageView rightColorBar = (ImageView) view.findViewById(R.id.rightColorBar);
				// The color bar shows only on the folder page and only when the folder has a
				// category color. That color is hex without the '#', so "FF8800" becomes
				// "#FF8800". A string that is not valid hex makes Color.parseColor throw.
				if (PageControl.getCurrentPage() == PageControl.FOLDER_PAGE) {
					String catRGBString = Folder.tempFolder.get(new_position).getCatRGB();
					if(catRGBString!=null && !catRGBString.equals("")) {
						rightColorBar.setBackgroundColor(Color.parseColor("#"+catRGBString));
						rightColorBar.setVisibility(View.VISIBLE);						
					} else {
						rightColorBar.setVisibility(View.GONE);
					}
				} else {
					rightColorBar.setVisibility(View.GONE);
				}

				// Check whether the workshops HashMap is null or not.

				if (workshops != null)
				{
					// Workshop rows show only a title, and the count label is hidden.
					indexTitle.setVisibility(View.VISIBLE);
					indexCount.setVisibility(View.GONE);
					
					if (workshops.size() > 0) {
						indexTitle.setText(workshopsTitleArrayList.get(new_position));
						view.setOnClickListener(new OnClickListener() {
							@Override
							public void onClick(View v) {

								Log.d("on click workshop", folderType);

								// user click same folder for second time, dialog should be destroyed first
								if (daworkshop != null)
									daworkshop.dismiss();

								// The code dialog cannot be cancelled. It closes through its
								// cancel button or when mHandler handles GOTOWORKSHOPDETAILPAGE.
								daworkshop = new Dialog(getActivity());
								daworkshop.requestWindowFeature(Window.FEATURE_NO_TITLE);
								daworkshop.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
								daworkshop.setContentView(R.layout.workshop_verify);
								daworkshop.setCancelable(false);

								Button submitBtn = (Button) daworkshop.findViewById(R.id.submitverifycode);
								Button cancelBtn = (Button) daworkshop.findViewById(R.id.cancelverifycode);
								final EditText workshop_verify_text ;
								workshop_verify_text = (EditText) daworkshop.findViewById(R.id.workshop_verify_text);

								submitBtn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										// The entered code goes into static Workshop.verifyCode
										// and the row's id into Workshop.wid.
										// getWorkshopExamQuestion reads both on the worker thread.
										Workshop.verifyCode = workshop_verify_text.getText().toString();

										if (daloading != null)
											daloading.dismiss();
										daloading = new Dialog(getActivity());
										daloading.requestWindowFeature(Window.FEATURE_NO_TITLE);
										daloading.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
										daloading.setContentView(R.layout.loading);
										daloading.setCancelable(false);
										daloading.show();

										// Integer.parseInt is given strings built from Integer
										// keys in onCreateView, so they parse back to the same
										// ids.
										Workshop.wid = Integer.parseInt(workshopsIdArrayList.get(new_position));
										mThreadHandler.post(getWorkshopExamQuestion);
									}
								});

								cancelBtn.setOnClickListener(new OnClickListener() {
									@Override
									public void onClick(View v) {
										daworkshop.dismiss();
									}
								});

								daworkshop.show();
							}
						});
					}
					else
					{
						indexTitle.setText(getResources().getString(R.string.no_workshop));
					}
				}
				else
				{

					// Picks the folder name for the saved locale, with exact matches for the two
					// Chinese variants and prefix matches for the rest. Any other locale uses the
					// English name.
					if(locale_string.equals("zh_TW")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_tw());
					}else if(locale_string.equals("zh_CN")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_cn());
					}else if(locale_string.startsWith("th")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_th());
					} else if(locale_string.startsWith("ro")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_ro());
					}else if(locale_string.startsWith("es")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_es());
					}else if(locale_string.startsWith("pt")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_pt());
					}else if(locale_string.startsWith("de")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_de());
					}else if(locale_string.startsWith("fr")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_fr());
					}else if(locale_string.startsWith("it")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_it());
					}else if(locale_string.startsWith("cs")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_cs());
					}else if(locale_string.startsWith("sk")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_sk());
					}else if(locale_string.startsWith("hu")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_hu());
					}else if(locale_string.startsWith("ru")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_ru());
					}else if(locale_string.startsWith("lt")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_lt());
					}else if(locale_string.startsWith("lv")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_lv());
					}else if(locale_string.startsWith("vi")){
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_vi());
					}
					else{
						indexTitle.setText(Folder.tempFolder.get(new_position).getName_en());
					}

					Log.i("Folder size", ""+Folder.tempFolder.get(new_position).getSize());

					// The count label shows the folder size. Type "W" folders hide the count and
					// shrink the title to 15 scaled pixels.
					indexCount.setText(""+Folder.tempFolder.get(new_position).getSize());
					if (Folder.tempFolder.get(new_position).getType().equals("W")) {
						indexCount.setVisibility(View.GONE);
						indexTitle.setTextSize(15);
					}
					indexCount.setText(""+Folder.tempFolder.get(new_position).getSize());
					if (Folder.tempFolder.get(new_position).getType().equals("W")) {
						indexCount.setVisibility(View.GONE);
						indexTitle.setTextSize(15);
					}
				}
			}

			return view;
		}
	};


	/**
	 * Positions include the menu row. Drops that touch row 0, or that end where they began, are
	 * ignored. For example, from=3 and to=1 removes index 2 and reinserts it at index 0.
	 */
	private DragSortListView.DropListener onDrop =
			new DragSortListView.DropListener() {
				@Override
				public void drop(int from, int to) {
					if (from != to && from!=0&&to!=0) {
						Log.i("from and to", from+" & "+to);
						Folder item = Folder.tempFolder.get(from-1);
						Folder.tempFolder.remove(from-1);
						Folder.tempFolder.add(to-1, item);
						ba.notifyDataSetChanged();

						// Saves the new order through FolderOrder using the current folder id and
						// the moved folder's id. Then the source list, IndexFolder on the index
						// level and subFolder otherwise, is rebuilt in the saved order and stored
						// back.
						FolderOrder.folderReorder(Folder.currentFolderId, item.getFolderId(), Folder.isIndex?Folder.IndexFolder: Folder.subFolder, Folder.tempFolder, getActivity());
						ArrayList<Folder> reOrderarray= new ArrayList<Folder>();
						reOrderarray = FolderOrder.reOrderIndexArray(Folder.currentFolderId,Folder.isIndex?Folder.IndexFolder: Folder.subFolder);
						if(Folder.isIndex){
							Folder.IndexFolder=reOrderarray;
						}
						else
						{
							Folder.subFolder=reOrderarray;
						}
					}
				}
			};

			/**
			 * Removes the row at which from Folder.tempFolder and refreshes the list. createList
			 * turns removal off on the controller.
			 */
			private DragSortListView.RemoveListener onRemove =
					new DragSortListView.RemoveListener() {
				@Override
				public void remove(int which) {					
					Folder.tempFolder.remove(which);
					ba.notifyDataSetChanged();
				}
			};

			/**
			 * Runs on the worker thread. It reads folderId, folderType and folderListPosition as
			 * the click left them and makes the clicked folder the current one.
			 */
			private Runnable getFolderStructure = new Runnable(){

				@Override
				public void run() {
					Folder.currentFolderId = folderId;
					Log.i("Folder Type", folderType);

					// For types A and C, each child course key is looked up in
					// Course.fullCourseListArray. The getName() call works as a probe: a key with
					// no course throws NullPointerException and is skipped. For example, children
					// [4, 8] with course 8 missing yield a list holding only course 4.
					if(folderType.equals("A")||folderType.equals("C")){
						Folder.folderType = folderType;

						ArrayList<Course> tempList = new ArrayList<Course>();

						Log.i("Folder is Index", Folder.isIndex?"true":"false");

						if (Folder.isIndex) {
							Log.i("Folder Size", ""+Folder.tempFolder.get(folderListPosition).getChildCourses().size());
							if(Folder.tempFolder.get(folderListPosition).getChildCourses().size() > 0){
								for(int i=0;i<Folder.tempFolder.get(folderListPosition).getChildCourses().size();i++){
									try{
										Course.fullCourseListArray.get(Folder.tempFolder.get(folderListPosition).getChildCourses().get(i)).getName();
										tempList.add(Course.fullCourseListArray.get(Folder.tempFolder.get(folderListPosition).getChildCourses().get(i)));
									} catch (NullPointerException e){

									}
								}
								if (daloading != null)
									daloading.dismiss();

								// ArrayList.clone is shallow, so courseListArray and
								// modifiedCourseListArray can be reordered separately while
								// sharing the same Course objects.
								Course.courseListArray = tempList;

								Course.modifiedCourseListArray = (ArrayList) tempList.clone();
								mHandler.sendEmptyMessage(GOTOINVI);
							}else{
								// A folder with no child courses sends STAY, which only dismisses
								// the loading dialog, and a toast explains why.
								mHandler.sendEmptyMessage(STAY);
								Toast.makeText(getActivity().getBaseContext(), r.getString(R.string.this_page_has_no_course), Toast.LENGTH_SHORT).show();
							}
						}else if(!Folder.isIndex && !Folder.isWorkshop){
							if(Folder.tempFolder.get(folderListPosition).getChildCourses().size() > 0){
								for(int i=0;i<Folder.tempFolder.get(folderListPosition).getChildCourses().size();i++){
									try{
										Course.fullCourseListArray.get(Folder.tempFolder.get(folderListPosition).getChildCourses().get(i)).getName();
										tempList.add(Course.fullCourseListArray.get(Folder.tempFolder.get(folderListPosition).getChildCourses().get(i)));
									} catch (NullPointerException e){

									}
								}
								if (daloading != null)
									daloading.dismiss();

								Course.courseListArray = (ArrayList) tempList.clone();
								Course.modifiedCourseListArray = (ArrayList) tempList.clone();
								mHandler.sendEmptyMessage(GOTOINVI);
							}else{
								mHandler.sendEmptyMessage(STAY);
								Toast.makeText(getActivity().getBaseContext(), r.getString(R.string.this_page_has_no_course), Toast.LENGTH_SHORT).show();
							}
						}

					}else if(folderType.equals("B")){
						// For type B, child folder keys are looked up in Folder.orgFolder and
						// become Folder.subFolder. GOTOSUBFOLDER then opens a new IndexFragment
						// that reads them. A null or empty child list sends STAY instead.
						ArrayList<Folder> tempList = new ArrayList<Folder>();
						if(Folder.tempFolder.get(folderListPosition).getChildFolders()!=null&&Folder.tempFolder.get(folderListPosition).getChildFolders().size()>0){		
							for(int i=0;i<Folder.tempFolder.get(folderListPosition).getChildFolders().size();i++){
								tempList.add(Folder.orgFolder.get(Folder.tempFolder.get(folderListPosition).getChildFolders().get(i)));
							}
							Folder.subFolder = tempList;
							mHandler.sendEmptyMessage(GOTOSUBFOLDER);
						}else{
							mHandler.sendEmptyMessage(STAY);
							Toast.makeText(getActivity().getBaseContext(), r.getString(R.string.this_page_has_no_course), Toast.LENGTH_SHORT).show();
						}
					}
					else{
						// Any other type only closes the loading dialog and shows the invalid-page
						// toast.
						mHandler.sendEmptyMessage(STAY);
						Toast.makeText(getActivity().getBaseContext(), r.getString(R.string.this_page_is_not_valid), Toast.LENGTH_SHORT).show();
					}

				}
			};


			// Workshop login task
			private Runnable getWorkshopExamQuestion = new Runnable() {
				// Runs on the worker thread. It posts the entered code and workshop id with
				// Member.param to the verify URL. On "success" it copies the exam settings into
				// static Workshop fields, and Workshop.wid is replaced by the server's CurWid.
				@Override
				public void run() {
					Log.i("go to workshop", "true");
					JSONObject jsonResult = new JSONObject();
					// Cleared first, so a failed attempt never leaves the score from an earlier
					// workshop in place.
					Workshop.LastScore = null;

					try {
						String url = URLs.postWs_verify_URL(Workshop.verifyCode, Workshop.wid);
						jsonResult = getJSON.postJSONObject(getJSON.httpClient, url, Member.param);

						// Any key missing from the reply throws JSONException, which takes the
						// NOCONNECTION path below.
						String result = jsonResult.getString("result");

						if(result.equals("success")){

							Workshop.workshopTitle = jsonResult.getString("WorkshopTitle");
							Workshop.Exam_Status = jsonResult.getInt("ExamStatus");

							JSONArray questionListJSON = jsonResult.getJSONArray("QuestionList");

							boolean getSuccess = GetQuestionAction.setQuestionList(questionListJSON);
							Workshop.Exam_type = jsonResult.getInt("TYPE");
							Workshop.AllowRetake = jsonResult.getInt("AllowRetake");
							Workshop.TimeWarn = jsonResult.getInt("TimeWarn");
							Workshop.TimeConstraint = jsonResult.getInt("TimeConstraint");
							Workshop.wid = jsonResult.getInt("CurWid");
							Workshop.LastScore = jsonResult.getString("LastScore");

							// The detail page opens only when the question list was set; otherwise
							// STAY dismisses the loading dialog and the code dialog stays.
							if (getSuccess) {
								mHandler.sendEmptyMessage(GOTOWORKSHOPDETAILPAGE);

							} else {
								Log.i("Get Question Fail", "Get Question Fail");
								mHandler.sendEmptyMessage(STAY);
							}
						}
						else
						{
							// On a non-success result the loading dialog closes and the server's
							// reason is shown. The code dialog stays open for another try.
							if (daloading != null) {
								daloading.dismiss();
							}

							String reason = jsonResult.getString("reason");
							Toast.makeText(getActivity().getBaseContext(), reason, Toast.LENGTH_SHORT).show();
						}

					} catch (MalformedURLException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(NOCONNECTION);
					} catch (JSONException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(NOCONNECTION);
					} catch (ClientProtocolException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(NOCONNECTION);
					} catch (IOException e) {
						e.printStackTrace();
						mHandler.sendEmptyMessage(NOCONNECTION);
					}
				}
			};



			/**
			 * removeCallbacks drops only queued runs that have not started; a run already in
			 * progress still finishes. The loading dialog is closed so it does not outlive the
			 * visible screen.
			 */
			@Override
			public void onPause() {
				super.onPause();
				if (mThreadHandler != null) {
					mThreadHandler.removeCallbacks(getFolderStructure);
					mThreadHandler.removeCallbacks(getWorkshopExamQuestion);

					if (daloading != null)
						daloading.dismiss();
				}
			}

			@Override
			public void onDestroy() {
				super.onDestroy();
				if (mThreadHandler != null) {
					mThreadHandler.removeCallbacks(getFolderStructure);
					mThreadHandler.removeCallbacks(getWorkshopExamQuestion);
				}
			}

			/**
			 * Only when the current page is 0 does it start UpdateUtil's update check and queue
			 * checkVersion on the worker thread.
			 */
			@Override
			public void onResume() {
				super.onResume();
				if (PageControl.getCurrentPage() == 0) {
					new UpdateUtil().checkUpdates(getActivity());
					mThreadHandler.post(checkVersion);
				}
			}

			/**
			 * Fetches the structure of folder 0 and returns the "size" of the entry at the index
			 * given as the first parameter. It returns null on any failure or when there is no
			 * list.
			 */
			private class PostFolderSize extends AsyncTask<Integer, Void, Integer>{
				/**
				 * Holding the TextView weakly lets the row view be collected while the request is
				 * still running.
				 */
				private final WeakReference<TextView> textViewReference;

				public PostFolderSize(TextView textView){
					this.textViewReference = new WeakReference<TextView>(textView);
				}

				@Override
				protected Integer doInBackground(Integer... params) {
					Integer size = null;
					JSONObject jsonResult = new JSONObject();
					try {
						String url = URLs.postFolderStructureURL(0);
						jsonResult = getJSON.postJSONObject(url, Member.param);

						Log.i("folderStructure", url);

						if(jsonResult!=null){
							JSONArray list = jsonResult.getJSONArray("list");

							if(list!=null){
								size = list.getJSONObject(params[0]).getInt("size");
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
					return size;
				}

				@Override
				protected void onPostExecute(Integer size) {
					if (textViewReference != null) {
						if (size != null) {
							TextView textView = textViewReference.get();
							if (textView != null) {
								textView.setText(""+size);
							}
						}
					}
				}

			}

	/**
	 * The no-argument Handler binds to the looper of the thread that constructs the fragment. The
	 * worker runnables send codes here so that fragment transactions and dialog changes happen on
	 * that thread.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			// Opens InviFragment on the back stack with a slide animation and resets the course
			// page to 0 before committing.
			case GOTOINVI:
				PageControl.setPreviousPage(PageControl.INDEX);
				Fragment fragment_new = new InviFragment();
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left );
				ft.replace(R.id.content, fragment_new);
				ft.addToBackStack(null);

				if (daloading != null)
					daloading.dismiss();

				Course.currentCoursePage = 0;

				ft.commit();

				break;
			// Opens the workshop detail page. It clears Folder.isIndex and closes both the loading
			// and the code dialogs.
			case GOTOWORKSHOPDETAILPAGE:

				PageControl.setPreviousPage(PageControl.INDEX);
				Fragment fragment_new2 = new WorkshopDetailFragment();
				Folder.isIndex = false;
				FragmentTransaction ft2 = getFragmentManager().beginTransaction();
				ft2.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left );
				ft2.replace(R.id.content, fragment_new2);
				ft2.addToBackStack(null);

				if (daloading != null)
					daloading.dismiss();

				if (daworkshop != null)
					daworkshop.dismiss();

				ft2.commit();

				break;
			case GOTOCOURSE:
				PageControl.setPreviousPage(PageControl.INDEX);
				Fragment fragment = new CourseFragment();
				FragmentTransaction ft1 = getFragmentManager().beginTransaction();
				ft1.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left );
				ft1.replace(R.id.content, fragment);
				ft1.addToBackStack(null);

				if (daloading != null)
					daloading.dismiss();

				Course.currentCoursePage = 0;

				ft1.commit();

				break;
			// The first child's type decides the mode of the new IndexFragment. The type B branch
			// sends this code only when subFolder is non-empty. For example, a first child of type
			// "W" sets isWorkshop, so the new fragment takes the workshop branch with page 17.
			case GOTOSUBFOLDER:
				PageControl.setPreviousPage(PageControl.INDEX);
				Folder.isIndex = false;

				if(Folder.subFolder.get(0).getType().equals("W")){
					Log.i("Type", "workshop");
					Folder.isWorkshop = true;
				}
				else{
					Folder.isWorkshop = false;
				}

				Fragment fragment2 = new IndexFragment();
				FragmentTransaction ft3 = getFragmentManager().beginTransaction();
				ft3.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left );
				ft3.replace(R.id.content, fragment2);
				ft3.addToBackStack(null);

				if (daloading != null)
					daloading.dismiss();

				Course.currentCoursePage = 0;

				ft3.commit();
				break;
			case STAY:
				if (daloading != null)
					daloading.dismiss();
				break;
			// Only getWorkshopExamQuestion sends NOCONNECTION, so the retry button queues that
			// runnable again.
			case NOCONNECTION:
				noConnectionDialog(getWorkshopExamQuestion);
				break;
			}
		}
	};

	/**
	 * The confirm button only closes the dialog. Reconnect closes it, shows a fresh loading dialog
	 * and posts r to the worker thread again.
	 */
	private void noConnectionDialog(Runnable r){
		if(daloading!=null){
			daloading.dismiss();
		}
		
		if(danoconnection!=null){
			danoconnection.dismiss();
		}

		danoconnection = new Dialog(getActivity());
		danoconnection.requestWindowFeature(Window.FEATURE_NO_TITLE);
		danoconnection.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		danoconnection.setContentView(R.layout.connection_fail);
		danoconnection.setCancelable(false);

		Button confirmBtn =  (Button) danoconnection.findViewById(R.id.confirm_connection_fail);
		confirmBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				if(danoconnection != null){
					danoconnection.dismiss();
				}
			}

		});

		Button reconnectBtn =  (Button) danoconnection.findViewById(R.id.reconnect);
		reconnectBtn.setOnClickListener(new OnClickListener(){

			@Override
			public void onClick(View v) {
				
				if(daloading != null){
					daloading.dismiss();
				}
				if(danoconnection != null){
					danoconnection.dismiss();
				}
				
				if (daloading != null)
					daloading.dismiss();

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

	/**
	 * Runs one GET with its own client. The return expression reads the whole body before the
	 * finally block shuts the connection manager down; reading after shutdown would find the
	 * connection closed.
	 */
	@SuppressWarnings("unused")
	private Result getAsString(String url) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = httpClient.execute(request);
			int status = response.getStatusLine().getStatusCode();
			return new Result(status, readAsString(response));
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
	}

	/**
	 * Joins the lines decoded as UTF-8 without separators, so the line breaks are dropped; "a\nb"
	 * becomes "ab". The reader is closed even when reading fails.
	 */
	private String readAsString(HttpResponse response) throws IOException {
		StringBuilder builder = new StringBuilder();
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(response
					.getEntity().getContent(), "UTF-8"));
			for (String line = null; (line = reader.readLine()) != null;) {
				builder.append(line);
			}
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return builder.toString();
	}

	private Runnable updateApp = new Runnable() {
		@Override
		public void run() {
		}
	};
	/**
	 * saveToTempFile reads versionCode from this object with optInt, which gives 0 when the key is
	 * absent, making the file name ValriLio0.apk.
	 */
	private JSONObject jsonResult = new JSONObject();
	/**
	 * Holds the force-update dialog that checkVersion builds.
	 */
	private AlertDialog alert = null;
	/**
	 * Runs on the worker thread. It sends the installed versionName, stored in a variable named
	 * versionCode, to the force-update URL. Any exception, a null reply or a missing key counts as
	 * no forced update, because optBoolean defaults to false.
	 */
	private Runnable checkVersion = new Runnable() {

		@Override
		public void run() {			
			boolean forceUpdate = false;

			try {
				//Get current app version name
				PackageManager pm = getActivity().getPackageManager();
				PackageInfo packageInfo = pm.getPackageInfo(getActivity().getPackageName(), PackageManager.GET_ACTIVITIES);
				String versionCode = packageInfo.versionName;

				JSONObject versionResult = getJSON.getJSONObject(getJSON.httpClient,URLs.checkForceUpdateURL(versionCode));

				//get forceUpdate in the result
				if(versionResult != null){
					forceUpdate = versionResult.optBoolean("forceUpdate");
				}			

			} catch (Exception e) {
				e.printStackTrace();
				forceUpdate = false;
			}

			// A forced update shows a dialog that cannot be cancelled, with only the update
			// button. It is skipped when the activity is finishing.
			if(forceUpdate){
				if (daloading != null)
					daloading.dismiss();

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.m_new_version_found);
				builder.setMessage(R.string.m_please_download_new_app);
				builder.setCancelable(false);
				builder.setPositiveButton(R.string.update_btn, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						downloadAndInstall();
					}
				});

				if (!getActivity().isFinishing()){
					alert = builder.create(); 
					alert.show();
				}
			}		
		}
	};

	/**
	 * Tries the store app's market scheme first. If no app handles it, ActivityNotFoundException
	 * falls back to the web store page in a browser.
	 */
	private void downloadAndInstall(){
		//First, try the market url
		try{
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.valrilio.asw")));
		} catch (ActivityNotFoundException e) {
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.valrilio.asw")));
		}
	}

	/**
	 * Pairs an HTTP status with a body that is a String or a byte[], depending on the caller.
	 * getContentAsString throws ClassCastException when the body is bytes. isOk is true only for
	 * status 200.
	 */
	class Result {
		private int status;
		private Object content;

		public int getStatus() {
			return status;
		}

		public String getContentAsString() {
			return (String) content;
		}

		public Object getContent() {
			return content;
		}

		public Result(int status, Object content) {
			this.status = status;
			this.content = content;
		}

		public boolean isOk() {
			return 200 == status;
		}

	}

	/**
	 * A 200 response is read as bytes; any other status is read as text, so the error body can be
	 * shown.
	 */
	private Result getAsBytes(String url) throws IOException {
		HttpClient httpClient = new DefaultHttpClient();
		HttpGet request = new HttpGet(url);
		HttpResponse response = httpClient.execute(request);
		int status = response.getStatusLine().getStatusCode();
		if (status == 200) {
			return new Result(status, readAsBytes(response));
		} else {
			return new Result(status, readAsString(response));
		}
	}

	/**
	 * Writes the bytes to a download folder on external storage, creating missing parent folders,
	 * and names the file after versionCode in jsonResult. It returns null when opening or writing
	 * fails. The finally block's flush and close swallow all errors, including the case where the
	 * stream was never opened.
	 */
	private File saveToTempFile(byte[] content) {
		File temp = null;
		FileOutputStream fos = null;
		try {
			File versionsDirectory = new File(Environment.getExternalStorageDirectory()+"/download/");

			versionsDirectory.mkdirs();
			temp = new File(versionsDirectory, "ValriLio"+jsonResult.optInt("versionCode")+".apk");
			fos = new FileOutputStream(temp);
			fos.write(content);
			return temp;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				fos.flush();
				fos.close();
			} catch (Exception e) {

			}
		}
	}

	/**
	 * Copies the body in 512-byte chunks into a buffer that starts at 30000 bytes and grows as
	 * needed. The loop stops at the first read that returns 0 or -1. For example, a 1300-byte body
	 * reads 512, 512 and 276 bytes, then -1.
	 */
	private byte[] readAsBytes(HttpResponse response) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream(30000);
		InputStream is = response.getEntity().getContent();
		try {
			byte[] buffer = new byte[512];
			int l = -1;
			do {
				l = is.read(buffer);
				if (l > 0) {
					out.write(buffer, 0, l);
				}
			} while (l > 0);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return out.toByteArray();
	}



}
