/*
 * The constructor sets all four values and the class has only getters, so new branding needs a new
 * Brand. The colours are kept as strings, as given.
 */
package valrilio.horizons.objects;

/**
 * Side-menu branding from the "branding" reply object: the three menu colours and the logo URL.
 */
public class Brand {

	private String cellBackgroundColor;
	private String sectionBackgroundColor;
	private String headerBackgroundColor;
	private String logoURL;

	public Brand(String cellBackgroundColor, String sectionBackgroundColor, String headerBackgroundColor, String logoURL)
	{
		this.cellBackgroundColor = cellBackgroundColor;
		this.sectionBackgroundColor = sectionBackgroundColor;
		this.headerBackgroundColor = headerBackgroundColor;
		this.logoURL = logoURL;
	}

	public String getCellBackgroundColor()
	{
		return this.cellBackgroundColor;
	}

	public String getSectionBackgroundColor()
	{
		return this.sectionBackgroundColor;
	}

	public String getHeaderBackgroundColor()
	{
		return this.headerBackgroundColor;
	}

	public String getLogoURL()
	{
		return this.logoURL;
	}
}
