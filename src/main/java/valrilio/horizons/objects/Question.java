/*
 * Holds one exam question's id, title, options, option count and explanation. Static fields share
 * the loaded question list, the explanation and retry flags, and the total question count.
 */
package valrilio.horizons.objects;

import java.util.ArrayList;

public class Question {
	
	private int qid = 0;
	private String title = "";
	private ArrayList<Option> optList = new ArrayList<Option>();
	private int optNumber = 0;
	private String explanation;
	public static ArrayList<Question> questionList = new ArrayList<Question>();
	public static boolean showExplanation = false;
	public static boolean forceRetry = false;
	public static int totalQuestionNo = 0;
	
	public void setExplanation(String explanation)
	{
		this.explanation = explanation;
	}
	public String getExplanation()
	{
		return this.explanation;
	}
	
	public void setQid(int qid)
	{
		this.qid = qid;
	}
	
	public int getQid()
	{
		return this.qid;
	}
	
	public void setOptNumber(int optNumber)
	{
		this.optNumber = optNumber;
	}
	public int getOptNumber()
	{
		return this.optNumber;
	}
	
	public void setTitle(String title)
	{
		this.title = title;
	}
	public String getTitle()
	{
		return this.title;
	}
	
	/**
	 * An empty list is ignored and the current options stay. A null list throws
	 * NullPointerException at size(). optNumber is set on its own and is not updated from this
	 * list.
	 */
	public void setOptList(ArrayList<Option> optList)
	{
		if(optList.size() > 0)
		{
			this.optList = optList;
		}
	}
	public ArrayList<Option> getOptList()
	{
		return this.optList;
	}
	
	
}
