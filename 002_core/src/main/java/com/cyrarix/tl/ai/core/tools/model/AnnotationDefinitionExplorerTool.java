package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.config.ConfigurationDescriptor;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.PropertyDescriptor;
import com.cyrarix.basic.config.PropertyKind;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.config.annotation.Hidden;
import com.cyrarix.basic.config.annotation.TagName;
import com.cyrarix.tl.ai.core.tools.ToolResults;
import com.cyrarix.tl.ai.core.tools.model.messages.AnnotationDefinitionResponse;
import com.cyrarix.tl.ai.core.tools.model.messages.PropertyDefinition;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Tool to describe annotation configuration interfaces.
 * <p>
 * Queries the TopLogic configuration framework at runtime to retrieve type definitions, properties,
 * and constraints for configuration interfaces.
 * </p>
 *
 */
public class AnnotationDefinitionExplorerTool {

	/**
	 * This interface has no properties. It exists so the tool can be created through
	 * TypedConfiguration.
	 */
	public interface Config extends PolymorphicConfiguration<AnnotationDefinitionExplorerTool> {
		// No configuration needed
	}

	/**
	 * Constructor for {@link TypedConfiguration} instantiation.
	 */
	@CalledByReflection
	public AnnotationDefinitionExplorerTool(InstantiationContext context, Config config) {
	}

	/**
	 * Default constructor for direct instantiation.
	 */
	public AnnotationDefinitionExplorerTool() {
		// Default constructor
	}

	@ToolMethod(description = "Describe the schema definition of an annotation configuration interface", mode = ToolMode.READ, group = "model.read", marking = AnswerMarking.NONE)
	public String describeAnnotation(
			@P(value = "Fully-qualified configuration interface class name") String configInterfaceName) {
		// The parameters map only passes the argument through to ToolResults.invoke, together with
		// the tool class and the method label.
		Map<String, Object> parameters = new HashMap<>();
		parameters.put("configInterfaceName", configInterfaceName);

		return ToolResults.invoke(AnnotationDefinitionExplorerTool.class, "describeAnnotation()", parameters,
			"Error accessing annotation definition: ", () -> {
				// This check runs inside ToolResults.invoke, so an empty or missing name is
				// reported through the same error path as a load failure.
				if (configInterfaceName == null || configInterfaceName.isEmpty()) {
					throw new IllegalArgumentException("Configuration interface name is required");
				}

				Class<?> configClass = ClassValidator.loadAndValidate(configInterfaceName);
				ConfigurationDescriptor descriptor = TypedConfiguration.getConfigurationDescriptor(configClass);

				AnnotationDefinitionResponse response = AnnotationDefinitionResponse.create();
				response.setConfigInterface(configInterfaceName);
				response.setTagName(getTagName(configClass));
				response.setAbstract(descriptor.isAbstract());

				// Build super interfaces list
				for (ConfigurationDescriptor superDescriptor : descriptor.getSuperDescriptors()) {
					response.addSuperInterface(superDescriptor.getConfigurationInterface().getName());
				}

				// Build properties list
				Set<String> visitedDescriptors = new HashSet<>();
				for (PropertyDescriptor property : descriptor.getProperties()) {
					// Skip internal properties
					if (isInternalProperty(property)) {
						continue;
					}

					PropertyDefinition propDef = PropertyDefinitionSerializer.buildPropertyDefinition(property,
							visitedDescriptors, 0);
					response.addProperty(propDef);
				}

				return response;
			});
	}

	/**
	 * Get the tag name for a configuration class.
	 */
	private static String getTagName(Class<?> configClass) {
		TagName tagNameAnnotation = configClass.getAnnotation(TagName.class);
		if (tagNameAnnotation != null) {
			return tagNameAnnotation.value();
		}
		// The fallback only lowercases the simple name and does not split words, so FooBar becomes
		// "foobar", not "foo-bar".
		return configClass.getSimpleName().toLowerCase();
	}

