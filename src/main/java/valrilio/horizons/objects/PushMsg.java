package valrilio.horizons.objects;

/**
 * One notification-centre message, filled by Gson from the "list" of getPushMsg; the field names
 * are the JSON keys. createDate is epoch milliseconds.
 */
public class PushMsg {

	/**
	 * Gson builds the object through the no-argument constructor, so a missing key keeps these
	 * defaults. An explicit JSON null still replaces them.
	 */
	private String title = "";
	private String message = "";
	private long createDate = 0;

	public String getTitle()
	{
		return this.title;
	}

	public String getMessage()
	{
		return this.message;
	}

	public long getCreateDate()
	{
		return this.createDate;
	}
}
