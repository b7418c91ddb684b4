package com.cyrarix.tl.ai.tool.api;

import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.tool.api.json.JsonTree;

import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.RecordComponent;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Builds {@link Tool}s from instance methods annotated with {@link ToolMethod}.
 * 
 * <p>
 * Scans a provider object for annotated methods, generates JSON Schema from the method's
 * parameters, and invokes them with automatic argument coercion.
 * </p>
 * 
 * @see ToolMethod
 * @see P
 */
public final class AnnotatedTools {

	/**
	 * The description of a typed parameter that carries an object: the form every object argument
	 * takes ({@code <type>:<id>} as a tool result reports it), documented once instead of by hand
	 * at every parameter.
	 */
	private static final String OBJECT_ID_HINT = "The object's identifier, in the form \"TypeName:id\" a tool result reports it in.";

	/**
	 * Creates {@link Tool} instances from all {@link ToolMethod}-annotated methods of the given provider.
	 * <p>
	 * Methods are collected from the provider's class and its superclasses, so a provider may declare
	 * its {@link ToolMethod}s on its superclass. Methods with the same name and parameter types, such
	 * as overridden methods and the bridge methods of covariant overrides, are considered once only.
	 * </p>
	 *
	 * @param provider the object whose methods will be scanned for {@link ToolMethod} annotations.
	 * @return a list of {@link Tool} instances, one per annotated method.
	 */
	public static List<Tool> from(Object provider) {
		List<Tool> tools = new ArrayList<>();
		Set<String> seen = new HashSet<>();
		// Walks from the runtime class up to, but not including, Object, so a subclass declaration
		// is met before the one it overrides. Object's own methods are never scanned.
		for (Class<?> clazz = provider.getClass(); clazz != null && clazz != Object.class; clazz = clazz.getSuperclass()) {
			for (Method method : clazz.getDeclaredMethods()) {
				ToolMethod annotation = method.getAnnotation(ToolMethod.class);
				if (method.isBridge()) {
					// A bridge method carries erased parameter types; the real method it forwards
					// to is declared in the same class and becomes the tool instead. Its signature
					// counts as seen, so the superclass declaration it overrides is skipped.
					seen.add(method.getName() + ":" + List.of(method.getParameterTypes()));
				} else if (annotation != null) {
					// The most specific declaration of a signature wins; later ones are skipped.
					String key = method.getName() + ":" + List.of(method.getParameterTypes());
					// The add is false for a signature already seen, so an overridden method does
					// not produce a second tool of the same name.
					if (seen.add(key)) {
						// Annotated methods may be non-public or declared in a non-public class;
						// without this, the reflective invoke in execute would fail with
						// IllegalAccessException.
						method.setAccessible(true);
						tools.add(createTool(provider, method, annotation));
					}
				}
			}
		}
		return tools;
	}

	private static Tool createTool(Object provider, Method method, ToolMethod annotation) {
		String toolName = annotation.name().isEmpty() ? method.getName() : annotation.name();
		// A long description is authored over several lines, which are joined with line breaks.
		String description = String.join("\n", annotation.description());
		ToolMode mode = annotation.mode();
		boolean concurrencySafe = annotation.concurrencySafe();
		int truncationHint = annotation.truncationHint();
		ToolSchema schema = generateSchema(toolName, description, method);
		// Resolving the dry-run, check and unavailable methods here makes a misnamed reference
		// fail when the tools are built, not when one is called.
		return new ReflectiveTool(toolName, description, schema, mode, concurrencySafe, truncationHint,
			annotation.group(), List.of(annotation.types()), annotation.marking(), provider, method,
			dryRunParameter(method, annotation.dryRun()), check(method, annotation.check()),
			unavailable(method, annotation.unavailable()));
	}
	
