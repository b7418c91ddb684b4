/*
 * Stores a research report as a ResearchRun with its sources and findings in one transaction, and
 * replaces the earlier run stored for the same lead run. save first claims the lead run id in a
 * shared set, so two saves of one lead run cannot overlap, then finds or creates the run, copies
 * the report fields, creates a source object for each cited and also-read source, links each
 * finding to its source through a map keyed by reference, and derives the document last. The
 * helpers look up executions, enum classifiers and existing runs.
 */
package com.cyrarix.tl.ai.core.research;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLEnumeration;
import com.cyrarix.tl.ai.core.citation.Finding;
import com.cyrarix.tl.ai.core.citation.PageArchive;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.ResearchFinding;
import com.cyrarix.tl.ai.core.execution.model.ResearchRun;
import com.cyrarix.tl.ai.core.execution.model.ResearchSource;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.util.model.ModelService;

/**
 * Keeps the research runs that agents save with {@code saveReport}: the question, the report, its
 * sources and findings, as objects of the model module {@code tl.ai.execution}.
 */
@ServiceDependencies({
	ModelService.Module.class,
})
public class ResearchRuns extends ConfiguredManagedClass<ResearchRuns.Config<?>> {

	/** Configuration of the {@link ResearchRuns}. */
	public interface Config<I extends ResearchRuns> extends ConfiguredManagedClass.Config<I> {
		// No options.
	}

	/** The module of the {@link ResearchRuns}. */
	public static final class Module extends TypedRuntimeModule<ResearchRuns> {

		/** The instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<ResearchRuns> getImplementation() {
			return ResearchRuns.class;
		}
	}

	/**
	 * What a save did.
	 *
	 * @param id
	 *        The id of the kept run.
	 * @param replaced
	 *        Whether it replaced what the same lead run kept before.
	 */
	public record Saved(String id, boolean replaced) {
		// Value.
	}

	/**
	 * Thrown when the same lead run is still saving its research run.
	 */
	public static class StillWriting extends RuntimeException {

		/** Creates a {@link StillWriting}. */
		public StillWriting(String leadRunId) {
			super("The research run of " + leadRunId + " is still being written.");
		}
	}

	// Lead run ids whose save is in progress; the set is concurrent because saves may run on
	// several threads.
	private final Set<String> _writing = ConcurrentHashMap.newKeySet();

	/** Created by the module. */
	public ResearchRuns(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	/** The running service. */
	public static ResearchRuns getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * Keeps the given report for the given owner. A second save of the same lead run replaces the
	 * first.
	 *
	 * @throws StillWriting
	 *         if the same lead run is saving at the moment.
	 */
	public Saved save(ResearchReport report, Person owner) {
		String lead = report.leadRunId();
		// A claimed id makes the save throw before the try block, so the finally never removes the
		// claim of the save that is still running. An empty lead id is never claimed, and its
		// report is never matched to an earlier run.
		if (!lead.isEmpty() && !_writing.add(lead)) {
			throw new StillWriting(lead);
		}
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text("Keep research run"))) {
			AgentExecution execution = execution(lead);
			// Without a lead id there is no earlier run to replace, so every such save creates a
			// new one.
			ResearchRun run = lead.isEmpty() ? null : findByLeadRun(lead);
			boolean replaced = run != null;
			if (run == null) {
				run = TlAiExecutionFactory.getInstance().createResearchRun();
			} else {
				// The old findings and sources are deleted before new ones are created, so a
				// replaced run keeps no stale children.
				for (ResearchFinding finding : run.getFindings()) {
					finding.tDelete();
				}
				for (ResearchSource source : run.getSources()) {
					source.tDelete();
				}
			}
			run.setQuestion(report.question());
			run.setReport(report.markdown());
			run.setPlan(report.plan());
			// The names are matched in upper case, so an effort of "deep" resolves to the
			// classifier "DEEP"; an empty name leaves the field null.
			run.setEffort(classifier(TlAiExecutionFactory.RESEARCH_EFFORT_ENUM, report.effort()));
			run.setStatus(classifier(TlAiExecutionFactory.RESEARCH_STATUS_ENUM, report.status()));
			run.setStarted(date(report.started()));
			run.setFinished(date(report.finished()));
			run.setOwner(owner);
			run.setExecution(execution);

			// Maps a reference key to the first source object made for it; findings use it to find
			// their source.
			Map<String, ResearchSource> byReference = new HashMap<>();
			List<ResearchSource> cited = new ArrayList<>();
			List<ResearchSource> alsoRead = new ArrayList<>();
			for (ResearchReport.Source source : report.cited()) {
				cited.add(source(source, byReference));
			}
			for (ResearchReport.Source source : report.alsoRead()) {
				alsoRead.add(source(source, byReference));
			}
			// All sources list the cited ones first and the also-read ones after them, in report
			// order.
			List<ResearchSource> all = new ArrayList<>(cited);
			all.addAll(alsoRead);
			run.setSources(all);
			run.setCitedSources(cited);
			run.setAlsoRead(alsoRead);

			List<ResearchFinding> findings = new ArrayList<>();
			for (Finding finding : report.findings()) {
				ResearchFinding kept = TlAiExecutionFactory.getInstance().createResearchFinding();
				kept.setFindingId(finding.id());
				kept.setClaim(finding.claim());
				kept.setQuote(finding.quote());
				// A finding whose reference matches no source gets a null source.
				kept.setSource(byReference.get(ResearchReport.key(finding.source())));
				// The finding points to the execution of the run that recorded it, or to null if
				// that run id is empty or unknown.
				kept.setRecordedBy(finding.runId().isEmpty() ? null : execution(finding.runId()));
				findings.add(kept);
			}
			run.setFindings(findings);
			// The report as the document the user opens and downloads.
			run.setDocument(ResearchDocument.of(run));
			tx.commit();
			// The id is read after the commit and returned with whether an earlier run was
			// replaced.
			return new Saved(AgentExecutionStore.idOf(run), replaced);
		} finally {
			// Only a claimed id is released; an empty lead id was never added.
			if (!lead.isEmpty()) {
				_writing.remove(lead);
			}
		}
	}

