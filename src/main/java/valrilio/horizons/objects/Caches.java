/*
 * Resets the shared lists and maps in Course and Folder; Course.courseResultArrayReading and
 * Folder.tempFolder are left untouched.
 */
package valrilio.horizons.objects;

public class Caches {

	public static void initializeMapList() {
		
		Course.courseListArray.clear();
		Course.courseResultArrayCompulsory.clear();
		Course.courseResultArrayElective.clear();
		Course.deleteCourseList.clear();
		Course.fullCourseListArray.clear();
		Course.modifiedCourseListArray.clear();
		Folder.IndexFolder.clear();
		Folder.subFolder.clear();
		Folder.orgFolder.clear();
		Folder.personalFolder.clear();
	}
	
}
