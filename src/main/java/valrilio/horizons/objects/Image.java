/*
 * Serializable record of one image's id, name, storage path and filename, creator and updater ids,
 * timestamps, deleted flag and type, held in lists by Module. The String setters skip null, so
 * name, path, filename and type_ keep their "" start value or their last real value.
 */
package valrilio.horizons.objects;

import java.io.Serializable;

public class Image implements Serializable{

	private int imageId = 0;
	private String name = "";
	private int mid = 0;
	private String path = "";
	private String filename = "";
	private int createBy = 0;
	private int updateBy = 0;
	private long createDate = 0;
	private long updateDate = 0;
	private int deleted = 0;
	private String type_ = "";
	

	
	/**
	 * Null is skipped before parsing, and "42" gives 42. The catch takes any Exception, so text
	 * like "4a" never reaches the caller and the old id stays.
	 */
	public void setImageId(String imageId)
	{
		if(imageId!=null)
		{
			try
			{
				this.imageId = Integer.parseInt(imageId);
			}
			catch (Exception e) {
				// not a number: keep the previous id
			}
		}
	}
	public void setImageId(int imageId)
	{
		this.imageId = imageId;
	}
	public int getImageId()
	{
		return this.imageId;
	}
	
	/**
	 * This null check, repeated in setPath, setFilename and setType_, means getName and the other
	 * String getters never return null.
	 */
	public void setName(String name)
	{
		if(name!=null)
		{
			this.name = name;
		}
	}
	public String getName()
	{
		return this.name;
	}
	
	public void setMid(int mid)
	{
		this.mid = mid;
	}
	public int getMid()
	{
		return this.mid;
	}
	
	public void setPath(String path)
	{
		if(path!=null)
		{
			this.path = path;
		}
	}
	public String getPath()
	{
		return this.path;
	}
	
	public void setFilename(String filename)
	{
		if(filename!=null)
		{
			this.filename = filename;
		}
	}
	public String getFilename()
	{
		return this.filename;
	}
	
	public void setCreateBy(int createBy)
	{
		this.createBy = createBy;
	}
	public int getCreateBy()
	{
		return this.createBy;
	}
	
	public void setUpdateBy(int updateBy)
	{
		this.updateBy = updateBy;
	}
	public int getUpdateBy()
	{
		return this.updateBy;
	}
	
	public void setCreateDate(long createDate)
	{
		this.createDate = createDate;
	}
	public long getCreateDate()
	{
		return this.createDate;
	}
	
	public void setUpdateDate(long updateDate)
	{
		this.updateDate = updateDate;
	}
	public long getUpdateDate()
	{
		return this.updateDate;
	}
	
	public void setDeleted(int deleted)
	{
		this.deleted = deleted;
	}
	public int getDeleted()
	{
		return this.deleted;
	}
	
	public void setType_(String type_)
	{
		if(type_!=null)
		{
			this.type_ = type_;
		}
	}
	public String getType_()
	{
		return this.type_;
	}
}
