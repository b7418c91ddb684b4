package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.basic.sql.DBType;
import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLEnumeration;
import com.cyrarix.model.TLNamed;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLPrimitive;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.TLType;
import com.cyrarix.model.access.StorageMapping;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.util.Resources;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.stream.Collectors;

/**
 * Reads caller supplied values (JSON arrives as plain Java objects) onto the attribute's storage shape and turns stored
 * values back into what a caller can read.
 *
 * <p>
 * Every path inspects the value before any typed accessor runs. An invalid value becomes an {@link
 * IllegalArgumentException} naming the attribute and the shape it takes.
 */
final class AttributeValues {

	private AttributeValues() {
		// Pure functions.
	}

	/** Converts a caller supplied value to the value of the given attribute. */
	static Object convert(TLStructuredTypePart part, Object value, ModelSecurity security) {
		if (part.isMultiple()) {
			if (value == null) {
				// A null for a multi-valued attribute clears it: the result is an empty collection
				// of the attribute's kind, never null.
				return emptyCollection(part);
			}
			if (value instanceof Collection<?> items) {
				Collection<Object> result = emptyCollection(part);
				for (Object item : items) {
					// A null inside a list is rejected rather than skipped, so a caller never
					// loses an entry without notice.
					if (item == null) {
						throw new IllegalArgumentException("The list for '" + part.getName()
							+ "' contains null; leave the entry out.");
					}
					result.add(single(part, item, security));
				}
				return result;
			}
			throw new IllegalArgumentException("'" + part.getName()
				+ "' holds several values; pass a list (an empty list clears it), not " + describe(value) + ".");
		}
		// A single-valued attribute accepts a list of exactly one entry and unwraps it; an empty
		// list is rejected and does not clear the value, only null does.
		if (value instanceof Collection<?> items) {
			if (items.size() != 1) {
				throw new IllegalArgumentException("'" + part.getName() + "' holds one value, not a list of "
					+ items.size() + ".");
			}
			value = items.iterator().next();
		}
		return value == null ? null : single(part, value, security);
	}

	/** The collection kind of a multi-valued attribute. */
	private static Collection<Object> emptyCollection(TLStructuredTypePart part) {
		// Ordered and bag attributes keep order and duplicates in a list; any other multi-valued
		// attribute uses a set that keeps input order and drops a repeated value.
		return part.isOrdered() || part.isBag() ? new ArrayList<>() : new LinkedHashSet<>();
	}

	private static Object single(TLStructuredTypePart part, Object value, ModelSecurity security) {
		TLType type = part.getType();
		if (type instanceof TLPrimitive primitive) {
			return primitive(part, primitive, value);
		}
		if (type instanceof TLEnumeration enumeration) {
			return classifier(part, enumeration, value);
		}
		return reference(part, type, value, security);
	}

	private static Object primitive(TLStructuredTypePart part, TLPrimitive type, Object value) {
		StorageMapping<?> mapping = type.getStorageMapping();
		// Translated texts are recognised by the application type of the storage mapping before
		// the database type is consulted, so they never reach the numeric or text conversions.
		if (mapping.getApplicationType() != null && ResKey.class.isAssignableFrom(mapping.getApplicationType())) {
			// A translated text arrives either as a plain text or per language.
			return translations(part, value);
		}
		DBType dbType = type.getDBType();
		Object stored = storage(part, type, dbType, value);
		Object business;
		try {
			// The mapping may reject a well-formed storage value; its runtime failure is rethrown
			// with the attribute name so every rejection has the same shape.
			business = mapping.getBusinessObject(stored);
		} catch (RuntimeException ex) {
			throw new IllegalArgumentException("'" + part.getName() + "' of type '" + type + "' does not accept "
				+ describe(value) + ": " + ex.getMessage(), ex);
		}
		// A business value the mapping calls incompatible is refused even though conversion
		// succeeded.
		if (business != null && !mapping.isCompatible(business)) {
			throw new IllegalArgumentException("'" + part.getName() + "' of type '" + type + "' does not accept "
				+ describe(value) + ".");
		}
		return business;
	}

