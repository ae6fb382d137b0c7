/*
 * Holds one ranking entry's name, mark, member id, finished course count, image URL and rank. The
 * static rankingMap keys these entries by String.
 */
package valrilio.horizons.objects;

import java.util.HashMap;

public class Rank {
	
	private String tempusername = "";
	private Double tempmark = 0.0;
	private int tempmemberId = 0;
	private int finishedCourseCount = 0;
	private String imgUrl = "";
	private int rank = 0;
	
	public static HashMap<String, Rank> rankingMap = new HashMap<String, Rank>();
	
	
	/**
	 * Null is ignored here and in setTempmark and setImgUrl, so their getters return the "" or 0.0
	 * default instead of null.
	 */
	public void setTempusername(String tempusername)
	{
		if(tempusername!=null)
		{
			this.tempusername = tempusername;
		}
	}
	
	
	public void setTempmark(Double tempmark)
	{
		if(tempmark!=null)
		{
			this.tempmark = tempmark;
		}
	}
	
	
	/**
	 * Values of 0 or below are ignored. For example, setTempmemberId(0) after setTempmemberId(7)
	 * leaves 7. setFinishedCourseCount and setRank use the same rule, so none of them can go back
	 * to 0.
	 */
	public void setTempmemberId(int tempmemberId)
	{
		if(tempmemberId>0)
		{
			this.tempmemberId = tempmemberId;
		}
	}
	
	
	public void setFinishedCourseCount(int finishedCourseCount)
	{
		if(finishedCourseCount>0)
		{
			this.finishedCourseCount = finishedCourseCount;
		}
	}
	
	
	public void setImgUrl(String imgUrl)
	{
		if(imgUrl!=null)
		{
			this.imgUrl = imgUrl;
		}
	}
	
	
	public void setRank(int rank)
	{
		if(rank>0)
		{
			this.rank = rank;
		}
	}
	
	
	public String getTempusername()
	{
		return this.tempusername;
	}
	
	
	public Double getTempmark()
	{
		return this.tempmark;
	}
	
	
	public int getTempmemberId()
	{
		return this.tempmemberId;
	}
	
	
	public int getFinishedCourseCount()
	{
		return this.finishedCourseCount;
	}
	
	
	public String getImgUrl()
	{
		return this.imgUrl;
	}
	
	
	public int getRank()
	{
		return this.rank;
	}
	
	
}
