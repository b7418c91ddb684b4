/*
 * Turns TL-Script expressions from the configuration into tools a language model can call.
 * createTools builds one ScriptTool per configured entry, compiling the implementation as nested
 * lambdas over the parameters and compiling each default value. schema describes the parameters as
 * a JSON schema, and execute maps the model's named arguments to positional values, converting
 * enumeration names, primitive values and object ids, then runs the compiled function and answers
 * only what ReadFilter lets through.
 */
package com.cyrarix.tl.ai.core.tools.registry;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.html.i18n.HtmlResKey;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLEnumeration;
import com.cyrarix.model.TLPrimitive;
import com.cyrarix.model.TLType;
import com.cyrarix.model.search.configured.ScriptParameter;
import com.cyrarix.model.search.expr.config.dom.Expr;
import com.cyrarix.model.search.expr.query.QueryExecutor;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.core.tools.model.TidResolver;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolArgumentCoercionException;
import com.cyrarix.tl.ai.tool.api.ToolExecutionContext;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolResult;
import com.cyrarix.tl.ai.tool.api.ToolSchema;

import de.haumacher.msgbuf.io.StringW;
import de.haumacher.msgbuf.json.JsonWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * {@link com.cyrarix.tl.ai.tool.api.registry.ToolFactory} whose tools are TL-Script functions
 * given in the configuration: each parameter is bound as <code>$name</code> in the
 * implementation, and the value of the implementation is the answer of the tool.
 */
public class ScriptToolFactory implements com.cyrarix.tl.ai.tool.api.registry.ToolFactory {

	/** Configuration for {@link ScriptToolFactory}. */
	public interface Config extends PolymorphicConfiguration<ScriptToolFactory> {

		/** The tools, by name. */
		@Key("name")
		@EntryTag("tool")
		Map<String, ScriptToolConfig> getTools();
	}

	/** Configuration of one TL-Script tool. */
	public interface ScriptToolConfig extends NamedConfigMandatory {

		/** A short label of the tool. */
		@Name("label")
		@Nullable
		ResKey getLabel();

		/** Setter for {@link #getLabel()}. */
		void setLabel(ResKey value);

		/** What the tool does, as the language model reads it. */
		@Name("description")
		@Nullable
		HtmlResKey getDescription();

		/** Setter for {@link #getDescription()}. */
		void setDescription(HtmlResKey value);

		/** The TL-Script whose value is the answer; the parameters are bound as <code>$name</code>. */
		@Name("implementation")
		@Mandatory
		Expr getImplementation();

		/** Setter for {@link #getImplementation()}. */
		void setImplementation(Expr value);

		/** The parameters of the tool, in order. */
		@Name("parameters")
		@EntryTag("parameter")
		List<ScriptParameter> getParameters();

		/** The mode of the tool; none means {@link ToolMode#DATA_WRITE}. */
		@Name("mode")
		@Nullable
		ToolMode getMode();

		/** Whether calls of the tool may run side by side. */
		@Name("concurrency-safe")
		boolean isConcurrencySafe();
	}

	/**
	 * Used only to report tools that fail to build.
	 */
	private final InstantiationContext _context;

	private final Config _config;

	/**
	 * Creates a {@link ScriptToolFactory} from configuration.
	 */
	public ScriptToolFactory(InstantiationContext context, Config config) {
		_context = context;
		_config = config;
	}

	@Override
	public List<Tool> createTools() {
		List<Tool> result = new ArrayList<>();
		// A tool whose construction throws is reported to the context and left out; the other
		// tools are still returned.
		for (ScriptToolConfig tool : _config.getTools().values()) {
			try {
				result.add(new ScriptTool(tool));
			} catch (RuntimeException ex) {
				_context.error("Script tool '" + tool.getName() + "' does not compile: " + ex.getMessage(), ex);
			}
		}
		return result;
	}

	/** One configured TL-Script function as a tool. */
	private static final class ScriptTool implements Tool {

		private final ScriptToolConfig _config;

		private final List<ScriptParameter> _parameters;

		/**
		 * The implementation as a function of all parameters, with the first parameter as the
		 * outermost lambda.
		 */
		private final QueryExecutor _function;

