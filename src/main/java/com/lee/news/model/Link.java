/*
 * A feed item with no fields beyond BloxContent's; its url field is the page it points at.
 */
package com.lee.news.model;

import java.io.Serializable;

/**
 * An item that only points at a web page (its url); the pager shows the page, or the video when
 * the url is a YouTube address.
 */
public class Link extends BloxContent implements Serializable {

	private static final long serialVersionUID = 3198774018460511352L;

}
