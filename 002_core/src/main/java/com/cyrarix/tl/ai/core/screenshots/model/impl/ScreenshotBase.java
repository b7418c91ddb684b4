package com.cyrarix.tl.ai.core.screenshots.model.impl;

import com.cyrarix.basic.io.binary.BinaryDataSource;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLNamed;

import java.util.Date;

/**
 * A picture of a web page that an agent took.
 */
public interface ScreenshotBase extends TLNamed {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.screenshots.model.Screenshot}.
	 */
	String SCREENSHOT_TYPE = "Screenshot";

	/**
	 * Part name of {@link #getCreatedAt()}.
	 */
	String CREATED_AT_ATTR = "createdAt";

	/**
	 * Part name of {@link #getImage()}.
	 */
	String IMAGE_ATTR = "image";

	/**
	 * Part name of the file name of the picture.
	 */
	String NAME_ATTR = "name";

	/**
	 * Part name of {@link #getOwner()}.
	 */
	String OWNER_ATTR = "owner";

	/**
	 * Part name of {@link #getUrl()}.
	 */
	String URL_ATTR = "url";

	/**
	 * When the picture was taken.
	 */
	default Date getCreatedAt() {
		return (Date) tValueByName(CREATED_AT_ATTR);
	}

	/**
	 * Setter for {@link #getCreatedAt()}.
	 */
	default void setCreatedAt(Date newValue) {
		tUpdateByName(CREATED_AT_ATTR, newValue);
	}

	/**
	 * The picture, PNG.
	 */
	default BinaryDataSource getImage() {
		return (BinaryDataSource) tValueByName(IMAGE_ATTR);
	}

	/**
	 * Setter for {@link #getImage()}.
	 */
	default void setImage(BinaryDataSource newValue) {
		tUpdateByName(IMAGE_ATTR, newValue);
	}

	/**
	 * The account of the run that took the picture, or {@code null}.
	 */
	default Person getOwner() {
		return (Person) tValueByName(OWNER_ATTR);
	}

	/**
	 * Setter for {@link #getOwner()}.
	 */
	default void setOwner(Person newValue) {
		tUpdateByName(OWNER_ATTR, newValue);
	}

	/**
	 * The address of the page in the picture.
	 */
	default String getUrl() {
		return (String) tValueByName(URL_ATTR);
	}

	/**
	 * Setter for {@link #getUrl()}.
	 */
	default void setUrl(String newValue) {
		tUpdateByName(URL_ATTR, newValue);
	}

}
