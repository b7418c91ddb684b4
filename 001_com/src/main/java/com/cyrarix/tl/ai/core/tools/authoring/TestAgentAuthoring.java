/*
 * Calls the agent authoring tool the way an agent would, by looking it up in the tool registry,
 * and checks the text of its JSON answers. setUp makes the administrator the person of the context
 * for every test. Skills and agents are created, read back and deleted through these calls, and
 * the knowledge base is used directly only to plant an agent without a name.
 */
package com.cyrarix.tl.ai.core.tools.authoring;

import java.util.List;
import java.util.Map;

import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.agent.AgentDefinitionQuery;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.model.Agent;
import com.cyrarix.tl.ai.core.model.TlAiCoreFactory;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * Test of {@link AgentAuthoringTool} through the tool registry: skills and agents are stored in the
 * knowledge base, and their tools are checked against the registry.
 */
public class TestAgentAuthoring extends BasicTestCase {

	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestAgentAuthoring.class), PersistencyLayer.Module.INSTANCE, ModelService.Module.INSTANCE,
			ToolRegistryService.Module.INSTANCE));
	}

	/**
	 * Every authoring call runs as the root person.
	 */
	@Override
	protected void setUp() throws Exception {
		super.setUp();
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());
	}

	/** A skill and an agent that loads it are created, read back and deleted. */
	public void testSkillAndAgent() {
		// In a skill's tool list, tools are named module__tool with a double underscore. The call
		// itself uses the registry name with a dot.
		String skill = call("agent-authoring.createSkill", Map.of("name", "pricing", "description",
			"Load to price items.", "content", "<rules>Round prices.</rules>", "tools",
			List.of("agent-authoring__listSkills")));
		assertTrue(skill, skill.contains("\"success\":true"));
		assertTrue(call("agent-authoring.getSkill", Map.of("name", "pricing")).contains("Round prices."));

		// "missing" is not a defined skill. The answer names it, but the agent is still created,
		// as getAgent shows next.
		String agent = call("agent-authoring.createAgent", Map.of("name", "pricer", "description", "Prices.",
			"systemPrompt", "You price items.", "skills", List.of("pricing", "missing")));
		assertTrue(agent, agent.contains("missing"));
		String detail = call("agent-authoring.getAgent", Map.of("name", "pricer"));
		assertTrue(detail, detail.contains("You price items.") && detail.contains("pricing"));

		assertTrue(call("agent-authoring.deleteAgent", Map.of("name", "pricer")).contains("\"success\":true"));
		assertTrue(call("agent-authoring.deleteSkill", Map.of("name", "pricing")).contains("\"success\":true"));
		// Once the agent and the skill are deleted, the skill no longer appears in the list.
		assertFalse(call("agent-authoring.listSkills", Map.of()).contains("pricing"));
	}

	/** An agent kept without its name is passed over, so that other agents are still found. */
	public void testAgentWithoutNameIsPassedOver() {
		// The nameless agent is committed before the authoring calls and deleted in its own
		// transaction in finally, so it does not remain for other tests.
		Agent nameless;
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
			nameless = TlAiCoreFactory.getInstance().createAgent();
			tx.commit();
		}
		try {
			String agent = call("agent-authoring.createAgent", Map.of("name", "helper", "description", "Helps.",
				"systemPrompt", "You help."));
			assertTrue(agent, agent.contains("\"success\":true"));
			// The lookup by name must find helper even though an agent without a name is stored
			// next to it.
			assertEquals("You help.", AgentDefinitionQuery.getInstance().findAgentByName("helper").systemPrompt());
			call("agent-authoring.deleteAgent", Map.of("name", "helper"));
		} finally {
			try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
				nameless.tDelete();
				tx.commit();
			}
		}
	}

	/** A tool that the registry does not know is refused. */
	public void testUnknownToolRefused() {
		// nowhere__nothing is not in the registry. The answer names it, and the agent is not
		// created.
		String answer = call("agent-authoring.createAgent", Map.of("name", "broken", "description", "Broken.",
			"systemPrompt", "You break.", "tools", List.of("nowhere__nothing")));
		assertTrue(answer, answer.contains("nowhere__nothing"));
		assertFalse(call("agent-authoring.listAgents", Map.of()).contains("broken"));
	}

	/**
	 * Looks up the tool by its registry name, runs it with an unrestricted context and returns
	 * only the text of its result.
	 */
	private static String call(String name, Map<String, Object> arguments) {
		return ToolRegistryService.getInstance().getTool(name).execute(arguments, ToolContext.unrestricted()).text();
	}
}
