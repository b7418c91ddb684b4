package com.cyrarix.tl.ai.core.tools.memory;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.agent.SystemPromptContributor;
import com.cyrarix.tl.ai.core.agent.environment.UserMemorySettings;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.util.TLContext;

/**
 * The newest memories of the person a run works for, for the system prompt of their runs, as
 * {@link UserMemoryTool#recall} without words lists them.
 */
public class UserMemoryPromptContributor implements SystemPromptContributor {

	@Override
	public String contribute(String agentName) {
		Person person = TLContext.currentUser();
		if (!UserMemorySettings.enabled() || person == null || !AgentExecutionStore.Module.INSTANCE.isActive()
			|| AgentExecutionStore.getInstance().memoriesOf(person, 1).isEmpty()) {
			return null;
		}
		return new UserMemoryTool().recall(null, null);
	}

}
