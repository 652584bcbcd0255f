/*
 * Wraps a generic BloxContent item as an ImageGallery by copying twelve of its fields one by one,
 * and gives galleries their own cache key.
 */
package com.lee.news.model;

import java.io.Serializable;

public class ImageGallery extends BloxContent implements Serializable {

	private static final long serialVersionUID = 2635468930812159426L;
		
	
	public static ImageGallery newGallery(BloxContent item) {
		ImageGallery mGallery = new ImageGallery();
				
		mGallery.setId(item.getId());
		mGallery.setTitle(item.getTitle());
		mGallery.setByline(item.getByline());
		mGallery.setStartTime(item.getStartTime());
		mGallery.setSupportsComments(item.isSupportsComments());
		mGallery.setCommentID(item.getCommentID());
		mGallery.setPrologue(item.getPrologue());
		mGallery.setUrl(item.getUrl());
		mGallery.setImages(item.getImages());
		mGallery.setYouTube(item.getYouTube());
		mGallery.setLatitude(item.getLatitude());
		mGallery.setLongitude(item.getLongitude());
		
		return mGallery;
	}	
	
	@Override
	public String getCacheKey() {
		return new StringBuilder()
		.append("image_gallery")
		.append(getId()).toString();
	}
	
}
