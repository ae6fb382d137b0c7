/*
 * Course is a serializable record of one course's ids, texts, image URLs, counters, flags and
 * formatted dates. Its static fields hold shared lists, an Integer-keyed map and requirement
 * totals. Callers fill instances through the setters, and the date setters turn epoch milliseconds
 * into dd/MM/yyyy text once, so later reads see only those strings.
 */
package valrilio.horizons.objects;

import android.text.format.DateFormat;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

/**
 * Course records plus static caches shared by all screens; Caches.initializeMapList clears most of
 * them.
 */
public class Course implements Serializable{


	/**
	 * courseListArray is an ordered list, while fullCourseListArray is an Integer-keyed map of the
	 * same element type; this class does not link or sync them.
	 */
	public static ArrayList<Course> courseListArray = new ArrayList<Course>();
	public static HashMap<Integer,Course> fullCourseListArray = new HashMap<Integer,Course>();
	public static ArrayList<Course> courseResultArrayCompulsory = new ArrayList<Course>();
	public static ArrayList<Course> courseResultArrayElective = new ArrayList<Course>();
	/**
	 * Unlike the other result lists, courseResultArrayReading is not cleared by
	 * Caches.initializeMapList.
	 */
	public static ArrayList<Course> courseResultArrayReading = new ArrayList<Course>();	

	public static ArrayList<Course> modifiedCourseListArray = new ArrayList<Course>();
	/**
	 * Holds Integer ids rather than Course objects.
	 */
	public static ArrayList<Integer> deleteCourseList = new ArrayList<Integer>();
	
	public static int currentCoursePage = 0;

	
	/**
	 * Plain static counters and the required-message text; nothing in this class computes or
	 * checks them.
	 */
	public static int finishedEleCourse = 0;
	public static int finishedComCourse = 0;
	public static int complusoryRequired = 0;
	public static int electiveRequired = 0;
	public static String requiredMessage = "";
	
	/**
	 * Instance fields default to 0, false or empty strings, so getters return those values rather
	 * than null until set.
	 */
	private int catId = 0;
	private int cid = 0;
	private String electiveOrComplusory = "";
	private String description = "";
	private String filename = "";
	/**
	 * Unlike the other strings, filenameWide starts as null, so callers of getFilenameWide must
	 * handle null.
	 */
	private String filenameWide = null;
	private String imgUrl = "";
	private String imgWideUrl = "";
	private String name = "";
	private String isPrivateType = "";
	/**
	 * The long date fields stay 0 because the date setters store only the formatted string.
	 */
	private long updateDate = 0;
	private String updateDateString = "";
	private long createDate = 0;
	private String createDateString = "";
	private long publishDate = 0;
	private String publishDateString = "";
	
	/**
	 * moduleList starts null, and moduleListSize is a separate stored count that is not derived
	 * from the list.
	 */
	private ArrayList<Module> moduleList = null;
	private int moduleListSize = 0;
	private int enrollCount = 0;
	private int bookmarkCount = 0;
	
	private boolean isEnrolled = false;
	private boolean isPhotoNeedUpdate = false;
	
	private String cType = "";
	private int score = 0;
	private boolean isPrivate = false;
	private boolean isLike = false;
	private boolean isBookmarked = false;
	private boolean isReading = false;
	/**
	 * likeCount is stored independently of isLike; setting one does not adjust the other.
	 */
	private int likeCount = 0;
	
	private String catRGB = "";
	private String catName = "";
	private String orgName = "";

	
	private SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
	
	public Course() {

	}

	public int getCatId() {
		return catId;
	}

