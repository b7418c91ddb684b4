package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.search.expr.SearchExpression;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.util.model.ModelService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.stream.Collectors;

/**
 * What a script changed in the knowledge base since a {@link Baseline}: the objects it created,
 * changed and deleted, as the current transaction sees them, and the rules of the model that the
 * created and changed objects break.
 */
public class ChangeReport {

	/**
	 * The state of the objects before a change.
	 */
	public static final class Baseline {

		/** The state that is committed: for a transaction that holds nothing but the change. */
		public static final Baseline NONE = new Baseline(null);

		private final Map<TLObject, State> _objects;

		Baseline(Map<TLObject, State> objects) {
			_objects = objects;
		}

		Map<TLObject, State> objects() {
			if (_objects != null) {
				return _objects;
			}
			// The committed state is the one that a thread without a transaction sees.
			try {
				return CompletableFuture.supplyAsync(ChangeReport::snapshot).get();
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException("Interrupted while reading the saved state.", ex);
			} catch (ExecutionException ex) {
				throw new IllegalStateException("Cannot read the saved state: " + ex.getCause().getMessage(), ex);
			}
		}
	}

	/** The label and the stored values of one object. */
	private record State(String label, Map<TLStructuredTypePart, Object> values) {
	}

	private final List<TLObject> _created = new ArrayList<>();

	private final List<TLObject> _changed = new ArrayList<>();

	private final List<String> _lines = new ArrayList<>();

	private final List<String> _violations = new ArrayList<>();

	private int _deleted;

	/**
	 * The state of the objects as the current thread sees them now.
	 */
	public static Baseline baseline(KnowledgeBase kb) {
		return new Baseline(snapshot());
	}

	/**
	 * What changed since the baseline, with the values that the security lets the user read.
	 */
	public static ChangeReport since(Baseline baseline, KnowledgeBase kb, ModelSecurity security) {
		Map<TLObject, State> before = baseline.objects();
		Map<TLObject, State> now = snapshot();
		ChangeReport report = new ChangeReport();
		ReadFilter filter = ReadFilter.forSecurity(security);
		now.forEach((object, state) -> {
			State old = before.get(object);
			if (old == null) {
				report._created.add(object);
				report.describe("Created", object, state, null, security, filter);
			} else if (!old.values().equals(state.values())) {
				report._changed.add(object);
				report.describe("Changed", object, state, old, security, filter);
			}
		});
		before.forEach((object, state) -> {
			if (!now.containsKey(object)) {
				report._deleted++;
				report._lines.add(security.canRead(object)
					? "Deleted '" + state.label() + "' (" + typeOf(object) + ")."
					: "Deleted an object of " + typeOf(object) + ".");
			}
		});
		for (TLObject object : report._created) {
			report.check(object, now.get(object));
		}
		for (TLObject object : report._changed) {
			report.check(object, now.get(object));
		}
		return report;
	}

	private void check(TLObject object, State state) {
		for (String violation : ObjectConstraints.violations(object)) {
			_violations.add("'" + state.label() + "' (" + typeOf(object) + "): " + violation);
		}
	}

	private void describe(String verb, TLObject object, State state, State old, ModelSecurity security,
			ReadFilter filter) {
		if (!security.canRead(object)) {
			_lines.add(verb + " an object of " + typeOf(object) + " that your account may not read.");
			return;
		}
		List<String> parts = new ArrayList<>();
		state.values().forEach((part, value) -> {
			Object previous = old == null ? null : old.values().get(part);
			boolean differs = old == null ? !isEmpty(value) : !Objects.equals(previous, value);
			if (!differs || !security.canRead(object, part)) {
				return;
			}
			String shown = text(AttributeValues.echo(part, value, filter));
			parts.add(part.getName() + (old == null ? " = " + shown
				: ": " + text(AttributeValues.echo(part, previous, filter)) + " -> " + shown));
		});
		_lines.add(verb + " " + ReadFilter.withId("'" + state.label() + "' (" + typeOf(object) + ")",
			ReadFilter.idOf(object)) + (parts.isEmpty() ? "." : ": " + String.join(", ", parts)));
	}

	/** The rules of the model that created or changed objects break, in English. */
	public List<String> violations() {
		return _violations;
	}

	/** Whether nothing changed. */
	public boolean isEmpty() {
		return _created.isEmpty() && _changed.isEmpty() && _deleted == 0;
	}

	/**
	 * What changed, as the words that follow "the script ", e.g. "changed 2 objects and created 1".
	 */
	public String summary() {
		List<String> phrases = new ArrayList<>();
		phrase(phrases, "changed", _changed.size());
		phrase(phrases, "created", _created.size());
		phrase(phrases, "deleted", _deleted);
		if (phrases.isEmpty()) {
			return "changed nothing";
		}
		if (phrases.size() == 1) {
			return phrases.get(0);
		}
		return String.join(", ", phrases.subList(0, phrases.size() - 1)) + " and " + phrases.get(phrases.size() - 1);
	}

	/** Adds "changed 2 objects", or after the first phrase "created 1". */
	private static void phrase(List<String> phrases, String verb, int count) {
		if (count > 0) {
			phrases.add(verb + " " + count + (!phrases.isEmpty() ? "" : count == 1 ? " object" : " objects"));
		}
	}

	/** One line a created, changed or deleted object, with the values that the user may read. */
	public List<String> lines() {
		return _lines;
	}

	private static Map<TLObject, State> snapshot() {
		Map<TLObject, State> result = new LinkedHashMap<>();
		for (TLClass type : TLModelUtil.getAllGlobalClasses(ModelService.getApplicationModel())) {
			if (type.isAbstract()) {
				continue;
			}
			for (TLObject object : MetaElementUtil.getAllInstancesOf(type, TLObject.class)) {
				if (result.containsKey(object) || object.tType() != type) {
					continue;
				}
				Map<TLStructuredTypePart, Object> values = new LinkedHashMap<>();
				for (TLStructuredTypePart part : type.getAllParts()) {
					if (!part.isDerived()) {
						values.put(part, copy(part, object.tValue(part)));
					}
				}
				result.put(object, new State(MetaLabelProvider.INSTANCE.getLabel(object), values));
			}
		}
		return result;
	}

	private static Object copy(TLStructuredTypePart part, Object value) {
		if (value instanceof Collection<?> many) {
			return part.isOrdered() ? new ArrayList<>(many) : new LinkedHashSet<>(many);
		}
		return value;
	}

	private static boolean isEmpty(Object value) {
		return value == null || "".equals(value) || (value instanceof Collection<?> many && many.isEmpty());
	}

	private static String typeOf(TLObject object) {
		return TLModelUtil.qualifiedName(object.tType());
	}

	private static String text(Object value) {
		if (value == null) {
			return "(none)";
		}
		if (value instanceof String text) {
			return "\"" + text + "\"";
		}
		if (value instanceof Map<?, ?> identity && identity.containsKey("id")) {
			return ReadFilter.withId("'" + identity.get("label") + "'", String.valueOf(identity.get("id")));
		}
		if (value instanceof Number) {
			// As the query prints numbers: 9, not 9.0.
			return SearchExpression.asString(value);
		}
		if (value instanceof Collection<?> many) {
			return many.stream().map(ChangeReport::text).collect(Collectors.joining(", ", "[", "]"));
		}
		return String.valueOf(value);
	}
}
