package test.com.cyrarix.tl.ai.core.citation;

import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.citation.CitationMarkers;
import com.cyrarix.tl.ai.core.tools.interaction.CiteTool;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import junit.framework.TestCase;

/**
 * The run counter behind the citation markers.
 *
 * <p>
 * Markers are counted from 1 again for every delegated run, which writes its own answer. Parallel
 * calls of one run land on the same counter, though, and must each get their own number.
 * </p>
 */
public class TestCiteToolMarkers extends TestCase {

	/**
	 * Parallel calls of one run each get their own marker number.
	 */
	public void testParallelCallsGetDistinctMarkers() throws Exception {
		CiteTool tool = new CiteTool();

		ToolContext context = runContext();
		int calls = 8;
		CyclicBarrier together = new CyclicBarrier(calls);

		// One thread per call is needed, since the barrier would wait forever with fewer threads
		// than parties.
		ExecutorService pool = Executors.newFixedThreadPool(calls);
		try {
			List<Callable<String>> work = new ArrayList<>();
			for (int i = 0; i < calls; i++) {
				final String url = "https://example.test/page/" + i;

				work.add(() -> {
					// The barrier holds every worker until all eight are ready, so the cite calls
					// overlap instead of running one after another; without it the test could pass
					// even if numbering were not thread-safe.
					together.await(10, TimeUnit.SECONDS);
					// Each call gets its own tool call id but shares the run's context, so all
					// calls draw from the same counter.
					return tool.cite("web", url, "Page", url, null, null, context.withToolCallId("call-" + url));
				});
			}

			// Distinct markers are counted through a set, so any duplicate number shrinks its size
			// below the call count.
			Set<String> markers = Collections.synchronizedSet(new HashSet<>());

			for (Future<String> done : pool.invokeAll(work)) {
				// The timeout keeps a stuck worker from hanging the test.
				markers.add(done.get(10, TimeUnit.SECONDS));
			}

			assertEquals("Every parallel cite call must get its own marker number.", calls, markers.size());
		} finally {
			// shutdownNow interrupts any worker still waiting on the barrier.
			pool.shutdownNow();
		}
	}

	/**
	 * The counter runs with the run, not with the {@link ToolContext} value copy.
	 */
	public void testCounterFollowsTheRunAndNotTheContextCopy() {
		CiteTool tool = new CiteTool();

		ToolContext context = runContext();

		assertEquals("1", tool.cite("web", "a", "A", "", null, null, context.withToolCallId("one")));
		assertEquals("2", tool.cite("web", "b", "B", "", null, null, context.withToolCallId("two")));

		// Numbering continues, because it is the same run.
		assertEquals("3", tool.cite("web", "c", "C", "", null, null, context.withProgressReporter(context.progressReporter())));

		// A delegation is a run of its own. It writes its own answer and must number from 1.
		ToolContext child = context.forDelegation(TransactionScope.NOOP);
		assertEquals("A delegated run writes its own answer and numbers from 1.", "1",
			tool.cite("web", "d", "D", "", null, null, child));
	}

	/**
	 * {@link CitationMarkers#reset()} restarts the numbering.
	 */
	public void testResetRestartsTheNumbering() {
		CitationMarkers markers = new CitationMarkers();

		assertEquals(1, markers.next());
		assertEquals(2, markers.next());

		markers.reset();

		assertEquals(1, markers.next());
	}

	/**
	 * A call without an {@code id} is refused and must not consume a marker number.
	 */
	public void testEmptyIdIsRefused() {
		ToolContext context = runContext();

		assertEquals("Error: id is required.",
			new CiteTool().cite("web", " ", "A", "", null, null, context));
		// The first marker drawn after the refusal must still be 1, which proves the blank id was
		// rejected before a number was taken.
		assertEquals("The refused call must not consume a marker.", 1, context.citationMarkers().next());
	}

	private static ToolContext runContext() {
		return new ToolContext(SecurityContext.UNRESTRICTED, ApprovalCallback.AUTO_APPROVE,
			TransactionScope.NOOP);
	}

}
