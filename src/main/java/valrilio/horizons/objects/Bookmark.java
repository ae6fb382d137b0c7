/*
 * Bookmark records a tag id, tag text, description and bookmarked flag, while its static lists, an
 * Integer-keyed map and index fields hold bookmark state shared by callers.
 */
package valrilio.horizons.objects;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Bookmark implements Serializable {

	public static ArrayList<Integer> allBookmarkTid = new ArrayList<Integer>();
	public static ArrayList<String> allBookmarkTag = new ArrayList<String>();
	/**
	 * Static fields are not part of Java serialization, so serializing a Bookmark carries only its
	 * four instance fields.
	 */
	public static HashMap<Integer, Bookmark> AllBookmark = new HashMap<Integer, Bookmark>();
	
	public static ArrayList<Bookmark> userBookmark = new ArrayList<Bookmark>();
	public static ArrayList<Bookmark> searchBookmark = new ArrayList<Bookmark>();
	public static ArrayList<Bookmark> moduleBookmark = new ArrayList<Bookmark>();
	
	/**
	 * The index, flag and position fields start at 0 and are plain storage; no method here
	 * bounds-checks them against the lists.
	 */
	public static int currentBookmarkIndex = 0;
	public static int isUserBookmark = 0;
	
	public static int currentTid = 0;

	public static int currentBookmarkPosition = 0;

	private int tid = 0;
	private String tag = "";
	private String tagDesc = "";
	private boolean isBookmarked = false;

	public Bookmark() {
	}

	public int getTid() {
		return tid;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}
	
	public String getTagDesc() {
		return tagDesc;
	}

	public void setTagDesc(String tagDesc) {
		this.tagDesc = tagDesc;
	}

	public String getTag() {
		return tag;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public boolean getIsBookmarked() {
		return isBookmarked;
	}

	public void setIsBookmarked(boolean isBookmarked) {
		this.isBookmarked = isBookmarked;
	}
	
}
