/*
 * A feed item that adds the YouTube video id it is played by to the shared BloxContent fields.
 */
package com.lee.news.model;

import java.io.Serializable;

/**
 * A video item, played by its YouTube video id.
 */
public class YouTubeVideo extends BloxContent implements Serializable {

	private static final long serialVersionUID = -6083614129954366102L;

	private String videoID;

	public String getVideoID() {
		return videoID;
	}

	public void setVideoID(String videoID) {
		this.videoID = videoID;
	}
}
