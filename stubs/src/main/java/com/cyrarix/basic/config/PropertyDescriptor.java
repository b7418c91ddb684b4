/*
 * Stand-in for the host framework's description of one config property.
 */
package com.cyrarix.basic.config;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cyrarix.basic.config.annotation.DefaultContainer;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.BooleanDefault;
import com.cyrarix.basic.config.annotation.defaults.DoubleDefault;
import com.cyrarix.basic.config.annotation.defaults.FormattedDefault;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.basic.config.annotation.defaults.ItemDefault;
import com.cyrarix.basic.config.annotation.defaults.LongDefault;
import com.cyrarix.basic.config.annotation.defaults.NullDefault;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;

/**
 * One property of a config interface: its name, type, annotations (merged over all declarations of
 * the getter) and default.
 */
public final class PropertyDescriptor {

	private final ConfigurationDescriptor _owner;

	/** Declarations of the getter, the most specific first. */
	private final List<Method> _getters;

	private final String _name;

	private final Class<?> _type;

	private final Type _genericType;

	private final PropertyKind _kind;

	PropertyDescriptor(ConfigurationDescriptor owner, List<Method> getters) {
		_owner = owner;
		_getters = new ArrayList<>(getters);
		Method getter = getters.get(0);
		Name name = getAnnotation(Name.class);
		_name = name != null ? name.value() : Types.propertyName(ConfigurationDescriptor.stripPrefix(getter.getName()));
		_genericType = getter.getGenericReturnType();
		_type = getter.getReturnType();
		_kind = computeKind();
	}

	private PropertyKind computeKind() {
		if (getAnnotation(Format.class) != null) {
			return PropertyKind.COMPLEX;
		}
		if (List.class.isAssignableFrom(_type) || _type == java.util.Collection.class) {
			return PropertyKind.LIST;
		}
		if (Map.class.isAssignableFrom(_type)) {
			return PropertyKind.MAP;
		}
		if (_type.isArray()) {
			return PropertyKind.ARRAY;
		}
		if (ConfigurationItem.class.isAssignableFrom(_type)) {
			return PropertyKind.ITEM;
		}
		if (Types.isPlain(_type)) {
			return PropertyKind.PLAIN;
		}
		return PropertyKind.COMPLEX;
	}

	/** The descriptor this property belongs to. */
	ConfigurationDescriptor owner() {
		return _owner;
	}

	/** The name of the property in configuration files. */
	public String getPropertyName() {
		return _name;
	}

	/** What the property holds. */
	public PropertyKind kind() {
		return _kind;
	}

	/** The type of the getter. */
	public Class<?> getType() {
		return _type;
	}

	/** The generic type of the getter. */
	Type getGenericType() {
		return _genericType;
	}

	/** The element type of a list or array, the value type of a map, else <code>null</code>. */
	public Class<?> getElementType() {
		switch (_kind) {
			case ARRAY:
				return _type.getComponentType();
			case LIST:
				return Types.raw(Types.typeArgument(_genericType, 0));
			case MAP:
				return Types.raw(Types.typeArgument(_genericType, 1));
			default:
				return getAnnotation(Format.class) != null && List.class.isAssignableFrom(_type) ? String.class : null;
		}
	}

	/** The key type of a map property. */
	Class<?> getKeyType() {
		return Types.raw(Types.typeArgument(_genericType, 0));
	}

	/** Whether the property must be given. */
	public boolean isMandatory() {
		return getAnnotation(Mandatory.class) != null;
	}

	/** Whether the property may be <code>null</code>. */
	public boolean isNullable() {
		return getAnnotation(Nullable.class) != null || getAnnotation(NullDefault.class) != null;
	}

	/** Whether the property holds several values. */
	public boolean isMultiple() {
		return _kind == PropertyKind.LIST || _kind == PropertyKind.ARRAY || _kind == PropertyKind.MAP;
	}

	/** Whether the values keep their order. */
	public boolean isOrdered() {
		return _kind == PropertyKind.LIST || _kind == PropertyKind.ARRAY;
	}