		/** The compiled default value of each parameter, or <code>null</code>. */
		private final List<QueryExecutor> _defaults = new ArrayList<>();

		private final String _description;

		ScriptTool(ScriptToolConfig config) {
			_config = config;
			// This order is both the lambda nesting and the order of the positional values in
			// execute.
			_parameters = new ArrayList<>(config.getParameters());
			Expr body = config.getImplementation();
			if (body == null) {
				throw new IllegalArgumentException("No implementation.");
			}
			// Wrapping from the last parameter back to the first makes the first one outermost:
			// for parameters a, b and body B the result is λa.λb.B, so values[0] binds $a.
			for (int n = _parameters.size() - 1; n >= 0; n--) {
				body = new Expr.Lambda(_parameters.get(n).getName(), body);
			}
			_function = QueryExecutor.compile(body);
			for (ScriptParameter parameter : _parameters) {
				// Any RuntimeException thrown while resolving here is caught by createTools, and
				// the tool is dropped.
				parameter.getType().resolveType();
				Expr defaultValue = parameter.getDefaultValue();
				// One slot per parameter, null where there is no default, so the indices match
				// _parameters.
				_defaults.add(defaultValue == null ? null : QueryExecutor.compile(defaultValue));
			}
			// Falls back to the label, then to the tool name.
			String description = ToolDescriptions.englishPlainText(config.getDescription());
			if (description == null || description.isEmpty()) {
				description = ToolDescriptions.englishPlainText(config.getLabel());
			}
			_description = description == null || description.isEmpty() ? config.getName() : description;
		}

		@Override
		public String name() {
			return _config.getName();
		}

		@Override
		public String description() {
			return _description;
		}

		@Override
		public ToolSchema schema() {
			// Produces an object schema with one property per parameter and a "required" list;
			// each description ends with the parameter's qualified type name in parentheses.
			StringW buffer = new StringW();
			try (JsonWriter json = new JsonWriter(buffer)) {
				json.beginObject();
				json.name("type").value("object");
				json.name("properties");
				json.beginObject();
				List<String> required = new ArrayList<>();
				for (ScriptParameter parameter : _parameters) {
					json.name(parameter.getName());
					json.beginObject();
					TLType type = parameter.getType().resolveType();
					// A multiple parameter is an array whose items have the element type.
					if (parameter.isMultiple()) {
						json.name("type").value("array");
						json.name("items");
						json.beginObject();
						writeType(json, type);
						json.endObject();
					} else {
						writeType(json, type);
					}
					String description = ToolDescriptions.englishPlainText(parameter.getDescription());
					json.name("description").value((description == null ? "" : description + " ")
						+ "(" + parameter.getType().qualifiedName() + ")");
					json.endObject();
					// A mandatory parameter that has a default is not listed as required, because
					// execute fills it from the default.
					if (parameter.isMandatory() && parameter.getDefaultValue() == null) {
						required.add(parameter.getName());
					}
				}
				json.endObject();
				// The "required" key is left out when no parameter is required.
				if (!required.isEmpty()) {
					json.name("required");
					json.beginArray();
					for (String name : required) {
						json.value(name);
					}
					json.endArray();
				}
				json.endObject();
			} catch (IOException ex) {
				throw new IllegalStateException("Cannot write the schema of " + name(), ex);
			}
			return new ToolSchema(name(), description(), buffer.toString());
		}

		private static void writeType(JsonWriter json, TLType type) throws IOException {
			// Enumerations are offered as strings limited to the classifier names, which
			// convertOne looks up again by name.
			if (type instanceof TLEnumeration enumeration) {
				json.name("type").value("string");
				json.name("enum");
				json.beginArray();
				for (TLClassifier classifier : enumeration.getClassifiers()) {
					json.value(classifier.getName());
				}
				json.endArray();
			} else if (type instanceof TLPrimitive primitive) {
				// A primitive without a storage mapping is described as a string.
				Class<?> application = primitive.getStorageMapping() == null ? String.class
					: primitive.getStorageMapping().getApplicationType();
				json.name("type").value(jsonType(application));
			} else {
				// Any other type is passed as the object id text that TidResolver reads.
				json.name("type").value("string");
			}
		}

