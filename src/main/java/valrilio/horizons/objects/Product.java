package valrilio.horizons.objects;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A product attached to a module. Serializable because modules are saved with the course map.
 * productList holds the products of the module being shown.
 */
public class Product implements Serializable {

	/**
	 * Static fields are not serialized, so this list is never saved with a product.
	 */
	public static ArrayList<Product> productList = new ArrayList<Product>();

	/**
	 * Until set, the text fields are "" and the numbers 0.
	 */
	private String name = "";
	private int pid = 0;
	private String description = "";
	private String imgURL = "";
	private long updateDate = 0;
	private boolean needUpdate = false;

	public void setName(String name)
	{
		this.name = name;
	}
	public String getName()
	{
		return this.name;
	}

	public void setPid(int pid)
	{
		this.pid = pid;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
	public String getDescription()
	{
		return this.description;
	}

	public void setImgURL(String imgURL)
	{
		this.imgURL = imgURL;
	}
	public String getImgURL()
	{
		return this.imgURL;
	}

	public void setUpdateDate(long updateDate)
	{
		this.updateDate = updateDate;
	}

	public void setNeedUpdate(boolean needUpdate)
	{
		this.needUpdate = needUpdate;
	}
	public boolean getNeedUpdate()
	{
		return this.needUpdate;
	}
}
