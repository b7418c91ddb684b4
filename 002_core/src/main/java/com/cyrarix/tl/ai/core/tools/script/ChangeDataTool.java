package com.cyrarix.tl.ai.core.tools.script;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.SubSessionContext;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.thread.ThreadContext;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.basic.util.ComputationEx2;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;
import com.cyrarix.tl.ai.core.tools.model.ChangeReport;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.ToolResult;
import com.cyrarix.util.TLContext;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

/**
 * The tool through which the model changes data with one script: objects chosen by a condition, values
 * calculated from other data, or several steps that belong together.
 *
 * <ul>
 * <li>A dry run runs the change inside a transaction that is rolled back, so the model can check what a
 * script would do - which objects, which old and new values - without asking the user for approval.</li>
 * <li>A change asks for the {@code data.write} capability. A script that reads only is refused and pointed
 * at {@code query} or {@code present}. A call without an acting user changes nothing.</li>
 * </ul>
 *
 * @see ChangeReport
 */
public class ChangeDataTool {

	public interface Config extends PolymorphicConfiguration<ChangeDataTool> {
	}

	/**
	 * Plain constructor for direct use; the configured constructor below is the one the
	 * configuration framework calls.
	 */
	public ChangeDataTool() {
	}

	@CalledByReflection
	public ChangeDataTool(InstantiationContext context, Config config) {
		// Nothing to read from the configuration.
	}

	private static final String OPERATION = "changing data with changeData";

	/**
	 * Label of the dry-run transaction.
	 */
	private static final ResKey DRY_RUN = ResKey.text("changeData dry run");

	/**
	 * Longest returned list whose entries are shown with the change; a longer one is given as a count.
	 */
	private static final int MAX_RESULT_ENTRIES = 10;

	/**
	 * How often a dry run is checked for a cancelled turn.
	 */
	private static final long POLL_MS = 200L;

	/** Runs the dry runs on daemon threads of their own. */
	private static final ExecutorService DRY_RUNS = Executors.newCachedThreadPool(runnable -> {
		Thread thread = new Thread(runnable, "changeData-dry-run");
		thread.setDaemon(true);
		return thread;
	});

	/**
	 * Gives a script that changes data the user's approval - or checks it in a dry run.
	 */
	@ToolMethod(mode = ToolMode.DATA_WRITE, group = "script", dryRun = "dryRun",
		marking = AnswerMarking.TOOL, check = "refusal",
		description = "Change data with ONE script in the application's query language, with the user's"
			+ " rights: objects chosen by a condition, values calculated from other data, or several steps"
			+ " that belong together. E.g. raise the price of every open item by 10 %:"
			+ " all(`m:Item`).filter(i -> $i.get(`m:Item#status`) == `m:Status#OPEN`)"
			+ ".foreach(i -> $i.set(`m:Item#price`, round(value: $i.get(`m:Item#price`) * 1.1, digits: 2)))."
			+ " One known object with given values needs no script: use updateObject, createObject or"
			+ " deleteObject. A script that only reads is refused: answer a question with query, show"
			+ " objects with present."
			+ " Call it with dryRun=true first: the change runs without being saved, needs no approval,"
			+ " and the answer lists what it would change, with old and new values. Then call it again"
			+ " without dryRun: the user approves the change, and the answer lists what was changed - that"
			+ " is the confirmation.")
	public ToolResult changeData(
			@P("The change as one script. Use the qualified names outlineModel or searchModel reported, and"
				+ " \"Type:123\".objectResolveKey() for an object whose id you have.")
			String script,
			@P(value = "true: run the change without saving it and answer what it would change."
				+ " Needs no approval.", required = false)
			Boolean dryRun,
			ToolContext context) {
		// A null dryRun counts as false, so leaving the parameter out means a real change.
		boolean dry = Boolean.TRUE.equals(dryRun);
		Checked checked = check(script, dry, context);
		if (checked.refusal() != null) {
			return ToolResult.failure(checked.refusal());
		}
		return ToolResult.of(dry ? dryRun(checked.change(), context) : change(checked.change(), context));
	}

	/**
	 * What needs no sandbox: whether the runner acts for a user, whether the script compiles and changes
	 * anything, and whether the user may be asked.
	 */
	String refusal(String script, Boolean dryRun, ToolContext context) {
		return check(script, Boolean.TRUE.equals(dryRun), context).refusal();
	}