	/**
	 * Resolves the method's dry-run parameter, if the annotation names one.
	 */
	private static Parameter dryRunParameter(Method method, String name) {
		if (name.isEmpty()) {
			return null;
		}
		for (Parameter param : method.getParameters()) {
			if (param.getName().equals(name)) {
				// mode(arguments) compares the coerced value with Boolean.TRUE, so any other
				// parameter type is refused here, when the tool is built, instead of silently
				// never matching.
				if (param.getType() != boolean.class && param.getType() != Boolean.class) {
					throw new IllegalArgumentException("The dry-run parameter '" + name
						+ "' of tool method '" + method.getName() + "' is a "
						+ param.getType().getSimpleName() + ", not a boolean.");
				}
				return param;
			}
		}
		throw new IllegalArgumentException(
			"Tool method '" + method.getName() + "' names '" + name
				+ "' as its dry-run parameter, and has no parameter of that name.");
	}
	
	/**
	 * Resolves the method asked whether a call is acceptable, if the annotation names one.
	 */
	private static Method check(Method method, String name) {
		if (name.isEmpty()) {
			return null;
		}
		Class<?> clazz = method.getDeclaringClass();
		while (clazz != null) {
			try {
				// The check must take exactly the tool method's parameter types, so it receives
				// the same coerced arguments. getDeclaredMethod sees only one class, so a miss
				// moves the search to the superclass.
				Method check = clazz.getDeclaredMethod(name, method.getParameterTypes());
				if (check.getReturnType() != String.class) {
					throw new IllegalArgumentException(
						"The check '" + name + "' of tool method '" + method.getName()
							+ "' must return the refusal as a String.");
				}
				check.setAccessible(true);
				return check;
			} catch (NoSuchMethodException e) {
				clazz = clazz.getSuperclass();
			}
		}
		throw new IllegalArgumentException(
			"Tool method '" + method.getName() + "' names '" + name
				+ "' as its check, and its class has no method of that name with the same parameters.");
	}
	
	/**
	 * Resolves the method asked whether the tool may be offered, if the annotation names one.
	 */
	private static Method unavailable(Method method, String name) {
		if (name.isEmpty()) {
			return null;
		}
		for (Class<?> clazz = method.getDeclaringClass(); clazz != null; clazz = clazz.getSuperclass()) {
			for (Method candidate : clazz.getDeclaredMethods()) {
				// Only a method with a single context parameter qualifies; overloads with other
				// parameter lists are passed over, and the first match walking upward wins.
				if (candidate.getName().equals(name)
					&& candidate.getParameterCount() == 1
					&& isInjectedParam(candidate.getParameters()[0])) {
					if (candidate.getReturnType() != String.class) {
						throw new IllegalArgumentException(
							"The method '" + name + "' that tool method '" + method.getName()
								+ "' asks whether it is available must return the reason as a String.");
					}
					candidate.setAccessible(true);
					return candidate;
				}
			}
		}
		throw new IllegalArgumentException(
			"Tool method '" + method.getName() + "' names '" + name
				+ "' as the method saying whether it is available, and its class has no method of that name taking the run's context.");
	}

	/**
	 * Generates a {@link ToolSchema} from the method's parameters by writing JSON Schema
	 * directly to a buffer.
	 */
	private static ToolSchema generateSchema(String toolName, String description, Method method) {
		String inputSchemaJson = buildInputSchemaJson(method);
		return new ToolSchema(toolName, description, inputSchemaJson);
	}

	/**
	 * Generates a JSON Schema string from the method's parameters by writing directly to a buffer.
	 *
	 * <p>
	 * A parameter's description is taken from its {@link P} annotation. Every non-injected
	 * parameter is required unless its {@link P} annotation declares it as not required.
	 * </p>
	 *
	 * @param method the method to generate schema from.
	 * @return a JSON Schema string describing the method's parameters.
	 */
	private static String buildInputSchemaJson(Method method) {
		Parameter[] params = method.getParameters();
		try {
			StringW buffer = new StringW();
			try (JsonWriter json = new JsonWriter(buffer)) {
				json.beginObject();
				{
					json.name("type").value("object");

					// Properties (one per non-injected parameter)
					json.name("properties");
					json.beginObject();
					{
						for (Parameter param : params) {
							if (isInjectedParam(param)) {
								continue; // Skip injected parameters (e.g., ToolExecutionContext)
							}

							// p may be null; the parameter is then required and gets no authored
							// description.
							P p = param.getAnnotation(P.class);

							// Parameter name (from "-parameters" compiler flag)
							String paramName = param.getName();

							json.name(paramName);
							writeParamSchema(json, param.getType(), param.getParameterizedType(), p);
						}
					}
					json.endObject();

					// Required (all non-injected parameters are required; optional override via P annotation)
					List<String> required = new ArrayList<>();
					for (Parameter param : params) {
						if (isInjectedParam(param)) {
							continue;
						}
						P p = param.getAnnotation(P.class);
						if (p == null || p.required()) {
							required.add(param.getName());
						}
					}
					// JSON Schema expects a non-empty required array, so the key is left out when
					// every parameter is optional or injected.
					if (!required.isEmpty()) {
						json.name("required");
						json.beginArray();
						for (String name : required) {
							json.value(name);
						}
						json.endArray();
					}
				}
				json.endObject();
			}
			return buffer.toString();
		} catch (IOException e) {
			throw new IllegalStateException("Failed to generate JSON Schema", e);
		}
	}

