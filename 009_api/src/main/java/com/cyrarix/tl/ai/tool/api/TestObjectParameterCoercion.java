package com.cyrarix.tl.ai.tool.api;

import com.cyrarix.model.TLObject;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * {@link TestCase} for tool parameters whose type extends {@link TLObject}.
 *
 * <p>
 * On the wire such a parameter has to be a string - the TID is an opaque {@code "TypeName:id"} -
 * and on the schema it has to look like one.
 * </p>
 */
public class TestObjectParameterCoercion extends TestCase {

	/**
	 * Two tools that take one object or a list of them.
	 */
	public static class ObjectTools {

		/** Describes whatever was handed to it. */
		@ToolMethod(description = "Reports what it was handed", mode = ToolMode.READ,
			marking = AnswerMarking.NONE)
		public String inspect(@P("the invoice") TLObject invoice) {
			return "got " + label(invoice);
		}

		/** The same, for an arbitrary number of them. */
		@ToolMethod(description = "Reports what it was handed", mode = ToolMode.READ,
			marking = AnswerMarking.NONE)
		public String inspectAll(List<TLObject> invoices) {
			return "got " + invoices.size();
		}
	}

	/**
	 * A context that knows only what the tests put into it.
	 */
	private static final class StubContext implements ToolExecutionContext {

		private final Map<String, TLObject> _objects;

		StubContext(Map<String, TLObject> objects) {
			_objects = objects;
		}

		@Override
		public ProgressReporter progressReporter() {
			return ProgressReporter.NOOP;
		}

		@Override
		public CancellationToken cancellationToken() {
			return CancellationToken.UNCANCELLABLE;
		}

		@Override
		public TLObject resolveObject(String id) {
			TLObject result = _objects.get(id);
			// An unknown TID throws, as a real lookup would; the tool must turn this into a
			// coercion failure.
			if (result == null) {
				throw new IllegalArgumentException("Object with TID '" + id + "' not found");
			}
			return result;
		}
	}

	/**
	 * What the model is shown, because the model decides which JSON to send to a tool.
	 */
	public void testParameterIsDeclaredAsAnIdentifier() {
		String schema = tool("inspect").schema().inputSchemaJson();

		// The model must send a string for a TLObject parameter, and the schema must say what that
		// string holds.
		assertTrue("A model object travels as a string: " + schema,
			schema.contains("\"invoice\":{\"type\":\"string\""));
		assertTrue("...and the model is told what the string is: " + schema,
			schema.contains("TypeName:id"));
		assertTrue("The author's own words are kept: " + schema,
			schema.contains("the invoice"));
	}

	/**
	 * The string names a particular object, and that is what reaches the tool.
	 */
	public void testIdentifierIsResolved() {
		TLObject invoice = object();

		ToolResult result = tool("inspect").execute(Map.of("invoice", "Invoice:1"),
			new StubContext(Map.of("Invoice:1", invoice)));

		assertEquals("got " + label(invoice), result.text());
	}

	/**
	 * The same holds element by element.
	 */
	public void testListOfIdentifiersIsResolved() {
		ToolResult result = tool("inspectAll").execute(
			Map.of("invoices", List.of("Invoice:1", "Invoice:2")),
			new StubContext(Map.of("Invoice:1", object(), "Invoice:2", object())));

		assertEquals("got 2", result.text());
	}

	/**
	 * A string that names nothing is an argument the tool cannot use, and the model has to be
	 * able to say so and try again.
	 */
	public void testUnknownIdentifierFailsWithoutRunningTheTool() {
		try {
			// The empty map resolves nothing, so "Invoice:404" must fail before inspect runs.
			tool("inspect").execute(Map.of("invoice", "Invoice:404"), new StubContext(Map.of()));
			fail("An identifier that names nothing must be refused.");
		} catch (ToolArgumentCoercionException expected) {
			assertTrue("The reason reaches the model: " + expected.getMessage(),
				expected.getMessage().contains("Invoice:404"));
			assertTrue("...and says what is wrong: " + expected.getMessage(),
				expected.getMessage().contains("not found"));
		}
	}

	/**
	 * Nothing changes for a caller that already has the object: the same parameter may be handed
	 * an object or its identifier.
	 */
	public void testAnObjectPassesThroughUnresolved() {
		TLObject invoice = object();

		// An object that is already a TLObject needs no resolution, so a null context is enough
		// here.
		ToolResult result = tool("inspect").execute(Map.of("invoice", invoice), null);

		assertEquals("got " + label(invoice), result.text());
	}

	/**
	 * Resolving an identifier reads a database object and is therefore a read check against a
	 * person. A tool with no principal has nobody whose rights to enforce, and it must say so
	 * rather than performing the check for everybody.
	 */
	public void testWithoutAContextTheCallIsRefused() {
		try {
			// Resolving a TID with a null context throws instead of reading without any principal.
			tool("inspect").execute(Map.of("invoice", "Invoice:1"), null);
			fail("Resolving an identifier is a read check and needs a principal.");
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage().contains("read rights"));
		}
	}

	/**
	 * A context that cannot say who is acting must not be able to resolve an identifier either.
	 */
	public void testAContextWithoutARunRefuses() {
		// Only the two required methods are overridden; everything else, including resolveObject,
		// comes from the interface defaults.
		ToolExecutionContext noRun = new ToolExecutionContext() {

			@Override
			public ProgressReporter progressReporter() {
				return ProgressReporter.NOOP;
			}

			@Override
			public CancellationToken cancellationToken() {
				return CancellationToken.UNCANCELLABLE;
			}
		};

		try {
			tool("inspect").execute(Map.of("invoice", "Invoice:1"), noRun);
			fail("A context with no principal must not resolve an identifier.");
		} catch (IllegalStateException expected) {
			assertTrue(expected.getMessage().contains("names no principal"));
		}
	}

	private static Tool tool(String name) {
		for (Tool tool : AnnotatedTools.from(new ObjectTools())) {
			if (tool.name().equals(name)) {
				return tool;
			}
		}
		throw new AssertionError("No tool '" + name + "'.");
	}

	/**
	 * A stand-in {@link TLObject} with identity-based equality.
	 */
	private static TLObject object() {
		// The handler answers only toString, hashCode and equals, so each proxy is its own
		// identity and its label stays stable; every other method returns null.
		return (TLObject) Proxy.newProxyInstance(
			TestObjectParameterCoercion.class.getClassLoader(),
			new Class<?>[] { TLObject.class },
			(proxy, method, args) -> {
				if ("toString".equals(method.getName())) {
					// The identity hash makes labels of two proxies distinct in practice, so the
					// result text can tell them apart.
					return "object-" + System.identityHashCode(proxy);
				}
				if ("hashCode".equals(method.getName())) {
					return System.identityHashCode(proxy);
				}
				if ("equals".equals(method.getName())) {
					return proxy == args[0];
				}
				return null;
			});
	}

	private static String label(TLObject object) {
		return String.valueOf(object);
	}
}
