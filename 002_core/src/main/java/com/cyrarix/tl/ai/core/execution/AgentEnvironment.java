package com.cyrarix.tl.ai.core.execution;

import com.cyrarix.tl.ai.core.agent.subagent.SubagentJobRegistry;
import com.cyrarix.tl.ai.core.agent.subagent.SubagentRegistryBinding;
import com.cyrarix.tl.ai.core.binding.ThreadLocalBinding;
import com.cyrarix.tl.ai.core.session.ConversationLog;
import com.cyrarix.tl.ai.core.session.ConversationLogListener;
import com.cyrarix.tl.ai.core.session.ConversationLogListenerBinding;

/**
 * What the agent runs on the current thread share until it is closed: the chat log they write to
 * and the registry of their subagents.
 */
public final class AgentEnvironment implements AutoCloseable {

	private final ConversationLogListener _logListener;

	private final ThreadLocalBinding<ConversationLogListener>.Handle _logBinding;

	private final ThreadLocalBinding<SubagentJobRegistry>.Handle _registryBinding;

	private AgentEnvironment(ConversationLogListener logListener, SubagentJobRegistry registry) {
		_logListener = logListener;
		_logBinding = ConversationLogListenerBinding.bind(logListener);
		_registryBinding = SubagentRegistryBinding.bind(registry);
	}

	/**
	 * An environment with a fresh chat log that is kept nowhere.
	 */
	public static AgentEnvironment openEphemeral() {
		return new AgentEnvironment(new ConversationLogListener(new ConversationLog()), new SubagentJobRegistry());
	}

	/**
	 * The listener that writes the runs' events into the chat log.
	 */
	public ConversationLogListener logListener() {
		return _logListener;
	}

	@Override
	public void close() {
		_registryBinding.close();
		_logBinding.close();
	}

}