	public void setCatId(int catId) {
		this.catId = catId;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public boolean getIsEnrolled() {
		return isEnrolled;
	}

	public void setIsEnrolled(boolean isEnrolled) {
		this.isEnrolled = isEnrolled;
	}

	public boolean getIsPrivate() {
		return isPrivate;
	}

	public void setIsPrivate(boolean isPrivate) {
		this.isPrivate = isPrivate;
	}

	public String getCType() {
		return cType;
	}

	public void setCType(String cType) {
		this.cType = cType;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
	
	public String getElectiveOrComplusory() {
		return electiveOrComplusory;
	}

	public void setElectiveOrComplusory(String electiveOrComplusory) {
		this.electiveOrComplusory = electiveOrComplusory;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}
	
	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}
	
	public String getImgWideUrl() {
		return imgWideUrl;
	}

	public void setImgWideUrl(String imgWideUrl) {
		this.imgWideUrl = imgWideUrl;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getFilenameWide() {
		return filenameWide;
	}

	public void setFilenameWide(String filenameWide) {
		this.filenameWide = filenameWide;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * isPrivateType is a string kept apart from the boolean isPrivate; neither setter updates the
	 * other.
	 */
	public String getIsPrivateType() {
		return isPrivateType;
	}

	public void setIsPrivateType(String isPrivateType) {
		this.isPrivateType = isPrivateType;
	}
	
	public boolean getIsLike() {
		return isLike;
	}

	public void setIsLike(boolean isLike) {
		this.isLike = isLike;
	}
	
	public boolean getIsBookmarked() {
		return isBookmarked;
	}

	public void setIsBookmarked(boolean isBookmarked) {
		this.isBookmarked = isBookmarked;
	}
	
	public boolean getIsReading() {
		return isReading;
	}

	public void setIsReading(boolean isReading) {
		this.isReading = isReading;
	}
	
	public boolean getIsPhotoNeedUpdate() {
		return isPhotoNeedUpdate;
	}

	public void setIsPhotoNeedUpdate(boolean isPhotoNeedUpdate) {
		this.isPhotoNeedUpdate = isPhotoNeedUpdate;
	}

	public int getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(int likeCount) {
		this.likeCount = likeCount;
	}
	
	/**
	 * When no list has been set, each call returns a fresh empty list that is not stored, so items
	 * added to it are lost.
	 */
	public ArrayList<Module> getModuleList() {
		if (moduleList != null) {
			return moduleList;
		} else {
			return new ArrayList<Module>();
		}
	}

	/**
	 * Null is ignored, so once a list is set it cannot be cleared back to null through this
	 * setter.
	 */
	public void setModuleList(ArrayList<Module> moduleList) {
		if (moduleList != null){
			this.moduleList = moduleList;
		}
	}
	
	public int getModuleListSize() {
		return moduleListSize;
	}
	public void setModuleListSize(int moduleListSize) {
		this.moduleListSize = moduleListSize;
	}
	public int getEnrollCount() {
		return enrollCount;
	}
	
	public void setEnrollCount(int enrollCount) {
		this.enrollCount = enrollCount;
	}
	
	public int getBookmarkCount() {
		return bookmarkCount;
	}
	public void setBookmarkCount(int bookmarkCount) {
		this.bookmarkCount = bookmarkCount;
	}	
	
	public String getUpdateDateString() {
		return updateDateString;
	}
	/**
	 * Stores only dd/MM/yyyy text formatted in the device's default time zone; for example,
	 * 86400000 ms gives 02/01/1970 when that zone is UTC.
	 */
	public void setUpdateDate(long updateDate) {
		this.updateDateString = DateFormat.format("dd/MM/yyyy", new java.util.Date(updateDate)).toString();
	}
	
	
	public String getCreateDateString() {
		return createDateString;
	}

	/**
	 * Same formatting as setUpdateDate, filling createDateString.
	 */
	public void setCreateDate(long createDate) {
		this.createDateString = DateFormat.format("dd/MM/yyyy", new java.util.Date(createDate)).toString();;
	}
	
	public String getPublishDateString() {
		return publishDateString;
	}
	/**
	 * Same formatting, filling publishDateString.
	 */
	public void setPublishDate(long publishDate) {
		this.publishDateString = DateFormat.format("dd/MM/yyyy", new java.util.Date(publishDate)).toString();;
	}	
	
	public String getCatRGB() {
		return catRGB;
	}
	public void setCatRGB(String catRGB) {
		this.catRGB = catRGB;
	}	
	
	public String getCatName() {
		return catName;
	}
	public void setCatName(String catName) {
		this.catName = catName;
	}	
	
	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}
	
}