	private static Checked check(String script, boolean dry, ToolContext context) {
		String source = script == null ? "" : script.trim();
		if (source.isEmpty()) {
			return Checked.refused("No script. Pass the change as one script, e.g."
				+ " \"Item:12\".objectResolveKey().set(`m:Item#price`, 450).");
		}
		// Without an acting user nothing is changed; refused before compiling.
		if (ThreadContext.isSystemContext() || TLContext.currentUser() == null) {
			return Checked.refused("This call runs without a user account, in a system context where the"
				+ " application checks no rights and records no author. Data is only changed in the name of"
				+ " the user the run acts for. Nothing was changed.");
		}
		TLScriptExecutor.Change change;
		try {
			change = TLScriptExecutor.compileChange(source);
		} catch (IllegalArgumentException ex) {
			return Checked.refused("The script does not compile, nothing was changed: " + ex.getMessage());
		}
		// A read-only script is refused so no approval is asked for a call that would change
		// nothing.
		if (!change.changes()) {
			return Checked.refused("This script changes nothing - it only reads, and changeData is for changes."
				+ " To answer a question about the data, call query with the expression; to show objects to the"
				+ " user, call present with it where you have it. Neither needs an approval.");
		}
		// The data.write capability is asked only for a real change; a dry run commits nothing and
		// needs no such right.
		if (!dry) {
			String denial = context.security().capabilityDenialReason("data.write", OPERATION);
			if (denial != null) {
				return Checked.refused(denial);
			}
		}
		return new Checked(null, change);
	}

	private static String change(TLScriptExecutor.Change change, ToolContext context) {
		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		ModelSecurity security = context.modelSecurity();
		// The baseline is taken before the script runs, so the report lists only what this script
		// changed in the turn.
		ChangeReport.Baseline before = ChangeReport.baseline(kb);
		Answer done;
		try {
			// The report is built inside the execution callback, while the changes are still
			// visible, and a rule violation thrown there aborts the change.
			done = TLScriptExecutor.executeChange(change.executor(), result -> {
				ChangeReport report = ChangeReport.since(before, kb, security);
				if (!report.violations().isEmpty()) {
					// The script ended normally, but its change breaks the model's rules: refused here.
					throw new BreaksRules(report.violations());
				}
				return new Answer(report, result(result, security));
			});
		} catch (BreaksRules ex) {
			// Failures are rethrown, not answered, so the turn is rolled back and no success is
			// ever reported for it.
			throw new IllegalStateException(ex.getMessage() + "\nAll changes of this turn are rolled back.", ex);
		} catch (RuntimeException ex) {
			// Rethrown, not answered: the turn is rolled back, so no success may be reported.
			throw new IllegalStateException("The script failed, so the changes of this turn are rolled back: "
				+ TLScriptExecutor.messageOf(ex), ex);
		}
		ChangeReport report = done.report();
		String reported = report.isEmpty()
			? ""
			: "Done: the script " + report.summary() + ". The change is saved when this turn ends."
				+ (change.outsideKnowledgeBase() == null ? ""
					: "\nIt also called " + change.outsideKnowledgeBase()
						+ ", whose effect is outside the database and not listed here.")
				+ "\n" + ReadFilter.marked("changeData", String.join("\n", report.lines()) + done.result());
		if (!reported.isEmpty()) {
			return reported;
		}
		// A change that changed nothing still ran - and a returned list or value is the answer then.
		return "Done, but the script changed no data: no object matched its condition, or every object"
			+ " already had the new values."
			+ (change.outsideKnowledgeBase() == null ? ""
				: "\nIt also called " + change.outsideKnowledgeBase()
					+ ", whose effect is outside the database and not listed here.")
			+ done.result();
	}

