/*
 * Holds the fields shared by every feed item: id, title, byline, start time, comment data,
 * prologue, url, images, a YouTube video and a location. Images come either as a full list of
 * Image objects or, for rows built from list tables, as a single preview url. hasImages and
 * getFirstArticleImageUrlWithVersion check the list first and fall back to that preview url. The
 * id alone gives the cache key.
 */
package com.lee.news.model;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An item from the news site's feeds with the fields every item type shares. Subclasses add what
 * their type carries.
 */
public class BloxContent extends BaseContent implements Serializable {

	private static final long serialVersionUID = 5550911462216315436L;

	/**
	 * The identity that Article.equals and getCacheKey rely on.
	 */
	private String id;
	private String title;
	private String byline;
	private Date startTime;
	private boolean supportsComments;
	private String commentID;
	private int commentCount;
	private int relatedCount;
	private String prologue;
	private String url;
	/**
	 * Starts empty and is only ever replaced by a non-null list, which is what keeps getImages
	 * non-null.
	 */
	private List<Image> images = new ArrayList<Image>();
	private YouTubeVideo youTube;
	private String latitude;
	private String longitude;
	/**
	 * Stands in for the images list in hasImages and getFirstArticleImageUrlWithVersion when that
	 * list is empty.
	 */
	private String singlePreviewImageUrl;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getByline() {
		return byline;
	}

	public void setByline(String byline) {
		this.byline = byline;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public boolean isSupportsComments() {
		return supportsComments;
	}

	public void setSupportsComments(boolean supportsComments) {
		this.supportsComments = supportsComments;
	}

	public String getCommentID() {
		return commentID;
	}

	public void setCommentID(String commentID) {
		this.commentID = commentID;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}

	public int getRelatedCount() {
		return relatedCount;
	}

	public void setRelatedCount(int relatedCount) {
		this.relatedCount = relatedCount;
	}

	public String getPrologue() {
		return prologue;
	}

	public void setPrologue(String prologue) {
		this.prologue = prologue;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Never null; an item without images gives an empty list.
	 */
	public List<Image> getImages() {
		return images;
	}

	/**
	 * A null list is kept as an empty one.
	 */
	public void setImages(List<Image> images) {
		// A copy is taken, so later changes to the caller's list do not reach this item.
		this.images = (images != null) ? new ArrayList<Image>(images) : new ArrayList<Image>();
	}

	/**
	 * Rows built from the list tables carry only the preview url, whose images the provider holds
	 * under the item's id; they count as having images too.
	 */
	public boolean hasImages() {
		return !images.isEmpty() || !TextUtils.isEmpty(singlePreviewImageUrl);
	}

	public YouTubeVideo getYouTube() {
		return youTube;
	}

	public void setYouTube(YouTubeVideo youTube) {
		this.youTube = youTube;
	}

	public String getLatitude() {
		return latitude;
	}

	public void setLatitude(String latitude) {
		this.latitude = latitude;
	}

	public String getLongitude() {
		return longitude;
	}

	public void setLongitude(String longitude) {
		this.longitude = longitude;
	}

	public String getSinglePreviewImageUrl() {
		return singlePreviewImageUrl;
	}

	public void setSinglePreviewImageUrl(String singlePreviewImageUrl) {
		this.singlePreviewImageUrl = singlePreviewImageUrl;
	}

	/**
	 * The url of the first image's version with this tag ("100", "300" ...). Rows built from the
	 * list tables carry no image list, only the preview url, which is used then. Null when neither
	 * is there.
	 */
	public String getFirstArticleImageUrlWithVersion(String tag) {
		if (!images.isEmpty()) {
			// Only the first image is consulted: if it lacks the tag the result is null, even when
			// later images have it, and the preview url is not tried.
			return images.get(0).getVersionUrl(tag);
		}
		// Null when the preview url was never set.
		return singlePreviewImageUrl;
	}

	/**
	 * Key under which this item's data is cached, e.g. "blox_content123" for id "123".
	 */
	public String getCacheKey() {
		// String concatenation through StringBuilder: a null id gives "blox_contentnull".
		return new StringBuilder()
		.append("blox_content")
		.append(getId()).toString();
	}
}
