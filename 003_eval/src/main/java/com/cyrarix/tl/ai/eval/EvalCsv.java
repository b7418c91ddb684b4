package com.cyrarix.tl.ai.eval;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * The rows of an evaluation as CSV, one line per run.
 */
public final class EvalCsv {

	/** The column names: the file's contract with whoever reads it. */
	public static final String HEADER = "scenario,arm,model,agent,repeat,outcome,turns,inputTokens,cacheReadTokens,"
		+ "outputTokens,durationMs,stopReason,toolCalls,failedGraders,error,subagents,subagentInputTokens,"
		+ "subagentCacheReadTokens,subagentOutputTokens,subagentToolCalls";

	private EvalCsv() {
		// Static only.
	}

	/**
	 * The header and one line per row; text is quoted, numbers and the outcome are bare, lists
	 * are joined with {@code |}.
	 */
	public static String render(List<RunRecord> rows_) {
		StringBuilder csv = new StringBuilder(HEADER).append('\n');
		for (RunRecord row : rows_) {
			SubagentTotals sub = row.subagents() == null ? SubagentTotals.NONE : row.subagents();
			csv.append(String.join(",",
				quote(row.scenarioId()), quote(row.arm()), quote(row.model()), quote(row.agent()),
				String.valueOf(row.repeat()), row.outcome().name(), String.valueOf(row.turns()),
				String.valueOf(row.inputTokens()), String.valueOf(row.cacheReadTokens()),
				String.valueOf(row.outputTokens()), String.valueOf(row.durationMs()), quote(row.stopReason()),
				quote(String.join("|", row.toolCalls())), quote(String.join("|", row.failedGraders())),
				quote(row.error()), String.valueOf(sub.runs()), String.valueOf(sub.inputTokens()),
				String.valueOf(sub.cacheReadTokens()), String.valueOf(sub.outputTokens()),
				String.valueOf(sub.toolCalls()))).append('\n');
		}
		return csv.toString();
	}

	/**
	 * Writes {@link #render(List)} to the file in UTF-8, creating its folders.
	 */
	public static void write(Path file_, List<RunRecord> rows_) throws IOException {
		Path dir = file_.toAbsolutePath().getParent();
		if (dir != null) {
			Files.createDirectories(dir);
		}
		Files.writeString(file_, render(rows_), StandardCharsets.UTF_8);
	}

	/**
	 * The text as one quoted field: quotes doubled, line breaks folded to a space, {@code null}
	 * empty.
	 */
	public static String quote(String text_) {
		if (text_ == null) {
			return "\"\"";
		}
		return "\"" + text_.replaceAll("\r\n|\r|\n", " ").replace("\"", "\"\"") + "\"";
	}

}
