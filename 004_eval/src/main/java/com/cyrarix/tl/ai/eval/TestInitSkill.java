/*
 * Runs a scripted agent against a temporary project to check that a skill writes an
 * application-context document into the project's configuration, and that the document takes
 * effect only after the configuration is reloaded and the service restarted. setUp builds the
 * project tree and points the development workspace at it. Each test installs a script that
 * answers every model request by its turn number, starts a run with an approval callback, and then
 * checks the tool results, the written file, the approvals that were asked for and the system
 * prompt of a later run. Layers added by activate are kept in _layers so that tearDown can remove
 * them and restart the service before it deletes the temporary tree.
 */
package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.FileManager;
import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.basic.io.BinaryContent;
import com.cyrarix.basic.io.binary.BinaryData;
import com.cyrarix.basic.io.binary.BinaryDataFactory;
import com.cyrarix.basic.module.BasicRuntimeModule;
import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.knowledge.event.ChangeSet;
import com.cyrarix.knowledge.event.ChangeSetReader;
import com.cyrarix.knowledge.event.ItemChange;
import com.cyrarix.knowledge.event.ItemEvent;
import com.cyrarix.knowledge.service.HistoryUtils;
import com.cyrarix.knowledge.service.KnowledgeBase;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.ReaderConfigBuilder;
import com.cyrarix.knowledge.service.Revision;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.annotate.util.TLAnnotations;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.AgentPolicyService;
import com.cyrarix.tl.ai.core.agent.AgentRuntimeService;
import com.cyrarix.tl.ai.core.agent.ExecutionMode;
import com.cyrarix.tl.ai.core.agent.SecurityContext;
import com.cyrarix.tl.ai.core.agent.StopReason;
import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TopLogicAgentDefinitions;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalCallback;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalRequest;
import com.cyrarix.tl.ai.core.agent.approval.ApprovalResult;
import com.cyrarix.tl.ai.core.execution.AgentEnvironment;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.AgentRunner;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.message.ToolResultMessage;
import com.cyrarix.tl.ai.core.message.ToolState;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.security.AiToolAccessService;
import com.cyrarix.tl.ai.core.security.RunEntryPoint;
import com.cyrarix.tl.ai.core.security.RunPrincipal;
import com.cyrarix.tl.ai.core.security.RunSecurity;
import com.cyrarix.tl.ai.core.security.SecurityContextProxy;
import com.cyrarix.tl.ai.core.session.Part;
import com.cyrarix.tl.ai.core.session.Turn;
import com.cyrarix.tl.ai.core.tools.context.DevelopmentWorkspace;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.ToolSchema;
import com.cyrarix.tl.ai.tool.api.registry.ToolRegistryService;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Stream;

import junit.framework.Test;
import junit.framework.TestSuite;

import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;

/**
 * Tests that the <code>TL_init</code> skill writes the application context into the source
 * configuration.
 * 
 * <p>
 * The save needs a person's approval and is offered only in the development environment. The
 * service file is a copy of the one the application ships. Activation is simulated by adding the
 * edited file as a configuration layer and restarting <code>AgentApplicationService</code>.
 * </p>
 */
public class TestInitSkill extends BasicTestCase {

	/** Albert, the entry agent that loads the skill. */
	private static final String ALBERT = "TL_SingleAgent";

	/** The derived attribute of the fixture. */
	private static final String DERIVED = "initfixture:Item#total";

	/** The service file that {@code init} writes into when there is one. */
	private static final String SERVICE_FILE =
		"com.cyrarix.tl.ai.core.agent.AgentApplicationService.config.xml";

	/** The file {@code init} creates when the project has no service file. */
	private static final String NEW_FILE = "ai-application-context.config.xml";

	/** The rule of the derived attribute, as read off the live model. */
	private static final String RULE =
		"$item.get(`initfixture:Item#price`) * $item.get(`initfixture:Item#quantity`)";

	/**
	 * The text the script has the model save; the tests look for it verbatim in the file and in
	 * later prompts, so json must escape its line breaks and nothing else in it may change.
	 */
	private static final String DOCUMENT =
		"# Application context: Init fixture\n\n## Purpose\nPrices items.\n\n" + "## Calculated values\n"
			+ "- `initfixture:Item#total`: what all units of an item cost together.";

