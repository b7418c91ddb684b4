package com.cyrarix.tl.ai.index.config;

import com.cyrarix.basic.config.ConfigurationDescriptor;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.ConfigurationReader;
import com.cyrarix.basic.config.SimpleInstantiationContext;
import com.cyrarix.basic.config.TypedConfiguration;
import com.cyrarix.basic.io.character.CharacterContents;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.util.model.ModelService;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Supplier;

/**
 * The model and the index configurations the index tests run on.
 */
public final class IndexTestModel {

	/** A project with a name. */
	public static final String PROJECT = "test.aiindex:Project";

	/** A statement. Its scope is its project and what it is related to. */
	public static final String STATEMENT = "test.aiindex:Statement";

	/** A material with a name and page-based extracted text. */
	public static final String MATERIAL = "test.aiindex:Material";

	/** A class without index configuration. Its objects are never indexed. */
	public static final String UNINDEXED = "test.aiindex:Unindexed";

	/**
	 * The scope script combines the single project with all related objects. The secret attribute
	 * stays empty in the tests, so it checks that an empty text yields no chunk.
	 */
	public static final String STATEMENT_CONFIG = """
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
			""";

	/**
	 * The extracted text carries page markers that the test chunker splits on.
	 */
	public static final String MATERIAL_CONFIG = """
			<type name="test.aiindex:Material" scope="m -> $m.get(`test.aiindex:Material#project`)">
				<text attribute="name"/>
				<text attribute="extractedText"/>
			</type>
			""";

	private IndexTestModel() {
		// Utility class.
	}

	/**
	 * Reads a configuration item from an XML element.
	 */
	public static <C extends ConfigurationItem> C read(Class<C> type, String tag, String xml) {
		ConfigurationDescriptor descriptor = TypedConfiguration.getConfigurationDescriptor(type);
		ConfigurationReader reader =
			new ConfigurationReader(SimpleInstantiationContext.CREATE_ALWAYS_FAIL_IMMEDIATELY,
				Collections.singletonMap(tag, descriptor));
		reader.setSource(CharacterContents.newContent(xml));
		try {
			// The cast is unchecked. It holds only when the descriptor registered for the tag
			// belongs to the given type.
			return (C) reader.read();
		} catch (Exception ex) {
			// Wraps any read failure together with the XML, so a bad snippet names itself in the
			// test output.
			throw new IllegalArgumentException("Cannot read: " + xml, ex);
		}
	}

	/** Reads an {@link IndexedTypeConfig}. */
	public static IndexedTypeConfig type(String xml) {
		return read(IndexedTypeConfig.class, "type", xml);
	}

	/** Creates an object and sets its attributes. */
	public static TLObject create(String type, Map<String, Object> values) {
		// The type must be a TLClass. A missing type or an enumeration fails here with an
		// exception.
		TLObject object = ModelService.getInstance().getFactory().createObject((TLClass) TLModelUtil.findType(type), null);
		for (Map.Entry<String, Object> value : values.entrySet()) {
			// Each key must name a part of the object's own type. A map without entries leaves the
			// object unchanged.
			object.tUpdate(object.tType().getPart(value.getKey()), value.getValue());
		}

		return object;
	}

	/** Sets attributes of an existing object. */
	public static void update(TLObject object, Map<String, Object> values) {
		for (Map.Entry<String, Object> value : values.entrySet()) {
			object.tUpdate(object.tType().getPart(value.getKey()), value.getValue());
		}
	}

	/** The enumeration value with the given name. */
	public static Object kind(String name) {
		// Looks up an enumeration classifier by its qualified part name, e.g.
		// "test.aiindex:Kind#REQUIREMENT".
		return TLModelUtil.findPart(PROJECT_KIND + "#" + name);
	}

	private static final String PROJECT_KIND = "test.aiindex:Kind";

	/** Commits a change to the application knowledge base. */
	public static <T> T committed(Supplier<T> change) {
		// If the change throws, the transaction closes without a commit and the change is rolled
		// back.
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
			T result = change.get();
			tx.commit();

			return result;
		}
	}

	/** Deletes the given objects. */
	public static void delete(Collection<? extends TLObject> objects) {
		// Deleting happens in its own transaction. An empty collection still commits an empty
		// transaction.
		committed(() -> {
			for (TLObject object : objects) {
				object.tDelete();
			}

			return null;
		});
	}

}
