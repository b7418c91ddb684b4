/*
 * Checks how a research run is kept: sources in a ReadingList are archived inside a TLContext for
 * one person, a ResearchReport is composed from markdown whose links are matched against that
 * list, and ResearchRuns saves it as a ResearchRun. The test then reads the run back by its id and
 * checks its sources, footnotes, findings and archived page, who may read that page, and the HTML
 * from ResearchDocument and the stored document.
 */
package com.cyrarix.tl.ai.core.research;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.util.List;
import java.util.Locale;

import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.citation.PageArchive;
import com.cyrarix.tl.ai.core.citation.ReadingList;
import com.cyrarix.tl.ai.core.execution.model.ArchivedPage;
import com.cyrarix.tl.ai.core.execution.model.ResearchRun;
import com.cyrarix.tl.ai.core.execution.model.ResearchSource;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.util.TLContext;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * Keeping a research run: the pages read are archived for the account that read them, the report's
 * links become numbered sources, and a second save of the same run replaces the first.
 */
public class TestResearchRuns extends BasicTestCase {

	/**
	 * Serves as both the read source's id and the link target in the report, so the link can only
	 * be matched to the source if the two strings are identical.
	 */
	private static final String PAGE = "https://pumps.example/rho";

	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestResearchRuns.class), PageArchive.Module.INSTANCE, ResearchRuns.Module.INSTANCE));
	}

	public void testSaveKeepsCitedAndReadSourcesWithTheArchivedPage() throws IOException {
		ReadingList list = new ReadingList();
		list.add(new ReadSource("web", PAGE, "Rho pump", PAGE,
			"The rho pump needs a pressure relief valve above 6 bar.", "", Instant.parse("2026-03-01T10:00:00Z")));
		list.add(new ReadSource("web", "https://other.example/", "Other", "https://other.example/",
			"Nothing about pumps.", "", Instant.parse("2026-03-01T10:05:00Z")));
		list.recordFinding("Rho needs a valve.", list.find(PAGE), "needs a pressure relief valve", "worker", "");
		Person owner = TestPerson.createPerson("research-owner");
		// The pages are archived for the account the run acts for.
		ThreadContextManager.inContext(new TLContext(owner), () -> {
			PageArchive.flush(list);
			return null;
		});
		// An object the run read is kept as the source's object.
		list.add(new ReadSource("Person", owner.tId().asString(), "research-owner", "", "The owner.", "",
			Instant.parse("2026-03-01T10:10:00Z")));
		String archive = list.find(PAGE).archiveUrl();
		assertTrue(archive, archive.contains("/archived-page/"));

		// The report links PAGE with a quote and a URL that no read source has; that second link
		// counts neither as cited nor as also read, so cited is 1 (PAGE) and alsoRead is 2 (the
		// other page and the person).
		ResearchReport report = ResearchReport.compose("Does rho need a valve?",
			"Yes, [a valve](" + PAGE + " \"needs a pressure relief valve above 6 bar\") and [more](https://nobody.example).",
			"Quick", "", null, list, id -> owner, "", Instant.parse("2026-03-01T11:00:00Z"));
		assertEquals(1, report.cited().size());
		assertEquals(2, report.alsoRead().size());
		assertEquals(ResearchReport.COMPLETE, report.status());

		ResearchRuns.Saved saved = ResearchRuns.getInstance().save(report, owner);
		assertFalse(saved.replaced());
		ResearchRun run = find(saved.id());
		assertEquals(owner, run.getOwner());
		assertEquals(TlAiExecutionFactory.getQUICKResearchEffortClassifier(), run.getEffort());
		assertEquals(TlAiExecutionFactory.getCOMPLETEResearchStatusClassifier(), run.getStatus());
		List<ResearchSource> sources = run.getSources();
		// The cited source comes first with footnote 1; the two sources that were only read follow
		// without footnotes, and the person comes last.
		assertEquals(3, sources.size());
		assertEquals(owner, sources.get(2).getObject());
		assertEquals(Integer.valueOf(1), sources.get(0).getFootnote());
		assertNull(sources.get(1).getFootnote());
		ArchivedPage page = sources.get(0).getPage();
		assertNotNull("The cited web page is kept with its archived copy.", page);
		assertTrue(PageArchive.text(page).contains("pressure relief valve"));
		assertTrue(PageArchive.mayRead(page, owner));
		assertFalse(PageArchive.mayRead(page, TestPerson.createPerson("someone-else")));
		// The finding recorded against PAGE points to the same stored source object as the cited
		// entry.
		assertSame(sources.get(0), run.getFindings().get(0).getSource());

		// The kept run renders as a document: the cited link is a footnote into the source list,
		// which links the archived copy.
		String html = ResearchDocument.render(run, Locale.ENGLISH, ZoneOffset.UTC, "/app");
		// The quoted link becomes footnote [1], and the link with no matching source keeps only
		// its text, "more".
		assertTrue(html, html.contains("Yes, a valve<sup><a href=\"#source-1\">[1]</a></sup> and more."));
		assertTrue(html, html.contains("<li id=\"source-1\">"));
		assertTrue(html, html.contains("/app/archived-page/" + page.getHandle()));
		assertTrue(html, html.contains("<blockquote>needs a pressure relief valve above 6 bar</blockquote>"));
		// The kept run holds the rendered report as its document.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		run.getDocument().deliverTo(bytes);
		String document = bytes.toString(StandardCharsets.UTF_8);
		assertTrue(document, document.contains("Yes, a valve<sup><a href=\"#source-1\">[1]</a></sup> and more."));
	}

	/**
	 * Scans every ResearchRun and compares the tId strings with the saved id; fail throws, so the
	 * final return is never reached.
	 */
	private static ResearchRun find(String id) {
		for (ResearchRun run : com.cyrarix.element.meta.MetaElementUtil.getAllInstancesOf(
			TlAiExecutionFactory.getResearchRunType(), ResearchRun.class)) {
			if (id.equals(run.tId().asString())) {
				return run;
			}
		}
		fail("No research run " + id);
		return null;
	}
}