	private static String dryRun(TLScriptExecutor.Change change, ToolContext context) {
		// Calls outside the database are not undone by the rollback, so a dry run that needs one
		// returns before anything runs.
		if (change.outsideKnowledgeBase() != null) {
			// An outside call is not taken back by the rollback, so the dry run does not run it.
			return "Checked, not run: the script compiles and changes data, but it calls "
				+ change.outsideKnowledgeBase() + ", whose effect is not in the database and would not be"
				+ " taken back. So the dry run did not run it, and nothing was changed. To make the change,"
				+ " call changeData without dryRun; the user is asked to approve it.";
		}
		// The dry-run thread has no session of its own; it runs in the user's sub-session so the
		// same rights apply as for the real change.
		SubSessionContext session = ThreadContextManager.getSubSession();
		if (session == null) {
			return "The dry run needs the session of the user the run acts for, and this call has none."
				+ " Nothing was changed.";
		}
		// The change runs on a thread of its own in the user's session; waiting in short steps keeps the
		// cancellation responsive.
		ModelSecurity security = context.modelSecurity();
		Future<String> run = DRY_RUNS.submit(() -> (String) ThreadContextManager.inContext(session,
			(ComputationEx2) () -> sandbox(change, security)));
		for (;;) {
			if (context.cancellationToken().isCancelled()) {
				// cancel(false) does not interrupt the running script; the transaction still
				// closes without commit when it ends.
				run.cancel(false);
				throw new CancellationException("The dry run was cancelled.");
			}
			try {
				return run.get(POLL_MS, TimeUnit.MILLISECONDS);
			} catch (TimeoutException ex) {
				continue;
			} catch (InterruptedException ex) {
				run.cancel(false);
				Thread.currentThread().interrupt();
				throw new CancellationException("The dry run was interrupted.");
			} catch (ExecutionException ex) {
				Throwable cause = ex.getCause();
				// A runtime failure of the dry run reaches the caller unchanged.
				if (cause instanceof RuntimeException runtime) {
					// A runtime failure is rethrown unchanged so callers see the same exception
					// type the script raised.
					throw runtime;
				}
				throw new IllegalStateException("The dry run failed: " + cause.getMessage(), cause);
			}
		}
	}

	/**
	 * The dry run in a transaction that is never committed: the answer reports what the change did, or the
	 * script error that voids the run.
	 */
	private static String sandbox(TLScriptExecutor.Change change, ModelSecurity security) {
		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		// The transaction is opened but never committed, so closing it in try-with-resources rolls
		// back everything the script did.
		try (Transaction tx = kb.beginTransaction(DRY_RUN)) {
			Object result;
			try {
				result = TLScriptExecutor.run(change.executor());
			} catch (RuntimeException ex) {
				return "Dry run, nothing was saved: the script failed - " + TLScriptExecutor.messageOf(ex)
					+ " Fix the script, then run the dry run again.";
			}
			// Baseline.NONE is enough here because the fresh transaction holds only this script's
			// changes.
			ChangeReport report = ChangeReport.since(ChangeReport.Baseline.NONE, kb, security);
			String returned = result(result, security);
			// The rules apply to the dry run as well: a change that would be refused is not reported as doable.
			if (!report.violations().isEmpty()) {
				return "Dry run, nothing was saved: the change would be refused, because it breaks the model's"
					+ " rules:\n- " + String.join("\n- ", report.violations())
					+ "\nFix the script, then run the dry run again.";
			}
			if (report.isEmpty()) {
				return "Dry run, nothing was saved: run as it stands, the script would change nothing - no"
					+ " object matches its condition, or every object already has the new values." + returned;
			}
			return "Dry run, nothing was saved: the script " + report.summary()
				+ ", and that was rolled back:\n"
				+ ReadFilter.marked("changeData", String.join("\n", report.lines()) + returned)
				+ "\nIf that is what the user asked for, call changeData again with the same script and"
				+ " without dryRun; the user is asked to approve it.";
		}
	}

	/**
	 * What the script hands back, limited to what the acting user may see; a long list is given as a count.
	 */
	private static String result(Object value, ModelSecurity security) {
		Object visible = ReadFilter.forSecurity(security).visible(value);
		// Null entries are dropped before counting. Lists longer than MAX_RESULT_ENTRIES (10) are
		// reported as a count only; with 11 entries the answer is "a list of 11 entries".
		if (visible instanceof Collection<?> many) {
			List<Object> values = many.stream().filter(Objects::nonNull).collect(Collectors.toList());
			if (values.isEmpty()) {
				return "";
			}
			if (values.size() > MAX_RESULT_ENTRIES) {
				return "\nThe script returns a list of " + values.size() + " entries.";
			}
			visible = values;
		}
		// Nothing to show for a null or empty-string result, so no "returns" line is added.
		if (visible == null || "".equals(visible)) {
			return "";
		}
		return "\nThe script returns: " + QueryTool.render(visible).replace("\n", "; ");
	}

	/**
	 * The change leaves the rule violations that {@link ChangeReport} found, so it is refused.
	 */
	private static final class BreaksRules extends RuntimeException {
		BreaksRules(List<String> violations) {
			super("The change breaks the model's rules, so it was not made:\n- " + String.join("\n- ", violations));
		}
	}

	/** What checking a call found: a refusal message, or the change to run. */
	private record Checked(String refusal, TLScriptExecutor.Change change) {
		static Checked refused(String refusal) {
			return new Checked(refusal, null);
		}
	}

	/**
	 * What the script handed back, and the report of everything it changed since the baseline.
	 */
	private record Answer(ChangeReport report, String result) {
	}
}