	/**
	 * Checks whether the parameter is an injected parameter that should be excluded from the JSON
	 * Schema (e.g., {@link ToolExecutionContext}).
	 *
	 * @param param the parameter to check.
	 * @return {@code true} if the parameter is injected.
	 */
	private static boolean isInjectedParam(Parameter param) {
		return ToolExecutionContext.class.isAssignableFrom(param.getType());
	}

	/**
	 * Writes the JSON Schema fragment for a single parameter property.
	 * Handles both simple types and records.
	 *
	 * <p>
	 * Does <b>not</b> add {@code required} per property — that is handled at the object level.
	 * All parameters not declared as not required in {@link P} are required.
	 * </p>
	 */
	private static void writeParamSchema(JsonWriter json, Class<?> type, Type genericType, P p) throws IOException {
		json.beginObject();
		{
			// Type and enum
			writeTypeSchema(json, type, genericType);

			String description = paramDescription(type, genericType, p);
			if (!description.isEmpty()) {
				json.name("description").value(description);
			}
		}
		json.endObject();
	}

	/**
	 * The description of the given parameter of the schema.
	 * 
	 * <p>
	 * For a parameter carrying objects, the authored description is followed by the hint on the
	 * identifier form. A parameter lacking a description gets the hint alone.
	 * </p>
	 */
	private static String paramDescription(Class<?> type, Type genericType, P p) {
		String authored = p == null ? "" : p.value();
		if (!carriesObjectId(type, genericType)) {
			return authored;
		}
		// For example, "The parent folder." becomes "The parent folder. The object's identifier,
		// in the form …".
		return authored.isEmpty() ? OBJECT_ID_HINT : authored + " " + OBJECT_ID_HINT;
	}
	
	/**
	 * Whether an argument of this type carries objects, which are always named as a result
	 * reports them.
	 */
	private static boolean carriesObjectId(Class<?> type, Type genericType) {
		if (TLObject.class.isAssignableFrom(type)) {
			return true;
		}
		if (List.class.isAssignableFrom(type)) {
			Class<?> elementType = resolveListElementType(genericType);
			return elementType != null && TLObject.class.isAssignableFrom(elementType);
		}
		return false;
	}

