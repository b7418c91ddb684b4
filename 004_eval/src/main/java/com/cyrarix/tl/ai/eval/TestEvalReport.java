/*
 * Feeds hand-built RunRecord rows into EvalReport and checks what it computes from them. It covers
 * per-cell k-of-n counts, per-arm pass@1 and pass^k, how arms that could not run are kept out of
 * the rates, and the column labels in the rendered text. Every row comes from row(), whose single
 * verdict always agrees with the outcome, so only the outcome drives the numbers.
 */
package com.cyrarix.tl.ai.eval;

import java.util.List;

import junit.framework.TestCase;

/**
 * Pins the arithmetic the report prints.
 *
 * <p>A model that fails two of three is reported as two of three, and the repeats a cell never ran
 * are not counted as failures.</p>
 */
public class TestEvalReport extends TestCase {

	/** Two passes out of three is 2/3, not a point estimate. */
	public void testACellIsReportedAsKOfN() {
		// Three repeats of the same scenario and arm, so they fold into a single cell.
		List<RunRecord> rows = List.of(
			row("s1", "a", RunOutcome.PASS, 1),
			row("s1", "a", RunOutcome.FAIL, 2),
			row("s1", "a", RunOutcome.PASS, 3));

		EvalReport.Cell cell = EvalReport.cells(rows).get(0);

		assertEquals("2/3", cell.kOfN());
		assertEquals(3, cell.runs());
		assertEquals(2, cell.passes());
		// Short of every repeat, which is what pass^k holds against it.
		assertFalse("Two of three is not 'all of them'.", cell.passedAll());

		EvalReport.ArmSummary arm = EvalReport.arms(rows).get(0);
		// pass@1 is passes over runs across the arm's cells: 2 / 3 ≈ 0.667.
		assertEquals(2d / 3d, arm.passAt1(), 1e-4);
		// The only cell did not pass every repeat, so nothing is consistent.
		assertEquals("The only cell did not pass every repeat.", 0d, arm.passHatK(), 1e-4);
	}

	/**
	 * pass^k is the stricter statistic: being right at least once is not being reliable.
	 */
	public void testPassHatKIsStricterThanPassAt1() {
		List<RunRecord> rows = List.of(
			// Scenario that always passes.
			row("s1", "a", RunOutcome.PASS, 1),
			row("s1", "a", RunOutcome.PASS, 2),
			row("s1", "a", RunOutcome.PASS, 3),
			// Scenario that passes a third of the time.
			row("s2", "a", RunOutcome.PASS, 1),
			row("s2", "a", RunOutcome.FAIL, 2),
			row("s2", "a", RunOutcome.FAIL, 3));

		// pass^k divides the cells that passed every repeat by all cells of the arm. One perfect
		// scenario and one flaky one give 1 / 2, however flaky the second is, while pass@1 is (3 +
		// 1) / 6.
		EvalReport.ArmSummary arm = EvalReport.arms(rows).get(0);

		// Four passes out of six looks decent.
		assertEquals(2d / 3d, arm.passAt1(), 1e-4);

		// But only one of the two scenarios passed all its repeats.
		assertEquals(0.5d, arm.passHatK(), 1e-4);
	}

	/**
	 * An arm that never got going is reported as not having run, and says why.
	 *
	 * <p>Folding that into pass rates would drag every real number down with a row that recorded no
	 * behaviour at all.</p>
	 */
	public void testCouldNotRunIsNotAFailure() {
		EvalConfig.Arm arm = Arms.of("ghost", "Eval_Ghost", "no-such-model");
		// The couldNotRun row shares scenario s1 with the passing row but belongs to the ghost
		// arm, so it forms its own cell and its own arm summary.
		List<RunRecord> rows = List.of(
			row("s1", "a", RunOutcome.PASS, 1),
			RunRecord.couldNotRun("s1", arm, 1, "Model cannot call tools."));

		// Index 1 is the ghost cell, which comes after the cell for arm a; the assertions below
		// rely on that order.
		EvalReport.Cell skipped = EvalReport.cells(rows).get(1);
		assertTrue(skipped.couldNotRun());
		assertEquals("A cell that never ran has no k of n to report.", "-", skipped.kOfN());
		assertEquals("Model cannot call tools.", skipped.reason());

		EvalReport.ArmSummary ghost = EvalReport.arms(rows).get(1);
		// cells() counts only cells that ran, so the ghost arm has zero of those and one not run.
		// With nothing to divide, its pass@1 comes out as 0.
		assertEquals(0, ghost.cells());
		assertEquals(1, ghost.cellsNotRun());
		assertEquals("An arm that never ran has a pass rate of nothing, not of zero out of one.", 0d,
			ghost.passAt1(), 1e-4);

		String text = EvalReport.render(rows);
		assertTrue("The report has to say why an arm did not run: " + text,
			text.contains("could not run: Model cannot call tools."));
	}

	/** Cost and latency are printed beside the pass rates. */
	public void testTheReportPrintsCostAndLatencyBesideAccuracy() {
		// Only checks that the labels appear, not the values under them; a single passing row is
		// enough to print every column.
		String text = EvalReport.render(List.of(row("s1", "a", RunOutcome.PASS, 1)));

		assertTrue(text, text.contains("pass@1"));
		assertTrue(text, text.contains("pass^k"));
		assertTrue("Tokens belong next to the pass rate: " + text, text.contains("in-tok"));
		assertTrue("So does wall clock: " + text, text.contains("ms"));
		assertTrue("And the reader has to be told what the numbers cannot do: " + text,
			text.contains("not a ranking"));
	}

	/** A finished run with the given outcome and a single check that agrees with it. */
	static RunRecord row(String scenario, String arm, RunOutcome outcome, int repeat) {
		// The arm name also builds the model and agent names, so arm a gives model-a and Agent_a.
		// All other numbers are the same on every row, so rows differ only by scenario, arm,
		// repeat and outcome.
		return new RunRecord(scenario, arm, "model-" + arm, "Agent_" + arm, repeat, outcome,
			2, 1_000, 0, 100, 250L,
			"COMPLETE", List.of("read"),
			List.of(new Verdict("check", outcome.passed(), "detail")),
			"answer", null);
	}
}
