package valrilio.horizons.functions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

import valrilio.horizons.objects.Option;
import valrilio.horizons.objects.Question;
import valrilio.horizons.objects.Workshop;

public class GetQuestionAction {

	/**
	 * Reads a workshop's "QuestionList" into Workshop.questionList, with the same keys as a module's
	 * "Question List" (title, qid, explanation, optList of oid/title), and sets
	 * Workshop.Ws_question_number. Returns false, leaving the old list, when there are no questions.
	 */
	public static boolean setQuestionList(JSONArray questionList) throws JSONException {
		// Returns before touching Workshop, so the previous questions and count stay.
		if (questionList == null || questionList.length() == 0) {
			return false;
		}
		// The questions are built in a new list and stored only at the end. A JSONException part
		// way through leaves Workshop as it was.
		ArrayList<Question> list = new ArrayList<Question>();
		for (int i = 0; i < questionList.length(); i++) {
			JSONObject questionObj = questionList.getJSONObject(i);
			Question q = new Question();
			q.setTitle(questionObj.getString("title"));
			q.setQid(questionObj.getInt("qid"));
			// Only explanation is optional ("" when missing). title, qid, optList, oid and the
			// option title throw JSONException when absent.
			q.setExplanation(questionObj.optString("explanation", ""));
			JSONArray optionList = questionObj.getJSONArray("optList");
			ArrayList<Option> optTypeList = new ArrayList<Option>();
			for (int j = 0; j < optionList.length(); j++) {
				Option opt = new Option();
				opt.setOid(optionList.getJSONObject(j).getInt("oid"));
				opt.setOptTitle(optionList.getJSONObject(j).getString("title"));
				optTypeList.add(opt);
			}
			q.setOptList(optTypeList);
			// The option count, for example 4 for a question with four options.
			q.setOptNumber(optTypeList.size());
			list.add(q);
		}
		Workshop.questionList = list;
		Workshop.Ws_question_number = list.size();
		return true;
	}
}
