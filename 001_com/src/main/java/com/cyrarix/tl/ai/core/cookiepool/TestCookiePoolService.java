package com.cyrarix.tl.ai.core.cookiepool;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.cookiepool.model.CookiePool;

import junit.framework.Test;
import junit.framework.TestSuite;
import test.com.top_logic.PersonManagerSetup;
import test.com.top_logic.basic.BasicTestCase;
import test.com.top_logic.basic.module.ServiceTestSetup;
import test.com.top_logic.knowledge.wrap.person.TestPerson;

/**
 * Test of {@link CookiePoolService}: pools are stored encrypted and found by their owner, and by
 * others only while shared.
 */
public class TestCookiePoolService extends BasicTestCase {

	private static final byte[] STATE = "{\"cookies\":[{\"name\":\"sid\",\"value\":\"42\"}]}"
		.getBytes(StandardCharsets.UTF_8);

	private Person _owner;

	private Person _other;

	public static Test suite() {
		// A fresh installation key for this run; no key is kept in the sources.
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		System.setProperty("tl.alias.TL_ENCRYPTION_KEY", Base64.getEncoder().encodeToString(key));
		return PersonManagerSetup.createPersonManagerSetup(ServiceTestSetup.createSetup(
			new TestSuite(TestCookiePoolService.class), CookiePoolService.Module.INSTANCE));
	}

	@Override
	protected void setUp() throws Exception {
		super.setUp();
		_owner = TestPerson.createPerson("owner-" + getName());
		_other = TestPerson.createPerson("other-" + getName());
	}

	/** A private pool is found by its owner only, with its state, which is not stored as it is. */
	public void testSaveAndFindPrivatePool() throws Exception {
		save("login", STATE, false);

		CookiePool pool = service().findSelectablePool("login", _owner).orElseThrow();
		assertTrue(Arrays.equals(STATE, service().decryptState(pool)));
		ByteArrayOutputStream stored = new ByteArrayOutputStream();
		pool.getState().deliverTo(stored);
		assertFalse(Arrays.equals(STATE, stored.toByteArray()));
		assertTrue(service().findSelectablePool("login", _other).isEmpty());
	}

	/** Saving the owner's shared pool as private makes it private. */
	public void testSavingSharedPoolAsPrivateHidesIt() {
		save("team", STATE, true);
		assertSame(_owner, service().findSelectablePool("team", _other).orElseThrow().getOwner());

		save("team", "{}".getBytes(StandardCharsets.UTF_8), false);
		assertTrue(service().findSelectablePool("team", _other).isEmpty());
		assertEquals("{}", new String(service().decryptState(service().findSelectablePool("team", _owner)
			.orElseThrow()), StandardCharsets.UTF_8));
	}

	private void save(String name, byte[] state, boolean shared) {
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
			service().upsertPool(name, state, _owner, shared);
			tx.commit();
		}
	}

	private static CookiePoolService service() {
		return CookiePoolService.getInstance();
	}
}
