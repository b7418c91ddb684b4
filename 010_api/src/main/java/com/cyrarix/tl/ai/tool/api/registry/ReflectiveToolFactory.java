package com.cyrarix.tl.ai.tool.api.registry;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.tl.ai.tool.api.AnnotatedTools;
import com.cyrarix.tl.ai.tool.api.Tool;

import java.util.List;

/**
 * {@link ToolFactory} that creates tools from an instance of a configured Java class.
 *
 * <p>
 * The tool class is instantiated once via {@link #ReflectiveToolFactory(InstantiationContext, Config)}
 * using its no-argument constructor. The tools are then obtained from
 * {@link AnnotatedTools#from(Object)}.
 * </p>
 */
public class ReflectiveToolFactory implements ToolFactory {

	/** Configuration for {@link ReflectiveToolFactory}. */
	public interface Config extends PolymorphicConfiguration<ReflectiveToolFactory> {

		/**
		 * The tool class to instantiate.
		 */
		@Mandatory
		Class<?> getToolClass();

	}

	private final List<Tool> _tools;

	/**
	 * Creates a {@link ReflectiveToolFactory} from configuration.
	 *
	 * @param context
	 *        Context to report instantiation errors to.
	 * @param config
	 *        The {@link Config} with the tool class.
	 */
	public ReflectiveToolFactory(InstantiationContext context, Config config) {
		Class<?> toolClass = config.getToolClass();
		List<Tool> tools;
		try {
			// The tool class needs a no-argument constructor. The instance is created once here,
			// and its tools are shared by every createTools call.
			Object toolInstance = toolClass.getDeclaredConstructor().newInstance();
			tools = AnnotatedTools.from(toolInstance);
		} catch (Exception ex) {
			// Any failure, including one from AnnotatedTools.from, is reported to the context and
			// leaves this factory with no tools instead of propagating.
			context.error("Failed to instantiate tool class: " + toolClass.getName(), ex);
			tools = List.of();
		}
		_tools = tools;
	}

	@Override
	public List<Tool> createTools() {
		return _tools;
	}
}
