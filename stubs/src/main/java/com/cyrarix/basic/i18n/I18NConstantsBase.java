/*
 * Stand-in for the host framework's base of the I18NConstants classes: assigns their key fields.
 */
package com.cyrarix.basic.i18n;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.basic.util.ResKey1;
import com.cyrarix.basic.util.ResKey2;

/**
 * Base class of the classes that declare resource keys as static fields.
 */
public class I18NConstantsBase {

	/**
	 * Sets each non-final static field of type {@link ResKey}, {@link ResKey1} or {@link ResKey2} of
	 * the given class to the key <code>&lt;class name&gt;.&lt;field name&gt;</code>.
	 */
	protected static void initConstants(Class<?> constants) {
		for (Field field : constants.getDeclaredFields()) {
			int mod = field.getModifiers();
			if (!Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
				continue;
			}
			String key = constants.getName() + "." + field.getName();
			Object value;
			if (field.getType() == ResKey.class) {
				value = ResKey.forKey(key);
			} else if (field.getType() == ResKey1.class) {
				value = new ResKey1(key);
			} else if (field.getType() == ResKey2.class) {
				value = new ResKey2(key);
			} else {
				continue;
			}
			try {
				field.setAccessible(true);
				field.set(null, value);
			} catch (IllegalAccessException ex) {
				throw new IllegalStateException("Cannot set " + key, ex);
			}
		}
	}
}
