package com.cyrarix.tl.ai.core.session;

import java.util.ArrayList;
import java.util.List;

import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ThinkingContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;

/**
 * Rebuilds the message history that a provider saw from the parts of a {@link ConversationLog}.
 * The messages get ids derived from the parts, so the same log gives the same history.
 */
public final class ConversationLogReplay {

	private ConversationLogReplay() {
		// Utility.
	}

	/**
	 * The history up to, and without, the part with the given id. A completed compaction before it
	 * puts its replacement in place of the history so far.
	 */
	public static List<Message> replayedHistoryBefore(ConversationLog log, String partId) {
		List<Message> history = new ArrayList<>();
		for (Turn turn : log.turns()) {
			List<ContentPart> user = new ArrayList<>();
			for (Part part : turn.userParts()) {
				if (part.id().equals(partId)) {
					return history;
				}
				if (part instanceof Part.TextPart text) {
					user.add(new TextContent(text.text()));
				}
			}
			if (!user.isEmpty()) {
				history.add(new UserMessage(turn.id() + "-user", turn.timestamp(), user));
			}
			Replay replay = new Replay(history);
			for (Part part : turn.assistantParts()) {
				if (part.id().equals(partId)) {
					replay.flush();
					return history;
				}
				replay.add(part);
			}
			replay.flush();
		}
		return history;
	}

	/** Collects the parts of one turn into assistant messages and tool results. */
	private static final class Replay {

		private final List<Message> _history;

		private final List<ContentPart> _content = new ArrayList<>();

		private final List<ToolResultMessage> _results = new ArrayList<>();

		private String _firstId;

		private java.time.Instant _firstTime;

		Replay(List<Message> history) {
			_history = history;
		}

		void add(Part part) {
			if (part instanceof Part.TextPart text) {
				content(part, new TextContent(text.text()));
			} else if (part instanceof Part.ThinkingPart thinking) {
				content(part, new ThinkingContent(thinking.text(), thinking.continuityToken(), thinking.provider()));
			} else if (part instanceof Part.ToolCallPart call && call.status() != Part.ToolCallStatus.DENIED) {
				content(part, new ToolCall(call.id(), call.toolName(), call.argsJson()));
				java.time.Instant end = call.timestamp().plusMillis(call.durationMs());
				ToolState state = call.status() == Part.ToolCallStatus.FAILED
					? new ToolState.Failed(call.errorMessage(), call.timestamp(), end)
					: new ToolState.Completed(call.result(), call.timestamp(), end, false, null, 0, List.of());
				_results.add(new ToolResultMessage(call.id() + "-result", end, call.id(), call.toolName(), state));
			} else if (part instanceof Part.CompactionPart compaction && compaction.sidecar() != null) {
				flush();
				_history.clear();
				_history.addAll(compaction.sidecar().replacementMessages());
			}
		}

		private void content(Part part, ContentPart content) {
			if (!_results.isEmpty()) {
				flush();
			}
			if (_content.isEmpty()) {
				_firstId = part.id();
				_firstTime = part.timestamp();
			}
			_content.add(content);
		}

		void flush() {
			if (!_content.isEmpty()) {
				_history.add(new AssistantMessage(_firstId + "-reply", _firstTime, List.copyOf(_content), null, null));
				_content.clear();
			}
			_history.addAll(_results);
			_results.clear();
		}
	}
}
