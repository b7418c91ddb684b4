package com.cyrarix.tl.ai.core.agent;

import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.tl.ai.core.agent.skills.Skill;
import com.cyrarix.tl.ai.core.model.Agent;
import com.cyrarix.tl.ai.core.model.TlAiCoreFactory;
import com.cyrarix.util.model.ModelService;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Finds agents and skills: those configured in {@link TopLogicAgentDefinitions} and those kept as
 * objects in the knowledge base, which win over a configured one of the same name.
 */
public final class AgentDefinitionQuery {

	private static final AgentDefinitionQuery INSTANCE = new AgentDefinitionQuery();

	private AgentDefinitionQuery() {
		// Singleton.
	}

	/**
	 * The only instance.
	 */
	public static AgentDefinitionQuery getInstance() {
		return INSTANCE;
	}

	/**
	 * All agents.
	 */
	public List<AgentDefinition> getAllAgents() {
		Map<String, AgentDefinition> agents = new LinkedHashMap<>();
		TopLogicAgentDefinitions config = TopLogicAgentDefinitions.getInstance();
		if (config != null) {
			agents.putAll(config.getAllConfigAgents());
		}
		if (modelAvailable()) {
			for (Agent agent : MetaElementUtil.getAllInstancesOf(TlAiCoreFactory.getAgentType(), Agent.class)) {
				if (agent.getName() == null) {
					// An agent saved without its (mandatory) name cannot be found: it is passed over.
					continue;
				}
				agents.put(agent.getName(), new AgentDefinition(agent.getName(), agent.getDescription(),
					agent.getSystemPrompt(), sorted(agent.getTools()), sorted(agent.getSkills()),
					sorted(agent.getDelegations()), sorted(agent.getMcpServers())));
			}
		}
		return new ArrayList<>(agents.values());
	}

	/**
	 * The agent of the given name, {@code null} if there is none.
	 */
	public AgentDefinition findAgentByName(String name) {
		for (AgentDefinition agent : getAllAgents()) {
			if (agent.name().equals(name)) {
				return agent;
			}
		}
		return null;
	}

	/**
	 * The skill of the given name, {@code null} if there is none.
	 */
	public Skill findSkillByName(String name) {
		if (modelAvailable()) {
			for (com.cyrarix.tl.ai.core.model.Skill skill : MetaElementUtil
				.getAllInstancesOf(TlAiCoreFactory.getSkillType(), com.cyrarix.tl.ai.core.model.Skill.class)) {
				if (name.equals(skill.getName())) {
					return new Skill(skill.getName(), skill.getDescription(), skill.getContent(),
						sorted(skill.getTools()));
				}
			}
		}
		TopLogicAgentDefinitions config = TopLogicAgentDefinitions.getInstance();
		return config == null ? null : config.getAllConfigSkills().get(name);
	}

	private static boolean modelAvailable() {
		return PersistencyLayer.Module.INSTANCE.isActive() && ModelService.Module.INSTANCE.isActive();
	}

	private static List<String> sorted(java.util.Collection<String> values) {
		return values == null ? List.of() : values.stream().sorted().toList();
	}

}
