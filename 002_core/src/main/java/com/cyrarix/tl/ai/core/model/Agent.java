package com.cyrarix.tl.ai.core.model;

import com.cyrarix.tl.ai.core.model.impl.AgentBase;

/**
 * AI agent - A model-driven task/workflow
 */
public interface Agent extends AgentBase {

}
