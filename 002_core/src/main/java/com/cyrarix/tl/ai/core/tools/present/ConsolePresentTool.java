package com.cyrarix.tl.ai.core.tools.present;

import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.security.ReadFilter;

import java.util.List;
import java.util.Map;

/**
 * The {@link PresentTool} of the program's console: the view is written to standard output, where
 * the user of the console reads it, as text - a form as its attributes, a table as one line per
 * object, a chart as one line per label with its values.
 */
public class ConsolePresentTool extends PresentTool {

	@Override
	protected String deliver(Presentation presentation, String channel, ToolContext context) {
		StringBuilder view = new StringBuilder();
		view.append("== ").append(presentation.title() == null ? presentation : presentation.title()).append('\n');
		ChartData data = presentation.chartData();
		if (data != null) {
			List<String> labels = data.labels();
			for (int n = 0; n < labels.size(); n++) {
				view.append(labels.get(n)).append(':');
				for (ChartData.Series series : data.series()) {
					Object value = n < series.values().size() ? series.values().get(n) : null;
					view.append(' ').append(series.name()).append('=')
						.append(value instanceof Number number ? ChartData.number(number) : "-");
				}
				view.append('\n');
			}
		} else if (presentation.as() == PresentAs.FORM) {
			TLObject object = presentation.objects().get(0);
			view.append(ReadFilter.labelled(object)).append('\n');
			for (Map.Entry<String, Object> attribute : ReadFilter.of(context).attributesOf(object).entrySet()) {
				view.append("  ").append(attribute.getKey()).append(": ").append(attribute.getValue()).append('\n');
			}
		} else {
			for (TLObject object : presentation.objects()) {
				view.append(ReadFilter.labelled(object)).append('\n');
			}
		}
		System.out.print(view);
		System.out.flush();
		return null;
	}

}
