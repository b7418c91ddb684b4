package com.cyrarix.tl.ai.core.tools.present;

import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.security.ModelSecurity;
import com.cyrarix.tl.ai.core.security.ReadFilter;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import junit.framework.TestCase;

/**
 * present with data computed by a TL-Script query: the console shows the chart, the model is told
 * what the user sees; data shown as a form is refused.
 */
public class TestPresentTool extends TestCase {

	public void testChartOfData() {
		PrintStream console = System.out;
		ByteArrayOutputStream shown = new ByteArrayOutputStream();
		System.setOut(new PrintStream(shown, true, StandardCharsets.UTF_8));
		String answer;
		try {
			answer = new ConsolePresentTool().present("{\"Austria\": 3, \"Germany\": 5}", null, null,
				new ChartSpec(ChartKind.PIE, null, null), "Grants", null, ToolContext.unrestricted());
		} finally {
			System.setOut(console);
		}
		assertTrue(answer, answer.startsWith("The user now sees a pie chart of 2 labels:"));
		assertTrue(answer, answer.contains("Germany: 5"));
		assertEquals("== Grants\nAustria: Grants=3\nGermany: Grants=5\n", shown.toString(StandardCharsets.UTF_8));
		String form = new ConsolePresentTool().present("{\"Austria\": 3}", null, PresentAs.FORM, null, null, null,
			ToolContext.unrestricted());
		assertTrue(form, form.startsWith("Nothing was presented: a FORM shows one object, and the query computed data."));
	}

	/** A field of a record that holds the same number as the record's label is one of its values. */
	public void testAFieldLikeItsLabelIsAValue() {
		ChartData data = ChartData.of(List.of(Map.of("label", 5, "tickets", 5)), ChartKind.BAR, null,
			ReadFilter.forSecurity(ModelSecurity.UNCHECKED));
		assertEquals(List.of(new ChartData.Series("tickets", List.of(5))), data.series());
	}

}
