/*
 * Tests for an AiIndex that follows a shared knowledge base, covering changes, restarts, worker
 * crashes, lost history, config and model changes, failing scripts and batch limits. Each test
 * commits objects through IndexTestModel, waits until the index reaches the knowledge base's last
 * revision, and then reads stored chunks or runs searches on the serving generation. Indexes
 * started through start() share one temporary directory, so a later index finds the generations of
 * an earlier one, and they are kept in _open so tearDown can stop them. Some tests install a
 * before-commit hook on the sync worker to inject failures or extra commits.
 */
package com.cyrarix.tl.ai.index.sync;

import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.basic.util.ComputationEx2;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.index.AiIndex;
import com.cyrarix.tl.ai.index.AiIndexConfig;
import com.cyrarix.tl.ai.index.config.IndexTestModel;
import com.cyrarix.tl.ai.index.embed.HashingEmbedder;
import com.cyrarix.tl.ai.index.lucene.Generations;
import com.cyrarix.tl.ai.index.lucene.HybridSearch;
import com.cyrarix.tl.ai.index.lucene.IndexFilter;
import com.cyrarix.tl.ai.index.lucene.IndexFixture;
import com.cyrarix.tl.ai.index.lucene.IndexGeneration;
import com.cyrarix.tl.ai.index.lucene.Rrf;
import com.cyrarix.tl.ai.index.lucene.StoredChunk;
import com.cyrarix.util.model.ModelService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.KBSetup;

/**
 * The synchronisation of an {@link AiIndex} with the data, its changes and its rebuilds.
 */
public class TestIndexSync extends BasicTestCase {

	/** The synchronisation config of the test application. */
	private static final String CONFIG = "<index batch-size=\"16\">\n"
		+ "\t<types>\n"
		+ "<type name=\"test.aiindex:Statement\"\n"
		+ "\tscope=\"s -> $s.get(`test.aiindex:Statement#project`).singleElement().union($s.get(`test.aiindex:Statement#related`))\"\n"
		+ ">\n"
		+ "\t<text attribute=\"text\"/>\n"
		+ "\t<text attribute=\"secret\"/>\n"
		+ "\t<text name=\"context\" script=\"s -> $s.get(`test.aiindex:Statement#title`)\" reads=\"title\"/>\n"
		+ "\t<keywords>\n"
		+ "\t\t<keyword name=\"kind\" script=\"s -> $s.get(`test.aiindex:Statement#kind`)\" reads=\"kind\"/>\n"
		+ "\t</keywords>\n"
		+ "</type>\n"
		+ "<type name=\"test.aiindex:Material\" scope=\"m -> $m.get(`test.aiindex:Material#project`)\">\n"
		+ "\t<text attribute=\"name\"/>\n"
		+ "\t<text attribute=\"extractedText\"/>\n"
		+ "</type>\n"
		+ "\t</types>\n"
		+ "</index>\n";

	/**
	 * Type name used both in the configs and when creating test objects.
	 */
	private static final String STATEMENT = "test.aiindex:Statement";

	private static final String PROJECT = "test.aiindex:Project";

	/**
	 * Upper bound in milliseconds for every wait loop and awaitRevision call in these tests.
	 */
	private static final long WAIT = 60_000;

	/**
	 * Directory shared by every index a test starts through start(), so a restart reads the
	 * generations the previous index wrote.
	 */
	private Path _dir;

