package com.cyrarix.tl.ai.core.limits;

import com.cyrarix.tl.ai.core.agent.ToolContext;
import com.cyrarix.tl.ai.core.agent.TransactionScope;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.tool.api.CancellationToken;
import com.cyrarix.tl.ai.tool.api.ProgressReporter;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import test.com.top_logic.basic.ModuleTestSetup;

/**
 * Tests the running balance.
 */
public class TestTokenAllowance extends TestCase {

	/**
	 * The module setup is needed because contexts and allowances are built inside the running
	 * module; a plain suite would fail before any test runs.
	 */
	public static Test suite() {
		return ModuleTestSetup.setupModule(new TestSuite(TestTokenAllowance.class));
	}

	/** The default of every context is "no limit". */
	public void testAContextIsUnlimitedByDefault() {
		// Same instance, not just an equal one: callers may compare against UNLIMITED by identity.
		assertSame(TokenAllowance.UNLIMITED, ToolContext.unrestricted().tokenAllowance());

		assertFalse(TokenAllowance.UNLIMITED.isLimited());
		assertFalse(TokenAllowance.UNLIMITED.exhausted());
	}

	/** Recording against the unlimited balance must neither fail nor change anything. */
	public void testUnlimitedStaysUnlimited() {
		// A million tokens recorded against the shared unlimited instance must not leave a balance
		// behind, or the next test reading it would see it.
		TokenAllowance.UNLIMITED.record(new TokenUsage(1_000_000, 0, 0, 0, 0));

		assertEquals(0, TokenAllowance.UNLIMITED.spent());
		assertFalse(TokenAllowance.UNLIMITED.exhausted());
	}

	/** Every component of a usage counts against the allowance, not just the fresh input. */
	public void testEveryComponentOfTheUsageCounts() {
		TokenAllowance allowance = TokenAllowance.of(1000);

		// 10 + 20 + 30 + 40 + 50 = 150, so summing only the first component would give 10 and hide
		// the cache traffic.
		allowance.record(new TokenUsage(10, 20, 30, 40, 50));

		assertEquals("10 input + 20 output + 30 thinking + 40 cache read + 50 cache write.", 150,
			allowance.spent());
		assertFalse(allowance.exhausted());
	}

	/**
	 * The balance is exhausted exactly when the accumulated spending has reached the headroom.
	 * Not before - one token of headroom left is still headroom -, not after.
	 */
	public void testExhaustedAtTheHeadroom() {
		TokenAllowance allowance = TokenAllowance.of(100);

		// 99 of 100 leaves one token, which still counts as headroom.
		allowance.record(new TokenUsage(99, 0, 0, 0, 0));
		assertFalse(allowance.exhausted());

		// The 100th token makes spent equal to the headroom, and equality already counts as
		// exhausted.
		allowance.record(new TokenUsage(1, 0, 0, 0, 0));
		assertTrue(allowance.exhausted());
	}

	/**
	 * A headroom of 0 or less is a limit that is exhausted from the start.
	 */
	public void testNoHeadroomIsExhaustedFromTheStart() {
		assertTrue(TokenAllowance.of(0).exhausted());

		// A negative headroom must not be read as the unlimited marker, so it counts as limited
		// and already exhausted.
		assertTrue("A negative remainder is not unlimited.", TokenAllowance.of(-5).exhausted());
		assertTrue(TokenAllowance.of(-5).isLimited());
	}

	/** A missing usage counts as 0. */
	public void testNullUsageCountsAsNothing() {
		TokenAllowance allowance = TokenAllowance.of(10);

		// Recording null must neither throw nor add anything.
		allowance.record(null);

		assertEquals(0, allowance.spent());
	}

	/**
	 * A delegate's spending is the delegate's spending: the whole tree stops together once the
	 * shared balance ran out, whichever node spent it.
	 * <p>
	 * This is the actual working: a delegate has a fresh {@link ToolContext}, only the shared
	 * balance instance enforces anything across contexts.
	 * </p>
	 */
	public void testADelegateSharesTheParentsAllowance() {
		TokenAllowance allowance = TokenAllowance.of(100);
		ToolContext parent = ToolContext.unrestricted().withTokenAllowance(allowance);

		// Each delegation yields a new context; only the allowance instance is handed down, so two
		// levels are checked.
		ToolContext delegate = parent.forDelegation(TransactionScope.NOOP);
		ToolContext grandchild = delegate.forDelegation(TransactionScope.NOOP);

		assertSame(allowance, delegate.tokenAllowance());
		assertSame(allowance, grandchild.tokenAllowance());

		// 60 by the delegate plus 40 by the grandchild reach the 100 set on the parent.
		delegate.tokenAllowance().record(new TokenUsage(60, 0, 0, 0, 0));
		grandchild.tokenAllowance().record(new TokenUsage(40, 0, 0, 0, 0));

		// The parent itself recorded nothing, so exhaustion can only come from the shared
		// instance.
		assertTrue("What the children spent is what the parent has left.", parent.tokenAllowance().exhausted());
	}

	/** Detached children report to the same allowance: an async delegate counts as well. */
	public void testADetachedSubagentSharesTheParentsAllowance() {
		TokenAllowance allowance = TokenAllowance.of(100);
		ToolContext parent = ToolContext.unrestricted().withTokenAllowance(allowance);

		// A detached subagent gets its own cancellation token yet still the same allowance.
		ToolContext child = parent.forDetachedSubagent(TransactionScope.NOOP, new CancellationToken());

		assertSame(allowance, child.tokenAllowance());
	}

	/** The copy-with methods must carry the allowance along. */
	public void testTheCopiesCarryIt() {
		TokenAllowance allowance = TokenAllowance.of(100);
		ToolContext base = ToolContext.unrestricted().withTokenAllowance(allowance);

		// Each copy-with method builds a new context and must pass the allowance on, or a copy
		// would silently fall back to unlimited.
		assertSame(allowance, base.withModel("some-model").tokenAllowance());
		assertSame(allowance, base.withToolCallId("call-1").tokenAllowance());
		assertSame(allowance, base.withProgressReporter(ProgressReporter.NOOP)
			.tokenAllowance());
	}

}
