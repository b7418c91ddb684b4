package com.cyrarix.tl.ai.core.model;

import com.cyrarix.tl.ai.core.model.impl.SkillBase;

/**
 * A reusable instruction for an AI agent
 */
public interface Skill extends SkillBase {

}