	/**
	 * Writes the JSON Schema {@code type} (and optional {@code enum}/{@code items}) for a Java type.
	 *
	 * <p>
	 * Does <b>not</b> write a {@code description} field.
	 * </p>
	 */
	private static void writeTypeSchema(JsonWriter json, Class<?> type, Type genericType) throws IOException {
		if (type == String.class) {
			json.name("type").value("string");
		} else if (type == int.class || type == Integer.class || type == long.class || type == Long.class) {
			json.name("type").value("integer");
		} else if (type == double.class || type == Double.class || type == float.class
				|| type == Float.class) {
			json.name("type").value("number");
		} else if (type == boolean.class || type == Boolean.class) {
			json.name("type").value("boolean");
		} else if (type.isEnum()) {
			json.name("type").value("string");
			json.name("enum");
			json.beginArray();
			for (Object constant : type.getEnumConstants()) {
				json.value(((Enum<?>) constant).name());
			}
			json.endArray();
		} else if (List.class.isAssignableFrom(type)) {
			json.name("type").value("array");
			json.name("items");
			json.beginObject();
			{
				// Resolve the element type from the generic type argument.
				Class<?> elementType = resolveListElementType(genericType);
				Type elementGenericType = resolveListElementGenericType(genericType);
				if (elementType != null) {
					writeTypeSchema(json, elementType, elementGenericType);
				} else {
					// No more specific element type available.
					json.name("type").value("string");
				}
			}
			json.endObject();
		} else if (TLObject.class.isAssignableFrom(type)) {
			// An object is passed by its identifier string. Checked before the record case.
			json.name("type").value("string");
		} else if (type.isRecord()) {
			// Write a nested object schema for the record
			writeRecordSchema(json, type);
		} else {
			// Fallback: any type (open schema)
			json.name("type").value("object");
			json.name("additionalProperties").value(true);
		}
	}

	/**
	 * Writes a nested JSON Schema object for a Java record type.
	 *
	 * <p>
	 * Produces a {@code {"type": "object", "properties": {...}, "additionalProperties": false}}
	 * schema from the record's components.
	 * </p>
	 */
	private static void writeRecordSchema(JsonWriter json, Class<?> type) throws IOException {
		json.name("type").value("object");

		json.name("properties");
		json.beginObject();
		for (RecordComponent rc : type.getRecordComponents()) {
			json.name(rc.getName());
			json.beginObject();
			writeTypeSchema(json, rc.getType(), rc.getGenericType());
			json.endObject();
		}
		json.endObject();

		json.name("additionalProperties").value(false);
	}

	/**
	 * Resolves the element type of a generic {@link List} type from reflection.
	 *
	 * @param listGenericType the generic type of the list (e.g., {@code List<String>}).
	 * @return the element class, or {@code null} if the type cannot be determined.
	 */
	private static Class<?> resolveListElementType(Type listGenericType) {
		if (listGenericType instanceof ParameterizedType pt) {
			// A List has exactly one type argument. A wildcard or type variable yields null here,
			// so the schema falls back to string items and coercion copies the list.
			Type arg = pt.getActualTypeArguments()[0];
			if (arg instanceof Class<?> c) {
				return c;
			}
			// Handle nested generics like List<List<String>>
			if (arg instanceof ParameterizedType apt && apt.getRawType() instanceof Class<?> rc) {
				return rc;
			}
		}
		return null;
	}

	/**
	 * Resolves the full generic element type of a {@link List} type, preserving nested
	 * parameterization (e.g., {@code List<Set<Foo>>} → {@code Set<Foo>}).
	 * This is needed for correct coercion of nested collections.
	 *
	 * @param listGenericType the generic type of the list (e.g., {@code List<Set<Foo>>}).
	 * @return the element generic type, or {@code null} if the type cannot be determined.
	 */
	private static Type resolveListElementGenericType(Type listGenericType) {
		if (listGenericType instanceof ParameterizedType pt) {
			return pt.getActualTypeArguments()[0];
		}
		return null;
	}

	/**
	 * Coerces a raw argument value to the parameter type (e.g., String → int).
	 * Lists are recursively coerced using the generic element type; records are
	 * reconstructed from a {@code Map<String, Object>}.
	 *
	 * <p>
	 * Type mismatch (e.g., {@code "abc"} → {@code int}) raises a
	 * {@link ToolArgumentCoercionException}. Missing required primitives (i.e.
	 * {@code null} for an unboxed type) raise the same exception.
	 * </p>
	 */
	static Object coerceArg(Object value, Class<?> targetType, Type genericType, String paramName,
			ToolExecutionContext context) {
		if (value == null) {
			if (targetType.isPrimitive()) {
				throw new ToolArgumentCoercionException(
					"Parameter '" + paramName + "' is required (type " + targetType.getSimpleName() + "), got null.");
			}
			return null;
		}
		try {
			// The order of these handlers matters. A coercion exception raised deeper, for example
			// by a nested record component, passes through unchanged with its own message. NotJson
			// extends IllegalArgumentException, so it must be caught before the general handler to
			// keep its specific advice.
			return doCoerce(value, targetType, genericType, context);
		} catch (ToolArgumentCoercionException e) {
			throw e;
		} catch (NotJson e) {
			String typeName = targetType.getSimpleName();
			throw new ToolArgumentCoercionException(
				"Parameter '" + paramName + "': expected " + typeName
					+ " as a JSON value, got a text that is no valid JSON: " + e.getMessage()
					+ ". Pass the value itself, not as a string. Inside a text, write a quotation mark as \\\" or use typographic quotes on both sides.",
				e);
		} catch (IllegalArgumentException e) {
			String typeName = targetType.getSimpleName();
			throw new ToolArgumentCoercionException(
				"Parameter '" + paramName + "': expected " + typeName + ", got '" + value + "' ("
					+ value.getClass().getSimpleName() + ").",
				e);
		}
	}

