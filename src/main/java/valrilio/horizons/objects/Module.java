/*
 * Serializable holder for one module's id, texts, view state, score and four optional lists of
 * photo URLs, keywords, products and images. Static fields share the loaded module list and the
 * currently selected module across screens. List getters never return null, and list setters
 * ignore null, so once a list is set it can be replaced but not cleared.
 */
package valrilio.horizons.objects;

import java.io.Serializable;
import java.util.ArrayList;

public class Module implements Serializable{

	
	/**
	 * Static fields are skipped by serialization, so they are never carried inside a serialized
	 * Module.
	 */
	public static ArrayList<Module> moduleList = new ArrayList<Module>();
	public static int currentMid = 0;
	public static int currentModulePosition = 0;
	public static boolean isGroupOpen = false; 
	private int mid = 0;
	private String description = "";
	private String name = "";
	private String path = "";
	/**
	 * viewed and moduleScore are -1 until their setters run.
	 */
	private int viewed = -1;
	private double moduleScore = -1; 
	private boolean needUpdate = false;
	/**
	 * Serializing a Module with these lists set needs every element type to be Serializable too.
	 */
	private ArrayList<String> photoURL = null;
	private ArrayList<Bookmark> keyWordsList = null;
	private ArrayList<Product> productList = null;
	
	private ArrayList<Image> images = null;
		

	public int getMid()
	{
		return this.mid;
	}
	
	public void setMid(int mid)
	{
		this.mid = mid;
	}
	
	
	public String getDescription()
	{
		return this.description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	
	public String getName()
	{
		return this.name;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	public String getPath()
	{
		return this.path;
	}
	
	public void setPath(String path)
	{
		this.path = path;
	}
	
	public int getViewed()
	{
		return viewed;
	}
	
	public void setViewed(int viewed)
	{
		this.viewed = viewed;
	}
	
	public double getModuleScore()
	{
		return moduleScore;
	}
	
	public void setModuleScore(double moduleScore)
	{
		this.moduleScore = moduleScore;
	}
	
	public void setNeedUpdate(boolean needUpdate)
	{
		this.needUpdate = needUpdate;
	}
	
	public boolean getNeedUpdate()
	{
		return needUpdate;
	}
	
	/**
	 * When unset, this returns a new empty list each call, so additions to it are lost. When set,
	 * it returns the stored list itself, so changes stick. getImages, getKeyWordsList and
	 * getProductList behave the same way.
	 */
	public ArrayList<String> getPhotoURLList()
	{
		if(photoURL != null)
		{
		    return photoURL;
		}
		return new ArrayList<String>();
	}
	
	public void setPhotoURLList(ArrayList<String> photoURL)
	{
		if(photoURL != null)
		{
			this.photoURL = photoURL;
		}
	}
	
	public ArrayList<Image> getImages()
	{
		if(this.images != null)
		{
			return this.images;
		}
		
		return new ArrayList<Image>();
	}
	
	public void setImages(ArrayList<Image> images)
	{
		if(images!=null)
		{
			this.images = images;
		}
	}
	
	public ArrayList<Bookmark> getKeyWordsList()
	{
		if(keyWordsList != null)
		{
			return this.keyWordsList;
		}
		return new ArrayList<Bookmark>();
	}
	
	public void setKeyWordsList(ArrayList<Bookmark> keyWordsList)
	{
		if(keyWordsList != null)
		{
			this.keyWordsList = keyWordsList;
		}
	}
	
	public ArrayList<Product> getProductList()
	{
		if(productList != null)
		{
			return productList;
		}
		return new ArrayList<Product>();
	}
	
	public void setProductList(ArrayList<Product> productList)
	{
		if(productList != null)
		{
			this.productList = productList;
		}
	}
}
