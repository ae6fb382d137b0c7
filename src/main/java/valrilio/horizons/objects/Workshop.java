/*
 * Holds the running workshop exam's state in static fields shared across the process. The current
 * exam question number lives both in a static field and in the private "Pref" preferences under
 * workshopExam_QuestionNo, so it outlasts the process. The getter reloads it from preferences on
 * each call, and the setter and reset write preferences first and then the field.
 */
package valrilio.horizons.objects;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;

public class Workshop {

	public static String verifyCode = "";
	public static int wid;
	public static String workshopSub = "";
	public static String workshopTitle = "";
	public static ArrayList<Question> questionList = new ArrayList<Question>();
	public static int Ws_question_number=0;
	public static int Exam_Status=0;
	public static int Exam_type=0;
	public static int TimeWarn=0;
	public static int AllowRetake=0;
	public static int TimeConstraint=0;
	public static int workshopExamMark=0;
	public static int isWorkshopShow=0;
	public static String LastScore=null;
	public static String description="";
	/**
	 * Plain int constants, not final: start, continue and finish are 0, 1 and 2, and the two
	 * time-counting modes are 0 and 1.
	 */
	public static int WORKSHOP_START=0;
	public static int WORKSHOP_CONTINUES=1;
	public static int WORKSHOP_FINISH=2;
	public static int COUNT_TIME_BY_QUESTION=0;
	public static int COUNT_TIME_BY_EXAM=1;
	private static int workshopExam_QuestionNo =0;
	public static HashMap<Integer, Integer> QuestionAnswerMap = null;

	public static int getWorkshopExam_QuestionNo(Context context) {
		SharedPreferences pref = context.getSharedPreferences("Pref", Context.MODE_PRIVATE);
		workshopExam_QuestionNo = pref.getInt("workshopExam_QuestionNo", 0);
		return workshopExam_QuestionNo;
	}

	public static void setWorkshopExam_QuestionNo(int questionNo,Context context) {
		SharedPreferences pref = context.getSharedPreferences("Pref", Context.MODE_PRIVATE);
		// apply() saves to disk in the background, but a following getInt already sees the new
		// number.
		pref.edit().putInt("workshopExam_QuestionNo",questionNo).apply();
		workshopExam_QuestionNo=questionNo;
	}

	public static void resetWsExamQuestionNo(Context context){
		SharedPreferences pref = context.getSharedPreferences("Pref", Context.MODE_PRIVATE);
		pref.edit().putInt("workshopExam_QuestionNo",0).apply();
		workshopExam_QuestionNo=0;
	}

	public static void resetQuestionList() {
		if(questionList!=null){
			questionList.clear();
		}
	}

	/**
	 * Shares its name with the static HashMap field above, which does not use this class; being
	 * non-static, it needs a Workshop instance to create.
	 */
	public class QuestionAnswerMap{
		private int qid=0;
		private int oid=0;

		public void setQid(int qid) {
			this.qid = qid;
		}
		public int getQid() {
			return qid;
		}
		public void setOid(int oid) {
			this.oid = oid;
		}
		public int getOid() {
			return oid;
		}
	}

}
