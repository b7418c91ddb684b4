/*
 * Exposes tool methods that create, update, delete, list and read Skill and Agent records in the
 * knowledge base, plus a sorted listing of the tools in the registry. Each write tool wraps a
 * private do* method: the wrapper serializes the returned OperationResult to JSON, and turns any
 * exception into a logged error JSON, so the caller always receives a string. The do* methods find
 * records by their name attribute and validate input before opening a transaction. They then make
 * all changes inside one transaction that is committed last. Agent writes also collect warnings
 * for skill and delegation names that do not resolve; these are reported but do not block the
 * write. Read tools build result objects and serialize them without a try/catch wrapper, so their
 * exceptions propagate.
 */
package com.cyrarix.tl.ai.core.tools.authoring;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.WrapperFactory;
import com.cyrarix.tl.ai.core.agent.AgentDefinitionQuery;
import com.cyrarix.tl.ai.core.model.Agent;
import com.cyrarix.tl.ai.core.model.Skill;
import com.cyrarix.tl.ai.core.model.TlAiCoreFactory;
import com.cyrarix.tl.ai.core.tools.authoring.messages.AgentDetail;
import com.cyrarix.tl.ai.core.tools.authoring.messages.AgentListResult;
import com.cyrarix.tl.ai.core.tools.authoring.messages.AgentSummary;
import com.cyrarix.tl.ai.core.tools.authoring.messages.OperationResult;
import com.cyrarix.tl.ai.core.tools.authoring.messages.SkillDetail;
import com.cyrarix.tl.ai.core.tools.authoring.messages.SkillListResult;
import com.cyrarix.tl.ai.core.tools.authoring.messages.SkillSummary;
import com.cyrarix.tl.ai.core.tools.authoring.messages.ScriptToolListResult;
import com.cyrarix.tl.ai.core.tools.authoring.messages.ScriptToolSummary;
import com.cyrarix.tl.ai.core.tools.util.DataClassSerializer;
import com.cyrarix.tl.ai.tool.api.AnswerMarking;
import com.cyrarix.tl.ai.tool.api.P;
import com.cyrarix.tl.ai.tool.api.Tool;
import com.cyrarix.tl.ai.tool.api.ToolMethod;
import com.cyrarix.tl.ai.tool.api.ToolMode;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Tools for managing application-level Agents and Skills in the TopLogic knowledge base.
 */
public class AgentAuthoringTool {

	/**
	 * Creates an {@link AgentAuthoringTool} without configuration.
	 */
	public AgentAuthoringTool() {
	}

	/**
	 * Creates an {@link AgentAuthoringTool} for the given service config.
	 */
	@CalledByReflection
	public AgentAuthoringTool(InstantiationContext context, Config config) {
		// No configuration needed.
	}

	// ---- Query/editor support ----------------------------------------------------------------