	private static Object storage(TLStructuredTypePart part, TLPrimitive type, DBType dbType, Object value) {
		// A primitive without a database type passes the caller's value through unchanged, leaving
		// all checking to the mapping.
		if (dbType == null) {
			return value;
		}
		return switch (dbType) {
			case BOOLEAN -> bool(part, value);
			// The range check in integral runs before this narrowing cast, so 300 for a byte is
			// rejected instead of wrapping to 44.
			case BYTE -> (byte) integral(part, value, Byte.MIN_VALUE, Byte.MAX_VALUE);
			case SHORT -> (short) integral(part, value, Short.MIN_VALUE, Short.MAX_VALUE);
			case INT -> (int) integral(part, value, Integer.MIN_VALUE, Integer.MAX_VALUE);
			case LONG -> integral(part, value, Long.MIN_VALUE, Long.MAX_VALUE);
			// Float and double values go through BigDecimal to double, so digits beyond double
			// precision are rounded, not rejected.
			case FLOAT -> (float) decimal(part, value);
			case DOUBLE, DECIMAL -> decimal(part, value);
			case DATE -> dayStart(part, value);
			case DATETIME -> instant(part, value);
			case TIME -> timeOfDay(part, value);
			case STRING, CLOB, CHAR -> text(part, value);
			case BLOB -> throw new IllegalArgumentException("'" + part.getName()
				+ "' holds a file of type '" + type + "'. Files cannot be written with this tool.");
			case ID -> throw new IllegalArgumentException("'" + part.getName()
				+ "' holds an internal identifier and cannot be written with this tool.");
			default -> value;
		};
	}

	private static Boolean bool(TLStructuredTypePart part, Object value) {
		if (value instanceof Boolean flag) {
			return flag;
		}
		if (value instanceof String text) {
			String trimmed = text.trim();
			if ("true".equalsIgnoreCase(trimmed)) {
				return Boolean.TRUE;
			}
			if ("false".equalsIgnoreCase(trimmed)) {
				return Boolean.FALSE;
			}
		}
		throw new IllegalArgumentException("'" + part.getName() + "' is a yes/no value; pass true or false, not "
			+ describe(value) + ".");
	}

	private static long integral(TLStructuredTypePart part, Object value, long min, long max) {
		// Going through BigDecimal keeps large longs exact; reading 9007199254740993 as double
		// would lose the last digit.
		BigDecimal number = number(part, value, "a whole number");
		BigDecimal whole;
		try {
			// toBigIntegerExact accepts 12.0 as 12 but throws for 12.5, which becomes the "whole
			// number" error.
			whole = new BigDecimal(number.toBigIntegerExact());
		} catch (ArithmeticException ex) {
			throw new IllegalArgumentException("'" + part.getName() + "' takes a whole number, not "
				+ describe(value) + ".", ex);
		}
		// Bounds are compared before longValueExact, so a value beyond the type's range reports
		// the range instead of an arithmetic failure.
		if (whole.compareTo(BigDecimal.valueOf(min)) < 0 || whole.compareTo(BigDecimal.valueOf(max)) > 0) {
			throw new IllegalArgumentException("'" + part.getName() + "' takes a whole number between " + min
				+ " and " + max + ", not " + describe(value) + ".");
		}
		return whole.longValueExact();
	}

	private static double decimal(TLStructuredTypePart part, Object value) {
		return number(part, value, "a number").doubleValue();
	}

	private static BigDecimal number(TLStructuredTypePart part, Object value, String expected) {
		if (value instanceof Number number) {
			try {
				// Parsing the number's text form avoids binary rounding, so a Double 0.1 becomes
				// exactly 0.1; NaN and infinity fail here.
				return new BigDecimal(number.toString());
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("'" + part.getName() + "' takes " + expected + ", not "
					+ describe(value) + ".", ex);
			}
		}
		if (value instanceof String text) {
			try {
				return new BigDecimal(text.trim());
			} catch (NumberFormatException ex) {
				throw new IllegalArgumentException("'" + part.getName() + "' takes " + expected
					+ ". Pass a JSON number such as 450 or 12.5, without unit or thousands separator, not "
					+ describe(value) + ".", ex);
			}
		}
		throw new IllegalArgumentException("'" + part.getName() + "' takes " + expected + ", not "
			+ describe(value) + ".");
	}

