package com.cyrarix.tl.ai.core.provider;

import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ThinkingContent;
import com.cyrarix.tl.ai.core.message.ToolCall;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Collects the streamed blocks of an answer by their index and builds its content parts.
 */
public class ContentBlockAccumulator {

	private static final class Block {
		final String _type;

		final String _id;

		final String _name;

		final StringBuilder _text = new StringBuilder();

		String _continuityToken;

		Block(String type, String id, String name) {
			_type = type;
			_id = id;
			_name = name;
		}
	}

	private final Map<Integer, Block> _blocks = new TreeMap<>();

	/**
	 * Opens a block.
	 *
	 * @param type
	 *        {@code text}, {@code thinking} or {@code tool_use}.
	 * @param id
	 *        The id of a tool call, else {@code null}.
	 * @param name
	 *        The tool name of a tool call, else {@code null}.
	 */
	public void addBlock(int index, String type, String id, String name) {
		_blocks.put(index, new Block(type, id, name));
	}

	/**
	 * Appends text or reasoning to the block.
	 */
	public void appendText(int index, String text) {
		Block block = _blocks.get(index);
		if (block != null) {
			block._text.append(text);
		}
	}

	/**
	 * Appends a fragment of the JSON arguments to the tool-call block.
	 */
	public void appendArguments(int index, String fragment) {
		appendText(index, fragment);
	}

	/**
	 * Sets the provider's continuity token (signature, encrypted content) of a reasoning block.
	 */
	public void setContinuityToken(int index, String token) {
		Block block = _blocks.get(index);
		if (block != null) {
			block._continuityToken = token;
		}
	}

	/**
	 * The type of the block, or {@code null} if it was never opened.
	 */
	public String getBlockType(int index) {
		Block block = _blocks.get(index);
		return block == null ? null : block._type;
	}

	/**
	 * The content parts of all blocks, in the order of their indexes.
	 */
	public List<ContentPart> buildContentParts() {
		return buildContentParts(null);
	}

	/**
	 * The content parts of all blocks, reasoning stamped with the given provider.
	 */
	public List<ContentPart> buildContentParts(String providerId) {
		List<ContentPart> result = new ArrayList<>();
		for (Block block : _blocks.values()) {
			String text = block._text.toString();
			switch (block._type) {
				case "text" -> result.add(new TextContent(text));
				case "thinking" -> result.add(new ThinkingContent(text, block._continuityToken, providerId));
				case "tool_use" -> result.add(new ToolCall(block._id, block._name, text));
				default -> {
					// Unknown blocks carry no content.
				}
			}
		}
		return result;
	}
}