	/**
	 * Check if a property is internal and should be skipped.
	 */
	private static boolean isInternalProperty(PropertyDescriptor property) {
		String name = property.getPropertyName();
		// These two names are always dropped, both at the top level and in every nested level.
		if (name.equals("annotated") || name.equals("configuration-interface")) {
			return true;
		}

		// Skip hidden properties
		if (property.getAnnotation(Hidden.class) != null) {
			return true;
		}

		return false;
	}

	/**
	 * Validates and loads configuration interface classes.
	 */
	private static class ClassValidator {

		/**
		 * Load and validate that a class is a valid configuration interface.
		 */
		static Class<?> loadAndValidate(String className)
				throws ClassNotFoundException, IllegalArgumentException {
			// Class.forName throws ClassNotFoundException for an unknown name. That exception
			// propagates to ToolResults.invoke together with the IllegalArgumentExceptions below.
			Class<?> clazz = Class.forName(className);

			if (!clazz.isInterface()) {
				throw new IllegalArgumentException(
						"Not an interface: " + className + ". Expected a ConfigurationItem interface.");
			}

			if (!ConfigurationItem.class.isAssignableFrom(clazz)) {
				throw new IllegalArgumentException("Not a ConfigurationItem: " + className
						+ ". Expected an interface extending ConfigurationItem.");
			}

			return clazz;
		}
	}

	/**
	 * Serializes property descriptors into property definitions.
	 */
	private static class PropertyDefinitionSerializer {

		/**
		 * With 3, a response holds at most four levels of properties: the top-level ones plus
		 * three nested levels.
		 */
		private static final int MAX_DEPTH = 3;

		/**
		 * Build a property definition from a descriptor.
		 */
		static PropertyDefinition buildPropertyDefinition(PropertyDescriptor property, Set<String> visitedDescriptors,
				int depth) {
			PropertyDefinition propDef = PropertyDefinition.create();
			propDef.setName(property.getPropertyName());
			propDef.setKind(property.kind().name().toLowerCase());

			Class<?> type = property.getType();
			propDef.setType(type.getName());
			propDef.setTypeSimpleName(type.getSimpleName());

			// Element type for collections/arrays/maps
			if (property.kind() == PropertyKind.LIST || property.kind() == PropertyKind.ARRAY
					|| property.kind() == PropertyKind.MAP) {
				// For MAP properties this is the value type reported by getElementType. If that
				// returns null, the element-type fields stay unset.
				Class<?> elementType = property.getElementType();
				if (elementType != null) {
					propDef.setElementType(elementType.getName());
					propDef.setElementTypeSimpleName(elementType.getSimpleName());
				}
			}

			propDef.setMandatory(property.isMandatory());
			propDef.setNullable(property.isNullable());
			propDef.setMultiple(property.isMultiple());
			propDef.setOrdered(property.isOrdered());
			propDef.setHasExplicitDefault(property.hasExplicitDefault());

			// Default value if explicitly set
			if (property.hasExplicitDefault()) {
				setDefaultValue(propDef, property);
			}

			// Enum values if applicable
			Class<?> enumType = getEnumType(property);
			// The isEnum check is repeated here although getEnumType only returns enum classes, so
			// a null return is the only case that skips this step.
			if (enumType != null && enumType.isEnum()) {
				addEnumValues(propDef, enumType);
			}

			// Nested properties for item/valued types
			if (depth < MAX_DEPTH && shouldExpandNestedType(property)) {
				addNestedDescriptor(propDef, property, visitedDescriptors, depth);
			}

			return propDef;
		}

		/**
		 * Get the enum type if the property type or its element type is an enum.
		 */
		private static Class<?> getEnumType(PropertyDescriptor property) {
			Class<?> type = property.getType();
			if (type.isEnum()) {
				return type;
			}

			if (property.kind() == PropertyKind.LIST || property.kind() == PropertyKind.ARRAY
					|| property.kind() == PropertyKind.MAP) {
				Class<?> elementType = property.getElementType();
				if (elementType != null && elementType.isEnum()) {
					return elementType;
				}
			}

			return null;
		}

