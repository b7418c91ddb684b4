/*
 * A memory is stored only while consent, taken from the newest turn of a conversation, is bound.
 * Stored memories can be recalled by their words. The prompt contributors add them to the system
 * prompt of runs by the same person only. The test switches the thread's sub-session between two
 * people and restores the original one at the end.
 */
package com.cyrarix.tl.ai.core.tools.memory;

import com.cyrarix.basic.SubSessionContext;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.message.Conversation;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.UserMessage;
import com.cyrarix.util.TLContext;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * remember keeps a memory only in a turn in which the user asked for it, and recall finds it by
 * its words.
 */
public class TestUserMemoryTool extends BasicTestCase {

	/**
	 * The execution store holds the memories, and the application service provides the prompt
	 * contributors.
	 */
	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestUserMemoryTool.class), AgentExecutionStore.Module.INSTANCE,
			AgentApplicationService.Module.INSTANCE));
	}

	public void testRememberWithConsentAndRecall() {
		Person user = TestPerson.createPerson("memory-user");
		// Tool calls and prompt contributors go by the person of this sub-session, which is
		// restored in finally.
		SubSessionContext before = ThreadContextManager.setSubSession(new TLContext(user));
		try {
			UserMemoryTool tool = new UserMemoryTool();
			// No consent is bound yet, so the store is refused with an error text.
			String refused = tool.remember("preference", "Prefers short answers.", null);
			assertTrue(refused, refused.startsWith("error: Nothing was stored, because the user has not agreed"));

			Conversation conversation = new Conversation();
			conversation.add(new UserMessage("u1", Instant.now(),
				List.of(new TextContent("Please remember that I prefer short answers."))));
			// The newest turn asks to remember, so consent is granted. It applies only inside this
			// try block and ends when the binding is closed.
			try (MemoryConsentBinding.Binding consent =
				MemoryConsentBinding.bindIfAbsent(MemoryConsent.forNewestTurn(conversation))) {
				String kept = tool.remember("preference", "Prefers short answers.", null);
				assertTrue(kept, kept.startsWith("Stored as a preference: Prefers short answers."));
			}
			// Recall works after the consent binding is closed, and it finds the memory by a
			// single word, "short".
			String recalled = tool.recall("short", null);
			assertTrue(recalled, recalled.contains("Prefers short answers."));
			// The person's runs are told the memory in their system prompt, the runs of another person not.
			assertTrue(prompt(), prompt().contains("- [preference] Prefers short answers."));
			// Switching to a new person's sub-session hides the first person's memory from the
			// prompt.
			ThreadContextManager.setSubSession(new TLContext(TestPerson.createPerson("other-user")));
			assertFalse(prompt(), prompt().contains("Prefers short answers."));
		} finally {
			ThreadContextManager.setSubSession(before);
		}
	}

	/** What the configured prompt contributors add to the system prompt of a run. */
	private static String prompt() {
		// Each contributor is asked with "Any", contributors that return null are dropped, and the
		// rest are joined with line breaks.
		return AgentApplicationService.promptContributors().stream().map(contributor -> contributor.contribute("Any"))
			.filter(Objects::nonNull).collect(Collectors.joining("\n"));
	}

}
