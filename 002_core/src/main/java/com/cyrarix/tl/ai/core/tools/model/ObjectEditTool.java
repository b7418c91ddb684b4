package com.cyrarix.tl.ai.core.tools.model;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.knowledge.service.db2.DeleteChecker;
import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLNamed;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLReference;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.TLType;
import com.cyrarix.model.util.TLModelI18N;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.agent.LockConflictException;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.core.security.ToolSecurityException;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolResult;
import com.cyrarix.util.Resources;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.error.TopLogicException;
import com.cyrarix.util.model.ModelService;

import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Create, change and delete objects — the tools that change single objects directly.
 *
 * <p>
 * {@link #createObject} also creates the objects that are part of the new one: a
 * {@link TLReference#isComposite() composite} reference takes the new parts as
 * {@code {"type": "module:Type", "values": {...}}}, nested up to {@value #MAX_DEPTH} levels. The
 * whole tree is planned and checked before anything is created, and a refused tree leaves nothing
 * behind.
 * </p>
 *
 * @see TidResolver
 */
public class ObjectEditTool {

	/** An identifier for the transaction lock of {@link #lock(ToolContext, TLObject)}. */
	private static final String LOCK = "editValues";

	/** The closing part of a successful answer. */
	private static final String SAVED = "The change is saved when this turn ends.";

	/** How many levels of parts a {@link #createObject} call may create in one approval. */
	private static final int MAX_DEPTH = 3;

	/**
	 * Creates a {@link ObjectEditTool}.
	 */
	public ObjectEditTool() {
	}

	/**
	 * Creates a {@link ObjectEditTool} from configuration.
	 */
	@CalledByReflection
	public ObjectEditTool(InstantiationContext context, Config config) {
	}

	@ToolMethod(description = "Change attributes of ONE object you know by its identifier: the object the "
			+ "user has open, selected or referenced, or one a tool answer named. Never search for that "
			+ "object by name. One call sets every attribute in 'values'. Name the attributes as the user "
			+ "did - the server matches a name that differs only in case or spacing, and the label the "
			+ "user sees - so look nothing up first; a name it cannot match is answered with the type's "
			+ "attributes. The server converts each value to the attribute's type: a number, true/false, "
			+ "a date as \"2027-05-14\", an enumeration by its value name, a reference by the identifier "
			+ "of the object it points to, a list for an attribute that holds several values (the list "
			+ "replaces them), null to clear. The answer shows the old and the new values - that IS the "
			+ "confirmation, do not read the object again. For objects chosen by a condition, or values "
			+ "calculated from other data, use changeData.",
			mode = ToolMode.DATA_WRITE,
			group = "data.write",
			marking = AnswerMarking.TOOL)
	public ToolResult updateObject(
			@P("Identifier of the object, as the context or a tool answer gives it: 'TypeName:id'") String id,
			@P("Attribute name -> new value, e.g. "
					+ "{\"price\": 12.5, \"status\": \"ACTIVE\", \"dueDate\": \"2027-05-14\", \"owner\": \"Person:42\"}") Map<String, Object> values,
			ToolContext context) {
		return run("updateObject(" + id + ")", context, security -> doUpdate(id, values, security, context));
	}

	private ToolResult doUpdate(String id, Map<String, Object> values, ModelSecurity security, ToolContext context)
			throws IOException {
		requireValues(values);

		TLObject target = TidResolver.resolve(id, security);
		TLStructuredType type = target.tType();
		// The flag is false here, so a composite attribute of an existing object is refused, with
		// a pointer to createObject and deleteObject.
		Map<TLStructuredTypePart, Object> parts = writableParts(type, values.keySet(), false);

		// The object first: whether it may be changed at all.
		if (!security.canWrite(target)) {
			throw denied("change", target);
		}
		// Every attribute that may not be written is named before anything is set, so the change is
		// never left halfway done.
		List<String> withheld = parts.keySet().stream()
			.filter(withheldPart -> !security.canWrite(target, withheldPart))
			.map(TLNamed::getName)
			.toList();
		// Every attribute the user may not write is named in one answer, before any value is
		// converted.
		if (!withheld.isEmpty()) {
			throw new Denied("Permission denied: your account may not change " + quoted(withheld) + " of "
					+ nameOf(target) + ". Nothing was changed. Tell the user; do not try another way to "
					+ "change it.");
		}

		Map<TLStructuredTypePart, Object> converted = convert(values, parts, security);

		Map<TLStructuredTypePart, Object> before = new LinkedHashMap<>();
		for (TLStructuredTypePart part : converted.keySet()) {
			// The old values are copied before the write, so the answer and the rollback below
			// keep them even where the object hands out a collection it changes in place.
			before.put(part, snapshot(target.tValue(part)));
		}

		// Values that are already set need no write.
		if (converted.entrySet().stream()
			.allMatch(e -> sameValue(before.get(e.getKey()), e.getValue()))) {
			return ToolResult.of("No change: " + nameOf(target) + " already has these values. Nothing was "
					+ "written.");
		}

		// Lock the object against concurrent edits before writing.
		lock(context, target);

		// With a rule violated after the edit, the previous values are restored.
		List<String> violations = writing("updateObject", () -> {
			// All values are set first and the rules checked after, since a rule may involve
			// several of the attributes together.
			converted.forEach(target::tUpdate);
			List<String> problems = ObjectConstraints.violations(target);
			if (!problems.isEmpty()) {
				// The old values are written back inside the same write, so a refused change
				// leaves the object exactly as before.
				before.forEach(target::tUpdate);
			}
			return problems;
		});
		if (!violations.isEmpty()) {
			return refusal("The values break the model's rules, so nothing was changed:\n- "
					+ String.join("\n- ", violations));
		}

		ReadFilter filter = ReadFilter.forSecurity(security);
		Map<String, Object> changes = new LinkedHashMap<>();
		for (TLStructuredTypePart part : converted.keySet()) {
			Map<String, Object> change = new LinkedHashMap<>();
			// An attribute the user may write but not read gets no old or new value in the answer.
			if (security.canRead(target, part)) {
				change.put("from", AttributeValues.echo(part, before.get(part), filter));
				change.put("to", AttributeValues.echo(part, target.tValue(part), filter));
			} else {
				// Written, but not shown: the name and the fact are no secret, the value may be.
				change.put("to", "(written; your account may not read it)");
			}
			changes.put(part.getName(), change);
		}
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("object", ReadFilter.labelled(target));
		answer.put("changed", changes);
		return ToolResult.of("Changed " + converted.size() + (converted.size() == 1 ? " attribute" : " attributes")
				+ ". " + SAVED + "\n"
				+ ReadFilter.marked(ReadFilter.idOf(target), json(answer)));
	}

	@ToolMethod(description = "Create ONE object of a type and set its attributes in the same call - "
			+ "together with the objects that are part of it. Give every mandatory attribute in "
			+ "'values'; the same names and value forms as updateObject. An attribute that holds the "
			+ "object's parts takes the new parts as {\"type\": \"module:Type\", \"values\": {...}}, a "
			+ "list where it holds several; 'type' only where it holds more than one kind. E.g. "
			+ "{\"name\": \"Summit\", \"sessions\": [{\"values\": {\"name\": \"Keynote\"}}, "
			+ "{\"values\": {\"name\": \"Panel\"}}]}. Parts nest up to " + MAX_DEPTH + " levels; the "
			+ "whole tree is one call and one approval. A refusal names the mandatory attributes the "
			+ "type has. To add a part to an object that exists, name that object as 'container'. The "
			+ "answer gives the identifiers and values of everything created - that IS the confirmation. "
			+ "For values calculated from other data, use changeData.",
			mode = ToolMode.DATA_WRITE,
			group = "data.write",
			marking = AnswerMarking.TOOL)
	public ToolResult createObject(
			@P("Qualified name of the type: 'module:Type'") String type,
			@P("Attribute name -> value, e.g. {\"name\": \"Example\", \"price\": 12.5, \"status\": "
					+ "\"ACTIVE\"}, and the new parts as described") Map<String, Object> values,
			@P(value = "Identifier of the object the new one is part of, if it is created inside another "
					+ "object", required = false) String container,
			@P(value = "Name of the container's reference to put it in; only needed when the container "
					+ "has several that fit", required = false) String containerReference,
			ToolContext context) {
		return run("createObject(" + type + ")", context,
			security -> doCreate(type, values, container, containerReference, security, context));
	}

	private ToolResult doCreate(String typeName, Map<String, Object> values, String containerId,
			String containerReference, ModelSecurity security, ToolContext context) throws IOException {
		TLClass type = concreteClass(typeName);
		// Without 'values', the object is created without attributes.
		Map<String, Object> given = values == null ? Map.of() : values;
		// The flag is true here, so compositions are allowed and get planned as parts.
		Map<TLStructuredTypePart, Object> parts = writableParts(type, given.keySet(), true);
		TLObject container = null;
		TLReference place = null;
		// A blank container id means the object is created without a container.
		if (containerId != null && !containerId.isBlank()) {
			container = TidResolver.resolve(containerId, security);
			place = placeIn(container, type, containerReference);
		}

		if (!security.canCreate(type, container)) {
			throw new Denied("Permission denied: your account may not create objects of type '"
					+ qualified(type) + "'"
					+ (container == null ? "" : " in " + nameOf(container)) + ". Nothing was created. "
					+ "Tell the user; do not try another way to create it.");
		}
		// Creating objects of the type and adding them to this particular reference are checked as
		// two separate rights.
		if (place != null && !security.canCreate(container, place, type)) {
			throw new Denied("Permission denied: your account may not add to '" + place.getName() + "' of "
					+ nameOf(container) + ". Nothing was created.");
		}

		// Plan and validate the whole tree before anything is created.
		NewObject tree = plan(type, given, parts, security);

		// The container is changed as well, so it is locked against concurrent edits.
		if (container != null) {
			lock(context, container);
		}

		// These are copies the lambda can capture, since container and place are assigned more
		// than once above.
		TLObject parent = container;
		TLReference composition = place;
		Created created = new Created();
		String refused = writing("createObject", () -> created.build(tree, parent, composition, security));
		if (refused != null) {
			return refusal(refused);
		}

		ReadFilter filter = ReadFilter.forSecurity(security);
		// The place is set whenever the container is, because placeIn either returns a reference
		// or throws.
		String in = container == null ? null : ReadFilter.labelled(container) + " / " + place.getName();
		TLObject root = created.of(tree);
		int count = created.count();
		return ToolResult.of((count == 1
				? "Created 1 object; use its id to change it further. "
				: "Created " + count + " objects; use their ids to change them further. ")
				+ SAVED + "\n"
				+ ReadFilter.marked(ReadFilter.idOf(root), json(created.shown(tree, filter, in))));
	}

	@ToolMethod(description = "Delete ONE object you know by its identifier, the way the application "
			+ "deletes it: the objects it contains are deleted with it, and the application may refuse "
			+ "the deletion. The answer says what was deleted. For objects chosen by a condition, use "
			+ "changeData.",
			mode = ToolMode.DATA_WRITE,
			group = "data.write",
			marking = AnswerMarking.TOOL)
	public ToolResult deleteObject(
			@P("Identifier of the object, as the context or a tool answer gives it: 'TypeName:id'") String id,
			ToolContext context) {
		return run("deleteObject(" + id + ")", context, security -> doDelete(id, security, context));
	}

	private ToolResult doDelete(String id, ModelSecurity security, ToolContext context) throws IOException {
		TLObject target = TidResolver.resolve(id, security);
		if (!security.canDelete(target)) {
			throw denied("delete", target);
		}

		// The engine deletes an object with the objects it contains, so those must be deletable too.
		Set<TLObject> parts = new LinkedHashSet<>();
		collectParts(target, parts);
		Set<String> withheld = parts.stream()
			.filter(part -> !security.canDelete(part))
			.map(part -> qualified(part.tType()))
			.collect(Collectors.toCollection(LinkedHashSet<String>::new));
		if (!withheld.isEmpty()) {
			throw new Denied("Permission denied: deleting " + nameOf(target) + " would also delete objects "
					+ "it contains of type " + quoted(withheld) + ", and your account may not delete "
					+ "those. Nothing was deleted.");
		}

		// The application's own delete check runs before anything is deleted.
		List<TLObject> deletions = new ArrayList<>();
		// The target comes first, followed by its parts in the order they were collected.
		deletions.add(target);
		deletions.addAll(parts);
		try {
			new DeleteChecker(deletions).checkAll();
		} catch (TopLogicException ex) {
			return refusal("The application does not allow deleting " + nameOf(target) + ": "
					+ english(ex) + " Nothing was deleted.");
		}

		// Label and type are taken while the object still exists.
		String deleted = ReadFilter.labelled(target);
		String typeName = qualified(target.tType());

		lock(context, target);
		// The delete runs through writing so that an engine failure fails the turn; its result is
		// not used.
		writing("deleteObject", () -> {
			target.tDelete();
			return List.of();
		});

		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("deleted", deleted);
		answer.put("type", typeName);
		// This counts the parts the call collected, which are the objects the engine deletes
		// together with the target.
		answer.put("containedObjectsDeleted", parts.size());
		return ToolResult.of("Deleted 1 object"
				+ (parts.isEmpty() ? "" : " and the " + parts.size() + " objects it contained") + ". "
				+ SAVED + "\n"
				+ ReadFilter.marked(id, json(answer)));
	}

	/**
	 * The objects below {@code object} over its contained objects, transitively.
	 *
	 * <p>
	 * Only stored, forward composite references are followed.
	 * </p>
	 */
	private static void collectParts(TLObject object, Set<TLObject> parts) {
		for (TLStructuredTypePart part : object.tType().getAllParts()) {
			if (part instanceof TLReference reference
					&& reference.isComposite()
					&& !reference.isBackwards()
					&& !reference.isDerived()) {
				Object value = object.tValue(part);
				// One code path serves both single-valued and multi-valued compositions; null
				// contributes no parts.
				Collection<?> children = value instanceof Collection<?> many
						? many
						: (value == null ? List.of() : List.of(value));
				for (Object child : children) {
					// add returns false for an object already collected, so an object reached
					// twice is neither counted nor walked twice.
					if (child instanceof TLObject childObject && parts.add(childObject)) {
						collectParts(childObject, parts);
					}
				}
			}
		}
	}

	/**
	 * The shared way a call of this tool is served: a user account is required, and every expected
	 * refusal becomes a result rather than a fault.
	 */
	private static ToolResult run(String call, ToolContext context, Operation operation) {
		// Both the system context and a missing user are refused, because the rights checks below
		// need a user account.
		if (ThreadContext.isSystemContext() || TLContext.currentUser() == null) {
			return refusal(
				"This call runs without a user account, in a system context where the application checks no "
						+ "rights and records no author. Data is only changed in the name of the user the run "
						+ "acts for. Nothing was changed.");
		}

		ModelSecurity security = context.modelSecurity();

		try {
			return operation.apply(security);
		} catch (Denied | ToolSecurityException ex) {
			// A rights refusal is an expected answer, not a fault.
			Logger.info(call + " refused: " + ex.getMessage(), ObjectEditTool.class);
			return refusal(ex.getMessage());
		} catch (IllegalArgumentException ex) {
			return refusal(ex.getMessage());
		} catch (IOException ex) {
			// IOException comes only from building the JSON, after the work is done, so it is not
			// reported as a refusal.
			throw new IllegalStateException("Could not render the answer of " + call + ".", ex);
		}
	}

	/**
	 * The work of a tool call, run with the security of the calling user.
	 */
	@FunctionalInterface
	private interface Operation {
		ToolResult apply(ModelSecurity security) throws IOException;
	}

	/**
	 * A refusal because the user lacks a right; its message is the answer to the agent.
	 */
	private static final class Denied extends RuntimeException {

		Denied(String message) {
			super(message);
		}

	}

	/**
	 * Acquires the edit lock on {@code target} in the transaction of the tool call.
	 *
	 * @throws IllegalArgumentException
	 *         If somebody else holds the lock.
	 */
	private static void lock(ToolContext context, TLObject target) {
		try {
			context.transaction().acquireLock(LOCK, target);
		} catch (LockConflictException ex) {
			// A lock conflict is turned into IllegalArgumentException so that run reports it as a
			// refusal.
			throw new IllegalArgumentException("Somebody is editing " + nameOf(target) + " right now, so it "
					+ "cannot be changed: " + ex.getMessage() + " Nothing was changed.", ex);
		}
	}

	/**
	 * Runs a write action; a failure while writing is reported as a failure of the whole turn.
	 * 
	 * @param call
	 *        Name of the tool, for the explanation.
	 */
	private static <T> T writing(String call, Supplier<T> write) {
		try {
			return write.get();
		} catch (RuntimeException ex) {
			// This is thrown as IllegalStateException, which run does not catch, so a write
			// failure fails the whole turn instead of coming back as a refusal.
			throw new IllegalStateException(call
					+ " failed while writing, so the changes of this turn are rolled back: " + ex.getMessage(),
				ex);
		}
	}

	/**
	 * A refusal: the operation has not done anything.
	 */
	private static ToolResult refusal(String message) {
		return ToolResult.failure(message);
	}

	private static void requireValues(Map<String, Object> values) {
		if (values == null || values.isEmpty()) {
			throw new IllegalArgumentException(
				"'values' is empty. Pass the attributes to change and their new values, e.g. {\"price\": 12.5}.");
		}
	}

	/**
	 * Resolves the given attribute names of {@code type} and validates each of them.
	 * 
	 * <p>
	 * Unknown attribute names are answered together with all attributes the type has.
	 * </p>
	 * 
	 * @param creating
	 *        Whether the object is going to be created: new objects get their contained objects in
	 *        the same call.
	 * 
	 * @return The attributes found, each with the name the caller used for it.
	 */
	private static Map<TLStructuredTypePart, Object> writableParts(TLStructuredType type,
			Collection<String> names, boolean creating) {
		Map<TLStructuredTypePart, Object> result = new LinkedHashMap<>();
		List<String> unknown = new ArrayList<>();
		for (String given : names) {
			// Each part maps to the name the caller used, so the value can be looked up in
			// 'values' under that same key later.
			TLStructuredTypePart part = attribute(type, given);
			if (part == null) {
				unknown.add(given);
				continue;
			}
			checkWritable(type, part, creating);
			// Two given names can resolve to one attribute, e.g. "dueDate" and "Due Date"; the
			// second one is refused and not silently dropped.
			if (result.put(part, given) != null) {
				throw new IllegalArgumentException(
					"'" + part.getName() + "' is named twice in 'values'.");
			}
		}
		// All unknown names are collected first, so a single answer names every one of them
		// together with the attributes the type has.
		if (!unknown.isEmpty()) {
			throw new IllegalArgumentException("'" + qualified(type) + "' has no attribute " + quoted(unknown)
					+ ". Its attributes: " + quoted(type.getAllParts().stream()
						.filter(p -> !p.isDerived())
						.map(TLNamed::getName)
						.toList())
					+ ".");
		}
		return result;
	}

	/**
	 * Finds the attribute a name refers to: by its exact name, by its name ignoring case, spaces,
	 * underscores and dashes, or by its label in the user's language or in English.
	 * 
	 * <p>
	 * A name matching several attributes is refused.
	 * </p>
	 */
	private static TLStructuredTypePart attribute(TLStructuredType type, String given) {
		String name = partName(given);
		// The exact name wins before any loose match, so an attribute never becomes ambiguous with
		// another one that only normalises to the same text.
		TLStructuredTypePart exact = type.getPart(name);
		if (exact != null) {
			return exact;
		}
		String wanted = normalized(name);
		List<TLStructuredTypePart> candidates = type.getAllParts().stream()
			.filter(part -> !part.isDerived())
			.map(TLStructuredTypePart.class::cast)
			.toList();
		// The match by name is tried before the match by label, so a label that equals another
		// attribute's name cannot take precedence over that name.
		TLStructuredTypePart byName = unique(given, candidates.stream()
			.filter(part -> normalized(part.getName()).equals(wanted))
			.toList());
		if (byName != null) {
			return byName;
		}
		Resources user = Resources.getInstance();
		Resources english = Resources.getInstance(Locale.ENGLISH);
		return unique(given, candidates.stream()
			.filter(part -> wanted.equals(normalized(label(user, part)))
					|| wanted.equals(normalized(label(english, part))))
			.toList());
	}

	/**
	 * The only candidate - but never an arbitrary one out of several.
	 */
	private static TLStructuredTypePart unique(String given, List<TLStructuredTypePart> matches) {
		// Several matches are refused rather than one of them being picked at random.
		if (matches.size() > 1) {
			throw new IllegalArgumentException("'" + given + "' fits several attributes: "
					+ quoted(matches.stream().map(TLNamed::getName).toList())
					+ ". Name the one you mean exactly.");
		}
		return matches.isEmpty() ? null : matches.get(0);
	}

	private static String label(Resources resources, TLStructuredTypePart part) {
		return resources.getString(TLModelI18N.getI18NKey(part), null);
	}

	private static String normalized(String text) {
		// Removes whitespace, underscores and dashes, then lowercases: "Due Date", "due_date" and
		// "DUE-DATE" all become "duedate". A missing label becomes the empty string.
		return text == null ? "" : text.replaceAll("[\\s_-]", "").toLowerCase(Locale.ROOT);
	}

	/**
	 * Checks, that the {@code part} may be changed by a call of this tool.
	 * 
	 * @param type
	 *        The type the part is looked up in, for the explanation.
	 */
	private static void checkWritable(TLStructuredType type, TLStructuredTypePart part, boolean creating) {
		if (part.isDerived() || part.getStorageImplementation().isReadOnly()) {
			throw new IllegalArgumentException("'" + part.getName() + "' of '" + qualified(type)
					+ "' is calculated by the application and cannot be set.");
		}
		if (part instanceof TLReference reference) {
			if (reference.isBackwards()) {
				TLReference opposite = reference.getOpposite();
				throw new IllegalArgumentException("'" + part.getName() + "' is the other side of "
						+ (opposite == null ? "a reference" : "'" + qualified(opposite.getOwner()) + "#"
							+ opposite.getName() + "'")
						+ "; set it there, on the objects it points from.");
			}
			if (reference.isComposite() && !creating) {
				// Contained objects of an existing object are created and deleted with their own tools.
				throw new IllegalArgumentException("'" + part.getName() + "' holds the objects contained in "
						+ "this one. Create them with createObject and this object as 'container', and remove "
						+ "them with deleteObject.");
			}
		}
	}

	/**
	 * Converts the given values to the value forms of the {@code parts}, as the user named them
	 * in {@code values}.
	 */
	private static Map<TLStructuredTypePart, Object> convert(Map<String, Object> values,
			Map<TLStructuredTypePart, Object> parts, ModelSecurity security) {
		List<String> problems = new ArrayList<>();
		Map<TLStructuredTypePart, Object> result = convert(values, parts, security, "", problems);
		if (!problems.isEmpty()) {
			throw new IllegalArgumentException("Nothing was changed:\n- " + String.join("\n- ", problems));
		}
		return result;
	}

	/**
	 * Converts each value to the value form of its attribute.
	 * 
	 * @param place
	 *        The place of the object to be created, for the messages.
	 * @param problems
	 *        Collects every conversion problem, so that a call naming two wrong values says both.
	 */
	private static Map<TLStructuredTypePart, Object> convert(Map<String, Object> values,
			Map<TLStructuredTypePart, Object> parts, ModelSecurity security, String place,
			List<String> problems) {
		Map<TLStructuredTypePart, Object> result = new LinkedHashMap<>();
		for (Map.Entry<TLStructuredTypePart, Object> entry : parts.entrySet()) {
			TLStructuredTypePart part = entry.getKey();
			// The value is looked up under the name the caller used, not under the attribute's own
			// name, because the two may differ in case, spacing or label.
			try {
				result.put(part, AttributeValues.convert(part, values.get(entry.getValue()), security));
			} catch (IllegalArgumentException ex) {
				// All attributes are converted before any is set: a call naming two wrong values
				// must say both.
				problems.add(at(place, ex.getMessage()));
			}
		}
		return result;
	}

	/** A value as the object holds it - a fixed copy, not a live view of the object. */
	private static Object snapshot(Object value) {
		if (value instanceof Set<?> set) {
			return new LinkedHashSet<>(set);
		}
		if (value instanceof Collection<?> collection) {
			return new ArrayList<>(collection);
		}
		return value;
	}

	/**
	 * Whether two values are the same; lists compare in order, sets without, and an empty
	 * collection equals {@code null}.
	 */
	private static boolean sameValue(Object before, Object after) {
		if (before instanceof Collection<?> old && after instanceof Collection<?> now) {
			// Two lists compare in order; as soon as either side is a set, both compare as sets,
			// so ordering plays no part.
			return !(before instanceof Set) && !(after instanceof Set)
					? new ArrayList<>(old).equals(new ArrayList<>(now))
					: new LinkedHashSet<>(old).equals(new LinkedHashSet<>(now));
		}
		// A cleared multi-valued attribute: an empty old collection and a new null count as the
		// same.
		if (before instanceof Collection<?> old && after == null) {
			return old.isEmpty();
		}
		return Objects.equals(before, after);
	}

	/**
	 * Plans the whole part tree and reports every problem before anything is created.
	 */
	private static NewObject plan(TLClass type, Map<String, Object> given,
			Map<TLStructuredTypePart, Object> parts, ModelSecurity security) {
		List<String> problems = new ArrayList<>();
		NewObject tree = plan(type, given, parts, "", 0, security, problems);
		if (!problems.isEmpty()) {
			throw new IllegalArgumentException("Nothing was changed:\n- " + String.join("\n- ", problems));
		}
		return tree;
	}

	private static NewObject plan(TLClass type, Map<String, Object> given,
			Map<TLStructuredTypePart, Object> named, String place, int depth, ModelSecurity security,
			List<String> problems) {
		Map<TLStructuredTypePart, Object> plain = new LinkedHashMap<>();
		Map<TLReference, Object> compositions = new LinkedHashMap<>();
		for (Map.Entry<TLStructuredTypePart, Object> entry : named.entrySet()) {
			if (entry.getKey() instanceof TLReference reference && reference.isComposite()) {
				// Compositions are planned as trees, and the other attributes are converted right
				// away; the value is looked up under the caller's name.
				compositions.put(reference, given.get(entry.getValue()));
			} else {
				plain.put(entry.getKey(), entry.getValue());
			}
		}
		Map<TLStructuredTypePart, Object> values = convert(given, plain, security, place, problems);
		Map<TLReference, List<NewObject>> parts = new LinkedHashMap<>();
		compositions.forEach((reference, value) -> parts.put(reference,
			planParts(reference, value, place, depth, security, problems)));
		// The plan is built even when problems were found; the caller throws as soon as the
		// problem list is not empty.
		return new NewObject(place, type, values, parts);
	}

	private static List<NewObject> planParts(TLReference reference, Object value, String place, int depth,
			ModelSecurity security, List<String> problems) {
		// A single map counts as a list with one element; null and an empty list mean no parts.
		List<Object> given = value == null
				? List.of()
				: value instanceof Collection<?> many ? new ArrayList<>(many) : List.of(value);
		if (given.isEmpty()) {
			return List.of();
		}
		// A single-valued composition given a list of two or more is refused here, before any part
		// is planned.
		if (!reference.isMultiple() && given.size() > 1) {
			problems.add(at(place, "'" + reference.getName() + "' holds one object, and " + given.size()
					+ " were given."));
			return List.of();
		}
		// The root object is at depth 0; parts are planned at depths 1 to MAX_DEPTH, and a
		// composition found at depth MAX_DEPTH is refused.
		if (depth == MAX_DEPTH) {
			problems.add(at(place, "the parts in '" + reference.getName() + "' would be more than "
					+ MAX_DEPTH + " levels below the object created, and one call creates parts at most "
					+ MAX_DEPTH + " levels deep. Create them with another createObject call that names "
					+ "their container."));
			return List.of();
		}
		List<NewObject> result = new ArrayList<>();
		for (int i = 0; i < given.size(); i++) {
			// The place grows along the path, e.g. "'sessions' object 2, 'talks' object 1"; a
			// single-valued reference gets no number.
			String here = "'" + reference.getName() + "'"
					+ (reference.isMultiple() ? " object " + (i + 1) : "");
			NewObject part = planPart(reference, given.get(i), place.isEmpty() ? here : place + ", " + here,
				depth + 1, security, problems);
			if (part != null) {
				result.add(part);
			}
		}
		return result;
	}

	private static NewObject planPart(TLReference reference, Object item, String place, int depth,
			ModelSecurity security, List<String> problems) {
		if (item instanceof Map<?, ?> spec) {
			Object typeName = null;
			Object values = spec;
			// A map with neither "type" nor "values" is taken as the values themselves, as in
			// {"name": "Keynote"}.
			if (spec.containsKey("type") || spec.containsKey("values")) {
				List<String> other = spec.keySet().stream()
					.map(String::valueOf)
					.filter(key -> !key.equals("type") && !key.equals("values"))
					.toList();
				// Once "type" or "values" is present, any other key is refused, so that a value is
				// never silently dropped next to them.
				if (!other.isEmpty()) {
					problems.add(at(place, "a new object is {\"type\": \"module:Type\", \"values\": {...}}; "
							+ "put " + quoted(other) + " into 'values'."));
					return null;
				}
				typeName = spec.get("type");
				values = spec.get("values");
			}
			if (values != null && !(values instanceof Map<?, ?>)) {
				problems.add(at(place, "'values' of a new object maps attribute names to values, not "
						+ values + "."));
				return null;
			}
			// The part's values are only checked after its type is known, because the attribute
			// names depend on that type.
			TLClass type = partType(reference, typeName, place, problems);
			if (type == null) {
				return null;
			}
			Map<String, Object> given = new LinkedHashMap<>();
			if (values != null) {
				((Map<?, ?>) values).forEach((key, value) -> given.put(String.valueOf(key), value));
			}
			Map<TLStructuredTypePart, Object> named;
			try {
				named = writableParts(type, given.keySet(), true);
			} catch (IllegalArgumentException ex) {
				problems.add(at(place, ex.getMessage()));
				return null;
			}
			return plan(type, given, named, place, depth, security, problems);
		}
		problems.add(at(place, "a new object goes into '" + reference.getName() + "' as "
				+ "{\"type\": \"module:Type\", \"values\": {...}}, not as "
				+ (item instanceof String ? "the text '" + item + "'" : String.valueOf(item)) + ". "
				+ "An object that exists cannot be put there; to change one, use updateObject."));
		return null;
	}

	/**
	 * The class a new part is created with: the one named, or - where the place holds a single
	 * concrete class - the one of the place.
	 */
	private static TLClass partType(TLReference reference, Object name, String place, List<String> problems) {
		TLType target = reference.getType();
		if (name == null || String.valueOf(name).isBlank()) {
			// Without a type name, only a concrete, non-abstract target class can be used;
			// anything else needs "type".
			if (target instanceof TLClass concrete && !concrete.isAbstract()) {
				return concrete;
			}
			problems.add(at(place, "'" + reference.getName() + "' holds objects of several kinds; name "
					+ "the kind of each new one as \"type\": " + kinds(target) + "."));
			return null;
		}
		TLClass type;
		try {
			type = concreteClass(String.valueOf(name));
		} catch (IllegalArgumentException ex) {
			problems.add(at(place, ex.getMessage()));
			return null;
		}
		// A type named explicitly must still fit the reference's target type.
		if (!TLModelUtil.isCompatibleType(target, type)) {
			problems.add(at(place, "'" + qualified(type) + "' cannot go into '" + reference.getName()
					+ "', which holds " + kinds(target) + "."));
			return null;
		}
		return type;
	}

	/**
	 * The concrete classes a destination takes, by qualified name.
	 */
	private static String kinds(TLType target) {
		if (target instanceof TLClass type) {
			return TLModelUtil.getConcreteSpecializations(type).stream()
				.map(ObjectEditTool::qualified)
				.sorted()
				.map(name -> "'" + name + "'")
				.collect(Collectors.joining(", "));
		}
		return "'" + qualified(target) + "'";
	}

	private static String at(String place, String problem) {
		return place.isEmpty() ? problem : "In " + place + ": " + problem;
	}

	/**
	 * Resolves the name of a type that may be created: not abstract, and a class.
	 */
	private static TLClass concreteClass(String typeName) {
		if (typeName == null || typeName.isBlank()) {
			throw new IllegalArgumentException(
				"No type named. Pass the qualified name 'module:Type'.");
		}
		TLType type;
		try {
			type = TLModelUtil.findType(typeName.trim());
		} catch (TopLogicException ex) {
			throw new IllegalArgumentException("There is no type '" + typeName
					+ "'. Pass the qualified name 'module:Type' as outlineModel or searchModel list it.", ex);
		}
		if (type instanceof TLClass tlClass) {
			if (tlClass.isAbstract()) {
				throw new IllegalArgumentException("'" + typeName + "' is abstract and has no instances of "
						+ "its own. Create one of its concrete subtypes: "
						+ TLModelUtil.getConcreteSpecializations(tlClass).stream()
							.filter(c -> c != tlClass)
							.map(ObjectEditTool::qualified)
							.sorted()
							.collect(Collectors.joining(", "))
						+ ".");
			}
			return tlClass;
		}
		throw new IllegalArgumentException("'" + typeName + "' is not a class of objects but a "
				+ type.getModelKind().name().toLowerCase() + "; only classes have instances to create.");
	}

	/**
	 * The reference of {@code container} that may receive objects of {@code type}.
	 */
	private static TLReference placeIn(TLObject container, TLClass type, String name) {
		List<TLReference> fitting = new ArrayList<>();
		for (TLStructuredTypePart part : container.tType().getAllParts()) {
			if (part instanceof TLReference reference) {
				// Only stored, forward compositions can receive the new object, the same
				// references collectParts follows for a deletion.
				if (reference.isComposite() && !reference.isBackwards() && !reference.isDerived()
						&& TLModelUtil.isCompatibleType(reference.getType(), type)) {
					fitting.add(reference);
				}
			}
		}
		// A given reference name must be one of the fitting references, and is never taken as the
		// name of some other reference.
		if (name != null && !name.isBlank()) {
			String wanted = partName(name);
			return requireFree(container, fitting.stream()
				.filter(r -> r.getName().equals(wanted))
				.findFirst()
				.orElseThrow(() -> new IllegalArgumentException(
					nameOf(container) + " has no reference '" + wanted + "' that holds objects of type '"
							+ qualified(type) + "'" + (fitting.isEmpty()
								? "."
								: "; it has " + quoted(names(fitting)) + "."))));
		}
		if (fitting.isEmpty()) {
			throw new IllegalArgumentException(nameOf(container) + " cannot contain objects of type '"
					+ qualified(type)
					+ "'. Create it without a container, or in the object that contains this type.");
		}
		if (fitting.size() > 1) {
			throw new IllegalArgumentException(nameOf(container) + " holds objects of type '" + qualified(type)
					+ "' in " + quoted(names(fitting)) + "; name the one you mean as 'containerReference'.");
		}
		return requireFree(container, fitting.get(0));
	}

	/**
	 * {@code place} itself, if it can take another object in {@code container}.
	 */
	private static TLReference requireFree(TLObject container, TLReference place) {
		// A single-valued composition that is already set is refused, so that the object in it is
		// not replaced.
		if (!place.isMultiple() && container.tValue(place) != null) {
			throw new IllegalArgumentException("'" + place.getName() + "' of " + nameOf(container)
					+ " already holds an object. Change or delete that one instead.");
		}
		return place;
	}

	/**
	 * The mandatory, stored attributes a type has, so that a refusal tells the agent what to
	 * give.
	 */
	private static String mandatoryHint(TLClass type) {
		List<String> mandatory = type.getAllParts().stream()
			.filter(part -> part.isMandatory() && !part.isDerived())
			.map(TLNamed::getName)
			.toList();
		return mandatory.isEmpty() ? ""
				: "Mandatory attributes of '" + qualified(type) + "': " + quoted(mandatory) + ".";
	}

	private static Denied denied(String operation, TLObject target) {
		return new Denied("Permission denied: your account may not " + operation + " " + nameOf(target)
				+ ". Nothing was changed. Tell the user; do not try another way to " + operation + " it.");
	}

	/**
	 * A name that identifies the object for the user: the label the interface puts on the object,
	 * and the qualified name of its type.
	 */
	private static String nameOf(TLObject object) {
		return "'" + MetaLabelProvider.INSTANCE.getLabel(object) + "' (" + qualified(object.tType()) + ")";
	}

	/**
	 * The objects a call created, and what the answer says about them.
	 * 
	 * <p>
	 * Objects are created in plan order; a refused call deletes everything it created.
	 * </p>
	 */
	private static final class Created {

		/**
		 * Keyed by identity, because NewObject is a record and compares by its contents: two parts
		 * planned with the same type, values and place would otherwise share one entry, and one
		 * created object would be lost from the map.
		 */
		private final Map<NewObject, TLObject> _objects = new IdentityHashMap<>();

		private final List<NewObject> _order = new ArrayList<>();

		/**
		 * Creates the whole tree below {@code container} and checks the model's rules on every
		 * created object.
		 * 
		 * @return The refusal of the action, or {@code null} when everything is created.
		 */
		String build(NewObject tree, TLObject container, TLReference place, ModelSecurity security) {
			// A Denied from any level of the tree ends the whole build; nothing of the tree stays
			// behind.
			try {
				create(tree, container, place, security);
			} catch (Denied ex) {
				// A denied part undoes everything created so far.
				undo();
				return ex.getMessage();
			}
			// The rules are checked only after the whole tree exists, so a rule that looks at an
			// object's parts sees them all.
			List<String> violations = new ArrayList<>();
			Set<TLClass> broken = new LinkedHashSet<>();
			for (NewObject planned : _order) {
				for (String violation : ObjectConstraints.violations(of(planned))) {
					violations.add(at(planned.place(), violation));
					broken.add(planned.type());
				}
			}
			if (violations.isEmpty()) {
				return null;
			}
			// One violation anywhere in the tree refuses the whole tree.
			undo();
			String hints = broken.stream()
				.map(ObjectEditTool::mandatoryHint)
				.filter(hint -> !hint.isEmpty())
				.collect(Collectors.joining("\n"));
			// The count still covers the objects just undone, since _order is not cleared; it
			// picks the singular or the plural wording.
			return (count() == 1
					? "The object would break the model's rules, so it was not created:\n- "
					: "The objects would break the model's rules, so none of them was created:\n- ")
					+ String.join("\n- ", violations) + "\n" + hints;
		}

		/**
		 * Creates {@code planned} in {@code place} of {@code container}, sets its values and
		 * creates its parts recursively.
		 * 
		 * @throws Denied
		 *         If the user may not set a value or create a part.
		 */
		private void create(NewObject planned, TLObject container, TLReference place, ModelSecurity security) {
			// The container is passed to the factory, and the object is also added to the
			// reference below; both are needed for it to sit in the place planned.
			TLObject object = ModelService.getInstance().getFactory().createObject(planned.type(),
				container);
			// The object is recorded before any check can fail, so undo also finds the object
			// whose values were refused.
			_objects.put(planned, object);
			_order.add(planned);

			// The place is null only for the root of a call without a container.
			if (place != null) {
				if (place.isMultiple()) {
					container.tAdd(place, object);
				} else {
					container.tUpdate(place, object);
				}
			}
			for (TLStructuredTypePart attribute : planned.values().keySet()) {
				// Every value is checked before any is set, so a refused value leaves none of the
				// others on the object.
				if (!security.canSetInitial(object, attribute)) {
					throw new Denied("Permission denied: your account may not set '"
							+ attribute.getName() + "' of a new '" + qualified(planned.type()) + "'"
							+ (planned.place().isEmpty() ? "" : " (" + planned.place() + ")") + ". "
							+ "Nothing was created. Leave it out, or tell the user.");
				}
			}
			planned.values().forEach(object::tUpdate);

			for (Map.Entry<TLReference, List<NewObject>> parts : planned.parts().entrySet()) {
				TLReference composition = parts.getKey();
				for (NewObject part : parts.getValue()) {
					// Both the creation of the part's type and adding it to this composition must
					// be allowed.
					if (!security.canCreate(part.type(), object)) {
						throw new Denied("Permission denied: your account may not create objects of type '"
								+ qualified(part.type()) + "' (" + part.place() + "). Nothing was created. "
								+ "Tell the user; do not try another way to create it.");
					}
					if (!security.canCreate(object, composition, part.type())) {
						throw new Denied("Permission denied: your account may not add to '"
								+ composition.getName() + "' of the new '" + qualified(planned.type())
								+ "'. Nothing was created.");
					}
					create(part, object, composition, security);
				}
			}
		}

		/**
		 * Deletes the objects this call created, from the last one back, skipping those already
		 * deleted.
		 */
		private void undo() {
			// Walks back from the last creation, so parts go before the objects that contain them;
			// a container deleted first would take its parts with it.
			for (int i = _order.size() - 1; i >= 0; i--) {
				TLObject object = _objects.get(_order.get(i));
				// A part may already be gone, deleted together with an object that contained it,
				// so only objects still valid are deleted here.
				if (object.tValid()) {
					object.tDelete();
				}
			}
		}

		TLObject of(NewObject planned) {
			return _objects.get(planned);
		}

		int count() {
			return _order.size();
		}

		/** The answer about an object of the tree, and below it about all parts. */
		Map<String, Object> shown(NewObject planned, ReadFilter filter, String in) {
			TLObject object = of(planned);
			Map<String, Object> values = new LinkedHashMap<>();
			for (TLStructuredTypePart part : planned.values().keySet()) {
				values.put(part.getName(), AttributeValues.echo(part, object.tValue(part), filter));
			}
			for (Map.Entry<TLReference, List<NewObject>> parts : planned.parts().entrySet()) {
				List<Map<String, Object>> shownParts = parts.getValue().stream()
					.map(child -> shown(child, filter, null))
					.toList();
				// A part list is named like the reference, a single part like the other values:
				// the answer reads as the tree that was given.
				values.put(parts.getKey().getName(), parts.getKey().isMultiple()
						? shownParts
						: shownParts.isEmpty() ? null : shownParts.get(0));
			}
			Map<String, Object> answer = new LinkedHashMap<>();
			answer.put("created", ReadFilter.labelled(object));
			answer.put("type", qualified(planned.type()));
			// Only the root carries "in"; its parts are shown with null.
			if (in != null) {
				answer.put("in", in);
			}
			answer.put("values", values);
			return answer;
		}

	}

	/** The qualified name of a type - null-safe. */
	private static String qualified(TLType type) {
		// A missing type prints as "?", so that building a message never fails on it.
		return type == null ? "?" : TLModelUtil.qualifiedName(type);
	}

	/**
	 * The attribute name without a type prefix given as {@code Type#name}.
	 */
	private static String partName(String name) {
		// Keeps only the part after the last '#': "shop:Product#price" gives "price", and "price"
		// stays "price".
		String trimmed = name.trim();
		int hash = trimmed.lastIndexOf('#');
		return hash < 0 ? trimmed : trimmed.substring(hash + 1);
	}

	private static List<String> names(List<TLReference> references) {
		return references.stream().map(TLNamed::getName).toList();
	}

	/**
	 * The names, each in single quotes, separated by commas.
	 */
	private static String quoted(Collection<String> names) {
		return names.stream().map(name -> "'" + name + "'").collect(Collectors.joining(", "));
	}

	/**
	 * The message of an exception in English, for the agent.
	 */
	private static String english(TopLogicException ex) {
		// Read in English, whatever the user's language is, because the message goes to the agent.
		return Resources.getInstance(Locale.ENGLISH).getString(ex.getErrorKey());
	}

	/**
	 * Serialises {@code value} - maps, iterables, strings, numbers and booleans - as JSON.
	 */
	private static String json(Object value) throws IOException {
		StringW buffer = new StringW();
		try (JsonWriter json = new JsonWriter(buffer)) {
			write(json, value);
		}
		return buffer.toString();
	}

	private static void write(JsonWriter json, Object value) throws IOException {
		if (value == null) {
			json.nullValue();
		} else if (value instanceof String string) {
			json.value(string);
		} else if (value instanceof Number number) {
			json.value(number);
		} else if (value instanceof Boolean bool) {
			json.value(bool);
		} else if (value instanceof Map<?, ?> map) {
			json.beginObject();
			for (Map.Entry<?, ?> entry : map.entrySet()) {
				json.name(String.valueOf(entry.getKey()));
				write(json, entry.getValue());
			}
			json.endObject();
		} else if (value instanceof Iterable<?> items) {
			json.beginArray();
			for (Object item : items) {
				write(json, item);
			}
			json.endArray();
		} else {
			// Any other value, such as an enumeration, is written as its string form.
			json.value(String.valueOf(value));
		}
	}

	/** A planned object of a part tree - everything needed before the first creation happens. */
	private record NewObject(String place, TLClass type, Map<TLStructuredTypePart, Object> values,
			Map<TLReference, List<NewObject>> parts) {
	}

	/**
	 * Configuration of {@link ObjectEditTool}.
	 */
	public interface Config extends PolymorphicConfiguration<ObjectEditTool> {
		// No configuration options.
	}

}
