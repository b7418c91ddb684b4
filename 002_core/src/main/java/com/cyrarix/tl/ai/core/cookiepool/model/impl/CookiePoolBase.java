package com.cyrarix.tl.ai.core.cookiepool.model.impl;

import com.cyrarix.basic.io.binary.BinaryDataSource;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLNamed;

import java.util.Date;

/**
 * Interface for objects of type {@link #COOKIE_POOL_TYPE}.
 *
 * <p>
 * Persists the exported browser cookie/storage state (JSON) of one login. A pool has an owner
 * ({@code Person}) and may be {@code shared} for all users. The state is held as an encrypted
 * binary attachment.
 * </p>
 *
 * @see com.cyrarix.tl.ai.core.cookiepool.model.TlAiCookiepoolFactory#getCookiePoolType()
 */
public interface CookiePoolBase extends TLNamed {
	/** The name of this type (in the application model). */
	String COOKIE_POOL_TYPE = "CookiePool";

	/** Name of {@link TLNamed#getName() name} */
	String NAME_ATTR = "name";

	/** Name of {@link CookiePoolBase#getOwner() owner} */
	String OWNER_ATTR = "owner";

	/** Name of {@link CookiePoolBase#getShared() shared} */
	String SHARED_ATTR = "shared";

	/** Name of {@link CookiePoolBase#getState() state} */
	String STATE_ATTR = "state";

	/** Name of {@link CookiePoolBase#getUpdatedAt() updatedAt} */
	String UPDATED_AT_ATTR = "updatedAt";

	/** Getter for {@link CookiePoolBase#getOwner() owner} */
	default Person getOwner() {
		return (Person) tValueByName(OWNER_ATTR);
	}

	/** Setter for {@link CookiePoolBase#getOwner() owner} */
	default void setOwner(Person newValue) {
		tUpdateByName(OWNER_ATTR, newValue);
	}

	/** Getter for {@link CookiePoolBase#getShared() shared} */
	default Boolean getShared() {
		return (Boolean) tValueByName(SHARED_ATTR);
	}

	/** Setter for {@link CookiePoolBase#getShared() shared} */
	default void setShared(Boolean newValue) {
		tUpdateByName(SHARED_ATTR, newValue);
	}

	/** Getter for {@link CookiePoolBase#getState() state} */
	default BinaryDataSource getState() {
		return (BinaryDataSource) tValueByName(STATE_ATTR);
	}

	/** Setter for {@link CookiePoolBase#getState() state} */
	default void setState(BinaryDataSource newValue) {
		tUpdateByName(STATE_ATTR, newValue);
	}

	/** Getter for {@link CookiePoolBase#getUpdatedAt() updatedAt} */
	default Date getUpdatedAt() {
		return (Date) tValueByName(UPDATED_AT_ATTR);
	}

	/** Setter for {@link CookiePoolBase#getUpdatedAt() updatedAt} */
	default void setUpdatedAt(Date newValue) {
		tUpdateByName(UPDATED_AT_ATTR, newValue);
	}

}