	private static Object doCoerce(Object value, Class<?> targetType, Type genericType,
			ToolExecutionContext context) {
		if (targetType == String.class) {
			return value.toString();
		}
		if (targetType == int.class || targetType == Integer.class) {
			// A Number is narrowed, not rounded: 3.7 becomes 3, and a long beyond the int range
			// wraps. A text such as "42" is parsed, while "4.2" fails to parse as an int and is
			// reported.
			return value instanceof Number n ? n.intValue() : Integer.parseInt(value.toString());
		}
		if (targetType == long.class || targetType == Long.class) {
			return value instanceof Number n ? n.longValue() : Long.parseLong(value.toString());
		}
		if (targetType == double.class || targetType == Double.class) {
			return value instanceof Number n ? n.doubleValue() : Double.parseDouble(value.toString());
		}
		if (targetType == float.class || targetType == Float.class) {
			return value instanceof Number n ? n.floatValue() : Float.parseFloat(value.toString());
		}
		if (targetType == boolean.class || targetType == Boolean.class) {
			// Boolean.parseBoolean never fails: only "true", in any letter case, yields true, and
			// every other text yields false.
			return value instanceof Boolean b ? b : Boolean.parseBoolean(value.toString());
		}
		if (targetType.isEnum()) {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Enum<?> enumValue = Enum.valueOf((Class<Enum>) targetType, value.toString());
			return enumValue;
		}
		if (TLObject.class.isAssignableFrom(targetType)) {
			return resolveObject(value, targetType, context);
		}
		// A List target with a non-list value falls through, so a JSON array sent as a text can
		// still be parsed below.
		if (List.class.isAssignableFrom(targetType) && value instanceof List<?> list) {
			return coerceList(list, genericType, context);
		}
		if (targetType.isRecord() && value instanceof Map<?, ?> map) {
			return coerceRecord(map, targetType, context);
		}

		// A JSON object or array passed as a string is parsed and coerced again.
		if (value instanceof String s) {
			String trimmed = s.trim();
			// A text such as "[1,2]" for a List<Integer> parameter is parsed into a list and
			// coerced again as a real array. A text that starts with neither bracket is returned
			// as it is.
			if (trimmed.startsWith("{") || trimmed.startsWith("[")) {
				Object parsed = parseJsonTree(s);
				return doCoerce(parsed, targetType, genericType, context);
			}
		}
		return value;
	}

	/**
	 * The reference the value names, resolved under the read rights of the run's principal.
	 */
	private static Object resolveObject(Object value, Class<?> targetType, ToolExecutionContext context) {
		if (targetType.isInstance(value)) {
			// Already an object of the required type.
			return value;
		}
		// mode(arguments) coerces with a null context. An object-valued argument therefore fails
		// here with IllegalStateException, which is not the coercion exception that mode catches.
		if (context == null) {
			throw new IllegalStateException(
				"A tool parameter of type " + targetType.getSimpleName()
					+ " is resolved under the read rights of the run's principal, and this call names no context to ask. Execute the tool with the context of an agent run.");
		}
		String id = String.valueOf(value);
		Object resolved;
		try {
			// An IllegalArgumentException from the context becomes a coercion exception, so the
			// caller gets the context's message as an argument error.
			resolved = context.resolveObject(id);
		} catch (IllegalArgumentException e) {
			// The context refuses the reference: an invalid argument.
			throw new ToolArgumentCoercionException(e.getMessage(), e);
		}
		if (!targetType.isInstance(resolved)) {
			// A reference to an object of another type.
			throw new ToolArgumentCoercionException(
				"'" + id + "' is not a " + targetType.getSimpleName() + ".");
		}
		return resolved;
	}