	private static String text(TLStructuredTypePart part, Object value) {
		if (value instanceof String text) {
			return text;
		}
		// Numbers and booleans are accepted for text attributes and stored in their toString form,
		// for example 12.5 as "12.5".
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		throw new IllegalArgumentException("'" + part.getName() + "' takes a text, not " + describe(value) + ".");
	}

	/**
	 * A date is a calendar day, stored at the start of that day in the zone of this JVM.
	 */
	private static Date dayStart(TLStructuredTypePart part, Object value) {
		LocalDate day = day(part, value);
		// Days are stored at midnight in the JVM zone, not the user's zone, and are printed back
		// in the JVM zone, so the day survives a round trip whatever the user's zone.
		return Date.from(day.atStartOfDay(ZoneId.systemDefault()).toInstant());
	}

	private static LocalDate day(TLStructuredTypePart part, Object value) {
		if (value instanceof String text) {
			String trimmed = text.trim();
			try {
				// Only the first ten characters are parsed, so "2027-05-14T09:30" is read as
				// 2027-05-14 and the time part is ignored.
				return LocalDate.parse(trimmed.length() > 10 ? trimmed.substring(0, 10) : trimmed);
			} catch (DateTimeParseException ex) {
				throw new IllegalArgumentException(dateHint(part, value), ex);
			}
		}
		throw new IllegalArgumentException(dateHint(part, value));
	}

	private static String dateHint(TLStructuredTypePart part, Object value) {
		return "'" + part.getName() + "' takes a date; pass it as an ISO date such as \"2027-05-14\", not "
			+ describe(value) + ".";
	}

	private static Date instant(TLStructuredTypePart part, Object value) {
		if (value instanceof String text) {
			String trimmed = text.trim();
			try {
				// An offset says where the instant is, and converting it at the offset is exact.
				return Date.from(OffsetDateTime.parse(trimmed).toInstant());
			} catch (DateTimeParseException withoutOffset) {
				try {
					// A UTC instant.
					return Date.from(Instant.parse(trimmed));
				} catch (DateTimeParseException notAnInstant) {
					// A bare day is read as the start of that day.
					try {
						// Exactly ten characters is taken as a bare ISO day such as "2027-05-14",
						// which becomes midnight in the user's zone.
						LocalDateTime local = trimmed.length() == 10
							? LocalDate.parse(trimmed).atStartOfDay()
							: LocalDateTime.parse(trimmed);
						// A local date and time is read in the user's zone.
						return Date.from(local.atZone(userZone()).toInstant());
					} catch (DateTimeParseException ex) {
						throw new IllegalArgumentException(dateTimeHint(part, value), ex);
					}
				}
			}
		}
		throw new IllegalArgumentException(dateTimeHint(part, value));
	}

	private static String dateTimeHint(TLStructuredTypePart part, Object value) {
		return "'" + part.getName() + "' takes a date and time; pass it in ISO form such as "
			+ "\"2027-05-14T09:30\" (read in the user's time zone) or \"2027-05-14T09:30:00+02:00\", not "
			+ describe(value) + ".";
	}

	/**
	 * Times of day are stored on the epoch day, at the user's wall clock. {@link LocalTime#atDate} carries the time of
	 * day to the epoch day and {@code atZone} attaches the user's zone.
	 */
	private static Date timeOfDay(TLStructuredTypePart part, Object value) {
		if (value instanceof String text) {
			try {
				LocalTime time = LocalTime.parse(text.trim());
				// The stored instant depends on the user's zone; 09:30 in a zone at UTC+2 is
				// stored as 07:30 UTC on 1970-01-01, and output converts back with the same zone.
				return Date.from(time.atDate(LocalDate.EPOCH).atZone(userZone()).toInstant());
			} catch (DateTimeParseException ex) {
				throw new IllegalArgumentException(timeHint(part, value), ex);
			}
		}
		throw new IllegalArgumentException(timeHint(part, value));
	}

	private static String timeHint(TLStructuredTypePart part, Object value) {
		return "'" + part.getName() + "' takes a time of day such as \"09:30\", not " + describe(value) + ".";
	}