	/**
	 * REVISED begins with DOCUMENT, so a check for DOCUMENT alone would also pass after an append;
	 * the second test therefore counts the application-context entries as well.
	 */
	private static final String REVISED = DOCUMENT + "\n\n## Rules\n- An item is never sold below its price.";

	/** The tool calls of the full run, in order. */
	private static final List<String> CALLS =
		List.of("loadSkill", "readApplicationContext", "loadSkill", "getCurrentAnnotations", "saveApplicationContext");

	/**
	 * Root of this test's temporary project, created in setUp and deleted with everything in it in
	 * tearDown.
	 */
	private Path _project;

	/**
	 * The autoconf folder of the temporary webapp, where copyServiceFile puts its copy and where a
	 * newly created file is expected.
	 */
	private Path _autoconf;

	/**
	 * Configuration layers added by activate; tearDown removes exactly these, so the next test
	 * starts from the shipped configuration.
	 */
	private final List<BinaryContent> _layers = new ArrayList<>();

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		// Sets the root person on the current context before anything else in the test runs; run
		// also uses the root person as the principal of each agent run.
		TLContext.getContext().setPerson(PersonManager.getManager().getRoot());

		_project = Files.createTempDirectory("init-source");
		// The success message is checked for the path src/main/webapp/WEB-INF/autoconf/, so this
		// layout has to match it.
		Path webapp = _project.resolve("src/main/webapp");
		_autoconf = Files.createDirectories(webapp.resolve("WEB-INF/autoconf"));
		// Registering the webapp is what makes the workspace count as a development one; the gate
		// test clears it again to take the save tool out.
		DevelopmentWorkspace.setWebappForTests(webapp);
	}

	@Override
	protected void tearDown() throws Exception {
		// Clears the workspace first, so no later test sees this test's temporary webapp.
		DevelopmentWorkspace.setWebappForTests(null);
		// The restart is needed only when activate changed the configuration; it also asserts that
		// the reload succeeds.
		if (!_layers.isEmpty()) {
			XMLProperties.Module.INSTANCE.config().getTypedConfigs().removeAll(_layers);
			_layers.clear();
			restartApplicationService();
		}
		try (Stream<Path> files = Files.walk(_project)) {
			// Files.walk lists a directory before its contents, so the reverse order deletes
			// children first and each directory is empty by the time it is deleted.
			for (Path file : files.sorted(Comparator.reverseOrder()).toList()) {
				Files.delete(file);
			}
		}
		super.tearDown();
	}

	// === Writing ================================================================================

	/**
	 * The chain end to end: the skill is loaded, both sources are consulted, the save is
	 * approved, and the file the service reads is edited so the developer commits it and restarts.
	 */
	public void testInitWritesTheContextIntoTheSourceConfiguration() throws Exception {
		// The copy has to exist before the run, so that the save edits this file instead of
		// creating NEW_FILE.
		Path file = copyServiceFile();

		// Turns 0 to 4 issue the five tool calls in the order of CALLS, and the first turn also
		// adds text; from turn 5 on the script returns only text, which ends the run.
		ScriptedProvider.install((request, turn) -> switch (turn) {
			case 0 -> List.of(
				new TextContent("I will write the application context."),
				call("loadSkill", "{\"skillId\": \"TL_init\"}"));
			case 1 -> List.of(call("readApplicationContext", "{}"));
			case 2 -> List.of(call("loadSkill", "{\"skillId\": \"TL_modelExploration\"}"));
			case 3 -> List.of(call("getCurrentAnnotations",
				"{\"targetRef\": \"" + DERIVED + "\", \"includeInherited\": true}"));
			case 4 -> List.of(call("saveApplicationContext", "{\"text\": " + json(DOCUMENT) + "}"));
			default -> List.of(new TextContent("Saved."));
		});

		// Collects every request the callback is shown, so the test can check which calls needed
		// approval and with what arguments.
		List<ApprovalRequest> approvals = new ArrayList<>();
		// The revision before the run; applicationChangesSince reads from the revision after this
		// one.
		long before = lastRevision();

		Run run = run("Write the application context.", request -> {
			approvals.add(request);
			return new ApprovalResult.Approved();
		});

		assertEquals(StopReason.COMPLETE, run.stopReason());

		// Results are in conversation order, so index 1 is the read, 3 the annotation lookup and 4
		// the save, as listed in CALLS.
		List<ToolResultMessage> results = run.results();
		assertEquals(CALLS, results.stream().map(ToolResultMessage::toolName).toList());
		for (ToolResultMessage result : results) {
			assertTrue(result.toolName() + " failed: " + result.state(), result.state() instanceof ToolState.Completed);
		}

		assertTrue(
			"Before anything is saved, the read says so: " + text(results.get(1)),
			text(results.get(1)).contains("No application context has been written yet."));

		/* The rule of the derived attribute is reported by the annotation lookup on the model. */
		assertTrue(
			"The derived attribute's rule reaches the model: " + text(results.get(3)),
			text(results.get(3)).contains(RULE));

		// The other four calls went through without the callback, so the list holds only the save.
		assertEquals(
			"Exactly one call needs a person's approval: the save.",
			List.of("saveApplicationContext"), approvals.stream().map(ApprovalRequest::toolName).toList());
		assertEquals(
			"The person approves the text that is saved.",
			DOCUMENT, approvals.get(0).arguments().get("text"));

		String saved = text(results.get(4));
		assertTrue(
			"The developer is told where it went, to restart and to commit: " + saved,
			saved.contains("src/main/webapp/WEB-INF/autoconf/" + SERVICE_FILE) &&
				saved.contains("restarted") &&
				saved.contains("commit"));

		// A count of one means the property was written once into the copied file, not added
		// beside an existing entry.
		String written = read(file);
		assertEquals(1, occurrences(written, "name=\"application-context\""));
		assertTrue(written.contains(DOCUMENT));

		// An empty list means every change committed since before belongs to the agent's own run
		// records.
		assertEquals(
			"The run changed nothing of the application's data.",
			List.of(), applicationChangesSince(before));

		// The file has been written but is not yet a configuration layer, so the running service
		// still builds its prompt without the document.
		assertFalse(
			"Saved is not active: the running service still has its old configuration.",
			nextPrompt().contains(DOCUMENT));

		// Adds the file as a layer and restarts the service, the same thing a developer's restart
		// would do.
		activate(file);

		assertTrue(
			"After the restart, the next run of Albert is given the context.",
			nextPrompt().contains(DOCUMENT));
	}

	/**
	 * Running it again reads the stored context and replaces it instead of appending.
	 */
	public void testASecondRunRevisesTheContext() throws Exception {
		Path file = copyServiceFile();
		// A first save followed by activation gives the second run a stored and active context to
		// read.
		saveWithScript(DOCUMENT);
		activate(file);

		ScriptedProvider.install((request, turn) -> switch (turn) {
			case 0 -> List.of(call("loadSkill", "{\"skillId\": \"TL_init\"}"));
			case 1 -> List.of(call("readApplicationContext", "{}"));
			// REVISED replaces the whole text; the checks below show that the entry was replaced
			// rather than duplicated.
			case 2 -> List.of(call("saveApplicationContext", "{\"text\": " + json(REVISED) + "}"));
			default -> List.of(new TextContent("Saved."));
		});

		// The second run approves every call by itself; this test does not check approvals.
		Run run = run("Revise the application context.", ApprovalCallback.AUTO_APPROVE);
		assertTrue(
			"The re-run reads what is there: " + text(run.results().get(1)),
			text(run.results().get(1)).contains(DOCUMENT));

		String written = read(file);
		assertEquals(1, occurrences(written, "name=\"application-context\""));
		assertTrue(written.contains(REVISED));

		// The file is already a layer since activate above, so reloading and restarting are enough
		// to pick up its new contents.
		restartApplicationService();
		assertTrue(nextPrompt().contains(REVISED));
	}

	/** Without a service file, a new configuration file is created in the autoconf folder. */
	public void testWithoutAServiceFileTheContextIsAddedToTheConfiguration() throws Exception {
		// No service file was copied, so autoconf is empty and the save has to create NEW_FILE.
		saveWithScript(DOCUMENT);

		Path created = _autoconf.resolve(NEW_FILE);
		assertTrue(Files.exists(created));
		/* The created file adds to the configuration instead of overriding it. */
		assertFalse(read(created).contains("config:override=\""));

		activate(created);

		// These settings still resolve after the new file is layered over the workspace, which
		// shows that the file added the context without replacing the service's other settings.
		assertEquals("eval-scripted", AgentRuntimeService.getInstance().getDefaultModel());
		assertEquals("eval-no-tools", AgentRuntimeService.getInstance().resolveModel("Eval_NoTools"));
		assertTrue(nextPrompt().contains(DOCUMENT));
	}

	// === The gates ===============================================================================

	/**
	 * Outside the development environment the save is not part of the toolset: the call fails,
	 * nothing is asked, and nothing is written.
	 */
	public void testOutsideTheDevelopmentEnvironmentTheSaveIsNotOffered() throws Exception {
		Path file = copyServiceFile();
		String before = read(file);

		// Clearing the workspace after the copy removes the save tool, even though run still
		// reports development mode in its security context.
		DevelopmentWorkspace.setWebappForTests(null);

		List<List<String>> offered = new ArrayList<>();
		ScriptedProvider.install((request, turn) -> {
			// Records the tool names offered with each request; entry 1 belongs to the second
			// request, sent after the skill has loaded.
			offered.add(request.tools().stream().map(ToolSchema::name).toList());
			return switch (turn) {
				case 0 -> List.of(call("loadSkill", "{\"skillId\": \"TL_init\"}"));
				case 1 -> List.of(call("saveApplicationContext", "{\"text\": " + json(DOCUMENT) + "}"));
				default -> List.of(new TextContent("Here is the document."));
			};
		});

		List<ApprovalRequest> approvals = new ArrayList<>();
		Run run = run("Write the application context.", request -> {
			approvals.add(request);
			return new ApprovalResult.Approved();
		});

		assertTrue(offered.get(1).contains("readApplicationContext"));
		assertFalse(offered.get(1).contains("saveApplicationContext"));

		// The save was not offered, so its call fails and text returns the error message.
		String answer = text(run.results().get(1));
		assertTrue(answer, answer.contains("only offered in the development environment"));

		// The call failed before approval, so the callback was never asked and the file is
		// unchanged.
		assertEquals(List.of(), approvals);
		assertEquals(before, read(file));
	}

	/**
	 * Refusing the save writes nothing; the edit that is asserted above is caused by the approval
	 * and by nothing else.
	 */
	public void testDeclinedSaveWritesNothing() throws Exception {
		Path file = copyServiceFile();
		String before = read(file);

		ScriptedProvider.install((request, turn) -> switch (turn) {
			case 0 -> List.of(call("loadSkill", "{\"skillId\": \"TL_init\"}"));
			case 1 -> List.of(call("saveApplicationContext", "{\"text\": " + json(DOCUMENT) + "}"));
			default -> List.of(new TextContent("What shall I change?"));
		});

		// The rejection reason is passed back; the file must stay exactly as it was copied.
		run("Write the application context.", request -> new ApprovalResult.Rejected("Not yet."));

		assertEquals(before, read(file));
	}

	// === Plumbing ===============================================================================

	/** Has Albert save {@code document} with automatic approval. */
	private void saveWithScript(String document) {
		ScriptedProvider.install((request, turn) -> switch (turn) {
			case 0 -> List.of(call("loadSkill", "{\"skillId\": \"TL_init\"}"));
			case 1 -> List.of(call("saveApplicationContext", "{\"text\": " + json(document) + "}"));
			default -> List.of(new TextContent("Saved."));
		});
		// Index 1 of the results is the save, since the script calls only loadSkill and then
		// saveApplicationContext.
		Run run = run("Write the application context.", ApprovalCallback.AUTO_APPROVE);
		assertTrue(((ToolResultMessage) run.results().get(1)).state() instanceof ToolState.Completed);
	}

	/** A copy of the service file the application ships. */
	private Path copyServiceFile() throws IOException {
		Path file = _autoconf.resolve(SERVICE_FILE);
		// Files.copy without options fails if the target already exists, so each test copies the
		// service file at most once.
		try (InputStream in = FileManager.getInstance().getStream("/WEB-INF/autoconf/" + SERVICE_FILE)) {
			Files.copy(in, file);
		}
		return file;
	}

	/** Plays {@code file} over the workspace and reconfigures the running service from it. */
	private void activate(Path file) throws Exception {
		// The layer carries the file's own name; the same object is kept in _layers so tearDown
		// can remove exactly it.
		BinaryData layer = BinaryDataFactory.createBinaryDataWithName(file.toFile(), file.getFileName().toString());
		XMLProperties.Module.INSTANCE.config().getTypedConfigs().add(layer);
		_layers.add(layer);
		restartApplicationService();
	}

	private static void restartApplicationService() throws Exception {
		// The configuration must reload successfully first, otherwise the restarted module would
		// read the old layers.
		assertTrue("The configuration reloads.", ApplicationConfig.getInstance().reload());
		// Restarting only the application service is enough for the next run to see the new
		// configuration in its system prompt.
		ModuleUtil.INSTANCE.restart(AgentApplicationService.Module.INSTANCE, null);
	}

	/** Runs a throwaway turn and reads the system prompt of its only request. */
	private static String nextPrompt() {
		List<String> prompts = new ArrayList<>();
		// The script answers with text only, so the run makes exactly one request, and the
		// assertion below checks that.
		ScriptedProvider.install((request, turn) -> {
			prompts.add(request.systemPrompt());
			return List.of(new TextContent("Hello."));
		});
		run("Hello.", ApprovalCallback.AUTO_APPROVE);
		assertEquals(1, prompts.size());
		return prompts.get(0);
	}

	/**
	 * The outcome of one agent run: why it stopped, and the conversation with all its messages.
	 */
	private record Run(StopReason stopReason, Conversation conversation) {

		/**
		 * Keeps the tool results in conversation order and drops every other message.
		 */
		List<ToolResultMessage> results() {
			List<ToolResultMessage> result = new ArrayList<>();
			for (Message message : conversation.messages()) {
				if (message instanceof ToolResultMessage toolResult) {
					result.add(toolResult);
				}
			}
			return result;
		}
	}

	/**
	 * Runs Albert with {@code prompt} in the development environment, so that the save tool is
	 * part of the toolset.
	 */
	private static Run run(String prompt, ApprovalCallback approval) {
		Person root = PersonManager.getManager().getRoot();
		CancellationToken cancellation = new CancellationToken();
		// Wraps the root person's chat security context and overrides only the execution mode, so
		// that the run counts as development while its permissions stay those of the root person.
		SecurityContext security = new SecurityContextProxy(RunSecurity.contextFor(
			new RunPrincipal(root, RunEntryPoint.CHAT, false))) {
			@Override
			public ExecutionMode executionMode() {
				return ExecutionMode.DEVELOPMENT;
			}
		};
		// The same token serves for cancellation and for the transaction scope, and the scope is
		// closed in the finally block below.
		ToolContext context = new ToolContext(security, approval, new TransactionScope(cancellation), cancellation);
		Conversation conversation = new Conversation();

		// The ephemeral environment is closed when the run ends, whether it succeeds or fails.
		try (AgentEnvironment env = AgentEnvironment.openEphemeral()) {
			conversation.add(new UserMessage(UUID.randomUUID().toString(), Instant.now(), List.of(new TextContent(prompt))));
			// Opens a turn in the run log with the prompt as the user's part, next to the user
			// message added to the conversation.
			Turn turn = env.logListener().log().startTurn();
			turn.setUserParts(List.of(new Part.TextPart(UUID.randomUUID().toString(), Instant.now(), prompt)));

			// Runs Albert on the conversation in a script session owned by root; tool results are
			// added to the same conversation object, which Run reads afterwards.
			AgentRunner.RecordedRun run = AgentRunner.run(
				ALBERT, conversation, null, context, event -> {}, null, env.logListener().log(),
				AgentExecutionStore.getInstance().createSession(
					AgentExecutionStore.SessionKind.SCRIPT, root, "TestInitSkill"), null);
			return new Run(run.result().stopReason(), conversation);
		} finally {
			// Closes the transaction even when the run throws, then updates the session revision
			// so later history reads see what the run committed.
			context.transaction().close();
			HistoryUtils.updateSessionRevision();
		}
	}

	/**
	 * Describes every change since revision {@code before} that is not one of the agent's own run
	 * records; a change whose source is a run record counts as one of them.
	 */
	private static List<String> applicationChangesSince(long before) {
		KnowledgeBase kb = PersistencyLayer.getKnowledgeBase();
		// Tables of the agent's own records; events on them are the only ones allowed.
		Set<String> runTables = runRecordTables();

		ChangeSetReader reader = kb.getChangeSetReader(
			ReaderConfigBuilder.createConfig(HistoryUtils.getRevision(before + 1), Revision.CURRENT));
		List<ItemEvent> events = new ArrayList<>();
		try {
			// read returns null after the last change set; creations, updates and deletions are
			// all collected.
			for (ChangeSet changes = reader.read(); changes != null; changes = reader.read()) {
				events.addAll(changes.getCreations());
				events.addAll(changes.getUpdates());
				events.addAll(changes.getDeletions());
			}
		} finally {
			reader.close();
		}

		/* Collect the run records first, then test every event against them. */
		Set<Object> allowed = new HashSet<>();
		for (ItemEvent event : events) {
			if (runTables.contains(event.getObjectType().getName())) {
				allowed.add(event.getObjectName());
			}
		}

		List<String> result = new ArrayList<>();
		for (ItemEvent event : events) {
			Object owner = event.getObjectName();
			// A change that points to a run record through its source value is counted as that
			// record's, even when it lives in another table.
			if (event instanceof ItemChange change && change.getValues().get("source") instanceof ObjectKey source) {
				owner = source.getObjectName();
			}
			if (!allowed.contains(owner)) {
				result.add(event.getObjectType().getName() + ":" + event.getObjectName());
			}
		}
		return result;
	}

	/** The tables of the types the agent persists itself, derived from the framework's own model. */
	private static Set<String> runRecordTables() {
		Set<String> result = new HashSet<>();
		// Takes every class of the tl.ai.execution module and adds the table it is stored in.
		for (TLClass type : ModelService.getApplicationModel().getModule("tl.ai.execution").getClasses()) {
			String table = TLAnnotations.getTable(type);
			// GenericObject is left out because other types share that table, and allowing it
			// would hide their changes too.
			if (!"GenericObject".equals(table)) {
				result.add(table);
			}
		}
		return result;
	}

	private static long lastRevision() {
		// Updates the session revision first so that the commit number read here is the latest.
		HistoryUtils.updateSessionRevision();
		return HistoryUtils.getLastRevision().getCommitNumber();
	}

	private static String read(Path file) throws IOException {
		return Files.readString(file, StandardCharsets.UTF_8);
	}

	private static String text(ToolResultMessage result) {
		// Completed results give their text and failed ones their error; any other state gives an
		// empty string, which no contains check with text matches.
		if (result.state() instanceof ToolState.Completed completed) {
			return completed.result();
		}
		if (result.state() instanceof ToolState.Failed failed) {
			return failed.error();
		}
		return "";
	}

	private static int occurrences(String text, String part) {
		int count = 0;
		// The search resumes one character after each match, so overlaps count: "aaa" holds "aa"
		// twice.
		for (int index = text.indexOf(part); index >= 0; index = text.indexOf(part, index + 1)) {
			count++;
		}
		return count;
	}

	private static ToolCall call(String tool, String arguments) {
		// Each call gets a random id, so two calls to the same tool in one run stay apart.
		return new ToolCall("call-" + UUID.randomUUID(), tool, arguments);
	}

	/** JSON string literal for {@code text}. */
	private static String json(String text) {
		// Backslashes are doubled first so that the escapes added afterwards are not doubled
		// again; a line break becomes backslash n and a quote becomes backslash quote.
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n") + "\"";
	}

	public static Test suite() {
		// Starts the listed modules, and the person manager around them, once for the whole suite,
		// so every test runs against the same running services.
		return PersonManagerSetup.createPersonManagerSetup(
			ServiceTestSetup.createSetup(new TestSuite(TestInitSkill.class),
				new BasicRuntimeModule[] {
					ModelService.Module.INSTANCE,
					AgentExecutionStore.Module.INSTANCE,
					ToolRegistryService.Module.INSTANCE,
					TopLogicAgentDefinitions.Module.INSTANCE,
					AiToolAccessService.Module.INSTANCE,
					LLMProviderService.Module.INSTANCE,
					AgentRuntimeService.Module.INSTANCE,
					AgentApplicationService.Module.INSTANCE,
					AgentPolicyService.Module.INSTANCE }));
	}
}
