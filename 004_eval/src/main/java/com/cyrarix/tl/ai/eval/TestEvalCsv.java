/*
 * Checks the CSV produced by EvalCsv from RunRecord rows: the exact header line, one line per run
 * after it, field quoting, and the text of COULD_NOT_RUN rows. Rows come from the fixture
 * TestEvalReport.row, from the RunRecord constructor, or from RunRecord.couldNotRun.
 */
package com.cyrarix.tl.ai.eval;

import java.util.List;

import junit.framework.TestCase;

/**
 * Tests the shape of the CSV -- the one file a reader of the experiment actually opens.
 *
 * <p>
 * It covers quoting and the {@link RunOutcome#COULD_NOT_RUN} rows: a file that cannot be pasted
 * into a spreadsheet, or one that hides runs that never happened, would mislead its reader.
 * </p>
 */
public class TestEvalCsv extends TestCase {

	public void testHeaderIsTheColumnContract() {
		assertEquals(
			"scenario,arm,model,agent,repeat,outcome,turns,inputTokens,cacheReadTokens,outputTokens,durationMs,stopReason,toolCalls,failedGraders,error,subagents,subagentInputTokens,subagentCacheReadTokens,subagentOutputTokens,subagentToolCalls",
			EvalCsv.HEADER);
	}

	public void testOneRunIsOneLine() {
		// A single record must render as exactly two lines: the header and the run.
		String csv = EvalCsv.render(List.of(TestEvalReport.row("s1", "a", RunOutcome.PASS, 2)));
		String[] lines = csv.split("\n");

		assertEquals(2, lines.length);
		assertEquals(EvalCsv.HEADER, lines[0]);
		// Text fields are quoted and numbers and the outcome are not. An empty failedGraders list
		// and a null error both render as "", so the column count stays fixed.
		assertEquals("\"s1\",\"a\",\"model-a\",\"Agent_a\",2,PASS,2,1000,0,100,250,\"COMPLETE\",\"read\",\"\",\"\",0,0,0,0,0",
			lines[1]);
	}

	public void testFailedGradersAreNamed() {
		RunRecord row =
			new RunRecord("s1", "a", "m", "Agent", 1, RunOutcome.FAIL, 3, 10, 0, 5, 7, "COMPLETE",
				List.of("read", "write"),
				List.of(new Verdict("run-completed", true, "fine"),
					new Verdict("ticket-exists", false, "expected '1' but produced '0'"),
					new Verdict("read-only", false, "called the forbidden [write]")),
				"answer", null);

		// The failing verdicts are named.
		assertEquals(List.of("ticket-exists", "read-only"), row.failedGraders());
		// Failing grader labels are joined with "|" into one quoted field, in the order of the
		// verdicts, so a field containing several names does not split into extra columns.
		assertTrue(EvalCsv.render(List.of(row)).contains("\"ticket-exists|read-only\""));
	}

	public void testFieldsThatWouldBreakTheFile() {
		// Commas and quotes inside a field must not move the columns after it.
		assertEquals("\"a,b\"", EvalCsv.quote("a,b"));
		// A quote inside a field is doubled, and the whole field is then wrapped in quotes.
		assertEquals("\"say \"\"no\"\"\"", EvalCsv.quote("say \"no\""));
		// Folding the newline keeps one run on one line.
		assertEquals("\"one two\"", EvalCsv.quote("one\ntwo"));
		// A CR LF pair becomes a single space, just as a lone LF does.
		assertEquals("\"one two\"", EvalCsv.quote("one\r\ntwo"));
		// Null renders as an empty quoted field, not as the word null.
		assertEquals("\"\"", EvalCsv.quote(null));
	}

	public void testCouldNotRunIsRecorded() {
		// Arms.of builds an arm from its name, agent and model, here one whose model does not
		// exist.
		RunRecord row = RunRecord.couldNotRun("s1", Arms.of("ghost", "Eval_Ghost", "no-such-model"), 1, "No such model.");
		String line = EvalCsv.render(List.of(row)).split("\n")[1];

		assertTrue(line, line.contains("COULD_NOT_RUN"));
		assertTrue(line, line.contains("NOT_RUN"));
		assertTrue("The reason belongs in the file, not only in the log: " + line, line.contains("No such model."));
	}
}
