/*
 * Checks that index searches return only what the current reader may read. The persons and
 * statements are created once and kept in static fields. Each test gets a new index in a temporary
 * directory, started in setUp and stopped in tearDown. Searches run through SearchFixture.asUser
 * with a SearchFixture.Rights stub, so two things filter the hits: the readable scopes in CONFIG,
 * which keep projects named like the current user or 'shared', and the object and attribute rights
 * granted to the stub.
 */
package com.cyrarix.tl.ai.index.query;

import com.cyrarix.basic.thread.InContext;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.citation.ReadingListBinding;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.index.AiIndex;
import com.cyrarix.tl.ai.index.config.IndexTestModel;
import com.cyrarix.tl.ai.index.lucene.IndexFixture;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.util.model.ModelService;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * Searching as the user: only what the reader may read comes out, and nothing else of it.
 */
@SuppressWarnings("javadoc")
public class TestIndexSearchRights extends BasicTestCase {

	/**
	 * Readable scopes: the project named like the current user and the shared project.
	 */
	private static final String CONFIG =
		"""
			<index readable-scopes="all(`test.aiindex:Project`).filter(p -> $p.get(`test.aiindex:Project#name`) == currentUser().get(`tl.accounts:Person#name`) || $p.get(`test.aiindex:Project#name`) == 'shared')">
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
	 * The static fields keep these persons and objects for every later test method of the class.
	 */
	private static Person alice;

	private static Person bob;

	private static TLObject aliceProject;

	private static TLObject bobProject;

	private static TLObject shared;

	private static TLObject alicePump;

	private static TLObject aliceTwin;

	private static TLObject bobPump;

	private static TLObject sharedPump;

	private static List<TLObject> all;

	/**
	 * The per-test index directory and index; setUp sets them and tearDown releases them.
	 */
	private Path _dir;

	private AiIndex _index;

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Only the first setUp creates the persons and objects; later ones reuse the static
		// references. Creating them again would add a second project with the same name, and the
		// name comparison in the scopes would then match both.
		if (alice == null) {
			alice = TestPerson.createPerson("rights-alice");
			bob = TestPerson.createPerson("rights-bob");
			IndexTestModel.committed(() -> {
				// The project names match the user names that the readable scopes compare with.
				aliceProject = IndexTestModel.create("test.aiindex:Project",
					Map.of("name", "rights-alice"));
				bobProject = IndexTestModel.create("test.aiindex:Project", Map.of("name", "rights-bob"));
				shared = IndexTestModel.create("test.aiindex:Project", Map.of("name", "shared"));

				alicePump = IndexTestModel.create("test.aiindex:Statement",
					Map.of("title", "Rho pump",
						"text", "The rho pump needs a pressure relief valve.",
						"secret", "Omega budget of the rho pump.",
						"project", aliceProject));
				aliceTwin = IndexTestModel.create("test.aiindex:Statement",
					Map.of("text", "A rho pump without a pressure relief valve fails.",
						"project", aliceProject));
				bobPump = IndexTestModel.create("test.aiindex:Statement",
					Map.of("text", "The rho pump of bob needs a pressure relief valve.",
						"project", bobProject));
				sharedPump = IndexTestModel.create("test.aiindex:Statement",
					Map.of("text", "Shared rho pump notes.", "project", shared));
				return null;
			});
			// The list holds every project and statement created here, so Rights.read(all) grants
			// read on each of them. Objects created later in a test, like the tau requirement,
			// must be granted separately.
			all = List.of(aliceProject, bobProject, shared, alicePump, aliceTwin, bobPump,
				sharedPump);
		}

		// SearchFixture.start waits until the index has caught up with the last revision, so the
		// objects from the first setUp are searchable before any test runs.
		_dir = IndexFixture.tempDir("tl-ai-index-rights");
		_index = SearchFixture.start(CONFIG, _dir);
	}

	@Override
	protected void tearDown() throws Exception {
		// The index is stopped before its directory is deleted, so the directory is no longer in
		// use when it is removed.
		_index.stop();
		IndexFixture.deleteRecursively(_dir);
		super.tearDown();
	}

	/**
	 * The same question for different users finds exactly the respective objects.
	 * <p>
	 * The readable scopes are computed <i>as the reader</i>: a reader sees his own statements and
	 * those of the shared project, but not those of the other user.
	 * </p>
	 */
	public void testReadableScopesAreComputedAsTheReader() {
		// With read granted on everything, only the readable scopes decide. For alice,
		// "rights-alice" and "shared" match, giving alicePump, aliceTwin and sharedPump. For bob,
		// the result is bobPump and sharedPump.
		SearchFixture.Rights everything = new SearchFixture.Rights().read(all);

		// asUser runs the search on its own thread in the person's context, so currentUser() in
		// the scope script is that person.
		Set<String> forAlice = Set.copyOf(SearchFixture.ids(SearchFixture.asUser(alice, () ->
			_index.search(SearchRequest.of("rho pump"), everything))));
		Set<String> forBob = Set.copyOf(SearchFixture.ids(SearchFixture.asUser(bob, () ->
			_index.search(SearchRequest.of("rho pump"), everything))));

		assertEquals(Set.of(id(alicePump), id(aliceTwin), id(sharedPump)), forAlice);
		assertEquals(Set.of(id(bobPump), id(sharedPump)), forBob);
	}

	/**
	 * A question without a word finds nothing.
	 */
	public void testBlankQueryFindsNothing() {
		// The query holds only blanks, so the result should be no hits and an explanatory notice.
		Hits hits = SearchFixture.asUser(alice, () ->
			_index.search(SearchRequest.of("  ").withMode(SearchMode.MEANING),
				new SearchFixture.Rights().read(all)));
		assertEquals(List.of(), hits.hits());
		assertEquals("The query has no word to search for.", hits.notice());
	}

	/**
	 * Keywords of unreadable attributes do not filter.
	 */
	public void testKeywordFilterNeedsItsAttribute() {
		// The statement is committed after the index has started, so the await is needed: without
		// it, the search may run before the new revision is indexed.
		TLObject requirement = IndexTestModel.committed(() ->
			IndexTestModel.create("test.aiindex:Statement",
				Map.of("text", "The tau pump needs oil.",
					"kind", IndexTestModel.kind("REQUIREMENT"),
					"project", aliceProject)));
		SearchFixture.await(_index);

		SearchRequest requirements =
			SearchRequest.of("tau pump").withFilters(Map.of("kind", Set.of("REQUIREMENT")));

		// The requirement is not in all, so it is granted explicitly. withoutKind also hides
		// "kind", the attribute that the kind keyword script reads, so that filter can no longer
		// match.
		SearchFixture.Rights withKind = new SearchFixture.Rights().read(all).read(List.of(requirement));
		SearchFixture.Rights withoutKind =
			new SearchFixture.Rights().read(all).read(List.of(requirement)).hide("kind");

		assertEquals(List.of(id(requirement)),
			SearchFixture.ids(SearchFixture.asUser(alice, () ->
				_index.search(requirements, withKind))));
		assertEquals(List.of(),
			SearchFixture.ids(SearchFixture.asUser(alice, () ->
				_index.search(requirements, withoutKind))));
	}

	/**
	 * Without read rights on the shared project, none of its statements is found.
	 */
	public void testOnlyReadableScopes() {
		// The shared project object itself is left out, while sharedPump is granted. The expected
		// result still lacks sharedPump, so read on the scope object is required, not only on the
		// statement.
		SearchFixture.Rights noShared =
			new SearchFixture.Rights().read(List.of(aliceProject, alicePump, aliceTwin, sharedPump));
		List<String> hits = SearchFixture.ids(SearchFixture.asUser(alice,
			() -> _index.search(SearchRequest.of("rho pump"), noShared)));
		assertEquals(Set.of(id(alicePump), id(aliceTwin)), Set.copyOf(hits));
	}

	/**
	 * A hidden attribute is not shown, and a hit through the visible text still works.
	 */
	public void testHiddenAttributeIsNotShown() {
		SearchFixture.Rights noSecret = new SearchFixture.Rights().read(all).hide("secret");
		SearchFixture.Rights withSecret = new SearchFixture.Rights().read(all);

		Hits hidden = SearchFixture.asUser(alice, () ->
			_index.search(SearchRequest.of("omega budget"), noSecret));
		// No hit may show the secret text. The loop also passes when there are no hits at all.
		for (Hit hit : hidden.hits()) {
			assertFalse("The secret is never shown: " + hit.text(), hit.text().contains("Omega"));
		}

		Hits shown = SearchFixture.asUser(alice, () ->
			_index.search(SearchRequest.of("omega budget"), withSecret));
		// With the secret readable, the best hit is alicePump, matched in its secret part.
		assertEquals(id(alicePump), shown.hits().get(0).id());
		assertEquals("secret", shown.hits().get(0).part());

		// The object is still found through its visible text.
		Hits byText = SearchFixture.asUser(alice, () ->
			_index.search(SearchRequest.of("pressure relief valve").withMode(SearchMode.WORDS),
				noSecret));
		assertTrue(SearchFixture.ids(byText).contains(id(alicePump)));
	}

	/**
	 * A script text is not searchable without its attributes.
	 */
	public void testScriptTextNeedsItsAttributes() {
		// The "context" text is computed from title (reads="title"), so hiding title must keep
		// every hit out of that part.
		SearchFixture.Rights noTitle = new SearchFixture.Rights().read(all).hide("title");
		Hits hits = SearchFixture.asUser(alice, () ->
			_index.search(SearchRequest.of("Rho pump").withMode(SearchMode.WORDS), noTitle));
		for (Hit hit : hits.hits()) {
			assertFalse(hit.part().equals("context"));
		}
	}

	/**
	 * A search and a similarity search in a system context are refused.
	 */
	public void testSystemContextIsRefused() throws InterruptedException {
		SearchFixture.Rights everything = new SearchFixture.Rights().read(all);

		assertTrue("A search in a system context must be refused.",
			inSystemContext(() -> _index.search(SearchRequest.of("rho pump"), everything)));
		assertTrue("A similarity search in a system context must be refused.",
			inSystemContext(() -> _index.similar(alicePump, SearchRequest.of(null), everything)));
	}

	/**
	 * Returns true only if the search throws SearchRefusedException. Any other exception, or a
	 * thread still running after the 60 second join, leaves the flag false.
	 */
	private static boolean inSystemContext(Supplier<Hits> search) throws InterruptedException {
		AtomicBoolean refused = new AtomicBoolean();
		Thread thread = new Thread(() ->
			ThreadContextManager.inSystemInteraction(TestIndexSearchRights.class,
				(InContext) () -> {
					try {
						// The result is ignored; only whether the call is refused matters.
						search.get();
					} catch (SearchRefusedException ex) {
						refused.set(true);
					}
				}));
		thread.start();
		thread.join(60_000);
		return refused.get();
	}

	/**
	 * The similarity search leads from a read object to near objects.
	 */
	public void testSimilar() {
		// bobProject and bobPump are not granted, so bob's statement must not appear among the
		// similar hits.
		SearchFixture.Rights alicesOwn = new SearchFixture.Rights().read(List.of(aliceProject, alicePump,
			aliceTwin, shared, sharedPump));

		Hits hits = SearchFixture.asUser(alice, () ->
			_index.similar(alicePump, SearchRequest.of(null), alicesOwn));
		List<String> ids = SearchFixture.ids(hits);

		// aliceTwin is expected as the nearest object, and the start object never appears among
		// its own results.
		assertEquals(id(aliceTwin), ids.get(0));
		assertFalse(ids.contains(id(alicePump)));
		assertFalse(ids.contains(id(bobPump)));

		try {
			// asUser rethrows runtime exceptions unchanged, so the IllegalArgumentException for an
			// unreadable start object reaches the catch below rather than being wrapped in an
			// AssertionError.
			SearchFixture.asUser(alice, () ->
				_index.similar(bobPump, SearchRequest.of(null), alicesOwn));
			fail("An object the reader may not read cannot be the start of a search.");
		} catch (IllegalArgumentException expected) {
			// expected
		}
	}

	/**
	 * Hits of both questions land on the reading list, with the texts they were found in.
	 */
	public void testHitsAreOnTheReadingList() {
		SearchFixture.Rights everything = new SearchFixture.Rights().read(all);
		ReadingList list = new ReadingList();
		SearchFixture.asUser(alice, () -> {
			// The binding is opened and closed inside the user's thread, so both searches record
			// their hits on this list.
			try (ReadingListBinding.Binding bound = ReadingListBinding.bind(list)) {
				_index.search(SearchRequest.of("pressure relief valve").withMode(SearchMode.WORDS),
					everything);
				_index.search(SearchRequest.of("omega budget").withMode(SearchMode.WORDS),
					everything);
			}
			return null;
		});

		// alicePump is found once through its text and once through its secret, so its source must
		// contain both texts.
		ReadSource source = list.find(id(alicePump));
		assertNotNull(source);
		assertTrue(source.text(), source.text().contains("The rho pump needs a pressure relief valve."));
		assertTrue(source.text(), source.text().contains("Omega budget of the rho pump."));
	}

	private static String id(TLObject object) {
		return ReadFilter.idOf(object);
	}

	/**
	 * The suite runs with the model service and a person manager, which the person creation in
	 * setUp depends on.
	 */
	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(
			ServiceTestSetup.createSetup(new TestSuite(TestIndexSearchRights.class),
				ModelService.Module.INSTANCE));
	}

}
