/*
 * Stand-in for the host framework's labels of objects.
 */
package com.cyrarix.layout.provider;

import com.cyrarix.model.TLModelPart;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.util.TLModelUtil;

/**
 * The label of an object: its name, else its type and identity.
 */
public final class MetaLabelProvider {

	/** Singleton instance. */
	public static final MetaLabelProvider INSTANCE = new MetaLabelProvider();

	private MetaLabelProvider() {
	}

	/** The label of the object. */
	public String getLabel(Object object) {
		if (object == null) {
			return "";
		}
		if (object instanceof TLModelPart part) {
			return TLModelUtil.qualifiedName(part);
		}
		if (object instanceof TLObject obj && obj.tType() != null) {
			if (obj.tType().getPart("name") != null && obj.tValueByName("name") instanceof String name
				&& !name.isBlank()) {
				return name;
			}
			return obj.tType().getName() + (obj.tId() == null ? "" : " " + obj.tId().getObjectName());
		}
		return String.valueOf(object);
	}
}
