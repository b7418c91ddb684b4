package com.cyrarix.tl.ai.index.query;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.index.AiIndex;
import com.cyrarix.tl.ai.index.config.IndexTestModel;
import com.cyrarix.tl.ai.index.lucene.IndexFixture;
import com.cyrarix.util.model.ModelService;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * The work of a search is bounded by what the reader may read.
 * <p>
 * This test verifies that the number of resolved objects and the number of chunks read do not
 * grow while the unreadable rest of the index grows tenfold.
 * </p>
 */
@SuppressWarnings("javadoc")
public class TestBoundedSearch extends BasicTestCase {

	/**
	 * An index whose searches are bounded by readable scopes.
	 */
	private static final String SCOPED =
		"""
			<index readable-scopes="all(`test.aiindex:Project`)">
				<types>
			<type name="test.aiindex:Statement"
				scope="s -> $s.get(`test.aiindex:Statement#project`).singleElement().union($s.get(`test.aiindex:Statement#related`))"
			>
				<text attribute="text"/>
				<text attribute="secret"/>
				<text name="context" script="s -> $s.get(`test.aiindex:Statement#title`)" reads="title"/>
				<keywords>
					<keyword name="kind" script="s -> $s.get(`test.aiindex:Statement#kind`)" reads="kind"/>
				</keywords>
			</type>
				</types>
			</index>
			""";

	/**
	 * With at most 60 candidates, the test without scopes expects at most 60 resolutions and more
	 * hits to be available.
	 */
	private static final String UNSCOPED =
		"""
			<index max-candidates="60">
				<types>
					<type name="test.aiindex:Statement">
						<text attribute="text"/>
					</type>
				</types>
			</index>
			""";

	private static Person reader;

	/**
	 * Counts the data sets of this run, so every call to data gets its own search word and the
	 * objects of earlier calls, which stay in the knowledge base, never match.
	 */
	private static int runs;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// The reader is created once and shared by all tests of the class, because the static
		// field outlives the test instances.
		if (reader == null) {
			reader = TestPerson.createPerson("bounded-reader");
		}
	}

	/**
	 * The scoped work does not grow with the index.
	 */
	public void testScopedSearchIsBounded() throws IOException {
		Data small = data(200);
		// Each search starts a fresh index in a directory of its own, which also indexes the data
		// of the earlier calls; the unique word keeps those out of the hits.
		Work smallWork = search(SCOPED, small);
		Data large = data(2000);
		Work largeWork = search(SCOPED, large);

		// Every hit is a hit in own scope; nothing foreign is found.
		assertEquals(10, smallWork.hits().size());
		// Only B and its statements are readable, so any hit from A would mean that the unreadable
		// part reached the result.
		assertTrue("Every hit is from scope B.", large.b().containsAll(largeWork.hits()));
		assertTrue(small.b().containsAll(smallWork.hits()));

		// Only one page of objects is resolved.
		assertEquals(10, smallWork.resolved());

		// The boundary: the work does not grow with the index.
		assertEquals("Objects resolved do not grow with the data.",
			smallWork.resolved(), largeWork.resolved());
		// The large run has ten times as many A notes (2000 against 200) that contain the searched
		// word, so equal counts show that the unreadable notes are never read.
		assertEquals("Chunks read do not grow with the data.",
			smallWork.chunksRead(), largeWork.chunksRead());
		// B has 15 matching notes against a page of 10 hits, so there must be more.
		assertTrue("B has more than a page.", smallWork.more());
	}

	/**
	 * Without scopes the work is bounded by the maximum number of candidates.
	 */
	public void testUnscopedSearchStaysBelowItsCap() throws IOException {
		Data small = data(200);
		Work smallWork = search(UNSCOPED, small);
		Data large = data(2000);
		Work largeWork = search(UNSCOPED, large);
		for (Work work : List.of(smallWork, largeWork)) {
			assertTrue("Resolved " + work.resolved(), work.resolved() <= 60);
			assertTrue(work.more());
		}
		assertTrue(small.b().containsAll(smallWork.hits()));
		assertTrue(large.b().containsAll(largeWork.hits()));
	}

	// -----------------------------------------------------------------------------------
	// Fixture
	// -----------------------------------------------------------------------------------

	private record Data(String word, List<TLObject> readable, List<String> b) {
		// Pure data.
	}

	/**
	 * Builds A with `n` notes and B with 15.
	 * <p>
	 * The A notes carry the very word that is searched for: the scope delimits the index, not the
	 * question.
	 * </p>
	 */
	private Data data(int n) {
		// For example, the first call with n = 200 searches for "omicron1x200".
		String word = "omicron" + (++runs) + "x" + n;
		return IndexTestModel.committed(() -> {
			TLObject a = IndexTestModel.create("test.aiindex:Project", Map.of("name", "A" + n));
			TLObject b = IndexTestModel.create("test.aiindex:Project", Map.of("name", "B" + n));
			for (int i = 0; i < n; i++) {
				IndexTestModel.create("test.aiindex:Statement",
					Map.of("text", "The " + word + " bearing note " + i + ".", "project", a));
			}
			// The project B is granted as well as its statements, since the scopes of the
			// statements are their projects.
			List<TLObject> readable = new ArrayList<>(List.of(b));
			List<String> b15 = new ArrayList<>();
			for (int i = 0; i < 15; i++) {
				TLObject statement =
					IndexTestModel.create("test.aiindex:Statement",
						Map.of("text", "A " + word + " bearing remark " + i + ".", "project", b));
				readable.add(statement);
				b15.add(ReadFilter.idOf(statement));
			}
			return new Data(word, readable, b15);
		});
	}

	/**
	 * Searches for the data's word as the reader, counting every resolution.
	 */
	private Work search(String configXml, Data data) throws IOException {
		Path index = IndexFixture.tempDir("tl-ai-index-bounded-search");
		AiIndex started = SearchFixture.start(configXml, index);
		try {
			AtomicInteger resolved = new AtomicInteger();
			// Each resolution is counted and then delegated to IndexSearch.CHECKED, so rights are
			// checked as in normal operation.
			started.searcher().setResolver((id, security) -> {
				resolved.incrementAndGet();
				return IndexSearch.CHECKED.resolve(id, security);
			});

			SearchFixture.Rights rights = new SearchFixture.Rights().read(data.readable());
			Hits hits = SearchFixture.asUser(reader, () ->
				started.search(SearchRequest.of(data.word()).withTypes(Set.of("test.aiindex:Statement")),
					rights));

			// lastChunksRead is taken after the search, before the index is stopped in the finally
			// block.
			return new Work(SearchFixture.ids(hits), hits.moreAvailable(), resolved.get(),
				started.searcher().lastChunksRead());
		} finally {
			started.stop();
			IndexFixture.deleteRecursively(index);
		}
	}

	/**
	 * What the question cost.
	 */
	private record Work(List<String> hits, boolean more, int resolved, int chunksRead) {
		// Pure data.
	}

	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(
			ServiceTestSetup.createSetup(new TestSuite(TestBoundedSearch.class),
				ModelService.Module.INSTANCE));
	}

}
