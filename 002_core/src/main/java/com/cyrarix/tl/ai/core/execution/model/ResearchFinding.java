package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.tl.ai.core.execution.model.impl.ResearchFindingBase;

/**
 * A finding recorded by a research run.
 */
public interface ResearchFinding extends ResearchFindingBase {

}
