/*
 * Pairs a snapshot of one source's items with the time it was fetched, so callers can tell whether
 * it still needs refreshing.
 */
package com.lee.news.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The items of one content source and the time they were fetched. Kept in memory by
 * ContentSourceService and written to disk, so it is Serializable.
 */
public class ContentSourceData implements Serializable {

	private static final long serialVersionUID = -2958807207371766542L;

	/**
	 * Data fetched less than this long ago (15 minutes) is fresh.
	 */
	public static final long FRESH_MILLIS = 15 * 60 * 1000L;

	private Date date;
	private ArrayList<BaseContent> content;

	public ContentSourceData(Date date, List<? extends BaseContent> content) {
		this.date = date;
		// Copies the items, so later changes to the caller's list do not change this snapshot.
		this.content = new ArrayList<BaseContent>(content);
	}

	public List<? extends BaseContent> getContent() {
		return content;
	}

	public boolean isFresh() {
		// date must not be null. Example: data dated 10 minutes ago gives 600000 < 900000, so it
		// is fresh; at 15 minutes or more it is stale.
		return System.currentTimeMillis() - date.getTime() < FRESH_MILLIS;
	}
}
