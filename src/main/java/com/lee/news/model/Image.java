/*
 * Maps each size tag of one image to its url, so a caller can pick the version that fits its view.
 */
package com.lee.news.model;

import java.io.Serializable;
import java.util.HashMap;

/**
 * One image of an item: its id, and the url of each size version keyed by the version tag
 * ("100", "300", "full" ...).
 */
public class Image implements Serializable {

	private static final long serialVersionUID = 7291606217384406627L;

	private String id;
	/**
	 * One url per tag; a later putVersion for the same tag replaces the earlier url.
	 */
	private HashMap<String, String> versions = new HashMap<String, String>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	/**
	 * Adds or replaces the url of the version with this tag.
	 */
	public void putVersion(String tag, String url) {
		versions.put(tag, url);
	}

	/**
	 * The url of the version with this tag, or null when the image has no such version.
	 */
	public String getVersionUrl(String tag) {
		return versions.get(tag);
	}
}
