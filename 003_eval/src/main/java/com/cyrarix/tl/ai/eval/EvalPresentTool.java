package com.cyrarix.tl.ai.eval;

import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.tools.present.PresentTool;
import com.cyrarix.tl.ai.core.tools.present.Presentation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@link PresentTool} of an evaluation: it shows nothing and keeps what each run presented,
 * for the {@link Presented} lines.
 */
public class EvalPresentTool extends PresentTool {

	private static final List<Presentation> SHOWN = Collections.synchronizedList(new ArrayList<>());

	@Override
	protected String deliver(Presentation presentation, String channel, ToolContext context) {
		SHOWN.add(presentation);
		return null;
	}

	/**
	 * Forgets what was presented before; called at the start of each run.
	 */
	static void clear() {
		SHOWN.clear();
	}

	/**
	 * What was presented since the last {@link #clear()}, in order.
	 */
	static List<Presentation> shown() {
		synchronized (SHOWN) {
			return List.copyOf(SHOWN);
		}
	}

}