	/** The user's time zone, with the JVM default if none is set. */
	private static ZoneId userZone() {
		TimeZone zone = ThreadContext.getTimeZone();
		// Without a zone in the thread context, input and output both fall back to the JVM zone,
		// so they stay consistent with each other.
		return zone == null ? ZoneId.systemDefault() : zone.toZoneId();
	}

	/**
	 * A translated text: a plain text, or one text per language such as {@code {"en": "Summer party", "de": "Sommerfest"}}.
	 * A plain text is taken for the user's language.
	 */
	private static ResKey translations(TLStructuredTypePart part, Object value) {
		ResKey.Builder builder = ResKey.builder();
		if (value instanceof String text) {
			builder.add(userLocale(), text);
			return builder.build();
		}
		if (value instanceof Map<?, ?> byLanguage) {
			// An empty map is rejected because it would leave the text with no language.
			if (byLanguage.isEmpty()) {
				throw new IllegalArgumentException(translationHint(part, value));
			}
			for (Map.Entry<?, ?> entry : byLanguage.entrySet()) {
				if (entry.getValue() instanceof String translation) {
					// Keys are read as language tags, so "en" and "de" name languages; any
					// non-text value fails the whole map.
					builder.add(Locale.forLanguageTag(String.valueOf(entry.getKey())), translation);
				} else {
					throw new IllegalArgumentException(translationHint(part, value));
				}
			}
			return builder.build();
		}
		throw new IllegalArgumentException(translationHint(part, value));
	}

	private static String translationHint(TLStructuredTypePart part, Object value) {
		return "'" + part.getName() + "' is a translated text; pass one text per language such as "
			+ "{\"en\": \"Summer party\", \"de\": \"Sommerfest\"}, or a single text for the user's language, not "
			+ describe(value) + ".";
	}

	/**
	 * The user's language, with English if none is set.
	 */
	private static Locale userLocale() {
		Locale locale = ThreadContext.getLocale();
		return locale == null ? Locale.ENGLISH : locale;
	}

	private static TLClassifier classifier(TLStructuredTypePart part, TLEnumeration enumeration, Object value) {
		// A classifier is taken directly only when it belongs to this same enumeration; a
		// classifier from another enumeration falls through to name lookup, which fails because it
		// is not a string.
		if (value instanceof TLClassifier classifier && classifier.getOwner() == enumeration) {
			return classifier;
		}
		String name = value instanceof String text ? text.trim() : null;
		if (name != null) {
			// Of a qualified name, only the part after '#' is used.
			int hash = name.lastIndexOf('#');
			if (hash >= 0) {
				name = name.substring(hash + 1);
			}
			TLClassifier exact = enumeration.getClassifier(name);
			if (exact != null) {
				return exact;
			}
			// Fall back to a match that ignores case.
			for (TLClassifier candidate : enumeration.getClassifiers()) {
				if (candidate.getName().equalsIgnoreCase(name)) {
					return candidate;
				}
			}
		}
		throw new IllegalArgumentException("'" + part.getName() + "' takes one of "
			+ enumeration.getClassifiers().stream().map(TLNamed::getName).collect(Collectors.joining(", "))
			+ " (the name, not the label), not " + describe(value) + ".");
	}

	private static TLObject reference(TLStructuredTypePart part, TLType type, Object value, ModelSecurity security) {
		TLObject target;
		if (value instanceof TLObject object) {
			// An object passed directly still needs read permission, so holding a reference is not
			// enough to link it.
			if (!security.canRead(object)) {
				throw new IllegalArgumentException(TidDiagnostics.explain(ReadFilter.idOf(object), TidDiagnostics.Types.NONE));
			}
			target = object;
		} else {
			// This tool accepts identifiers only.
			String id = identifier(value);
			if (id == null) {
				throw new IllegalArgumentException("'" + part.getName() + "' refers to objects of type '" + type
					+ "'; pass the identifier of one, 'TypeName:id' as a tool answer printed it, not "
					+ describe(value) + ".");
			}
			try {
				// Resolution failures are rethrown with the expected type and a hint, keeping the
				// resolver's message.
				target = TidResolver.resolve(id, security);
			} catch (IllegalArgumentException ex) {
				throw new IllegalArgumentException("'" + part.getName() + "' refers to an object of type '"
					+ TLModelUtil.qualifiedName(type) + "', and " + describe(value) + " does not name one: "
					+ ex.getMessage() + " Find that object's id first, then pass the id.", ex);
			}
		}
		// Type compatibility is checked after resolution for both paths, so an object of the wrong
		// type is refused with its id and actual type.
		if (!TLModelUtil.isCompatibleInstance(type, target)) {
			throw new IllegalArgumentException("'" + part.getName() + "' refers to objects of type '" + type
				+ "', and '" + ReadFilter.idOf(target) + "' is of type '" + target.tType() + "'.");
		}
		return target;
	}

