package com.cyrarix.tl.ai.core.provider.health;

import com.cyrarix.tl.ai.core.provider.ProviderException;

import java.time.Clock;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tracks which models failed recently, so that runs pass over them for a while.
 */
public class ModelAvailability {

	private static final Duration OVERLOAD_WAIT = Duration.ofSeconds(60);

	private final Duration _rateLimitWait;

	private final Clock _clock;

	private final Map<String, ModelHealthMark> _marks = new ConcurrentHashMap<>();

	/**
	 * Creates a {@link ModelAvailability}.
	 *
	 * @param failover
	 *        The failover settings, or {@code null} for the defaults.
	 */
	public ModelAvailability(FailoverConfig failover, Clock clock) {
		_rateLimitWait = Duration.ofSeconds(failover == null ? 180 : failover.getRateLimitWaitSeconds());
		_clock = clock;
	}

	/**
	 * The token that identifies one turn of one run.
	 */
	public static String turnToken(String runId, int turn) {
		return runId + "#" + turn;
	}

	/**
	 * Why a failure of the given kind marks the model unavailable, or {@code null} if it does
	 * not, as another model would fail the same way.
	 */
	public static String causeOf(ProviderException.Kind kind) {
		switch (kind) {
			case RATE_LIMITED:
				return "rate limited";
			case OVERLOADED:
				return "overloaded";
			case AUTHENTICATION:
				return "access refused";
			default:
				return null;
		}
	}

	/**
	 * Whether the model may be asked in the given turn: it is not marked, or its mark has
	 * expired.
	 */
	public boolean claim(String model, String turnToken) {
		return mark(model) == null;
	}

	/**
	 * The mark of the model, or {@code null} if it is available.
	 */
	public ModelHealthMark mark(String model) {
		ModelHealthMark mark = _marks.get(model);
		if (mark != null && !_clock.instant().isBefore(mark.until())) {
			_marks.remove(model, mark);
			return null;
		}
		return mark;
	}

	/**
	 * Marks the model unavailable after a failure; a failure that has no
	 * {@link #causeOf(ProviderException.Kind) cause}, or a second one in the same turn, changes
	 * nothing.
	 */
	public void reportFailure(String model, ProviderException.Kind kind, String message, String turnToken) {
		String cause = causeOf(kind);
		if (cause == null) {
			return;
		}
		ModelHealthMark current = mark(model);
		if (current != null && current.turnToken().equals(turnToken)) {
			return;
		}
		Duration wait = kind == ProviderException.Kind.RATE_LIMITED ? _rateLimitWait : OVERLOAD_WAIT;
		String reason = message == null || message.isBlank() ? cause : cause + ": " + message;
		_marks.put(model, new ModelHealthMark(reason, _clock.instant().plus(wait), turnToken));
	}
}
