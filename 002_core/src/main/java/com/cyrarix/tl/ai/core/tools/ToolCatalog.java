package com.cyrarix.tl.ai.core.tools;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.ImageContent;
import com.cyrarix.tl.ai.core.message.PdfContent;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolContent;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolResult;
import com.cyrarix.tl.ai.tool.api.ToolSchema;
import com.cyrarix.tl.ai.tool.api.json.JsonTree;

import java.io.IOException;
import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

/**
 * A {@link ToolRegistry} over a fixed set of tools: filled by {@link #register(Tool)} and
 * {@link #offerSkill(String, List)}, then {@link #freeze() frozen} before a run uses it. The tools of
 * an offered skill are there once the run {@link #loadSkill(String) loads} it.
 */
public class ToolCatalog implements ToolRegistry {

	private static final ThreadLocalBinding<ToolCatalog> CURRENT = new ThreadLocalBinding<>();

	private final Map<String, Tool> _tools = new LinkedHashMap<>();

	private final Map<String, List<Tool>> _skills = new LinkedHashMap<>();

	private final List<String> _loadedSkills = new ArrayList<>();

	/**
	 * The catalog of the run on the current thread, {@code null} outside a run.
	 */
	public static ToolCatalog current() {
		return CURRENT.get();
	}

	/**
	 * Binds the catalog to the current thread until the handle is closed.
	 */
	public static ThreadLocalBinding<ToolCatalog>.Handle bind(ToolCatalog catalog) {
		return CURRENT.bind(catalog);
	}

	/**
	 * Offers a skill with its tools; they are there once the skill is loaded.
	 */
	public synchronized void offerSkill(String skillId, List<Tool> tools) {
		if (_frozen) {
			throw new IllegalStateException("The tool catalog is frozen; the skill '" + skillId + "' is not added.");
		}
		_skills.put(skillId, List.copyOf(tools));
	}

	/**
	 * Loads an offered skill: its tools are there from now on.
	 *
	 * @return Whether the skill is offered.
	 */
	public synchronized boolean loadSkill(String skillId) {
		if (!_skills.containsKey(skillId)) {
			return false;
		}
		if (!_loadedSkills.contains(skillId)) {
			_loadedSkills.add(skillId);
		}
		return true;
	}

	/**
	 * The skills that may be loaded.
	 */
	public synchronized List<String> offeredSkills() {
		return List.copyOf(_skills.keySet());
	}

	/** The tools of the run: its own, then those of the loaded skills. */
	private Map<String, Tool> available() {
		Map<String, Tool> result = new LinkedHashMap<>(_tools);
		for (String skillId : _loadedSkills) {
			for (Tool tool : _skills.get(skillId)) {
				result.putIfAbsent(tool.name(), tool);
			}
		}
		return result;
	}

	private volatile boolean _frozen;

	/**
	 * Adds a tool.
	 *
	 * @throws IllegalStateException
	 *         When the catalog is frozen, or a tool of that name is there already.
	 */
	public synchronized void register(Tool tool) {
		if (_frozen) {
			throw new IllegalStateException("The tool catalog is frozen; '" + tool.name() + "' is not added.");
		}
		if (_tools.putIfAbsent(tool.name(), tool) != null) {
			throw new IllegalStateException("A tool named '" + tool.name() + "' is registered already.");
		}
	}

	/**
	 * Takes no more tools.
	 */
	public void freeze() {
		_frozen = true;
	}

	@Override
	public synchronized Tool getTool(String name) {
		return available().get(name);
	}

	@Override
	public synchronized List<ToolSchema> toolSchemas(Predicate<Tool> filter) {
		List<ToolSchema> result = new ArrayList<>();
		for (Tool tool : available().values()) {
			if (filter.test(tool)) {
				result.add(tool.schema());
			}
		}
		return result;
	}

	@Override
	public synchronized int stableToolCount(Predicate<Tool> filter) {
		// The tools of the run come first; loaded skills add theirs behind them.
		return (int) _tools.values().stream().filter(filter).count();
	}

	@Override
	public synchronized List<String> loadedSkills() {
		return List.copyOf(_loadedSkills);
	}

	@Override
	public void historyCompacted() {
		// Nothing depends on the history.
	}

	@Override
	public ToolResultMessage execute(ToolCall call, ToolContext context) {
		Instant start = Instant.now();
		Tool tool = getTool(call.name());
		if (tool == null) {
			return failed(call, "Unknown tool '" + call.name() + "'.", start);
		}
		Map<String, Object> arguments;
		try {
			arguments = parseJson(call.arguments());
		} catch (IOException | RuntimeException ex) {
			return failed(call, "The arguments of '" + call.name() + "' are no JSON object: " + ex.getMessage(), start);
		}
		ToolResult result;
		try {
			result = tool.execute(arguments, context);
		} catch (RuntimeException ex) {
			Logger.info("Tool '" + call.name() + "' failed: " + ex.getMessage(), ToolCatalog.class);
			String message = ex.getMessage() == null ? ex.getClass().getSimpleName() : ex.getMessage();
			return failed(call, "Error: " + message, start);
		}
		if (result == null) {
			return failed(call, "Tool '" + call.name() + "' gave no result.", start);
		}
		if (result.failed()) {
			return failed(call, result.text(), start);
		}
		ToolState state = new ToolState.Completed(result.text() == null ? "" : result.text(), start, Instant.now(),
			false, result.summary(), result.truncationHint(), contentOf(result.content()));
		return new ToolResultMessage(UUID.randomUUID().toString(), Instant.now(), call.id(), call.name(), state);
	}

	private static ToolResultMessage failed(ToolCall call, String error, Instant start) {
		return new ToolResultMessage(UUID.randomUUID().toString(), Instant.now(), call.id(), call.name(),
			new ToolState.Failed(error, start, Instant.now()));
	}

	private static List<ContentPart> contentOf(List<ToolContent> content) {
		List<ContentPart> result = new ArrayList<>(content.size());
		for (ToolContent part : content) {
			if (part instanceof ToolContent.Text text) {
				result.add(new TextContent(text.text()));
			} else if (part instanceof ToolContent.Image image) {
				result.add(new ImageContent("data:" + image.mediaType() + ";base64," + image.data(), image.mediaType()));
			} else if (part instanceof ToolContent.Document document) {
				result.add(new PdfContent(document.data(), document.mediaType()));
			}
		}
		return result;
	}

	/**
	 * What the tool does in the given call, judged by its arguments; unreadable arguments give
	 * the tool's general mode.
	 */
	public static ToolMode callMode(Tool tool, ToolCall call) {
		try {
			return tool.mode(parseJson(call.arguments()));
		} catch (IOException | RuntimeException ex) {
			return tool.mode();
		}
	}

	/**
	 * The arguments of a call as a map; empty arguments give an empty map.
	 *
	 * @throws IOException
	 *         When the text is no JSON object.
	 */
	public static Map<String, Object> parseJson(String arguments) throws IOException {
		if (arguments == null || arguments.isBlank()) {
			return new LinkedHashMap<>();
		}
		return JsonTree.parseObject(arguments);
	}

}
