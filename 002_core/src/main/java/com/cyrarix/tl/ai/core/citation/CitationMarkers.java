package com.cyrarix.tl.ai.core.citation;

import java.util.concurrent.atomic.AtomicInteger;

import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;

/**
 * The counter of a run that hands out the marker numbers of its {@code cite} calls. Thread-safe:
 * parallel calls of one run each get their own number.
 */
public class CitationMarkers {

	/** The name of the tool that hands out markers. */
	public static final String CITE_TOOL = "cite";

	private final AtomicInteger _next = new AtomicInteger(1);

	/** The next marker number. */
	public int next() {
		return _next.getAndIncrement();
	}

	/** Numbers from 1 again. */
	public void reset() {
		_next.set(1);
	}

	/** Continues after the markers already handed out in the given log. */
	public void resumeFrom(ConversationLog log) {
		_next.set(nextFreeMarker(log));
	}

	/**
	 * The first marker number after all that the {@code cite} calls of the given log handed out,
	 * the open turn included; 1 for an empty or {@code null} log.
	 */
	public static int nextFreeMarker(ConversationLog log) {
		int max = 0;
		if (log != null) {
			for (Turn turn : log.turns()) {
				for (Part part : turn.assistantParts()) {
					Integer marker = markerOf(part);
					if (marker != null) {
						max = Math.max(max, marker.intValue());
					}
				}
			}
		}
		return max + 1;
	}

	/**
	 * The marker that the given part handed out, if it is a completed {@code cite} call with a
	 * numeric result, else {@code null}.
	 */
	public static Integer markerOf(Part part) {
		if (!(part instanceof Part.ToolCallPart call) || !CITE_TOOL.equals(call.toolName())
			|| call.status() != Part.ToolCallStatus.COMPLETED || call.result() == null) {
			return null;
		}
		try {
			return Integer.valueOf(call.result().strip());
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
