package test.com.cyrarix.tl.ai.core.citation;

import com.cyrarix.tl.ai.core.citation.CitationMarkers;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.tool.api.ToolMode;

import java.time.Duration;
import java.time.Instant;

import junit.framework.TestCase;

/**
 * Checks which numbers are already taken, so markers handed out later continue after those already
 * in a conversation.
 */
public class TestCitationMarkers extends TestCase {

	private static final Instant NOW = Instant.parse("2026-04-01T10:00:00Z");

	public void testFreshConversationStartsAtOne() {
		assertEquals(1, CitationMarkers.nextFreeMarker(new ConversationLog()));
		// A null log is treated like an empty one.
		assertEquals(1, CitationMarkers.nextFreeMarker(null));

		// And the live counter behaves the same.
		CitationMarkers markers = new CitationMarkers();
		markers.resumeFrom(new ConversationLog());
		assertEquals(1, markers.next());
	}

	/** The numbering continues after older turns instead of restarting at 1. */
	public void testNumberingContinuesAfterAnEarlierTurn() {
		ConversationLog log = new ConversationLog();
		Turn first = log.startTurn();
		// The results "1" and "2" are the markers the cite calls handed out; the highest is 2, so
		// the next free one is 3.
		first.addAssistantPart(citeCall("c1", "1"));
		first.addAssistantPart(citeCall("c2", "2"));
		first.addAssistantPart(new Part.TextPart("t1", NOW, "Alpha [1] und Beta [2]."));
		log.completeTurn();

		assertEquals(3, CitationMarkers.nextFreeMarker(log));

		// The live counter hands out the numbers the model will see.
		CitationMarkers markers = new CitationMarkers();
		markers.resumeFrom(log);
		// Each call to next hands out a new number: 3, then 4.
		assertEquals(3, markers.next());
		assertEquals(4, markers.next());
	}

	/** Only successful markings occupy numbers - everything else belongs to the SOURCE's numbering. */
	public void testOnlyCiteCallsCount() {
		ConversationLog log = new ConversationLog();
		Turn turn = log.startTurn();
		// A numeric result from any tool other than cite does not occupy a number, and neither
		// does a bracket in text such as werte[9].
		turn.addAssistantPart(Part.ToolCallPart
			.started("w1", NOW, "webFetch", "{}", ToolMode.READ).completed("42", Duration.ZERO));
		turn.addAssistantPart(new Part.TextPart("t1", NOW, "Kein Zitat, aber werte[9]."));
		log.completeTurn();

		assertEquals(1, CitationMarkers.nextFreeMarker(log));
	}

	/** A marking that did not happen leaves its number free again. */
	public void testNonNumericResultIsIgnored() {
		ConversationLog log = new ConversationLog();
		Turn turn = log.startTurn();
		// A non-numeric result means the marking failed, so it takes no number; "5" alone sets the
		// next free one to 6.
		turn.addAssistantPart(citeCall("c1", "Error: id is required."));
		turn.addAssistantPart(citeCall("c2", "5"));
		log.completeTurn();

		assertEquals(6, CitationMarkers.nextFreeMarker(log));
	}

	/** A turn that is still open counts as well. */
	public void testTheOpenTurnCountsAsWell() {
		ConversationLog log = new ConversationLog();
		Turn turn = log.startTurn();
		// Turns that are not yet completed are scanned too; the 7 here makes the next free marker
		// 8.
		turn.addAssistantPart(citeCall("c1", "7"));

		assertEquals(8, CitationMarkers.nextFreeMarker(log));
	}

	private static Part.ToolCallPart citeCall(String id, String result) {
		return Part.ToolCallPart.started(id, NOW, "cite",
			"{\"kind\":\"web\",\"id\":\"https://a.example\",\"label\":\"A\"}", ToolMode.READ)
			.completed(result, Duration.ZERO);
	}
}
