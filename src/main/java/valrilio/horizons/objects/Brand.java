package valrilio.horizons.objects;

/**
 * Side-menu branding from the "branding" reply object. The colours are stored and later given to
 * Color.parseColor, so each is returned as "#RRGGBB": a missing "#" is added and an empty value
 * falls back to a default.
 */
public class Brand {

	private String cellBackgroundColor;
	private String sectionBackgroundColor;
	private String headerBackgroundColor;
	private String logoURL;

	public Brand(String cellBackgroundColor, String sectionBackgroundColor, String headerBackgroundColor, String logoURL)
	{
		this.cellBackgroundColor = color(cellBackgroundColor, "#ffffff");
		this.sectionBackgroundColor = color(sectionBackgroundColor, "#e0e0e0");
		this.headerBackgroundColor = color(headerBackgroundColor, "#333333");
		this.logoURL = (logoURL == null) ? "" : logoURL;
	}

	private static String color(String value, String defaultColor)
	{
		if (value == null || value.trim().length() == 0)
		{
			return defaultColor;
		}
		value = value.trim();
		return value.startsWith("#") ? value : "#" + value;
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