		/**
		 * Set the default value on the property definition.
		 */
		private static void setDefaultValue(PropertyDefinition propDef, PropertyDescriptor property) {
			// Any exception while reading the default is reported as a null default instead of
			// failing the whole description. The hasExplicitDefault flag is already set at this
			// point, so it can be true while the default value is null.
			try {
				Object defaultValue = property.getDefaultValue();
				if (defaultValue == null) {
					propDef.setDefaultValue(null);
				} else if (defaultValue instanceof String) {
					propDef.setDefaultValue((String) defaultValue);
				} else if (defaultValue instanceof Number) {
					propDef.setDefaultValue(defaultValue.toString());
				} else if (defaultValue instanceof Boolean) {
					propDef.setDefaultValue(defaultValue.toString());
				} else if (defaultValue instanceof Enum<?>) {
					propDef.setDefaultValue(((Enum<?>) defaultValue).name());
				} else {
					// For complex types, we can't get a simple value
					propDef.setDefaultValue(defaultValue.toString());
				}
			} catch (Exception ex) {
				// Default value not available or not simple
				propDef.setDefaultValue(null);
			}
		}

		/**
		 * Add enum values to the property definition.
		 */
		private static void addEnumValues(PropertyDefinition propDef, Class<?> enumType) {
			Object[] constants = enumType.getEnumConstants();
			// getEnumConstants returns null for a class that is not an enum. The guard keeps that
			// case from failing.
			if (constants != null) {
				for (Object constant : constants) {
					propDef.addEnumValue(((Enum<?>) constant).name());
				}
			}
		}

		/**
		 * Check if a property's type should be expanded to show nested properties.
		 */
		private static boolean shouldExpandNestedType(PropertyDescriptor property) {
			PropertyKind kind = property.kind();

			// Item and Complex types can be expanded
			if (kind == PropertyKind.ITEM || kind == PropertyKind.COMPLEX) {
				ConfigurationDescriptor valueDescriptor = property.getValueDescriptor();
				return valueDescriptor != null;
			}

			// Collections of item types can be expanded
			if (kind == PropertyKind.LIST || kind == PropertyKind.MAP || kind == PropertyKind.ARRAY) {
				Class<?> elementType = property.getElementType();
				// A collection is expanded only when its element type is a ConfigurationItem.
				// Lists of plain values or enums never get nested properties.
				if (elementType != null && ConfigurationItem.class.isAssignableFrom(elementType)) {
					return property.getValueDescriptor() != null;
				}
			}

			return false;
		}

		/**
		 * Add nested descriptor properties.
		 */
		private static void addNestedDescriptor(PropertyDefinition propDef, PropertyDescriptor property,
				Set<String> visitedDescriptors, int depth) {
			ConfigurationDescriptor valueDescriptor = property.getValueDescriptor();
			if (valueDescriptor == null) {
				return;
			}

			// Prevent infinite recursion
			String descriptorId = valueDescriptor.getConfigurationInterface().getName();
			// A type already being expanded higher up the current path is left without nested
			// properties, so a self-referencing configuration ends at its first repetition.
			if (visitedDescriptors.contains(descriptorId)) {
				return;
			}

			visitedDescriptors.add(descriptorId);
			try {
				for (PropertyDescriptor nestedProperty : valueDescriptor.getProperties()) {
					// Skip internal properties
					if (isInternalProperty(nestedProperty)) {
						continue;
					}

					PropertyDefinition nestedPropDef = buildPropertyDefinition(nestedProperty, visitedDescriptors,
							depth + 1);
					propDef.addNestedProperty(nestedPropDef);
				}
			} finally {
				// Removing the id again on the way out makes this a per-branch cycle guard, not a
				// global "seen" set. Two sibling properties of the same type are both expanded,
				// while a type that contains itself is cut off at its second appearance along one
				// path.
				visitedDescriptors.remove(descriptorId);
			}
		}
	}
}