	private static ResearchSource source(ResearchReport.Source source, Map<String, ResearchSource> byReference) {
		ResearchSource kept = TlAiExecutionFactory.getInstance().createResearchSource();
		kept.setKind(source.kind());
		kept.setTitle(source.title());
		kept.setDisplayName(source.title());
		// Without a URL, the reference is stored as the address.
		kept.setUrl(source.url().isEmpty() ? source.reference() : source.url());
		kept.setObject(source.object());
		kept.setReadAt(date(source.readAt()));
		kept.setCited(Boolean.valueOf(source.isCited()));
		// Only a cited source has a footnote number; otherwise it stays null.
		kept.setFootnote(source.isCited() ? Integer.valueOf(source.footnote()) : null);
		// The archived page is linked only if the source has a handle and the archive is running;
		// an unknown handle leaves it null.
		if (!source.pageHandle().isEmpty() && PageArchive.Module.INSTANCE.isActive()) {
			kept.setPage(PageArchive.getInstance().findByHandle(source.pageHandle()).orElse(null));
		}
		// putIfAbsent keeps the first source for a reference, so one that is both cited and also
		// read maps to its cited object.
		byReference.putIfAbsent(ResearchReport.key(source.reference()), kept);
		return kept;
	}

	private static ResearchRun findByLeadRun(String lead) {
		// Scans every research run and returns the first whose execution has the lead run id, so
		// the cost grows with the number of stored runs.
		for (ResearchRun run : MetaElementUtil.getAllInstancesOf(TlAiExecutionFactory.getResearchRunType(),
			ResearchRun.class)) {
			if (run.getExecution() != null && lead.equals(run.getExecution().getRunId())) {
				return run;
			}
		}
		return null;
	}

	private static AgentExecution execution(String runId) {
		// No lookup happens for an empty id or while the execution store is not running.
		if (runId.isEmpty() || !AgentExecutionStore.Module.INSTANCE.isActive()) {
			return null;
		}
		return AgentExecutionStore.getInstance().findExecution(runId);
	}

	private static TLClassifier classifier(String enumeration, String name) {
		if (name == null || name.isEmpty()) {
			return null;
		}
		return ((TLEnumeration) ModelService.getApplicationModel()
			.getModule(TlAiExecutionFactory.TL_AI_EXECUTION_STRUCTURE).getType(enumeration))
				.getClassifier(name.toUpperCase(Locale.ROOT));
	}

	private static Date date(Instant instant) {
		// A missing time stays null.
		return instant == null ? null : Date.from(instant);
	}
}
