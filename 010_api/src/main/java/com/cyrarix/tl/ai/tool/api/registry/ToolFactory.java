package com.cyrarix.tl.ai.tool.api.registry;

import com.cyrarix.tl.ai.tool.api.Tool;

import java.util.List;

/**
 * Factory that creates tools for the tool registry.
 *
 * <p>
 * The registry uses the factory to create tools during startup. Each factory determines
 * how its tools are created (e.g. via reflection, static code, or any other means)
 * and exposes them via {@link #createTools()}.
 * </p>
 */
public interface ToolFactory {

	/**
	 * Returns the tools managed by this factory.
	 */
	List<Tool> createTools();
}
