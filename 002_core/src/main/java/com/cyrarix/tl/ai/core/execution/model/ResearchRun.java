package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.tl.ai.core.execution.model.impl.ResearchRunBase;

/**
 * A research run kept for the user: question, report, sources and findings.
 */
public interface ResearchRun extends ResearchRunBase {

}
