/*
 * Sends a fixed sequence of agent events to a ConversationLogListener and checks the parts it puts
 * in the log's turns. Text and thinking arrive as deltas and are buffered until a tool call
 * starts. A rollback changes the status of a tool call that has already finished. The log is then
 * written to JSON and read back to check the transcript. A second test checks that the continuity
 * tokens given at the end of each reply stay with that reply's thinking.
 */
package com.cyrarix.tl.ai.core.session;

import java.time.Duration;
import java.time.Instant;
import java.util.List;

import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.event.AgentEvent;
import com.cyrarix.tl.ai.core.message.ThinkingContent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.session.persist.ConversationLogSerializer;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import junit.framework.TestCase;

/**
 * The chat log that the listener builds from the events of a run, and its transcript.
 */
public class TestConversationLogListener extends TestCase {

	/**
	 * One fixed instant for every event, so the results do not depend on the clock.
	 */
	private static final Instant NOW = Instant.parse("2026-04-01T10:00:00Z");

	/**
	 * Streamed text and thinking become parts where a tool call starts; a rolled-back transaction
	 * marks the completed write calls in it; the transcript keeps all of it.
	 */
	public void testRunBecomesTranscript() throws Exception {
		ConversationLog log = new ConversationLog();
		ConversationLogListener listener = new ConversationLogListener(log);
		listener.onEvent(new AgentEvent.RunStarted("r", 1, NOW, "plain-messages"));
		listener.onEvent(new AgentEvent.TransactionBegan("r", 1, NOW));
		listener.onEvent(new AgentEvent.ThinkingDelta("r", 1, NOW, "I need "));
		listener.onEvent(new AgentEvent.ThinkingDelta("r", 1, NOW, "the pump."));
		listener.onEvent(new AgentEvent.TextDelta("r", 1, NOW, "Changing it."));
		listener.onEvent(new AgentEvent.ToolCallStarted("r", 1, NOW, "call-1", "changeData", "{}", ToolMode.DATA_WRITE));
		listener.onEvent(new AgentEvent.ToolCallCompleted("r", 1, NOW, "call-1", "changeData", "ok", Duration.ofMillis(5)));
		// The rollback sets call-1, which already completed, to ROLLED_BACK. It also adds its own
		// transaction part at index 4.
		listener.onEvent(new AgentEvent.TransactionRolledBack("r", 1, NOW, "conflict"));
		listener.onEvent(new AgentEvent.TextDelta("r", 1, NOW, "It did not stick."));
		listener.onEvent(new AgentEvent.RunCompleted("r", 1, NOW, StopReason.COMPLETE, TokenUsage.EMPTY, null));

		// RunCompleted closes the open turn, so there is no current turn left.
		assertNull("The run completes its turn.", log.currentTurn());
		List<Part> parts = log.turns().get(0).assistantParts();
		assertEquals(Part.TransactionType.BEGAN, ((Part.TransactionPart) parts.get(0)).type());
		assertEquals("Changing it.", ((Part.TextPart) parts.get(1)).text());
		assertEquals("I need the pump.", ((Part.ThinkingPart) parts.get(2)).text());
		assertEquals(Part.ToolCallStatus.ROLLED_BACK, ((Part.ToolCallPart) parts.get(3)).status());
		assertEquals(Part.TransactionType.ROLLED_BACK, ((Part.TransactionPart) parts.get(4)).type());
		assertEquals("It did not stick.", ((Part.TextPart) parts.get(5)).text());

		// The round trip through JSON must keep the number of parts, the tool call part at index 3
		// exactly, the trailing text and the model the run started with.
		ConversationLog read = ConversationLogSerializer.fromJson(ConversationLogSerializer.toJson(log));
		List<Part> readParts = read.turns().get(0).assistantParts();
		assertEquals(parts.size(), readParts.size());
		assertEquals(parts.get(3), readParts.get(3));
		assertEquals("It did not stick.", ((Part.TextPart) readParts.get(5)).text());
		assertEquals("plain-messages", read.turns().get(0).model());
	}

	/** Each reply's continuity token goes to the thinking that this reply streamed. */
	public void testContinuityTokensStayWithTheirReply() {
		ConversationLog log = new ConversationLog();
		ConversationLogListener listener = new ConversationLogListener(log);
		listener.onEvent(new AgentEvent.RunStarted("r", 1, NOW, "plain-messages"));
		// Two replies, each a thinking delta followed by TurnCompleted carrying a ThinkingContent
		// with token-1 or token-2.
		for (int turn = 1; turn <= 2; turn++) {
			listener.onEvent(new AgentEvent.ThinkingDelta("r", turn, NOW, "Step " + turn + "."));
			listener.onEvent(new AgentEvent.TurnCompleted("r", turn, NOW, TokenUsage.EMPTY,
				List.of(new ThinkingContent("Step " + turn + ".", "token-" + turn, "p"))));
		}

		// No RunCompleted is sent, so the turn is still current. Every part is expected to be
		// thinking, since each one is cast.
		List<String> tokens = log.currentTurn().assistantParts().stream()
			.map(part -> ((Part.ThinkingPart) part).continuityToken()).toList();
		assertEquals(List.of("token-1", "token-2"), tokens);
	}
}
