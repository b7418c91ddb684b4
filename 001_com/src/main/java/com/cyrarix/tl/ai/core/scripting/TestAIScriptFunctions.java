/*
 * Tests the script functions for renaming a chat session, deleting a stored memory note and
 * reporting model health, each run as a chosen person through the as helper. Each test first
 * triggers the refusals and checks the error key that assertRefused catches, then checks that
 * nothing changed. Only after that does it make the allowed call and check its effect. The model
 * health test starts and stops the provider service itself, so it can see the state both without
 * and with that service.
 */
package com.cyrarix.tl.ai.core.scripting;

import com.cyrarix.basic.SubSessionContext;
import com.cyrarix.basic.module.ModuleUtil;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.tl.ai.core.execution.AgentExecutionStore;
import com.cyrarix.tl.ai.core.execution.model.AgentSession;
import com.cyrarix.tl.ai.core.execution.model.UserMemory;
import com.cyrarix.tl.ai.core.provider.LLMProviderService;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.error.TopLogicException;

import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * The script functions on a person's sessions and notes, and on the health of the models; each
 * refuses the mistake its message names.
 */
public class TestAIScriptFunctions extends BasicTestCase {

	/**
	 * The store module is started around the suite, and the person manager setup around that, so
	 * TestPerson can create people and sessions can belong to them.
	 */
	public static Test suite() {
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestAIScriptFunctions.class), AgentExecutionStore.Module.INSTANCE));
	}

	public void testSessionTitle() {
		Person owner = TestPerson.createPerson("title-owner");
		Person other = TestPerson.createPerson("title-other");
		AgentSession session = AgentExecutionStore.getInstance().createSession(AgentExecutionStore.SessionKind.CHAT,
			owner, "Research: heat pumps");
		// The session is passed by its id here and as an object in the refusals below, so the
		// function takes either. The surrounding blanks are trimmed: " Heat pumps " becomes "Heat
		// pumps".
		as(owner, () -> AIScriptFunctions.setAgentSessionTitle(AgentExecutionStore.idOf(session), " Heat pumps "));
		assertEquals("Heat pumps", session.getTitle());

		// A title of only blanks trims to nothing and is refused. The other two refusals come from
		// a person who does not own the session and from an argument that is not a session.
		assertRefused(I18NConstants.ERROR_SESSION_TITLE_EMPTY,
			() -> as(owner, () -> AIScriptFunctions.setAgentSessionTitle(session, " ")));
		assertRefused(I18NConstants.ERROR_SESSION_NOT_OWNED,
			() -> as(other, () -> AIScriptFunctions.setAgentSessionTitle(session, "Mine")));
		assertRefused(I18NConstants.ERROR_NOT_A_SESSION,
			() -> as(owner, () -> AIScriptFunctions.setAgentSessionTitle(owner, "Mine")));
		// None of the three refused calls touched the title.
		assertEquals("Heat pumps", session.getTitle());
	}

	public void testDeleteMemory() {
		Person owner = TestPerson.createPerson("memory-owner");
		Person other = TestPerson.createPerson("memory-other");
		UserMemory note = AgentExecutionStore.getInstance().createMemory(owner, AgentExecutionStore.MemoryKind.FACT,
			"Works on heat pumps.", null);

		assertRefused(I18NConstants.ERROR_MEMORY_NOT_OWNED, () -> as(other, () -> {
			AIScriptFunctions.deleteAgentMemory(note);
			return null;
		}));
		assertRefused(I18NConstants.ERROR_NOT_A_MEMORY, () -> as(owner, () -> {
			AIScriptFunctions.deleteAgentMemory(owner);
			return null;
		}));
		// Both refused deletions left the single note in place.
		assertEquals(1, AgentExecutionStore.getInstance().memoriesOf(owner, 0).size());
		as(owner, () -> {
			AIScriptFunctions.deleteAgentMemory(note);
			return null;
		});
		assertEquals(0, AgentExecutionStore.getInstance().memoriesOf(owner, 0).size());
	}

	public void testModelHealth() {
		Person root = PersonManager.getManager().getRoot();
		assertRefused(I18NConstants.ERROR_MODEL_HEALTH_NOT_ADMIN,
			() -> as(TestPerson.createPerson("health-user"), AIScriptFunctions::modelHealth));
		// The provider service is not started yet, so even the administrator gets the unavailable
		// refusal and not a result.
		assertRefused(I18NConstants.ERROR_MODEL_HEALTH_UNAVAILABLE, () -> as(root, AIScriptFunctions::modelHealth));

		// The service is started only after the refusal above has been checked. It is shut down in
		// finally so that the other tests still run without it.
		ModuleUtil.INSTANCE.startUp(LLMProviderService.Module.INSTANCE);
		try {
			// A rate-limited failure reported for plain-chat marks only that model unavailable,
			// and the reason reads "rate limited: slow down". plain-messages has no failure and
			// stays available.
			LLMProviderService.getInstance().modelHealth().reportFailure("plain-chat",
				ProviderException.Kind.RATE_LIMITED, "slow down", "run#1");
			List<Map<String, Object>> health = as(root, AIScriptFunctions::modelHealth);
			Map<String, Object> chat = health.stream().filter(entry -> "plain-chat".equals(entry.get("model")))
				.findFirst().orElseThrow();
			assertEquals(Boolean.FALSE, chat.get("available"));
			assertEquals("rate limited: slow down", chat.get("reason"));
			assertTrue(health.stream().anyMatch(entry -> "plain-messages".equals(entry.get("model"))
				&& Boolean.TRUE.equals(entry.get("available"))));
		} finally {
			ModuleUtil.INSTANCE.shutDown(LLMProviderService.Module.INSTANCE);
		}
	}

	/**
	 * Puts the person's context on the thread for the call and restores the previous one in
	 * finally. assertRefused depends on this when the call throws.
	 */
	private static <T> T as(Person person, Supplier<T> call) {
		SubSessionContext before = ThreadContextManager.setSubSession(new TLContext(person));
		try {
			return call.get();
		} finally {
			ThreadContextManager.setSubSession(before);
		}
	}

	/**
	 * The AssertionFailedError raised by fail is not a TopLogicException, so a call that goes
	 * through fails the test. Any other exception also passes through uncaught.
	 */
	private static void assertRefused(ResKey message, Supplier<?> call) {
		try {
			call.get();
			fail("Expected the refusal " + message);
		} catch (TopLogicException ex) {
			assertEquals(message, ex.getErrorKey());
		}
	}
}
