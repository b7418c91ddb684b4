package com.cyrarix.tl.ai.core.security;

import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The changes a run staged in its transaction: created, updated and deleted objects.
 *
 * <p>
 * An object created in the run is only listed as created, not as updated.
 * </p>
 */
public final class ToolChangeSet {

	/** No changes. */
	public static final ToolChangeSet EMPTY = new ToolChangeSet(List.of(), Map.of(), List.of());

	/**
	 * A created object.
	 *
	 * @param object
	 *        The new object.
	 * @param type
	 *        Its type.
	 * @param container
	 *        The object it was created in, <code>null</code> for a top-level object.
	 * @param containerReference
	 *        The composition of the container holding it, <code>null</code> when none.
	 */
	public record Creation(TLObject object, TLClass type, TLObject container,
			TLStructuredTypePart containerReference) {
		// Pure value.
	}

	private final List<Creation> _created;

	private final Map<TLObject, Set<TLStructuredTypePart>> _updated;

	private final List<TLObject> _deleted;

	/** Creates a {@link ToolChangeSet} from the staged changes, copying them. */
	public ToolChangeSet(Collection<Creation> created, Map<TLObject, Set<TLStructuredTypePart>> updated,
			Collection<TLObject> deleted) {
		_created = List.copyOf(created);
		Map<TLObject, Set<TLStructuredTypePart>> copy = new LinkedHashMap<>();
		updated.forEach((object, parts) -> copy.put(object, new LinkedHashSet<>(parts)));
		_updated = copy;
		_deleted = List.copyOf(deleted);
	}

	/** Whether nothing was changed. */
	public boolean isEmpty() {
		return _created.isEmpty() && _updated.isEmpty() && _deleted.isEmpty();
	}

	/** The created objects, in creation order. */
	public Collection<Creation> created() {
		return _created;
	}

	/** The updated objects with the attributes that were changed. */
	public Map<TLObject, Set<TLStructuredTypePart>> updated() {
		return _updated;
	}

	/** The deleted objects. */
	public Collection<TLObject> deleted() {
		return _deleted;
	}

}
