package com.cyrarix.tl.ai.eval;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The text report of an evaluation: k of n per scenario and arm, pass@1 and pass^k per arm with
 * tokens and wall clock beside them, and why arms could not run.
 *
 * <p>
 * {@link RunOutcome#ERROR} rows count neither as a pass nor as a run of a cell; they are shown
 * apart.
 * </p>
 */
public final class EvalReport {

	private EvalReport() {
		// Static only.
	}

	/**
	 * The repeats of one scenario on one arm.
	 *
	 * @param runs
	 *        The graded runs (passed or failed).
	 * @param errors
	 *        The runs that died of infrastructure.
	 * @param reason
	 *        Why the cell could not run, or {@code null}.
	 */
	public record Cell(String scenario, String arm, int runs, int passes, int errors, boolean couldNotRun,
			String reason) {

		/** {@code passes/runs}, or {@code -} for a cell that never ran. */
		public String kOfN() {
			return couldNotRun ? "-" : passes + "/" + runs;
		}

		/** Whether every graded repeat passed. */
		public boolean passedAll() {
			return runs > 0 && passes == runs;
		}
	}

	/**
	 * The numbers of one arm over its cells.
	 *
	 * @param cells
	 *        The cells that ran.
	 * @param cellsNotRun
	 *        The cells that could not run.
	 * @param passAt1
	 *        Passes over graded runs.
	 * @param passHatK
	 *        Cells that passed every repeat over cells that ran.
	 */
	public record ArmSummary(String arm, int cells, int cellsNotRun, double passAt1, double passHatK,
			long meanInputTokens, long meanOutputTokens, long meanMs) {
		// Value.
	}

	/**
	 * One cell per scenario and arm, in the order the rows first name them.
	 */
	public static List<Cell> cells(List<RunRecord> rows_) {
		Map<List<String>, List<RunRecord>> groups = new LinkedHashMap<>();
		for (RunRecord row : rows_) {
			groups.computeIfAbsent(List.of(row.scenarioId(), row.arm()), k -> new ArrayList<>()).add(row);
		}
		List<Cell> result = new ArrayList<>();
		for (Map.Entry<List<String>, List<RunRecord>> group : groups.entrySet()) {
			int runs = 0;
			int passes = 0;
			int errors = 0;
			String reason = null;
			boolean ran = false;
			for (RunRecord row : group.getValue()) {
				switch (row.outcome()) {
					case PASS -> {
						runs++;
						passes++;
					}
					case FAIL -> runs++;
					case ERROR -> errors++;
					case COULD_NOT_RUN -> {
						if (reason == null) {
							reason = row.error();
						}
					}
				}
				ran |= row.outcome().ran();
			}
			result.add(new Cell(group.getKey().get(0), group.getKey().get(1), runs, passes, errors, !ran,
				ran ? null : reason));
		}
		return result;
	}

	/**
	 * One summary per arm, in the order the rows first name them.
	 */
	public static List<ArmSummary> arms(List<RunRecord> rows_) {
		Map<String, List<Cell>> cellsByArm = new LinkedHashMap<>();
		for (Cell cell : cells(rows_)) {
			cellsByArm.computeIfAbsent(cell.arm(), k -> new ArrayList<>()).add(cell);
		}
		List<ArmSummary> result = new ArrayList<>();
		for (Map.Entry<String, List<Cell>> arm : cellsByArm.entrySet()) {
			int cells = 0;
			int notRun = 0;
			int runs = 0;
			int passes = 0;
			int allPassed = 0;
			for (Cell cell : arm.getValue()) {
				if (cell.couldNotRun()) {
					notRun++;
					continue;
				}
				cells++;
				runs += cell.runs();
				passes += cell.passes();
				if (cell.passedAll()) {
					allPassed++;
				}
			}
			long inTokens = 0;
			long outTokens = 0;
			long ms = 0;
			int graded = 0;
			for (RunRecord row : rows_) {
				if (row.arm().equals(arm.getKey()) && (row.outcome() == RunOutcome.PASS || row.outcome() == RunOutcome.FAIL)) {
					graded++;
					inTokens += row.inputTokens();
					outTokens += row.outputTokens();
					ms += row.durationMs();
				}
			}
			result.add(new ArmSummary(arm.getKey(), cells, notRun, runs == 0 ? 0 : (double) passes / runs,
				cells == 0 ? 0 : (double) allPassed / cells, graded == 0 ? 0 : inTokens / graded,
				graded == 0 ? 0 : outTokens / graded, graded == 0 ? 0 : ms / graded));
		}
		return result;
	}

	/**
	 * The report as text.
	 */
	public static String render(List<RunRecord> rows_) {
		List<Cell> cells = cells(rows_);
		List<String> scenarios = new ArrayList<>();
		List<String> arms = new ArrayList<>();
		for (Cell cell : cells) {
			if (!scenarios.contains(cell.scenario())) {
				scenarios.add(cell.scenario());
			}
			if (!arms.contains(cell.arm())) {
				arms.add(cell.arm());
			}
		}
		int width = Math.max(8, scenarios.stream().mapToInt(String::length).max().orElse(0));
		StringBuilder out = new StringBuilder();
		out.append(pad("scenario", width));
		for (String arm : arms) {
			out.append("  ").append(pad(arm, Math.max(5, arm.length())));
		}
		out.append('\n');
		for (String scenario : scenarios) {
			out.append(pad(scenario, width));
			for (String arm : arms) {
				String value = cells.stream().filter(c -> c.scenario().equals(scenario) && c.arm().equals(arm))
					.findFirst().map(c -> c.kOfN() + (c.errors() > 0 ? " (" + c.errors() + " error)" : "")).orElse("");
				out.append("  ").append(pad(value, Math.max(5, arm.length())));
			}
			out.append('\n');
		}

		out.append('\n').append(String.format(Locale.ROOT, "%-12s %6s %7s %7s %8s %8s %8s%n", "arm", "cells",
			"pass@1", "pass^k", "in-tok", "out-tok", "ms"));
		for (ArmSummary arm : arms(rows_)) {
			out.append(String.format(Locale.ROOT, "%-12s %6d %7.2f %7.2f %8d %8d %8d%n", arm.arm(), arm.cells(),
				arm.passAt1(), arm.passHatK(), arm.meanInputTokens(), arm.meanOutputTokens(), arm.meanMs()));
		}
		for (Cell cell : cells) {
			if (cell.couldNotRun()) {
				out.append(cell.arm()).append(" / ").append(cell.scenario()).append(" could not run: ")
					.append(cell.reason()).append('\n');
			}
		}
		out.append('\n').append("Tokens and ms are means per graded run. With few repeats the rates are wide"
			+ " estimates: this is not a ranking of the models.\n");
		return out.toString();
	}

	private static String pad(String text_, int width_) {
		return String.format(Locale.ROOT, "%-" + width_ + "s", text_);
	}

}
