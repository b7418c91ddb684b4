package com.cyrarix.tl.ai.index.config;

import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.layout.provider.MetaLabelProvider;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.index.text.Chunker;
import com.cyrarix.tl.ai.index.text.TextValues;
import com.cyrarix.util.model.ModelService;

import java.util.List;
import java.util.Map;
import java.util.Set;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.KBSetup;

/**
 * Tests how indexed types are built from their configuration and what content they compute for
 * an object.
 */
public class TestIndexedType extends BasicTestCase {

	/** Chunks at page markers of the form {@code [p.N]}, at most 200 characters each. */
	private static final Chunker CHUNKER;

	static {
		ChunkingConfig chunking = TypedConfiguration.newConfigItem(ChunkingConfig.class);
		// The marker must fill a whole line. Its group holds the page number, e.g. "[p.2]" gives
		// page 2.
		chunking.update(chunking.descriptor().getProperty("page-marker"), "^\\[p\\.(\\d+)\\]$");
		// 200 characters keeps every test text within one chunk, so chunk counts depend only on
		// attributes and pages.
		chunking.update(chunking.descriptor().getProperty("max-chars"), 200);
		CHUNKER = ChunkingConfig.chunker(chunking);
	}

	/**
	 * A type is constructed from its configuration and computes the index content of an object.
	 */
	public void testStatement() {
		IndexedType type = new IndexedType(IndexTestModel.type(IndexTestModel.STATEMENT_CONFIG));

		// Objects are created inside a committed transaction before content is computed, so the
		// scope ids belong to persistent objects.
		TLObject[] objects = IndexTestModel.committed(() -> {
			TLObject project = IndexTestModel.create(IndexTestModel.PROJECT, Map.of("name", "Pump"));
			TLObject other = IndexTestModel.create(IndexTestModel.PROJECT, Map.of("name", "Valve"));
			TLObject statement = IndexTestModel.create(IndexTestModel.STATEMENT,
				Map.of(
					"title", "Base plate",
					"text", "The base plate is made of anodised aluminium.",
					"kind", IndexTestModel.kind("REQUIREMENT"),
					"project", project,
					"related", List.of(other)));
			
			return new TLObject[] { project, other, statement };
		});
		TLObject statement = objects[2];

		// The limit of 10000 is far above every test text, so nothing is truncated.
		IndexedType.Content content = type.content(statement, CHUNKER, 10000);

		// The scope of a statement is its project and what it is related to.
		assertEquals(Set.of(ReadFilter.idOf(objects[0]), ReadFilter.idOf(objects[1])),
			Set.copyOf(content.scopes()));

		// The keyword holds the name of the enumeration value.
		assertEquals(Map.of("kind", List.of("REQUIREMENT")), content.keywords());

		// The types of the content include the indexed type.
		assertTrue(content.types().contains(IndexTestModel.STATEMENT));

		// There is no chunk for an empty attribute. `secret` is empty.
		assertEquals("No chunk for an empty attribute.", 2, content.chunks().size());

		// The label of the object is embedded in front of the text.
		IndexedType.PendingChunk chunk = content.chunks().get(0);
		// Chunks follow the order of the configuration: the text attribute first, then the named
		// script text.
		assertEquals("text", chunk.part());
		assertEquals("The base plate is made of anodised aluminium.", chunk.chunk().text());

		String label = MetaLabelProvider.INSTANCE.getLabel(statement);
		assertEquals("The label is in front of what is embedded.", label + "\n\n" + chunk.chunk().text(),
			chunk.embeddingText());

		// A named script text yields its own chunk.
		IndexedType.PendingChunk included = content.chunks().get(1);
		assertEquals("context", included.part());
		assertEquals("Base plate", included.chunk().text());

		// An attribute text reads its attribute, a script text what it declares.
		assertEquals(List.of("title"), type.part("context").reads());
		// An attribute text reads only its own attribute, so a change to any other attribute need
		// not reindex it.
		assertEquals(List.of("text"), type.part("text").reads());
	}

	/**
	 * A page-based text is chunked page by page.
	 */
	public void testMaterialPages() {
		IndexedType type = new IndexedType(IndexTestModel.type(IndexTestModel.MATERIAL_CONFIG));

		TLObject material = IndexTestModel.committed(() -> IndexTestModel.create(IndexTestModel.MATERIAL,
			Map.of(
				"name", "Spec",
				"extractedText", "[p.1]\nFirst page text.\n[p.2]\nSecond page text.",
				"project", IndexTestModel.create(IndexTestModel.PROJECT, Map.of("name", "P")))));

		IndexedType.Content content = type.content(material, CHUNKER, 10000);

		// The name gives one chunk and each of the two pages gives one more, which makes 3.
		assertEquals(3, content.chunks().size());
		assertEquals("Spec", content.chunks().get(0).chunk().text());
		// Text outside page markers, such as the name, has page 0.
		assertEquals(0, content.chunks().get(0).chunk().locator().page());
		assertEquals("Second page text.", content.chunks().get(2).chunk().text());
		assertEquals(2, content.chunks().get(2).chunk().locator().page());

		// The scope of a material is its project.
		assertEquals(1, content.scopes().size());
	}

	/** The elements of a list value are its text one per line, however short they are. */
	public void testListValueIsOneElementPerLine() {
		assertEquals("A\nB", TextValues.text(List.of("A", "B"), 100));
	}

	/**
	 * An object of a class without configuration resolves to no indexed type.
	 */
	public void testResolution() {
		IndexedTypes types =
			new IndexedTypes(List.of(IndexTestModel.type(IndexTestModel.STATEMENT_CONFIG),
				IndexTestModel.type(IndexTestModel.MATERIAL_CONFIG)));

		TLObject unindexed =
			IndexTestModel.committed(() -> IndexTestModel.create(IndexTestModel.UNINDEXED, Map.of("name", "x")));

		// No configured type covers this class, so forObject gives null and not an error.
		assertNull(types.forObject(unindexed));
		assertEquals(2, types.concreteClasses().size());
		// Names keep the order of the configurations.
		assertEquals(List.of(IndexTestModel.STATEMENT, IndexTestModel.MATERIAL), types.names());
	}

	/**
	 * A misconfigured type is refused when the indexed type is created.
	 */
	public void testUnknownAttributeIsRefused() {
		try {
			// Attribute names are checked against the model when the IndexedType is built, not
			// when content is computed.
			new IndexedType(IndexTestModel.type("<type name=\"test.aiindex:Statement\"><text attribute=\"nope\"/></type>"));

			fail("An unknown attribute must be refused.");
		} catch (IllegalArgumentException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("'nope'"));
		}

		try {
			// A script text has no attribute to name its part, so it needs an explicit name.
			new IndexedType(IndexTestModel.type("<type name=\"test.aiindex:Statement\"><text script=\"s -> 'x'\"/></type>"));

			fail("A script text without a name must be refused.");
		} catch (IllegalArgumentException ex) {
			assertTrue(ex.getMessage(), ex.getMessage().contains("needs a name"));
		}
	}

	public static Test suite() {
		// Needs a knowledge base and the model service, because the tests create and commit model
		// objects.
		return KBSetup.getSingleKBTest(ServiceTestSetup.createSetup(new TestSuite(TestIndexedType.class), ModelService.Module.INSTANCE));
	}

}
