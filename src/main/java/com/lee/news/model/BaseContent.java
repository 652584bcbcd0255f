/*
 * Common abstract supertype of every content item; it has no members and only fixes the
 * Serializable contract for subclasses.
 */
package com.lee.news.model;

import java.io.Serializable;

/**
 * Root of every item a content list or pager can hold. Items travel in Bundles and are written to
 * disk, so every subclass must stay Serializable.
 */
public abstract class BaseContent implements Serializable {

	private static final long serialVersionUID = -4021377470569810264L;

}