	/**
	 * Coerces a list using the generic element type. If the element type is String or unknown, returns
	 * a copy of the original list.
	 */
	private static List<Object> coerceList(List<?> list, Type genericType, ToolExecutionContext context) {
		Class<?> elementType = resolveListElementType(genericType);
		Type elementGenericType = resolveListElementGenericType(genericType);
		// For String or undeterminable element types the items are copied as given and are not
		// converted to text.
		if (elementType != null && elementType != String.class) {
			List<Object> result = new ArrayList<>(list.size());
			for (Object item : list) {
				result.add(doCoerce(item, elementType, elementGenericType, context));
			}
			return result;
		}
		return new ArrayList<>(list);
	}

	/**
	 * Reconstructs a record instance from a {@code Map<String, Object>} by using the record's
	 * canonical constructor and coercing each component to its declared type (recursively).
	 */
	private static Object coerceRecord(Map<?, ?> map, Class<?> recordType, ToolExecutionContext context) {
		RecordComponent[] components = recordType.getRecordComponents();
		Object[] args = new Object[components.length];
		for (int i = 0; i < components.length; i++) {
			RecordComponent rc = components[i];
			Object raw = map.get(rc.getName());
			// An explicit JSON null is not treated as omitted. It goes through coerceArg, which
			// rejects null for a primitive component.
			if (raw == null && !map.containsKey(rc.getName())) {
				// Property omitted from input: supply Java default for primitives, null for reference
				// types. Primitive components MUST be unboxed in the constructor call, otherwise the
				// canonical constructor's primitive parameter receives null → NPE during unboxing.
				args[i] = primitiveDefault(rc.getType());
				continue;
			}
			// Recursively coerce the value (handles nested records and lists).
			args[i] = coerceArg(raw, rc.getType(), rc.getGenericType(), rc.getName(), context);
		}
		try {
			Class<?>[] paramTypes = new Class<?>[components.length];
			for (int i = 0; i < components.length; i++) {
				paramTypes[i] = components[i].getType();
			}
			// The canonical constructor takes the component types in declaration order, which is
			// the order of args.
			return recordType.getDeclaredConstructor(paramTypes).newInstance(args);
		} catch (ReflectiveOperationException e) {
			throw new ToolArgumentCoercionException(
				"Failed to construct record " + recordType.getSimpleName() + " from " + map, e);
		}
	}

