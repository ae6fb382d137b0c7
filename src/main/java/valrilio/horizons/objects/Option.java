/*
 * Holds one answer choice of a Question, an oid and title with unchecked setters.
 */
package valrilio.horizons.objects;

public class Option{
	
	private int oid = 0;
	private String optTitle = "";
	
	public void setOid(int oid)
	{
		this.oid = oid;
	}
	public int getOid()
	{
		return this.oid;
	}
	
	public void setOptTitle(String optTitle)
	{
		this.optTitle = optTitle;
	}
	public String getOptTitle()
	{
		return this.optTitle;
	}
}