	/**
	 * Indexes started and not yet stopped; stop() removes an index from this list and tearDown
	 * stops the rest.
	 */
	private final List<AiIndex> _open = new ArrayList<>();

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Each test gets a fresh directory, so generation numbers start from an empty state.
		_dir = IndexFixture.tempDir("tl-ai-index-sync");
	}

	@Override
	protected void tearDown() throws Exception {
		// Stops each index a test left running before its directory is deleted below.
		for (AiIndex index : _open) {
			index.stop();
		}
		IndexFixture.deleteRecursively(_dir);
		super.tearDown();
	}

	/** Created, updated and deleted objects are reflected. */
	public void testCreateUpdateDelete() throws IOException {
		AiIndex index = start(CONFIG, HashingEmbedder.create(32));

		// committed returns what the lambda returns, so the created object is available after its
		// commit; await then blocks until the index has processed that revision.
		TLObject statement = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Alpha pumps are loud.")));
		await(index);
		assertEquals(List.of("Alpha pumps are loud."), texts(index, statement));

		IndexTestModel.committed(() -> {
			IndexTestModel.update(statement, Map.of("text", "Beta valves leak."));
			return null;
		});
		await(index);
		assertEquals(List.of("Beta valves leak."), texts(index, statement));

		// The id is captured before the deletion so the chunks can still be looked up by it
		// afterwards.
		String id = ReadFilter.idOf(statement);
		IndexTestModel.delete(List.of(statement));
		await(index);
		assertTrue(chunks(index, id).isEmpty());
	}

	/**
	 * When a link of a statement changes, the statement is found by its new scope and no longer by
	 * its old one.
	 */
	public void testLinkChangeReindexesTheOwner() throws IOException {
		AiIndex index = start(CONFIG, HashingEmbedder.create(32));

		// The array carries all three objects out of a single commit: index 0 is the first
		// project, 1 the second project and 2 the statement linked to the first.
		TLObject[] made = IndexTestModel.committed(() -> {
			TLObject first = IndexTestModel.create(PROJECT, Map.of("name", "First"));
			TLObject second = IndexTestModel.create(PROJECT, Map.of("name", "Second"));
			TLObject statement = IndexTestModel.create(STATEMENT, Map.of("text", "Gamma compressor.", "related", List.of(first)));
			return new TLObject[] { first, second, statement };
		});
		await(index);
		// The Statement scope script unions the project with the related objects, so a search
		// restricted to the first project's scope finds the statement.
		assertEquals(
			Set.of(ReadFilter.idOf(made[2])),
			found(index, "compressor", made[0]));

		// Replacing the related list moves the statement's scope from the first project to the
		// second; the assertions check both sides.
		IndexTestModel.committed(() -> {
			IndexTestModel.update(made[2], Map.of("related", List.of(made[1])));
			return null;
		});
		await(index);
		assertEquals(
			Set.of(),
			found(index, "compressor", made[0]));
		assertEquals(
			Set.of(ReadFilter.idOf(made[2])),
			found(index, "compressor", made[1]));
	}

	/** Changes committed while the application stops are indexed after the next start. */
	public void testCatchUpAfterStop() throws IOException {
		AiIndex first = start(CONFIG, HashingEmbedder.create(32));
		TLObject kept = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Delta first version.")));
		TLObject gone = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Epsilon to be deleted.")));
		await(first);
		// Highest generation number before the stop; equality after the restart shows that no
		// rebuild happened.
		int generation = generations();

		stop(first);
		TLObject added = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Zeta added while stopped.")));
		IndexTestModel.committed(() -> {
			IndexTestModel.update(kept, Map.of("text", "Delta second version."));
			return null;
		});
		String goneId = ReadFilter.idOf(gone);
		IndexTestModel.delete(List.of(gone));

		// A fresh embedder, so its texts() count covers only what the second index embeds.
		HashingEmbedder embedder = HashingEmbedder.create(32);
		AiIndex second = start(CONFIG, embedder);
		await(second);

		assertEquals(List.of("Zeta added while stopped."), texts(second, added));
		assertEquals(List.of("Delta second version."), texts(second, kept));
		assertTrue(chunks(second, goneId).isEmpty());
		assertEquals("The same generation catches up.", generation, generations());
		// Two texts are the added statement and the new text of kept; the deletion embeds nothing.
		assertEquals("Only the two changed texts are embedded.", 2, embedder.texts());
	}

	/** A crash of the worker before the commit does not lose data. */
	public void testCrashBeforeCommit() throws IOException, InterruptedException {
		AiIndex first = start(CONFIG, HashingEmbedder.create(32));
		await(first);

		// Counts hook calls; the hook throws on every call, so the first index never commits.
		AtomicInteger crashes = new AtomicInteger();
		first.sync().setBeforeCommit(() -> {
			crashes.incrementAndGet();
			throw new IllegalStateException("Simulated crash before commit.");
		});

		TLObject lost = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Eta written but never committed.")));
		long deadline = System.currentTimeMillis() + WAIT;
		// Polls every 50 ms until the hook has fired once or WAIT has passed.
		while (crashes.get() == 0 && System.currentTimeMillis() < deadline) {
			Thread.sleep(50);
		}
		assertTrue("The worker reached the commit.", crashes.get() > 0);

		// Commits to the knowledge base still succeed while the index worker keeps failing.
		assertTrue("Commits go on while the worker fails.",
			IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Theta committed meanwhile."))) != null);

		// The restarted index must pick up the statement that the first index wrote but never
		// committed.
		stop(first);
		AiIndex second = start(CONFIG, HashingEmbedder.create(32));
		await(second);

		assertEquals(List.of("Eta written but never committed."), texts(second, lost));
	}

	/** A watermark before the available history leads to a new build. */
	public void testLostHistoryBuildsAgain() throws IOException {
		AiIndex first = start(CONFIG, HashingEmbedder.create(32));
		TLObject statement = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Iota before the gap.")));
		await(first);
		int generation = generations();

		stop(first);
		// Simulate a gap in the history by a watermark in the past.
		try (IndexGeneration gen = IndexGeneration.open(new Generations(_dir).path(generation))) {
			Map<String, String> data = new HashMap<>(gen.commitData());
			data.put("watermark", "-5");
			gen.commit(data);
		}

		AiIndex second = start(CONFIG, HashingEmbedder.create(32));
		// awaitSwitch, because a rebuild into a new generation is expected rather than a catch-up.
		awaitSwitch(second);

		assertTrue("A new generation serves.", generations() > generation);
		assertEquals(List.of("Iota before the gap."), texts(second, statement));
	}

	/**
	 * A changed keyword configuration builds a new generation without embedding the chunks again.
	 */
	public void testChangedConfigurationBuildsWithoutEmbedding() throws IOException {
		AiIndex first = start(CONFIG, HashingEmbedder.create(32));
		TLObject risk = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT,
			Map.of("text", "Kappa risk text.", "kind", IndexTestModel.kind("RISK"))));
		await(first);
		int generation = generations();

		stop(first);
		// Only the keyword set of a definition changed, not a block or the embedder.
		String changed = CONFIG.replace(
			"<keyword name=\"kind\"",
			"<keyword name=\"title\" script=\"s -> $s.get(`test.aiindex:Statement#title`)\" reads=\"title\"/>\n"
				+ "<keyword name=\"kind\"");
		HashingEmbedder embedder = HashingEmbedder.create(32);
		AiIndex second = start(changed, embedder);
		awaitSwitch(second);

		assertTrue("A new generation serves.", generations() > generation);
		// After the switch, the replaced generation's number is gone from the directory.
		assertFalse("The old generation is deleted.", new Generations(_dir).numbers().contains(Integer.valueOf(generation)));
		// Zero embedded texts shows that the new generation reuses the stored vectors.
		assertEquals("No chunk is embedded again.", 0, embedder.texts());
		assertEquals(List.of("Kappa risk text."), texts(second, risk));

		// The keyword filter still finds the object in the new generation.
		IndexFilter risks = new IndexFilter(Set.of(), null, Map.of("kind", Set.of("RISK")), Set.of());
		assertTrue(
			search(second, "Kappa", risks).contains(ReadFilter.idOf(risk)));
	}

	/**
	 * After a change of the embedding model, the serving generation contains the changes made
	 * meanwhile.
	 */
	public void testModelChangeKeepsTheServingGenerationCurrent() throws IOException {
		AiIndex first = start(CONFIG, HashingEmbedder.create(32));
		IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Mu before the model change.")));
		await(first);
		stop(first);

		TLObject added = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Nu after the model change.")));
		// An embedder created differently from the first index's create(32) is the model change
		// that leads to a new build.
		AiIndex second = start(CONFIG, HashingEmbedder.create("other", 16));
		awaitSwitch(second);

		// The serving generation kept the changes.
		assertEquals(List.of("Nu after the model change."), texts(second, added));
		assertTrue(second.status().meaning());
	}

	/**
	 * A configured embedder that is not available keeps the index of the last model serving.
	 */
	public void testUnavailableEmbedderKeepsTheIndex() throws IOException {
		AiIndex first = start(CONFIG, HashingEmbedder.create(32));
		IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Xi while the model loads.")));
		await(first);
		int generation = generations();
		stop(first);

		// A configured embedding model that is not available.
		String withEmbedder = CONFIG.replace(
			"<types>",
			"<embedder class=\"" + HashingEmbedder.class.getName() + "\" dimensions=\"32\"/>\n"
				+ "<types>");
		AiIndex withoutModel = start(withEmbedder, null);
		TLObject changed = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT,
			Map.of("text", "Omicron while the model is missing.")));
		await(withoutModel);
		// Without an embedder no new generation is built; the old generation keeps serving and
		// still receives the change.
		assertFalse("Nothing is built.", withoutModel.sync().building());
		assertEquals("The index of the model serves.", generation, generations());
		assertEquals(List.of("Omicron while the model is missing."), texts(withoutModel, changed));

		stop(withoutModel);
		HashingEmbedder embedder = HashingEmbedder.create(32);
		// Once an embedder is back, the only text it embeds is the Omicron chunk, which was
		// written without a vector.
		AiIndex back = start(CONFIG, embedder);
		awaitSwitch(back);
		assertEquals("Only the chunk written without a vector is embedded.", 1, embedder.texts());
	}

	/** An object whose keyword cannot be evaluated does not stop the index. */
	public void testFailingObjectDoesNotStopTheIndex() throws IOException {
		// The keyword script fails for texts containing "Poison".
		String config = CONFIG.replace(
			"<keyword name=\"kind\" script=\"s -> $s.get(`test.aiindex:Statement#kind`)\" reads=\"kind\"/>",
			"<keyword name=\"kind\" script=\"s -> if($s.get(`test.aiindex:Statement#text`).stringContains('Poison'),"
				+ " throw('Poisoned'), $s.get(`test.aiindex:Statement#kind`))\""
				+ " reads=\"kind\"/>");
		// Guards the replace: if the pattern did not match, config would equal CONFIG and the test
		// would prove nothing.
		assertFalse(CONFIG.equals(config));
		AiIndex index = start(config, HashingEmbedder.create(32));

		// The poisoned object is committed first; await reaching the last revision shows that the
		// failure did not block the later commit.
		IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Poison pill.")));
		TLObject good = IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Pi is indexed.")));
		await(index);

		assertEquals(List.of("Pi is indexed."), texts(index, good));
	}

	/**
	 * A switch is not indefinitely postponed while changes are committed continuously.
	 */
	public void testSwitchUnderSteadyCommits() throws IOException {
		AiIndex first = start(CONFIG, HashingEmbedder.create(32));
		IndexTestModel.committed(() -> IndexTestModel.create(STATEMENT, Map.of("text", "Rho before the switch.")));
		await(first);
		stop(first);

		// A configuration change triggers the build of a new generation.
		String changed = CONFIG.replace(
			"<keyword name=\"kind\"",
			"<keyword name=\"title\" script=\"s -> $s.get(`test.aiindex:Statement#title`)\" reads=\"title\"/>\n"
				+ "<keyword name=\"kind\"");
		// Built directly instead of through start(), so the hook is installed before the worker
		// starts; it is added to _open after start.
		AiIndex second = new AiIndex(config(changed), HashingEmbedder.create(32), _dir,
			PersistencyLayer.getKnowledgeBase());
		// Before each of the first 200 commits of the worker, another change is committed.
		AtomicInteger boosts = new AtomicInteger();
		// For the first 200 worker commits, each hook call commits another statement and waits for
		// it, so a new change is always pending; later calls return at once.
		second.sync().setBeforeCommit(() -> {
			if (boosts.incrementAndGet() > 200) {
				return;
			}
			// The extra commit runs in its own thread inside a system interaction context, and
			// join makes the worker wait until that commit is done.
			Thread other = new Thread(() -> ThreadContextManager.inSystemInteraction(TestIndexSync.class,
				(ComputationEx2<TLObject, RuntimeException, RuntimeException>) () -> IndexTestModel.committed(
					() -> IndexTestModel.create(STATEMENT, Map.of("text", "Sigma meanwhile.")))));
			other.start();
			try {
				other.join();
			} catch (InterruptedException ex) {
				// Restores the interrupt flag that join cleared when it threw.
				Thread.currentThread().interrupt();
			}
		});
		second.start();
		_open.add(second);

		long deadline = System.currentTimeMillis() + WAIT;
		// Ends on a switch, after more than 200 injected commits, or at the deadline.
		while (second.sync().building() && boosts.get() <= 200 && System.currentTimeMillis() < deadline) {
			second.awaitRevision(Long.MAX_VALUE, 100);
		}
		assertFalse("The new generation took over.", second.sync().building());
		// Example: if the switch only happened once the 201st hook call stopped injecting, boosts
		// would be 201 and this check would fail.
		assertTrue("It took over while the application committed.", boosts.get() <= 200);
	}

	/**
	 * The largest batch of a build does not depend on the number of objects.
	 */
	public void testBuildIsBounded() throws IOException {
		int small = largestBatchOfBuild(200);
		int large = largestBatchOfBuild(2000);
		// 16 is the batch-size set in CONFIG.
		assertEquals(16, small);
		assertEquals("The batch does not grow with the data.", small, large);
	}

	/**
	 * Commits the given number of statements in one commit, then builds a fresh index in its own
	 * directory, waits for the last revision and returns the largest batch the worker processed.
	 * This index is not in _open, so the finally blocks stop it and delete its directory.
	 */
	private int largestBatchOfBuild(int objects) throws IOException {
		IndexTestModel.committed(() -> {
			for (int i = 0; i < objects; i++) {
				IndexTestModel.create(STATEMENT, Map.of("text", "Lambda statement number " + i + "."));
			}
			return null;
		});
		Path dir = IndexFixture.tempDir("tl-ai-index-bounded");
		try {
			AiIndex index = new AiIndex(config(CONFIG), HashingEmbedder.create(32), dir,
				PersistencyLayer.getKnowledgeBase());
			index.start();
			try {
				assertTrue(index.awaitRevision(lastRevision(), WAIT));
				return index.sync().largestBatch();
			} finally {
				index.stop();
			}
		} finally {
			IndexFixture.deleteRecursively(dir);
		}
	}

	/**
	 * Starts an index on the shared directory and registers it for tearDown.
	 */
	private AiIndex start(String config, HashingEmbedder embedder) throws IOException {
		AiIndex index = new AiIndex(config(config), embedder, _dir, PersistencyLayer.getKnowledgeBase());
		index.start();
		_open.add(index);
		return index;
	}

	/**
	 * Removes the index from _open so tearDown does not stop it a second time.
	 */
	private void stop(AiIndex index) {
		index.stop();
		_open.remove(index);
	}

	/**
	 * Parses the XML as an AiIndexConfig with root element "index".
	 */
	private static AiIndexConfig config(String xml) {
		return IndexTestModel.read(AiIndexConfig.class, "index", xml);
	}

	/**
	 * Fails if the index has not reached the knowledge base's last revision within WAIT.
	 */
	private static void await(AiIndex index) {
		assertTrue("The index catches up.", index.awaitRevision(lastRevision(), WAIT));
	}

	/** Like {@link #await(AiIndex)}, but waits for a generation switch first. */
	private static void awaitSwitch(AiIndex index) {
		// Waiting for revision Long.MAX_VALUE serves as a pause of up to 100 ms between checks of
		// building().
		long deadline = System.currentTimeMillis() + WAIT;
		while (index.sync().building() && System.currentTimeMillis() < deadline) {
			index.awaitRevision(Long.MAX_VALUE, 100);
		}
		assertFalse("The new generation took over.", index.sync().building());
		await(index);
	}

	/**
	 * The revision an index must reach to have seen every commit made so far.
	 */
	private static long lastRevision() {
		return PersistencyLayer.getKnowledgeBase().getHistoryManager().getLastRevision();
	}

	/**
	 * Returns the last entry of Generations.numbers(), which the tests use as the newest
	 * generation; an empty list makes get(-1) throw.
	 */
	private int generations() {
		List<Integer> numbers = new Generations(_dir).numbers();
		return numbers.get(numbers.size() - 1).intValue();
	}

	private static List<StoredChunk> chunks(AiIndex index, String id) throws IOException {
		// Reads chunks from whichever generation is serving at the time of the call.
		return index.sync().withServing(serving -> serving.index().chunksOf(id));
	}

	/**
	 * Chunk texts in the order chunksOf returns them, so the list assertions also check how many
	 * chunks exist.
	 */
	private static List<String> texts(AiIndex index, TLObject object) throws IOException {
		List<String> result = new ArrayList<>();
		for (StoredChunk chunk : chunks(index, ReadFilter.idOf(object))) {
			result.add(chunk.text());
		}
		return result;
	}

	private static Set<String> found(AiIndex index, String words, TLObject scope) throws IOException {
		// Restricts the search to the single scope id; Set.copyOf drops the order and any
		// duplicate object ids.
		return Set.copyOf(search(index, words, IndexFilter.NONE.withScopes(Set.of(ReadFilter.idOf(scope)))));
	}

	private static List<String> search(AiIndex index, String words, IndexFilter filter) throws IOException {
		return index.sync().withServing(serving -> serving.index().search(searcher -> {
			// The words go through the serving index's own analyzer, and each hit is reduced to
			// its object id.
			HybridSearch.Result result = HybridSearch.search(searcher, new HybridSearch.Request(
				HybridSearch.words(serving.index().analyzer(), words), null, filter, 50, 4,
				Rrf.DEFAULT, 0.0F));
			return result.hits().stream().map(HybridSearch.ObjectHit::object).toList();
		}));
	}

	/**
	 * Runs the suite with ModelService inside a single knowledge base that all tests share.
	 */
	public static Test suite() {
		return KBSetup.getSingleKBTest(ServiceTestSetup.createSetup(new TestSuite(TestIndexSync.class),
			ModelService.Module.INSTANCE));
	}
}
