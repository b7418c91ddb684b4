package com.cyrarix.tl.ai.index.query;

import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.index.AiIndex;
import com.cyrarix.tl.ai.index.AiIndexConfig;
import com.cyrarix.tl.ai.index.config.IndexTestModel;
import com.cyrarix.tl.ai.index.embed.HashingEmbedder;
import com.cyrarix.tool.boundsec.BoundCommandGroup;
import com.cyrarix.util.TLContextManager;
import com.cyrarix.util.model.ModelService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Helpers for index search tests: starting an index, searching as a user, and a rights stub.
 */
public final class SearchFixture {

	private SearchFixture() {
		// Static only.
	}

	/**
	 * Starts an index with the given configuration and waits until it has caught up with the
	 * knowledge base.
	 * 
	 * @param configXml the configuration of the index.
	 * @param index the directory of the index.
	 * @return the started index, everything that was in the knowledge base is indexed.
	 */
	public static AiIndex start(String configXml, Path index) throws IOException {
		// The embedder comes from HashingEmbedder.create with 64; the index directory is the
		// caller's, and stopping the index and deleting the directory are left to the caller.
		AiIndex result =
			new AiIndex(
				IndexTestModel.read(AiIndexConfig.class, "index", configXml),
				HashingEmbedder.create(64),
				index,
				PersistencyLayer.getKnowledgeBase());
		result.start();
		// Without waiting, a search right after start could miss objects that were committed
		// before the index was created.
		await(result);
		return result;
	}

	/**
	 * Waits until the index has caught up with the last committed revision of the knowledge base.
	 */
	public static void await(AiIndex index) {
		// Only the revision committed before this call is awaited; commits made later need another
		// call.
		long now = PersistencyLayer.getKnowledgeBase().getHistoryManager().getLastRevision();
		// Waits at most 60 000 ms, so a stalled index fails the test instead of hanging it.
		if (!index.awaitRevision(now, 60_000)) {
			throw new AssertionError("The index did not catch up with revision " + now + ".");
		}
	}

	// -----------------------------------------------------------------------------------
	// Searching as a user
	// -----------------------------------------------------------------------------------

	/**
	 * Runs the given computation as the given user on a thread of its own and returns its result.
	 * <p>
	 * Runtime exceptions of the computation are rethrown, other failures are wrapped in an
	 * {@link AssertionError}.
	 * </p>
	 */
	public static <T> T asUser(Person person, Callable<T> computation) {
		AtomicReference<T> result = new AtomicReference<>();
		AtomicReference<Throwable> failure = new AtomicReference<>();

		// A thread of its own keeps the person context of the computation apart from the context
		// of the test thread.
		Thread thread = new Thread(() ->
			TLContextManager.inPersonContext(person, () -> {
				try {
					result.set(computation.call());
				} catch (Throwable ex) {
					failure.set(ex);
				}
			}));
		thread.start();
		try {
			// If the join times out, the thread keeps running; with no failure recorded the method
			// then returns whatever result holds, possibly null.
			thread.join(60_000);
		} catch (InterruptedException ex) {
			throw new AssertionError(ex);
		}

		// Runtime exceptions keep their type, so a test can catch, for example, an
		// IllegalArgumentException of the computation directly.
		if (failure.get() instanceof RuntimeException ex) {
			throw ex;
		}
		if (failure.get() != null) {
			throw new AssertionError(failure.get());
		}
		return result.get();
	}

	/**
	 * The IDs of the given hits, in their order.
	 */
	public static List<String> ids(Hits hits) {
		List<String> result = new ArrayList<>();
		for (Hit hit : hits.hits()) {
			result.add(hit.id());
		}
		return result;
	}

	// -----------------------------------------------------------------------------------
	// A rights stub
	// -----------------------------------------------------------------------------------

	/**
	 * The rights of a run: exactly the objects to be readable are granted, and the attributes to
	 * hide.
	 * 
	 * <p>
	 * Everything that is not granted is unreadable. Write and structure changes are refused.
	 * </p>
	 */
	public static final class Rights implements ModelSecurity {

		/** Objects for which read is granted. */
		private final Set<TLObject> _readable = new HashSet<>();

		/**
		 * Attributes that are not to be read: simulating that a right is missing for one attribute
		 * only.
		 */
		private final Set<String> _hiddenAttributes = new HashSet<>();

		/** Grants read rights on the given objects. */
		public Rights read(Collection<? extends TLObject> objects) {
			_readable.addAll(objects);
			return this;
		}

		/** Revokes read rights for the given attribute. */
		public Rights hide(String attribute) {
			_hiddenAttributes.add(attribute);
			return this;
		}

		@Override
		public boolean canRead(TLObject obj) {
			// Readability compares objects by equals of TLObject; an object that is not granted,
			// including null, is unreadable.
			return _readable.contains(obj);
		}

		@Override
		public boolean canRead(TLObject obj, TLStructuredTypePart attribute) {
			// Attributes are hidden by name, so hiding one name hides it on every type that has an
			// attribute of that name.
			return canRead(obj) && !_hiddenAttributes.contains(attribute.getName());
		}

		@Override
		public boolean canWrite(TLObject obj) {
			// Every write, create, delete and command check below answers false, so a search that
			// needed any of them would find nothing.
			return false;
		}

		@Override
		public boolean canWrite(TLObject obj, TLStructuredTypePart attribute) {
			return false;
		}

		@Override
		public boolean canDelete(TLObject obj) {
			return false;
		}

		@Override
		public boolean canCreate(TLClass type, TLObject context) {
			return false;
		}

		@Override
		public boolean canCreate(TLObject parent, TLStructuredTypePart compositionAttribute,
				TLClass type) {
			return false;
		}

		@Override
		public boolean canSetInitial(TLObject draft, TLStructuredTypePart attribute) {
			return false;
		}

		@Override
		public boolean canPerform(TLObject obj, BoundCommandGroup operation) {
			return false;
		}

		@Override
		public <T extends TLObject> List<T> filterReadable(Collection<T> objects) {
			// The result keeps the order of the input and keeps duplicates if the input has them.
			List<T> result = new ArrayList<>();
			for (T object : objects) {
				if (canRead(object)) {
					result.add(object);
				}
			}
			return result;
		}

		@Override
		public Set<TLClass> accessibleTypes(BoundCommandGroup operation) {
			// The operation is not looked at: every global class of the application model is
			// accessible for any operation.
			return TLModelUtil.getAllGlobalClasses(ModelService.getApplicationModel());
		}
	}

}
