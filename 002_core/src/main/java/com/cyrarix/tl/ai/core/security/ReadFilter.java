package com.cyrarix.tl.ai.core.security;

import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.search.expr.SearchExpression;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.citation.CitationKinds;
import com.cyrarix.tl.ai.core.citation.ReadingListBinding;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.UntrustedEnvelope;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.RandomAccess;
import java.util.Set;

/**
 * Decides what a reading tool may show of what it reads.
 *
 * <p>
 * The filter walks a value and withholds every object the principal may not read. Of an object it
 * discloses with its attributes, only the parts the principal may read are shown.
 * </p>
 *
 * <p>
 * The principal is taken from the {@link ToolContext} of an agent run: a tool executed with any
 * other context gets no filter (see {@link #of(ToolExecutionContext)}).
 * </p>
 */
public final class ReadFilter {

	/** Key of the object's identifier in a disclosed object reference. */
	public static final String TID = "_tid";

	/** Key of the qualified name of the object's type in a disclosed object reference. */
	public static final String TYPE = "_type";

	/** Key of the object's label, as provided by the {@link MetaLabelProvider}. */
	public static final String DISPLAY = "_display";

	private final ModelSecurity _security;

	private ReadFilter(ModelSecurity security) {
		_security = Objects.requireNonNull(security, "Model security must not be null.");
	}

	/**
	 * The filter for a call, resolved from its context.
	 *
	 * @throws IllegalStateException
	 *         When there is no {@link ToolContext} to hold the principal against.
	 */
	public static ReadFilter of(ToolExecutionContext context) {
		if (context instanceof ToolContext toolContext) {
			return new ReadFilter(toolContext.modelSecurity());
		}
		throw new IllegalStateException(
				"What a tool may disclose is decided against the run's principal, and this call"
						+ " has no run to ask. Execute the tool with the ToolContext of an agent run.");
	}

	/**
	 * The filter for an explicit security view.
	 */
	public static ReadFilter forSecurity(ModelSecurity security) {
		return new ReadFilter(security);
	}

	/**
	 * The security view reads are checked against.
	 */
	public ModelSecurity security() {
		return _security;
	}

	/**
	 * Whether the principal may read the given object. A null object is considered readable.
	 */
	public boolean canRead(TLObject object) {
		// Null counts as readable so that an empty reference or attribute value is passed on as is
		// and never withheld.
		return object == null || _security.canRead(object);
	}

	/**
	 * Withholds the objects the principal may not read.
	 */
	public <T extends TLObject> List<T> readable(Collection<T> objects) {
		return _security.filterReadable(objects);
	}

