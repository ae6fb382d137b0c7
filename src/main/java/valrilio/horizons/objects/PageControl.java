/*
 * Numbers each app page from INDEX (0) to CUSTOMVIDEO (32) and keeps the current and previous page
 * in static fields shared by all screens. isBackablePage maps a page number to a yes or no answer.
 */
package valrilio.horizons.objects;

public class PageControl
{
	/**
	 * These must stay compile-time constants with distinct values, since isBackablePage uses them
	 * as case labels.
	 */
	public static final int INDEX = 0;
	public static final int FOLDER_PAGE = 1;
	public static final int INVI_PAGE = 2;
	public static final int COURSE_PAGE = 3;
	public static final int EXAM_PAGE = 4;
	public static final int YOUTUBE_PAGE = 5;
	public static final int AVERAGE_POINT_PAGE = 6;
	public static final int COURSE_RESULT = 7;
	public static final int PRIVACY = 8;
	public static final int RANKING = 9;
	public static final int ACHIEVEING_PAGE = 10;
	public static final int PERSONAL_SETTING = 11;
	public static final int PRODUCT = 12;
	public static final int COMMENT = 13;
	public static final int BOOKMARK = 14;
	public static final int SHOWBOOKMARK = 15;
	public static final int COMMENT_LEAVE = 16;
	public static final int WORKSHOP_DETAIL = 17;
	public static final int WORKSHOP_EXAM1 = 18;
	public static final int WORKSHOP_EXAM2 = 19;
	public static final int YOUKUVIDEO = 20;
	public static final int MYSTUVideo = 21;
	public static final int INVIVIEW = 22;
	public static final int MODULE_IMAGE = 23;
	public static final int CROP_IMAGE = 24;
	public static final int WORKSHOPS = 25;
	public static final int T_and_C_Page = 26;
	public static final int RULESANDTREATY = 27;
	public static final int PRIVACTPOLICY = 28;
	public static final int TERMS = 29;
	public static final int NOTIFICATION_CENTER = 30;
	public static final int LANGUAGE_SETTING = 31;
	public static final int CUSTOMVIDEO = 32;
	
	//Store the page the user is currently in, in terms of index
	private static int currentPage = 0;
	
	//Store the page the user was previously in
	private static int previousPage = 0;
	
	/**
	 * Any int is accepted, including numbers with no page constant.
	 */
	public static void setCurrentPage(int currentPage)
	{
		PageControl.currentPage = currentPage;
	}
	public static int getCurrentPage()
	{
		return PageControl.currentPage;
	}
	
	public static void setPreviousPage(int previousPage)
	{
		PageControl.previousPage = previousPage;
	}
	
	public static int getPreviousPage()
	{
		return PageControl.previousPage;
	}
	
	/**
	 * Returns true for exactly 11 codes: CUSTOMVIDEO, INDEX, FOLDER_PAGE, INVI_PAGE, COURSE_PAGE,
	 * INVIVIEW, COMMENT, PRODUCT, BOOKMARK, COMMENT_LEAVE and WORKSHOP_DETAIL. Every other value
	 * gives false, whether it is listed as false or falls to default.
	 */
	public static boolean isBackablePage(int pageNumber)
	{
		switch (pageNumber)
		{
		case CUSTOMVIDEO:
			return true;
			
		case INDEX:
			return true;
			
		case FOLDER_PAGE:
			return true;
			
		case INVI_PAGE:
			return true;
			
		case COURSE_PAGE:
			return true;
			
		case INVIVIEW:
			return true;
			
		case EXAM_PAGE:
			return false;
			
		
		case AVERAGE_POINT_PAGE:
			return false;
			
		case COURSE_RESULT:
			return false;
			
		case PRIVACY:
			return false;
			
			
		case RANKING:
			return false;
			
		case ACHIEVEING_PAGE:
			return false;
			
		case PERSONAL_SETTING:
			return false;
			
		case COMMENT:
			return true;
			
		case PRODUCT:
			return true;
			
		case BOOKMARK:
			return true;
			
		case SHOWBOOKMARK:
			return false; 
			
		case COMMENT_LEAVE:
			return true;
		
		case WORKSHOP_DETAIL:
			return true;
		
		case WORKSHOP_EXAM2:
			return false;
			
		case WORKSHOP_EXAM1:
			return false;
			
		case T_and_C_Page:
			return false;
		case RULESANDTREATY:
			return false;
		case PRIVACTPOLICY:
			return false;
		case TERMS:
			return false;
			
		case NOTIFICATION_CENTER:
			return false;
			
		// Codes without a case land here, such as YOUTUBE_PAGE (5), LANGUAGE_SETTING (31) or any
		// out-of-range number.
		default:
			return false;
		}
	}
}