	/** Whether a default annotation gives the default. */
	public boolean hasExplicitDefault() {
		for (Class<? extends Annotation> type : List.of(IntDefault.class, LongDefault.class, DoubleDefault.class,
			BooleanDefault.class, StringDefault.class, FormattedDefault.class, ItemDefault.class, NullDefault.class)) {
			if (getAnnotation(type) != null) {
				return true;
			}
		}
		return false;
	}

	/** A new default value (mutable where it is a list, a map or an item). */
	public Object getDefaultValue() {
		if (getAnnotation(NullDefault.class) != null) {
			return null;
		}
		if (List.class.isAssignableFrom(_type) && getAnnotation(FormattedDefault.class) == null) {
			return new ArrayList<>();
		}
		switch (_kind) {
			case MAP:
				return new LinkedHashMap<>();
			case ARRAY:
				return java.lang.reflect.Array.newInstance(_type.getComponentType(), 0);
			case ITEM:
				return getAnnotation(ItemDefault.class) != null ? TypedConfiguration.newConfigItem(_type) : null;
			default:
				break;
		}
		IntDefault intDefault = getAnnotation(IntDefault.class);
		if (intDefault != null) {
			return Values.coerce(this, intDefault.value());
		}
		LongDefault longDefault = getAnnotation(LongDefault.class);
		if (longDefault != null) {
			return Values.coerce(this, longDefault.value());
		}
		DoubleDefault doubleDefault = getAnnotation(DoubleDefault.class);
		if (doubleDefault != null) {
			return Values.coerce(this, doubleDefault.value());
		}
		BooleanDefault booleanDefault = getAnnotation(BooleanDefault.class);
		if (booleanDefault != null) {
			return booleanDefault.value();
		}
		StringDefault stringDefault = getAnnotation(StringDefault.class);
		if (stringDefault != null) {
			return Values.coerce(this, stringDefault.value());
		}
		FormattedDefault formattedDefault = getAnnotation(FormattedDefault.class);
		if (formattedDefault != null) {
			return Values.parse(this, formattedDefault.value());
		}
		Class<?> owner = _owner.getConfigurationInterface();
		if (PolymorphicConfiguration.CLASS.equals(_name) && PolymorphicConfiguration.class.isAssignableFrom(owner)) {
			return Types.implementationClass(owner);
		}
		if (_type.isPrimitive()) {
			return Values.primitiveZero(_type);
		}
		if (getAnnotation(Nullable.class) != null) {
			return null;
		}
		if (_type == String.class) {
			return "";
		}
		if (_type.isEnum()) {
			return _type.getEnumConstants()[0];
		}
		return null;
	}

	/** The annotation of the given type on the most specific declaration of the getter that has one. */
	public <A extends Annotation> A getAnnotation(Class<A> type) {
		for (Method getter : _getters) {
			A result = getter.getAnnotation(type);
			if (result != null) {
				return result;
			}
		}
		return null;
	}

	/** The descriptor of the item type (of the elements, for a list or map), or <code>null</code>. */
	public ConfigurationDescriptor getValueDescriptor() {
		Class<?> type = isMultiple() ? getElementType() : _type;
		if (type != null && type.isInterface() && ConfigurationItem.class.isAssignableFrom(type)) {
			return ConfigurationDescriptor.of(type);
		}
		return null;
	}

	/** The tag of an entry of a list or map: {@link EntryTag}, else "entry". */
	String entryTag() {
		EntryTag tag = getAnnotation(EntryTag.class);
		return tag != null ? tag.value() : "entry";
	}

	/** The property of the entries that gives a map key ({@link Key}), or <code>null</code>. */
	String keyProperty() {
		Key key = getAnnotation(Key.class);
		return key != null ? key.value() : null;
	}

	/** Whether the entries may stand directly in the owner's element. */
	boolean hasDefaultContainer() {
		return getAnnotation(DefaultContainer.class) != null;
	}

	@Override
	public String toString() {
		return _owner.getConfigurationInterface().getName() + "#" + _name;
	}
}
