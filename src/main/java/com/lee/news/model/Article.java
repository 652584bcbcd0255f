/*
 * A story item that adds its HTML body to the shared feed fields and takes its identity from the
 * id alone.
 */
package com.lee.news.model;

import java.io.Serializable;

/**
 * A story with its HTML body. Two articles are equal when their ids are equal, so the reading list
 * finds a saved copy with List.contains.
 */
public class Article extends BloxContent implements Serializable {

	private static final long serialVersionUID = -1837645393318424553L;

	private String body;

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Article)) {
			return false;
		}
		String id = getId();
		String otherId = ((Article) o).getId();
		// Two articles whose ids are both null are equal; body, title and the other fields are
		// never compared.
		return (id == null) ? otherId == null : id.equals(otherId);
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal ids give equal hashes, and a null id hashes to 0.
		return (getId() == null) ? 0 : getId().hashCode();
	}
}
