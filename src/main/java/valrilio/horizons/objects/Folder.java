/*
 * Folder describes one node of a folder tree: its id, parent id, a name and suffixed name
 * variants, type string and code, ranking, size, delete flag, catRGB string, and the ids of its
 * child courses and child folders. Static lists and Integer-keyed maps hold shared folder sets.
 * Further static fields hold the current folder id, the favourite folder id, two boolean flags and
 * a type string. FolderOrder reads the favourite id and places it, with root id 1, in the
 * top-level order.
 */
package valrilio.horizons.objects;

import java.util.ArrayList;
import java.util.HashMap;

public class Folder {
	
	/**
	 * FOLDER and COURSE are distinct int codes 0 and 1; setThisFolderType accepts any int, not
	 * only these.
	 */
	public static final int FOLDER = 0;
	public static final int COURSE = 1;
	
	public static ArrayList<Folder> subFolder = new ArrayList<Folder>();
	public static ArrayList<Folder> IndexFolder = new ArrayList<Folder>();
	public static HashMap<Integer, Folder> orgFolder = new HashMap<Integer, Folder>();
	public static HashMap<Integer, Folder> personalFolder = new HashMap<Integer, Folder>();
	/**
	 * tempFolder is the only static collection here that Caches.initializeMapList does not clear.
	 */
	public static ArrayList<Folder> tempFolder = new ArrayList<Folder>();
	
	/**
	 * FolderOrder.folderReorder compares folder ids against myFavourFolder and may add it to the
	 * top-level order, so it must hold the real favourite id before a reorder.
	 */
	public static int myFavourFolder = 0;
	public static int currentFolderId= 0;

	/**
	 * isIndex starts true and isWorkshop false; both are plain flags set by callers.
	 */
	public static boolean isIndex = true;
	public static boolean isWorkshop = false;

	public static String folderType = "";

	private int folderId = 0;
	private int parentFolderId = 0;

	/**
	 * Every name field defaults to an empty string, so getters return empty text rather than null
	 * until set; choosing which variant to show is left to callers.
	 */
	private String name = "";
	private String name_en = "";
	private String name_tw = "";
	private String name_cn = "";
	private String name_th = "";
	private String name_ro = "";
	private String name_es = "";
	private String name_pt = "";
	private String name_de = "";
	private String name_fr = "";
	private String name_it = "";
	private String name_cs = "";
	private String name_sk = "";
	private String name_hu = "";
	private String name_ru = "";
	private String name_lt = "";
	private String name_lv = "";
	private String name_vi = "";
	
	private String type = "";

	/**
	 * ranking and size are stored as given; no ordering or count is computed here.
	 */
	private int ranking = 0;
	private int size = 0;
	/**
	 * canDelete is an int, not a boolean, and is stored as given.
	 */
	private int canDelete = 0;
	private int thisFolderType = 0;
	
	/**
	 * The child lists hold Integer ids, not Folder objects, and start as empty lists.
	 */
	private ArrayList<Integer> childCourses = new ArrayList<Integer>();
	private ArrayList<Integer> childFolders = new ArrayList<Integer>();

	private String catRGB = "";
	
	public Folder() {

	}

	public String getCatRGB() {
		return catRGB;
	}
	public void setCatRGB(String catRGB) {
		this.catRGB = catRGB;
	}

	public int getFolderId() {
		return folderId;
	}
	public void setFolderId(int folderId) {
		this.folderId = folderId;
	}
	public int getParentFolderId() {
		return parentFolderId;
	}
	public void setParentFolderId(int parentFolderId) {
		this.parentFolderId = parentFolderId;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	
	public String getName_en() {
		return name_en;
	}
	public void setName_en(String name_en) {
		this.name_en = name_en;
	}
	public String getName_tw() {
		return name_tw;
	}
	public void setName_tw(String name_tw) {
		this.name_tw = name_tw;
	}
	public String getName_cn() {
		return name_cn;
	}
	public void setName_cn(String name_cn) {
		this.name_cn = name_cn;
	}
	public String getName_th() {
		return name_th;
	}
	public void setName_th(String name_th) {
		this.name_th = name_th;
	}
	public String getName_ro() {
		return name_ro;
	}
	public void setName_ro(String name_ro) {
		this.name_ro = name_ro;
	}
	public String getName_es() {
		return name_es;
	}
	public void setName_es(String name_es) {
		this.name_es = name_es;
	}
	public String getName_pt() {
		return name_pt;
	}
	public void setName_pt(String name_pt) {
		this.name_pt = name_pt;
	}
	public String getName_de() {
		return name_de;
	}
	public void setName_de(String name_de) {
		this.name_de = name_de;
	}
	public String getName_fr() {
		return name_fr;
	}
	public void setName_fr(String name_fr) {
		this.name_fr = name_fr;
	}
	public String getName_it() {
		return name_it;
	}
	public void setName_it(String name_it) {
		this.name_it = name_it;
	}
	public String getName_cs() {
		return name_cs;
	}
	public void setName_cs(String name_cs) {
		this.name_cs = name_cs;
	}
	public String getName_sk() {
		return name_sk;
	}
	public void setName_sk(String name_sk) {
		this.name_sk = name_sk;
	}
	public String getName_hu() {
		return name_hu;
	}
	public void setName_hu(String name_hu) {
		this.name_hu = name_hu;
	}
	public String getName_ru() {
		return name_ru;
	}
	public void setName_ru(String name_ru) {
		this.name_ru = name_ru;
	}
	public String getName_lt() {
		return name_lt;
	}
	public void setName_lt(String name_lt) {
		this.name_lt = name_lt;
	}
	public String getName_lv() {
		return name_lv;
	}
	public void setName_lv(String name_lv) {
		this.name_lv = name_lv;
	}
	public String getName_vi() {
		return name_vi;
	}
	public void setName_vi(String name_vi) {
		this.name_vi = name_vi;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public int getThisFolderType() {
		return thisFolderType;
	}
	public void setThisFolderType(int thisFolderType) {
		this.thisFolderType = thisFolderType;
	}	
	public int getRanking() {
		return ranking;
	}
	public void setRanking(int ranking) {
		this.ranking = ranking;
	}
	public int getSize() {
		return size;
	}
	public void setSize(int size) {
		this.size = size;
	}
	public int getCanDelete() {
		return canDelete;
	}

	public void setCanDelete(int canDelete) {
		this.canDelete = canDelete;
	}

	/**
	 * Returns the stored list itself, so changes made by callers change this folder's children;
	 * the null branch yields a fresh list that is not stored.
	 */
	public ArrayList<Integer> getChildCourses() {
		if (childCourses != null) {
			return childCourses;
		} else {
			return new ArrayList<Integer>();
		}
	}
	/**
	 * Null is ignored, keeping the current list.
	 */
	public void setChildCourses(ArrayList<Integer> childCourses) {
		if (childCourses != null){
			this.childCourses = childCourses;
		}
	}
	public ArrayList<Integer> getChildFolders() {
		if (childFolders != null) {
			return childFolders;
		} else {
			return new ArrayList<Integer>();
		}
	}
	public void setChildFolders(ArrayList<Integer> childFolders) {
		if (childFolders != null){	
			this.childFolders = childFolders;
		}
	}
	
}