	/**
	 * Withholds the elements of a value that are objects the principal may not read.
	 *
	 * @return a value of the same shape (the value itself when nothing was withheld), or null when
	 *         the value itself is an object that may not be read.
	 */
	public Object visible(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof TLObject obj) {
			// An unreadable object collapses to null; the caller tells a withheld object from a
			// null value by comparing against the input.
			return _security.canRead(obj) ? obj : null;
		}
		if (value instanceof Collection<?> collection) {
			return visibleCollection(collection);
		}
		if (value instanceof Map<?, ?> map) {
			return visibleMap(map);
		}
		// Only reference arrays are walked; a primitive array holds no objects and is returned
		// unchanged. The result is a list, not an array, so the shape changes.
		if (value.getClass().isArray() && value instanceof Object[] array) {
			return visibleCollection(Arrays.asList(array));
		}
		return value;
	}

	private Object visibleCollection(Collection<?> value) {
		if (value.isEmpty()) {
			return value;
		}
		Collection<Object> filtered = emptyLike(value);
		boolean changed = false;
		for (Object element : value) {
			Object visible = visible(element);
			// Identity comparison: an element that comes back as the same instance was unchanged,
			// so it is kept without marking the collection as changed.
			if (visible == element) {
				filtered.add(element);
			} else {
				// A withheld element is dropped, not kept as null, so a filtered list can be
				// shorter than its input.
				if (visible != null) {
					filtered.add(visible);
				}
				changed = true;
			}
		}
		// The input itself is returned when nothing was withheld, so callers may rely on identity
		// to see whether filtering took place.
		return changed ? filtered : value;
	}

	private static Collection<Object> emptyLike(Collection<?> value) {
		// A list that is also a set keeps list order; other sets keep insertion order only when
		// they are a LinkedHashSet. Any other collection, a sorted set included, becomes a list.
		if (!(value instanceof RandomAccess) && value instanceof Set) {
			return (value instanceof LinkedHashSet) ? new LinkedHashSet<>() : new HashSet<>();
		}
		return new ArrayList<>(value.size());
	}

	private Object visibleMap(Map<?, ?> value) {
		if (value.isEmpty()) {
			return value;
		}
		// Only a LinkedHashMap keeps its order; every other map, a sorted one included, becomes a
		// HashMap.
		Map<Object, Object> filtered = (value instanceof LinkedHashMap) ? new LinkedHashMap<>() : new HashMap<>();
		boolean changed = false;
		for (Map.Entry<?, ?> entry : value.entrySet()) {
			Object key = entry.getKey();
			Object entryValue = entry.getValue();
			Object visibleKey = visible(key);
			Object visibleValue = visible(entryValue);
			// An entry is dropped when either its key or its value was withheld, so an unreadable
			// key never shows up with a readable value, nor the reverse.
			if (visibleKey == null && key != null) {
				changed = true;
				continue;
			}
			if (visibleValue == null && entryValue != null) {
				changed = true;
				continue;
			}
			// A key or value that was filtered inside, such as a nested list that shrank, marks
			// the map as changed even though the entry is kept.
			if (visibleKey != key || visibleValue != entryValue) {
				changed = true;
			}
			filtered.put(visibleKey, visibleValue);
		}
		return changed ? filtered : value;
	}

	/**
	 * The visible part of a value, reduced to JSON data.
	 */
	public Object disclose(Object value) {
		// Filtering comes before conversion, so only readable objects get their identity rendered
		// and recorded as read.
		return asJsonData(visible(value));
	}

	/**
	 * Reduces a value to {@code Map}/{@code List}/{@code String}/{@code Number}/{@code Boolean}. A
	 * {@link TLObject} becomes its identity, a value of any other shape its string form.
	 */
	private static Object asJsonData(Object value) {
		if (value == null) {
			return null;
		}
		if (value instanceof String || value instanceof Number || value instanceof Boolean) {
			return value;
		}
		if (value instanceof TLObject obj) {
			return identity(obj);
		}
		if (value instanceof Collection<?> collection) {
			List<Object> result = new ArrayList<>(collection.size());
			for (Object element : collection) {
				result.add(asJsonData(element));
			}
			return result;
		}
		if (value instanceof Map<?, ?> map) {
			Map<String, Object> result = new LinkedHashMap<>();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				// Keys become strings; two distinct keys with the same string form collapse to one
				// entry, the later one winning.
				result.put(String.valueOf(entry.getKey()), asJsonData(entry.getValue()));
			}
			return result;
		}
		// A non-readable object nested inside a value given straight to this method is not
		// filtered here; only disclose filters first.
		if (value.getClass().isArray() && value instanceof Object[] array) {
			return asJsonData(Arrays.asList(array));
		}
		// Any other type, such as a date, becomes its string form, so the result holds only
		// JSON-compatible values.
		return String.valueOf(value);
	}

	/**
	 * The identity of an object reference: its id, its type and its meta label.
	 *
	 * <p>
	 * The object is recorded as read.
	 * </p>
	 */
	private static Map<String, Object> identity(TLObject obj) {
		Map<String, Object> result = new LinkedHashMap<>();
		String id = idOf(obj);
		result.put(TID, id);
		TLStructuredType type = obj.tType();
		result.put(TYPE, type == null ? null : TLModelUtil.qualifiedName(type));
		String label = MetaLabelProvider.INSTANCE.getLabel(obj);
		result.put(DISPLAY, label);
		// Every object reference rendered into the result is recorded on the reading list as a
		// side effect.
		read(obj, id, label);
		return result;
	}

	/**
	 * Records a read of the given object, labelled through the meta label provider.
	 *
	 * <p>
	 * For reads that bypass the value rendering of {@link #disclose(Object)}.
	 * </p>
	 */
	public static void shown(TLObject obj, String... aliases) {
		if (obj == null) {
			return;
		}
		read(obj, idOf(obj), MetaLabelProvider.INSTANCE.getLabel(obj), aliases);
	}

	/**
	 * Records a read of the given object together with the text that was read.
	 */
	public static void shownWithText(TLObject obj, String text, String... aliases) {
		String id = idOf(obj);
		// Unlike shown, a null object goes through idOf, which gives null, so the method returns
		// without a separate null check.
		if (id == null || ReadingListBinding.current() == null) {
			return;
		}
		ReadingListBinding.read(ReadSource.of(CitationKinds.objectKind(obj), id,
				MetaLabelProvider.INSTANCE.getLabel(obj)).withText(text), aliases);
	}

	/**
	 * All attributes of an object the principal may read, with values passed through
	 * {@link #disclose(Object)}.
	 *
	 * @return the attributes, or <code>null</code> when the object is null or not readable at all.
	 */
	public Map<String, Object> attributesOf(TLObject obj) {
		// Null here means the whole object is withheld; an empty map means it is readable but its
		// type is unknown.
		if (obj == null || !_security.canRead(obj)) {
			return null;
		}
		TLStructuredType type = obj.tType();
		if (type == null) {
			return Map.of();
		}
		Map<String, Object> result = new LinkedHashMap<>();
		for (TLStructuredTypePart part : type.getAllParts()) {
			// Attributes are checked one by one, so a readable object can still hide single parts;
			// their values are filtered again by disclose.
			if (!_security.canRead(obj, part)) {
				continue;
			}
			result.put(part.getName(), disclose(obj.tValue(part)));
		}
		return result;
	}

	/**
	 * Renders the visible part of a value as text, marked as untrusted model data.
	 */
	public String text(String source, Object value) {
		return marked(source, asText(visible(value)));
	}

	/**
	 * The label of an object followed by its id.
	 *
	 * <p>
	 * The object is recorded as read.
	 * </p>
	 */
	public static String labelled(TLObject obj) {
		if (obj == null) {
			// A null object renders as the empty string and is not recorded as read.
			return "";
		}
		String id = idOf(obj);
		String label = MetaLabelProvider.INSTANCE.getLabel(obj);
		read(obj, id, label);
		return withId(label, id);
	}

	/**
	 * Appends an id to a label.
	 *
	 * @param label
	 *        The rendered label, may be <code>null</code>.
	 * @param id
	 *        The id to append, ignored when <code>null</code> or empty.
	 */
	public static String withId(String label, String id) {
		String text = label == null ? "" : label;
		if (id == null || id.isEmpty()) {
			return text;
		}
		// Example: label "Order 7" with id "42" renders as "Order 7 [id:42]".
		return text + " [id:" + id + "]";
	}

	/**
	 * The stored identity of an object as string, or <code>null</code>.
	 */
	public static String idOf(TLObject obj) {
		ObjectKey key = (obj == null) ? null : obj.tId();
		return key == null ? null : key.asString();
	}

	private static String asText(Object value) {
		if (value instanceof Collection<?> many) {
			if (many.isEmpty()) {
				return "";
			}
			// A single element renders without a line break, so a one-element collection looks
			// like the plain element.
			if (many.size() == 1) {
				return asText(many.iterator().next());
			}
			// One line per entry, each carrying its own id.
			StringBuilder result = new StringBuilder();
			for (Object element : many) {
				if (result.length() > 0) {
					result.append('\n');
				}
				result.append(asText(element));
			}
			return result.toString();
		}
		if (value instanceof TLObject obj) {
			return labelled(obj);
		}
		// Values that are neither collections nor objects are rendered by the search expression
		// string form.
		return SearchExpression.asString(value);
	}

	/**
	 * Frames content the agent may read but must interpret only as data.
	 */
	public static String marked(String source, String rendered) {
		return UntrustedEnvelope.MODEL_DATA.wrap(source, rendered);
	}

	/**
	 * Records the reference on the currently bound reading list, or does nothing when there is none.
	 */
	private static void read(TLObject obj, String id, String label, String... aliases) {
		// Without a stored id or a bound reading list there is nothing to cite, so the read is
		// silently skipped.
		if (id == null || ReadingListBinding.current() == null) {
			return;
		}
		ReadingListBinding.read(ReadSource.of(CitationKinds.objectKind(obj), id, label), aliases);
	}
}
