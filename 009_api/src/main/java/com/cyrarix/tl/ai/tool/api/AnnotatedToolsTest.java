package com.cyrarix.tl.ai.tool.api;

import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * {@link TestCase} verifying the schema generation and coercion of record typed parameters
 * exposed by {@link AnnotatedTools}.
 */
public class AnnotatedToolsTest extends TestCase {

	/** Nested element of {@link Order#items}. */
	public record Item(String name, int qty) {
		// Nested record.
	}

	/** Top-level aggregate exposed as a single {@link ToolMethod} parameter. */
	public record Order(String customer, List<Item> items) {
		// Composite of {@link Item}s.
	}

	/** {@link ToolMethod} taking a single record parameter. */
	public static class TestTools {
		@ToolMethod(description = "Submit an order", marking = com.cyrarix.tl.ai.tool.api.AnswerMarking.NONE)
		public String submit(@P("the order") Order order) {
			// The count is the list size, so "ok:Alice:1" proves the nested list arrived with one
			// element.
			return "ok:" + order.customer() + ":" + order.items().size();
		}
	}

	/** The schema for a record parameter must describe nested structure, not an opaque string. */
	public void testRecordSchemaIsNestedObject() {
		List<Tool> tools = AnnotatedTools.from(new TestTools());
		assertEquals(1, tools.size());

		// The checks look for substrings only, so they hold whatever order or spacing the schema
		// JSON uses.
		String schema = tools.get(0).schema().inputSchemaJson();
		assertTrue("Schema should contain 'type:object' for order: " + schema,
			schema.contains("\"type\":\"object\""));
		assertTrue("Schema should describe customer and items: " + schema,
			schema.contains("\"customer\"") && schema.contains("\"items\""));
		// "qty" appears only inside Item, so finding it proves the nested record was described
		// rather than left opaque.
		assertTrue("Schema should describe nested Item fields: " + schema,
			schema.contains("\"qty\""));
	}

	/** A well-formed {@link Map} argument coerces into a record instance. */
	public void testCoercionAcceptsMap() {
		Map<String, Object> orderArg = Map.of(
			"customer", "Alice",
			"items", List.of(Map.of("name", "Book", "qty", 2)));
		Tool tool = AnnotatedTools.from(new TestTools()).get(0);

		// The tool is run without an execution context; a record made of plain values needs none.
		ToolResult result = tool.execute(Map.of("order", orderArg), null);

		assertTrue(result.text().startsWith("ok:Alice:1"));
	}

	/** A stringified-JSON argument (a common model quirk) coerces into a record instance. */
	public void testCoercionAcceptsStringifiedJson() {
		// The whole order arrives as one JSON string rather than a map, and must still become an
		// Order.
		String stringifiedOrder = "{\"customer\":\"Bob\",\"items\":[{\"name\":\"Pen\",\"qty\":5}]}";
		Tool tool = AnnotatedTools.from(new TestTools()).get(0);

		ToolResult result = tool.execute(Map.of("order", stringifiedOrder), null);

		assertTrue("Expected ok:Bob:1, got " + result.text(),
			result.text().startsWith("ok:Bob:1"));
	}

	/** Tools taking parameters whose types carry their own type arguments. */
	public static class FieldTools {
		@ToolMethod(description = "Set fields", marking = com.cyrarix.tl.ai.tool.api.AnswerMarking.NONE)
		public String set(@P("the fields") Map<String, Object> fields) {
			return "fields:" + fields.get("definition");
		}

		@ToolMethod(description = "Submit orders", marking = com.cyrarix.tl.ai.tool.api.AnswerMarking.NONE)
		public String orders(@P("the orders") List<Order> orders) {
			return "orders:" + orders.get(0).customer();
		}
	}

	/**
	 * An opening typographic quote closed by a plain double quote leaves text that is not valid
	 * JSON. The text has to be read with the plain mark taken as the matching closing quote.
	 */
	public void testAQuoteClosedByAPlainMarkIsRead() {
		Tool tool = byName(AnnotatedTools.from(new FieldTools()), "set");
		// '„Bericht" kommt' closes a typographic quote with a plain double quote.
		String broken = "{\"definition\": \"Der „Bericht\" kommt montags.\", \"kind\": \"INFO\"}";

		ToolResult result = tool.execute(Map.of("fields", broken), null);

		// The plain mark after "Bericht" is read as the closing quote, so it comes back as the
		// typographic one.
		assertEquals("fields:Der „Bericht“ kommt montags.", result.text());
	}