	/**
	 * Returns the {@link Skill} with the given name, or {@code null}.
	 */
	private static Skill findSkill(String skillName) {
		// Looks up by the "name" attribute of type "AISkill". If several records share the name,
		// only the first element of the returned list is used. An empty list maps to null, which
		// callers use both to reject duplicates on create and to reject unknown names on update
		// and delete.
		List<Skill> found = WrapperFactory.getWrappersByAttribute("AISkill",
			PersistencyLayer.getKnowledgeBase(), "name", skillName);
		// The null result is the only signal of absence; callers test for it instead of catching
		// an exception.
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Returns all {@link Skill}s in the knowledge base.
	 */
	private static Collection<Skill> allKBSkills() {
		// Wraps every knowledge object of type "AISkill" as a Skill, in the order the knowledge
		// base returns them; listSkills is the only caller.
		return WrapperFactory.getWrappersForKOs(Skill.class,
			PersistencyLayer.getKnowledgeBase().getAllKnowledgeObjects("AISkill"));
	}

	/**
	 * Returns the {@link Agent} with the given name, or {@code null}.
	 */
	private static Agent findAgent(String agentName) {
		// Same lookup as findSkill, but for type "AIAgent"; when names are duplicated, the first
		// match wins.
		List<Agent> found = WrapperFactory.getWrappersByAttribute("AIAgent",
			PersistencyLayer.getKnowledgeBase(), "name", agentName);
		return found.isEmpty() ? null : found.get(0);
	}

	/**
	 * Returns all {@link Agent}s in the knowledge base.
	 */
	private static Collection<Agent> allKBAgents() {
		// Wraps every "AIAgent" knowledge object as an Agent; used only by listAgents.
		return WrapperFactory.getWrappersForKOs(Agent.class,
			PersistencyLayer.getKnowledgeBase().getAllKnowledgeObjects("AIAgent"));
	}

	// ---- Shared helpers ----------------------------------------------------------------------

	private static Set<String> toSet(List<String> values) {
		// A null list means "no values" and yields an empty set. Otherwise insertion order is kept
		// and duplicates are dropped, e.g. ["a","b","a"] becomes {a, b}. The update methods only
		// reach this for non-null lists, so an empty list there clears the attribute.
		return values == null ? Set.of() : new LinkedHashSet<>(values);
	}

	/**
	 * Success result without warnings, used for skill operations and deletes, which produce no
	 * reference warnings.
	 */
	private static OperationResult success(String message) {
		OperationResult result = OperationResult.create();
		result.setSuccess(true);
		result.setResultMessage(message);
		return result;
	}

	/**
	 * Like success, but copies each warning in order. The list comes from checkReferences, which
	 * always returns a non-null list, possibly empty.
	 */
	private static OperationResult result(String message, List<String> warnings) {
		OperationResult result = OperationResult.create();
		result.setSuccess(true);
		result.setResultMessage(message);
		for (String warning : warnings) {
			result.addWarning(warning);
		}
		return result;
	}

	/**
	 * Validates the tool names against the registry and returns warnings for skill and delegation
	 * references that do not resolve to an existing definition. Throws to reject unknown tool
	 * names.
	 */
	private List<String> validateReferences(List<String> tools, List<String> skillNames, List<String> delegationNames) {
		// The registry is queried only when tools are given. For a null or empty list, the empty
		// set is enough, because checkReferences then finds no unknown names.
		Set<String> knownTools = tools == null || tools.isEmpty()
			? Set.of()
			: ToolRegistryService.getInstance().getToolNames();
		// Existence of skills and delegation targets is checked through AgentDefinitionQuery, not
		// through the local findSkill/findAgent lookups used for writes.
		Predicate<String> uploadedSkillExists = name -> AgentDefinitionQuery.getInstance().findSkillByName(name) != null;
		Predicate<String> agentExists = name -> AgentDefinitionQuery.getInstance().findAgentByName(name) != null;
		return checkReferences(tools, skillNames, delegationNames, knownTools, uploadedSkillExists, agentExists);
	}

	/**
	 * Pure reference check: rejects unknown tools, warns for unresolvable skill and delegation
	 * references.
	 */
	public static List<String> checkReferences(List<String> tools, List<String> skillNames,
			List<String> delegationNames, Set<String> knownTools, Predicate<String> uploadedSkillExists,
			Predicate<String> agentExists) {
		// Tool names are checked first and any unknown one throws, so no warnings are built and
		// callers never reach their transaction. Example: tools [a, x] with known {a} fails with
		// "Unknown tool(s): [x]. ...".
		if (tools != null) {
			List<String> unknown = tools.stream().filter(name -> !knownTools.contains(name)).toList();
			if (!unknown.isEmpty()) {
				throw new IllegalArgumentException("Unknown tool(s): " + unknown
					+ ". Call listAvailableTools to see valid qualified tool names.");
			}
		}
		// Warnings list skills first, then delegation targets, each in input order. A repeated
		// missing name produces a repeated warning. Example: skills ["s1"] with no such skill
		// gives "Skill 's1' does not exist yet.".
		List<String> warnings = new ArrayList<>();
		if (skillNames != null) {
			for (String skillName : skillNames) {
				if (!uploadedSkillExists.test(skillName)) {
					warnings.add("Skill '" + skillName + "' does not exist yet.");
				}
			}
		}
		if (delegationNames != null) {
			for (String delegationName : delegationNames) {
				if (!agentExists.test(delegationName)) {
					warnings.add("Delegation target '" + delegationName + "' does not exist yet.");
				}
			}
		}
		// Unresolved skills and delegations only warn, because they may be created later. Callers
		// store these names anyway.
		return warnings;
	}

	/**
	 * Skills get the same hard tool check as agents but no warnings, since skills carry no skill
	 * or delegation references. Null or empty lists return before the registry is touched.
	 */
	private static void validateSkillTools(List<String> tools) {
		if (tools == null || tools.isEmpty()) {
			return;
		}
		Set<String> knownTools = ToolRegistryService.getInstance().getToolNames();
		List<String> unknown = tools.stream().filter(name -> !knownTools.contains(name)).toList();
		if (!unknown.isEmpty()) {
			throw new IllegalArgumentException("Unknown tool(s): " + unknown
				+ ". Call listAvailableTools to see valid qualified tool names.");
		}
	}

	/**
	 * Rejects null, empty and whitespace-only names, e.g. "  " gives "Skill name is required.".
	 * Only the create methods call this; update and delete rely on the name lookup failing
	 * instead.
	 */
	private static void requireName(String name, String kind) {
		if (name == null || name.trim().isEmpty()) {
			throw new IllegalArgumentException(kind + " name is required.");
		}
	}

	// ---- Write operations --------------------------------------------------------------------

	@ToolMethod(marking = AnswerMarking.NONE,
		description = "Create a new skill (instruction text + optional tools) in the application", group = "agent.authoring")
	public String createSkill(
		@P("Unique skill name — do NOT use the TL_ prefix (reserved for TopLogic)") String name,
		@P("Short description that tells the agent WHEN to load this skill, not what it does internally") String description,
		@P("Skill content — use XML tags for sections (<core_rules>, <workflow>, etc.), flat imperative rules, no filler prose") String content,
		@P(value = "Qualified tool names this skill provides when loaded (see listAvailableTools); omit for none", required = false) List<String> tools) {
		// Every exception from doCreateSkill, including the validation IllegalArgumentExceptions,
		// is caught below. It is logged and returned as error JSON whose message carries the
		// exception text.
		try {
			return DataClassSerializer.toJson(doCreateSkill(name, description, content, tools), AgentAuthoringTool.class, "createSkill()");
		} catch (Exception ex) {
			Logger.error("createSkill() error: " + ex.getMessage(), ex, AgentAuthoringTool.class);
			return DataClassSerializer.errorToJson("Failed to create skill: " + ex.getMessage(), AgentAuthoringTool.class, "createSkill()");
		}
	}

	/**
	 * All checks (name present, name unused, tools known) run before the transaction opens, so
	 * rejected input never starts a transaction.
	 */
	private OperationResult doCreateSkill(String name, String description, String content, List<String> tools) {
		requireName(name, "Skill");
		if (findSkill(name) != null) {
			throw new IllegalArgumentException("A skill named '" + name + "' already exists.");
		}
		validateSkillTools(tools);
		// Description and content are stored as given, even if null. A null tools list is stored
		// as an empty set via toSet.
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text("Create skill: " + name))) {
			Skill skill = TlAiCoreFactory.getInstance().createSkill();
			skill.setName(name);
			skill.setDescription(description);
			skill.setContent(content);
			skill.setTools(toSet(tools));
			tx.commit();
		}
		// Reached only after commit; any exception inside the try block skips this and goes to the
		// wrapper's error JSON.
		return success("Skill '" + name + "' created.");
	}

	@ToolMethod(marking = AnswerMarking.NONE,
		description = "Update an existing application skill. Omitted fields are left unchanged.", group = "agent.authoring")
	public String updateSkill(
		@P("Name of the skill to update") String name,
		@P(value = "New description — tells the agent WHEN to load (omit to leave unchanged)", required = false) String description,
		@P(value = "New content — use XML tags, flat imperative rules, no filler (omit to leave unchanged)", required = false) String content,
		@P(value = "New tool list (omit to leave unchanged; empty replaces with none)", required = false) List<String> tools) {
		try {
			// Same wrapper pattern as createSkill; update failures come back as "Failed to update
			// skill: ..." JSON.
			return DataClassSerializer.toJson(doUpdateSkill(name, description, content, tools), AgentAuthoringTool.class, "updateSkill()");
		} catch (Exception ex) {
			Logger.error("updateSkill() error: " + ex.getMessage(), ex, AgentAuthoringTool.class);
			return DataClassSerializer.errorToJson("Failed to update skill: " + ex.getMessage(), AgentAuthoringTool.class, "updateSkill()");
		}
	}

	/**
	 * Null parameters mean "leave unchanged", while an empty tools list replaces the tools with
	 * none. Example: tools [] passes validation early and is stored as an empty set.
	 */
	private OperationResult doUpdateSkill(String name, String description, String content, List<String> tools) {
		Skill skill = findSkill(name);
		if (skill == null) {
			throw new IllegalArgumentException("No application skill named '" + name + "'.");
		}
		if (tools != null) {
			validateSkillTools(tools);
		}
		// Only the non-null fields are written; the name itself cannot be changed by this method.
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text("Update skill: " + name))) {
			if (description != null) {
				skill.setDescription(description);
			}
			if (content != null) {
				skill.setContent(content);
			}
			if (tools != null) {
				skill.setTools(toSet(tools));
			}
			tx.commit();
		}
		return success("Skill '" + name + "' updated.");
	}

	@ToolMethod(marking = AnswerMarking.NONE,
		description = "Delete a application skill by name", group = "agent.authoring")
	public String deleteSkill(@P("Name of the skill to delete") String name) {
		try {
			return DataClassSerializer.toJson(doDeleteSkill(name), AgentAuthoringTool.class, "deleteSkill()");
		} catch (Exception ex) {
			Logger.error("deleteSkill() error: " + ex.getMessage(), ex, AgentAuthoringTool.class);
			return DataClassSerializer.errorToJson("Failed to delete skill: " + ex.getMessage(), AgentAuthoringTool.class, "deleteSkill()");
		}
	}

	/**
	 * Fails with an IllegalArgumentException before any transaction if the name does not resolve;
	 * deleting an unknown skill is therefore reported as an error, not a no-op.
	 */
	private OperationResult doDeleteSkill(String name) {
		Skill skill = findSkill(name);
		if (skill == null) {
			throw new IllegalArgumentException("No application skill named '" + name + "'.");
		}
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text("Delete skill: " + name))) {
			// The delete is made inside the transaction and takes effect with the commit on the
			// next line.
			skill.tDelete();
			tx.commit();
		}
		return success("Skill '" + name + "' deleted.");
	}

	// ---- Read operations ---------------------------------------------------------------------

	@ToolMethod(mode = ToolMode.READ,
		description = "List all application skills", group = "agent.meta")
	public String listSkills() {
		// Builds one summary per stored skill, with name, description and tools but without
		// content; getSkill returns the content.
		SkillListResult result = SkillListResult.create();
		for (Skill skill : allKBSkills()) {
			SkillSummary summary = SkillSummary.create();
			summary.setName(skill.getName());
			summary.setDescription(skill.getDescription());
			// The tools are copied into a list for the result object, in the iteration order of
			// the stored set.
			summary.setTools(new ArrayList<>(skill.getTools()));
			result.addSkill(summary);
		}
		return DataClassSerializer.toJson(result, AgentAuthoringTool.class, "listSkills()");
	}

	@ToolMethod(mode = ToolMode.READ,
		description = "Get the full definition of a application skill", group = "agent.meta")
	public String getSkill(@P("Skill name") String name) {
		// An unknown name is not an error here: the result carries the requested name with
		// exists=false and no other fields set.
		SkillDetail result = SkillDetail.create();
		result.setName(name);
		Skill skill = findSkill(name);
		if (skill == null) {
			result.setExists(false);
		} else {
			result.setExists(true);
			result.setDescription(skill.getDescription());
			result.setContent(skill.getContent());
			result.setTools(new ArrayList<>(skill.getTools()));
		}
		return DataClassSerializer.toJson(result, AgentAuthoringTool.class, "getSkill()");
	}

	@ToolMethod(marking = AnswerMarking.NONE,
		description = "Create a new agent in the application", group = "agent.authoring")
	public String createAgent(
		@P("Unique agent name — do NOT use the TL_ prefix (reserved for TopLogic)") String name,
		@P("Short description of the agent") String description,
		@P("System prompt — use XML tags for sections, flat imperative rules, start with identity sentence") String systemPrompt,
		@P(value = "Qualified tool names the agent may use (see listAvailableTools); omit for none", required = false) List<String> tools,
		@P(value = "MCP server names the agent may use; omit for none", required = false) List<String> mcpServers,
		@P(value = "Skill names the agent loads; omit for none", required = false) List<String> skills,
		@P(value = "Names of agents this agent may delegate to; omit for none", required = false) List<String> delegations) {
		try {
			// Wrapper for doCreateAgent; successful results may carry reference warnings, which
			// the serialized JSON includes.
			return DataClassSerializer.toJson(doCreateAgent(name, description, systemPrompt, tools, mcpServers, skills, delegations), AgentAuthoringTool.class, "createAgent()");
		} catch (Exception ex) {
			Logger.error("createAgent() error: " + ex.getMessage(), ex, AgentAuthoringTool.class);
			return DataClassSerializer.errorToJson("Failed to create agent: " + ex.getMessage(), AgentAuthoringTool.class, "createAgent()");
		}
	}

	/**
	 * MCP server names are stored without any validation; only tools, skills and delegations are
	 * checked.
	 */
	private OperationResult doCreateAgent(String name, String description, String systemPrompt, List<String> tools,
			List<String> mcpServers, List<String> skills, List<String> delegations) {
		requireName(name, "Agent");
		if (findAgent(name) != null) {
			throw new IllegalArgumentException("An agent named '" + name + "' already exists.");
		}
		// Warnings are computed before the transaction, and an unknown tool throws here, so
		// nothing is written in that case.
		List<String> warnings = validateReferences(tools, skills, delegations);
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text("Create agent: " + name))) {
			Agent agent = TlAiCoreFactory.getInstance().createAgent();
			agent.setName(name);
			agent.setDescription(description);
			agent.setSystemPrompt(systemPrompt);
			agent.setTools(toSet(tools));
			agent.setMcpServers(toSet(mcpServers));
			agent.setSkills(toSet(skills));
			agent.setDelegations(toSet(delegations));
			tx.commit();
		}
		// Success is reported even when warnings exist, because the agent was still stored with
		// the unresolved names.
		return result("Agent '" + name + "' created.", warnings);
	}

	@ToolMethod(marking = AnswerMarking.NONE,
		description = "Update an existing application agent. Omitted fields are left unchanged.", group = "agent.authoring")
	public String updateAgent(
		@P("Name of the agent to update") String name,
		@P(value = "New description (omit to leave unchanged)", required = false) String description,
		@P(value = "New system prompt (omit to leave unchanged)", required = false) String systemPrompt,
		@P(value = "New tool list (omit to leave unchanged; empty replaces with none)", required = false) List<String> tools,
		@P(value = "New MCP server list (omit to leave unchanged; empty replaces with none)", required = false) List<String> mcpServers,
		@P(value = "New skill list (omit to leave unchanged; empty replaces with none)", required = false) List<String> skills,
		@P(value = "New delegation list (omit to leave unchanged; empty replaces with none)", required = false) List<String> delegations) {
		try {
			// Same wrapper pattern; update failures come back as "Failed to update agent: ..."
			// JSON.
			return DataClassSerializer.toJson(doUpdateAgent(name, description, systemPrompt, tools, mcpServers, skills, delegations), AgentAuthoringTool.class, "updateAgent()");
		} catch (Exception ex) {
			Logger.error("updateAgent() error: " + ex.getMessage(), ex, AgentAuthoringTool.class);
			return DataClassSerializer.errorToJson("Failed to update agent: " + ex.getMessage(), AgentAuthoringTool.class, "updateAgent()");
		}
	}

	/**
	 * Null means unchanged for every field, while an empty list clears that attribute. Null lists
	 * are skipped by the reference check, so only supplied lists are validated.
	 */
	private OperationResult doUpdateAgent(String name, String description, String systemPrompt, List<String> tools,
			List<String> mcpServers, List<String> skills, List<String> delegations) {
		Agent agent = findAgent(name);
		if (agent == null) {
			throw new IllegalArgumentException("No application agent named '" + name + "'.");
		}
		// Example: skills ["x"] with no such skill stores ["x"] and returns the warning "Skill 'x'
		// does not exist yet.".
		List<String> warnings = validateReferences(tools, skills, delegations);
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text("Update agent: " + name))) {
			if (description != null) {
				agent.setDescription(description);
			}
			if (systemPrompt != null) {
				agent.setSystemPrompt(systemPrompt);
			}
			if (tools != null) {
				agent.setTools(toSet(tools));
			}
			if (mcpServers != null) {
				agent.setMcpServers(toSet(mcpServers));
			}
			if (skills != null) {
				agent.setSkills(toSet(skills));
			}
			if (delegations != null) {
				agent.setDelegations(toSet(delegations));
			}
			tx.commit();
		}
		return result("Agent '" + name + "' updated.", warnings);
	}

	@ToolMethod(marking = AnswerMarking.NONE,
		description = "Delete a application agent by name", group = "agent.authoring")
	public String deleteAgent(@P("Name of the agent to delete") String name) {
		try {
			return DataClassSerializer.toJson(doDeleteAgent(name), AgentAuthoringTool.class, "deleteAgent()");
		} catch (Exception ex) {
			Logger.error("deleteAgent() error: " + ex.getMessage(), ex, AgentAuthoringTool.class);
			return DataClassSerializer.errorToJson("Failed to delete agent: " + ex.getMessage(), AgentAuthoringTool.class, "deleteAgent()");
		}
	}

	/**
	 * Removes only this agent; other agents that name it in their delegations are not changed
	 * here.
	 */
	private OperationResult doDeleteAgent(String name) {
		Agent agent = findAgent(name);
		if (agent == null) {
			throw new IllegalArgumentException("No application agent named '" + name + "'.");
		}
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text("Delete agent: " + name))) {
			agent.tDelete();
			tx.commit();
		}
		return success("Agent '" + name + "' deleted.");
	}

	@ToolMethod(mode = ToolMode.READ,
		description = "List all application agents", group = "agent.meta")
	public String listAgents() {
		// Summaries hold only name and description; tools, skills and the other lists are returned
		// by getAgent.
		AgentListResult result = AgentListResult.create();
		for (Agent agent : allKBAgents()) {
			AgentSummary summary = AgentSummary.create();
			summary.setName(agent.getName());
			summary.setDescription(agent.getDescription());
			result.addAgent(summary);
		}
		return DataClassSerializer.toJson(result, AgentAuthoringTool.class, "listAgents()");
	}

	@ToolMethod(mode = ToolMode.READ,
		description = "Get the full definition of a application agent", group = "agent.meta")
	public String getAgent(@P("Agent name") String name) {
		// Like getSkill, a missing agent yields exists=false with only the name filled, rather
		// than an error.
		AgentDetail result = AgentDetail.create();
		result.setName(name);
		Agent agent = findAgent(name);
		if (agent == null) {
			result.setExists(false);
		} else {
			result.setExists(true);
			result.setDescription(agent.getDescription());
			result.setSystemPrompt(agent.getSystemPrompt());
			// Each stored set is copied into a list so the result object holds its own list per
			// attribute.
			result.setTools(new ArrayList<>(agent.getTools()));
			result.setMcpServers(new ArrayList<>(agent.getMcpServers()));
			result.setSkills(new ArrayList<>(agent.getSkills()));
			result.setDelegations(new ArrayList<>(agent.getDelegations()));
		}
		return DataClassSerializer.toJson(result, AgentAuthoringTool.class, "getAgent()");
	}

	// ---- Discovery ---------------------------------------------------------------------------

	@ToolMethod(mode = ToolMode.READ,
		description = "List all tools available to give to an agent (qualified names + descriptions)", group = "agent.meta")
	public String listAvailableTools() {
		// Lists every registered tool, whatever its mode, so authors can pick valid qualified
		// names for the tools parameters.
		ScriptToolListResult result = ScriptToolListResult.create();
		ToolRegistryService registry = ToolRegistryService.getInstance();
		// The names are copied before sorting, so the set returned by the registry is not
		// modified.
		List<String> names = new ArrayList<>(registry.getToolNames());
		// Natural String order is case-sensitive, so uppercase names sort before lowercase ones,
		// e.g. "Zeta" before "alpha".
		names.sort(String::compareTo);
		for (String name : names) {
			// The tool is fetched once per name from the same registry instance whose names were
			// just listed.
			Tool tool = registry.getTool(name);
			ScriptToolSummary summary = ScriptToolSummary.create();
			summary.setName(name);
			summary.setDescription(tool.description());
			// The mode is reported as its enum constant name, matching the ToolMode values used in
			// the annotations.
			summary.setMode(tool.mode().name());
			result.addTool(summary);
		}
		return DataClassSerializer.toJson(result, AgentAuthoringTool.class, "listAvailableTools()");
	}

	/**
	 * Configuration of the agent authoring tool.
	 */
	public interface Config extends PolymorphicConfiguration<AgentAuthoringTool> {
		// No config needed.
	}
}
