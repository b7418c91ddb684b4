package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.tl.ai.core.execution.model.impl.ResearchSourceBase;

/**
 * A source a research run read.
 */
public interface ResearchSource extends ResearchSourceBase {

}