	private static String identifier(Object value) {
		if (value instanceof String text) {
			return text;
		}
		if (value instanceof Map<?, ?> map) {
			// A reference given as an object carrying its identifier.
			Object tid = map.get("_tid");
			// A map counts as a reference only if its "_tid" entry is a string; otherwise the
			// generic reference error is raised.
			return tid instanceof String tidText ? tidText : null;
		}
		return null;
	}

	/**
	 * A stored value converted for output.
	 *
	 * <p>
	 * Objects the caller may not read are left out of collections. References come back as a labelled identity.
	 */
	static Object echo(TLStructuredTypePart part, Object value, ReadFilter filter) {
		if (value == null) {
			return null;
		}
		if (value instanceof Collection<?> items) {
			List<Object> result = new ArrayList<>(items.size());
			for (Object item : items) {
				// Classifiers are kept even where reading is denied.
				if (item instanceof TLObject object) {
					boolean classifier = item instanceof TLClassifier;
					if (!classifier && !filter.canRead(object)) {
						continue;
					}
				}
				// Entries are converted recursively, so nested values get the same treatment as
				// single ones.
				result.add(echo(part, item, filter));
			}
			return result;
		}
		if (value instanceof TLClassifier classifier) {
			return classifier.getName();
		}
		if (value instanceof Date date) {
			return dateText(part, date);
		}
		if (value instanceof ResKey key) {
			// A translated text reads as translated text in the user's language,
			// never as the stored resource identifier.
			return Resources.getInstance(userLocale()).getString(key, null);
		}
		if (value instanceof TLObject) {
			// The filter decides what a single reference discloses; only an identity map is
			// reshaped into label and id, anything else is returned as the filter gave it.
			Object disclosed = filter.disclose(value);
			if (disclosed instanceof Map<?, ?> identity) {
				// A reference reads as identity, never as an object.
				Map<String, Object> result = new LinkedHashMap<>();
				result.put("label", identity.get("_display"));
				result.put("id", identity.get("_tid"));
				return result;
			}
			return disclosed;
		}
		return filter.disclose(value);
	}

	/**
	 * A stored date printed per the attribute's storage type: a day, a time of day, or a date and time with offset.
	 */
	private static String dateText(TLStructuredTypePart part, Date date) {
		// The format follows the storage type, not the Date itself, because days, times and
		// date-times are all stored as Date.
		DBType dbType = part.getType() instanceof TLPrimitive primitive ? primitive.getDBType() : null;
		if (dbType == DBType.DATE) {
			return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate().toString();
		}
		if (dbType == DBType.TIME) {
			return date.toInstant().atZone(userZone()).toLocalTime().toString();
		}
		return date.toInstant().atZone(userZone()).toOffsetDateTime().toString();
	}

	/** Short description of a value for error messages; long texts are given by length only. */
	static String describe(Object value) {
		if (value == null) {
			return "null";
		}
		if (value instanceof String text) {
			// Texts over 60 characters are reported by length so error messages stay short.
			return text.length() > 60 ? "a text of " + text.length() + " characters" : "\"" + text + "\"";
		}
		if (value instanceof Number || value instanceof Boolean) {
			return value.toString();
		}
		if (value instanceof Collection<?> items) {
			return "a list of " + items.size();
		}
		if (value instanceof Map<?, ?>) {
			return "an object";
		}
		return "a " + value.getClass().getSimpleName();
	}
}