		/**
		 * Boolean gives "boolean"; Integer, Long, Short or Byte give "integer"; any other Number
		 * subclass, such as Double or BigDecimal, gives "number"; everything else gives "string".
		 */
		private static String jsonType(Class<?> application) {
			if (application == Boolean.class) {
				return "boolean";
			}
			if (application == Integer.class || application == Long.class || application == Short.class
				|| application == Byte.class) {
				return "integer";
			}
			if (Number.class.isAssignableFrom(application)) {
				return "number";
			}
			return "string";
		}

		@Override
		public ToolMode mode() {
			ToolMode mode = _config.getMode();
			// An unset mode counts as DATA_WRITE.
			return mode == null ? ToolMode.DATA_WRITE : mode;
		}

		@Override
		public boolean isConcurrencySafe() {
			return _config.isConcurrencySafe();
		}

		@Override
		public ToolResult execute(Map<String, Object> arguments, ToolExecutionContext context) {
			// Positional values in parameter order, for the nested lambdas of _function.
			Object[] values = new Object[_parameters.size()];
			for (int n = 0; n < values.length; n++) {
				ScriptParameter parameter = _parameters.get(n);
				Object given = arguments == null ? null : arguments.get(parameter.getName());
				// The default expression runs again on each call that omits the argument.
				if (given == null && _defaults.get(n) != null) {
					values[n] = _defaults.get(n).execute();
				} else if (given == null) {
					// A missing mandatory argument without a default is rejected; a missing
					// optional one becomes an empty list if multiple, otherwise null.
					if (parameter.isMandatory()) {
						throw new ToolArgumentCoercionException(
							"The parameter '" + parameter.getName() + "' is required.");
					}
					values[n] = parameter.isMultiple() ? List.of() : null;
				} else {
					values[n] = convert(parameter, given, context);
				}
			}
			// With no parameters the function is the bare body, so it is run without arguments.
			Object result = values.length == 0 ? _function.execute() : _function.execute(values);
			// Only what the user may read is answered, marked as data of the model.
			return ToolResult.of(ReadFilter.of(context).text(name(), result));
		}

		private static Object convert(ScriptParameter parameter, Object given, ToolExecutionContext context) {
			TLType type = parameter.getType().resolveType();
			if (parameter.isMultiple()) {
				// A single value given for a multiple parameter is wrapped first, e.g. "A" becomes
				// ["A"], before each element is converted.
				Collection<?> many = given instanceof Collection<?> list ? list : List.of(given);
				List<Object> result = new ArrayList<>();
				for (Object value : many) {
					result.add(convertOne(parameter, type, value, context));
				}
				return result;
			}
			return convertOne(parameter, type, given, context);
		}

		private static Object convertOne(ScriptParameter parameter, TLType type, Object value,
				ToolExecutionContext context) {
			if (type instanceof TLEnumeration enumeration) {
				// Looks up the classifier by the text of the value; an unknown name is rejected
				// with a message naming the parameter and its type.
				TLClassifier classifier = enumeration.getClassifier(String.valueOf(value));
				if (classifier == null) {
					throw new ToolArgumentCoercionException("'" + value + "' is no value of "
						+ parameter.getType().qualifiedName() + " for the parameter '" + parameter.getName() + "'.");
				}
				return classifier;
			}
			if (type instanceof TLPrimitive primitive) {
				if (primitive.getStorageMapping() == null) {
					// Without a storage mapping the value passes unchanged.
					return value;
				}
				try {
					// Any RuntimeException from the mapping becomes an argument error that carries
					// its message.
					return primitive.getStorageMapping().getBusinessObject(value);
				} catch (RuntimeException ex) {
					throw new ToolArgumentCoercionException("'" + value + "' does not fit the parameter '"
						+ parameter.getName() + "' (" + parameter.getType().qualifiedName() + "): " + ex.getMessage(),
						ex);
				}
			}
			// The remaining types are model objects, named by their id text.
			try {
				// Under the read rights of the run, as the tool answers name it: 'TypeName:id'.
				return TidResolver.resolve(String.valueOf(value), ReadFilter.of(context).security());
			} catch (IllegalArgumentException ex) {
				// Keeps the resolver's message, which does not tell an unknown object from an
				// unreadable one.
				throw new ToolArgumentCoercionException(ex.getMessage(), ex);
			}
		}
	}
}
