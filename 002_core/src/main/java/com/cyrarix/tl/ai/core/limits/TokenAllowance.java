package com.cyrarix.tl.ai.core.limits;

import com.cyrarix.tl.ai.core.message.TokenUsage;

import java.util.concurrent.atomic.AtomicLong;

/**
 * The tokens a run and all runs it delegates to may still spend together.
 *
 * <p>
 * One instance is shared by every context of a run tree, so whatever node spends the tokens, the
 * whole tree stops once the balance has run out.
 * </p>
 */
public final class TokenAllowance {

	/** No limit: never exhausted, records nothing. */
	public static final TokenAllowance UNLIMITED = new TokenAllowance(Long.MAX_VALUE, false);

	private final long _headroom;

	private final boolean _limited;

	private final AtomicLong _spent = new AtomicLong();

	private TokenAllowance(long headroom, boolean limited) {
		_headroom = headroom;
		_limited = limited;
	}

	/**
	 * An allowance of the given number of tokens; 0 or less is exhausted from the start.
	 */
	public static TokenAllowance of(long headroom) {
		return new TokenAllowance(headroom, true);
	}

	/**
	 * Whether this allowance limits anything.
	 */
	public boolean isLimited() {
		return _limited;
	}

	/**
	 * Counts all tokens of the given usage against the allowance; {@code null} counts as nothing.
	 */
	public void record(TokenUsage usage) {
		if (!_limited || usage == null) {
			return;
		}
		_spent.addAndGet((long) usage.inputTokens() + usage.outputTokens() + usage.thinkingTokens()
			+ usage.cacheReadTokens() + usage.cacheWriteTokens());
	}

	/**
	 * The tokens recorded so far.
	 */
	public long spent() {
		return _spent.get();
	}

	/**
	 * Whether the spent tokens have reached the headroom.
	 */
	public boolean exhausted() {
		return _limited && _spent.get() >= _headroom;
	}

}