	/** The Java default value of the given type, {@code null} for reference types. */
	private static Object primitiveDefault(Class<?> type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == long.class) {
			return 0L;
		}
		if (type == double.class) {
			return 0.0d;
		}
		if (type == float.class) {
			return 0.0f;
		}
		// Reference type (or unknown) → null is the correct value.
		return null;
	}

	private static Object parseJsonTree(String json) {
		try {
			return JsonTree.parseValue(json);
		} catch (IOException e) {
			// An ASCII quotation mark meant to close a typographic quotation ends the string too
			// early; retry with such marks replaced by typographic closing marks.
			String repaired = closeTypographicQuotes(json);
			// The retry is made only when the repair changed something; otherwise the first parse
			// error is reported.
			if (!repaired.equals(json)) {
				try {
					return JsonTree.parseValue(repaired);
				} catch (IOException ignored) {
				}
			}
			throw new NotJson(e.getMessage(), e);
		}
	}

	/**
	 * Replaces an ASCII quotation mark that closes a typographic quotation inside a JSON string by
	 * the matching typographic closing mark.
	 */
	static String closeTypographicQuotes(String json) {
		StringBuilder result = new StringBuilder(json.length());
		boolean inString = false;
		boolean escaped = false;
		char open = 0;
		// The scan tracks whether it is inside a JSON string, honouring backslash escapes, and
		// which typographic quotation is open. For example, "„Hallo"" inside a string becomes
		// „Hallo“, so the string keeps going. Characters outside strings are copied unchanged.
		for (int i = 0; i < json.length(); i++) {
			char c = json.charAt(i);
			// Outside a string only a quotation mark starts one; every character is copied.
			if (!inString) {
				inString = c == '"';
				result.append(c);
				continue;
			}
			if (escaped) {
				escaped = false;
			} else if (c == '\\') {
				escaped = true;
			} else if (c == '„') {
				// The German low quotation mark opens a quotation.
				open = c;
			} else if (c == '“') {
				// Closes a German quotation, or opens an English one.
				open = open == '„' ? 0 : c;
			} else if (c == '”') {
				open = 0;
			} else if (c == '"') {
				if (open != 0) {
					// Inside an open typographic quotation, the ASCII mark closes that quotation
					// instead of the string.
					result.append(open == '„' ? '“' : '”');
					open = 0;
					continue;
				}
				inString = false;
			}
			result.append(c);
		}
		return result.toString();
	}

	/** The refusal of an argument that names a JSON shape yet is no JSON value. */
	private static final class NotJson extends IllegalArgumentException {

		NotJson(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * A {@link Tool} that invokes an annotated method via reflection.
	 */
	private static final class ReflectiveTool implements Tool {

		private final String _name;

		private final String _description;

		private final ToolSchema _schema;

		private final ToolMode _mode;

		private final boolean _concurrencySafe;

		private final int _truncationHint;

		private final String _group;

		private final List<String> _types;

		private final AnswerMarking _marking;

		private final Object _provider;

		private final Method _method;

		private final Parameter _dryRun;

		private final Method _check;

		private final Method _unavailable;

		ReflectiveTool(String name, String description, ToolSchema schema, ToolMode mode,
				boolean concurrencySafe, int truncationHint, String group, List<String> types, AnswerMarking marking,
				Object provider, Method method, Parameter dryRun, Method check, Method unavailable) {
			_name = name;
			_description = description;
			_schema = schema;
			_mode = mode;
			_concurrencySafe = concurrencySafe;
			_truncationHint = truncationHint;
			_group = group;
			_types = types;
			_marking = marking;
			_provider = provider;
			_method = method;
			_dryRun = dryRun;
			_check = check;
			_unavailable = unavailable;
		}

		@Override
		public String name() {
			return _name;
		}

		@Override
		public String description() {
			return _description;
		}

		@Override
		public ToolSchema schema() {
			return _schema;
		}

		@Override
		public ToolMode mode() {
			return _mode;
		}

		@Override
		public ToolMode mode(Map<String, Object> arguments) {
			// Without a dry-run parameter or arguments, the declared mode applies.
			if (_dryRun == null || arguments == null) {
				return _mode;
			}
			try {
				Object dryRun = coerceArg(arguments.get(_dryRun.getName()), _dryRun.getType(),
						_dryRun.getParameterizedType(), _dryRun.getName(), null);
				// A dry run that is requested with true only reads, so it is reported as READ
				// whatever mode was declared.
				return Boolean.TRUE.equals(dryRun) ? ToolMode.READ : _mode;
			} catch (ToolArgumentCoercionException ex) {
				// An unusable dry-run argument keeps the declared mode.
				return _mode;
			}
		}

		@Override
		public String refusal(Map<String, Object> arguments, ToolExecutionContext context) {
			if (_check == null) {
				return null;
			}
			Object[] invokeArgs;
			try {
				// The check receives the same coerced arguments that execute would use.
				invokeArgs = invokeArgs(arguments, context);
			} catch (ToolArgumentCoercionException ex) {
				// An argument that cannot be coerced refuses the call.
				return ex.getMessage();
			}
			try {
				return (String) _check.invoke(_provider, invokeArgs);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				// The tool's own exception is rethrown unwrapped; a checked cause is wrapped so it
				// can pass as a runtime exception.
				throw cause instanceof RuntimeException re ? re : new RuntimeException(cause.getMessage(), cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Cannot invoke the check of tool method: " + _method.getName(), e);
			}
		}

		@Override
		public String unavailableReason(ToolExecutionContext context) {
			if (_unavailable == null) {
				return null;
			}
			try {
				return (String) _unavailable.invoke(_provider, context);
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				throw cause instanceof RuntimeException re ? re : new RuntimeException(cause.getMessage(), cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Cannot ask tool method '" + _method.getName() + "' whether it is available.", e);
			}
		}

		@Override
		public boolean isConcurrencySafe() {
			return _concurrencySafe;
		}

		@Override
		public String group() {
			return _group;
		}

		@Override
		public List<String> types() {
			return _types;
		}

		private Object[] invokeArgs(Map<String, Object> args, ToolExecutionContext context) {
			Parameter[] params = _method.getParameters();
			Object[] invokeArgs = new Object[params.length];
			for (int i = 0; i < params.length; i++) {
				if (isInjectedParam(params[i])) {
					// Every injected parameter receives the same context, and that context may be
					// null.
					invokeArgs[i] = context;
				} else {
					String paramName = params[i].getName();
					// A missing key yields null, which coerceArg rejects for primitives and passes
					// on for reference types.
					Object rawValue = args.get(paramName);
					invokeArgs[i] = coerceArg(rawValue, params[i].getType(), params[i].getParameterizedType(),
							paramName, context);
				}
			}
			return invokeArgs;
		}

		@Override
		public ToolResult execute(Map<String, Object> args, ToolExecutionContext context) {
			Object[] invokeArgs = invokeArgs(args, context);
			try {
				Object result = _method.invoke(_provider, invokeArgs);
				// A void method is reported as "Success", and a null return as the text "null", so
				// a result always carries some text.
				if (_method.getReturnType() == void.class) {
					return new ToolResult("Success", null, _truncationHint);
				}
				if (result == null) {
					return new ToolResult("null", null, _truncationHint);
				}
				if (result instanceof ToolResult toolResult) {
					// Apply truncation hint from annotation if the tool didn't set one explicitly
					ToolResult hinted = toolResult.truncationHint() < 0
							? new ToolResult(toolResult.text(), toolResult.summary(), _truncationHint,
									toolResult.content(), toolResult.failed())
							: toolResult;
					return marked(hinted);
				}
				return marked(new ToolResult(result.toString(), null, _truncationHint));
			} catch (InvocationTargetException e) {
				Throwable cause = e.getCause();
				if (cause instanceof RuntimeException re) {
					throw re;
				}
				throw new RuntimeException(cause.getMessage(), cause);
			} catch (IllegalAccessException e) {
				throw new RuntimeException("Cannot invoke tool method: " + _method.getName(), e);
			}
		}

		private ToolResult marked(ToolResult result) {
			if (_marking != AnswerMarking.FRAMEWORK) {
				return result;
			}
			String text = mark(result.text());
			List<com.cyrarix.tl.ai.tool.api.ToolContent> content = result.content();
			// When nothing changes, the same instance is returned.
			if (text.equals(result.text()) && content.isEmpty()) {
				return result;
			}
			List<com.cyrarix.tl.ai.tool.api.ToolContent> markedContent = new ArrayList<>(content.size());
			for (com.cyrarix.tl.ai.tool.api.ToolContent part : content) {
				markedContent.add(part instanceof com.cyrarix.tl.ai.tool.api.ToolContent.Text textPart
						? new com.cyrarix.tl.ai.tool.api.ToolContent.Text(mark(textPart.text()))
						: part);
			}
			return new ToolResult(text, result.summary(), result.truncationHint(), markedContent,
					result.failed());
		}

		/** Marks one block of answer text not already marked, leaving the other parts untouched. */
		private String mark(String text) {
			// Blank text is left as it is. Text that is already marked is not wrapped a second
			// time, so a tool that marks some parts itself does not get double envelopes.
			return text.isBlank() || UntrustedEnvelope.isMarked(text) ? text
					: UntrustedEnvelope.MODEL_DATA.wrap(_name, text);
		}
	}

	private AnnotatedTools() {
		// Static helper class — not instantiable.
	}

}
