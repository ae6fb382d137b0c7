/*
 * Comment holds one comment's ids, author name, text, image URL and update time, with static
 * fields for an Integer-keyed Bitmap map, the loaded comment list and the server time.
 */
package valrilio.horizons.objects;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class Comment {
	
	/**
	 * Bitmaps stay in this map until callers remove them; nothing here evicts entries.
	 */
	public static HashMap<Integer, Bitmap> bp = new HashMap<Integer, Bitmap>();
	public static ArrayList<Comment> commentList = new ArrayList<Comment>();	
	public static Date serverCurrentTime = null; 

	private int commentId;
	private int memberId;
	private String name;
	private String comment;
	private String imgUrl;
	private Date updateDate;
	
	/**
	 * Each setter ignores null, or 0 for the ids, so passing such a value keeps the previous one;
	 * a new Comment's getters return null or 0 until set.
	 */
	public void setUpdateDate(Date updateDate) {
		if (updateDate != null) {
			this.updateDate = updateDate;
		}
	}

	public void setMemberId(int memberId) {
		if (memberId != 0) {
			this.memberId = memberId;
		}
	}
	
	public void setCommentId(int commentId) {
		if (commentId != 0) {
			this.commentId = commentId;
		}
	}

	public void setName(String name)  {
		if (name != null) {
			this.name = name;
		}
	}
	
	public void setComment(String comment)  {
		if (comment != null) {
			this.comment = comment;
		}
	}

	public void setImgUrl(String imgUrl)  {
		if (imgUrl != null) {
			this.imgUrl = imgUrl;
		}
	}

	public Date getUpdateDate() {
		return updateDate;
	}

	public int getMemberId() {
		return memberId;
	}
	
	public int getCommentId() {
		return commentId;
	}

	public String getName() {
		return name;
	}
	
	public String getComment() {
		return comment;
	}

	public String getImgUrl() {
		return imgUrl;
	}

}