	/**
	 * A miscalled double quote inside an element of a list of records.
	 */
	public void testAQuoteInAListOfRecordsIsRead() {
		Tool tool = byName(AnnotatedTools.from(new FieldTools()), "orders");
		// Inside a list element, the plain mark after "big" pairs with the opening typographic
		// quote in the same way.
		String broken = "[{\"customer\": \"The “big\" shop\", \"items\": []}]";

		ToolResult result = tool.execute(Map.of("orders", broken), null);

		assertEquals("orders:The “big” shop", result.text());
	}

	/**
	 * Text that is no JSON and that closes no quote must fail, keeping the parse position and
	 * the hint, not survive as a mangled string.
	 */
	public void testATextThatIsNoJsonNamesTheFault() {
		Tool tool = byName(AnnotatedTools.from(new FieldTools()), "set");

		try {
			// A comma is missing between the members and no quote is left open, so repair cannot
			// help and coercion has to fail.
			tool.execute(Map.of("fields", "{\"definition\": \"x\" \"kind\": 1}"), null);
			fail("A text that is no JSON was taken.");
		} catch (ToolArgumentCoercionException ex) {
			// The message must carry the parse position and a hint that the value was not meant as
			// a string.
			assertTrue(ex.getMessage(), ex.getMessage().contains("no valid JSON: "));
			assertTrue(ex.getMessage(), ex.getMessage().contains("column"));
			assertTrue(ex.getMessage(), ex.getMessage().contains("not as a string"));
		}
	}

	/** Valid JSON must not be mistaken for damage and cut at an unclosed quote. */
	public void testValidJsonIsNotRepaired() {
		Tool tool = byName(AnnotatedTools.from(new FieldTools()), "set");

		// This text is valid JSON with an unpaired opening quote inside it, and it must come back
		// unchanged.
		ToolResult result = tool.execute(Map.of("fields", "{\"definition\": \"„open\"}"), null);

		assertEquals("fields:„open", result.text());
	}

	/** A {@link List} of records coerces element-wise. */
	public void testListRecordCoercionWithMultipleElements() {
		Map<String, Object> orderArg = Map.of(
			"customer", "Carol",
			"items", List.of(
				Map.of("name", "Pen", "qty", 3),
				Map.of("name", "Notebook", "qty", 7),
				Map.of("name", "Eraser", "qty", 1)));
		Tool tool = AnnotatedTools.from(new TestTools()).get(0);

		ToolResult result = tool.execute(Map.of("order", orderArg), null);

		// Three elements give a count of 3, so every list element was coerced, not only the first.
		assertEquals("ok:Carol:3", result.text());
	}

	/** Tools with and without a declared group. */
	public static class GroupedTools {

		@ToolMethod(description = "Read data", mode = ToolMode.READ,
			group = "data.read")
		public String listThings() {
			return "";
		}

		/**
		 * There is no group or mode here, so the defaults apply; the other tests rely on this
		 * method's empty group and structural mode.
		 */
		@ToolMethod(description = "Forgot to say")
		public String unclassified() {
			return "";
		}
	}

	/**
	 * The declared group travels with the {@link Tool}.
	 */
	public void testDeclaredGroupReachesTheTool() {
		Tool listThings = byName(AnnotatedTools.from(new GroupedTools()), "listThings");
		assertEquals("data.read", listThings.group());
	}

	/** A tool that declares no group has the empty group. */
	public void testUndeclaredGroupIsEmpty() {
		Tool unclassified = byName(AnnotatedTools.from(new GroupedTools()), "unclassified");
		assertEquals("", unclassified.group());
	}

	/**
	 * Lookup is by name because the order in which tools come back is not relied on.
	 */
	private static Tool byName(List<Tool> tools, String name) {
		for (Tool tool : tools) {
			if (name.equals(tool.name())) {
				return tool;
			}
		}
		throw new AssertionError("No tool '" + name + "' among " + tools.size() + " scanned.");
	}

}
