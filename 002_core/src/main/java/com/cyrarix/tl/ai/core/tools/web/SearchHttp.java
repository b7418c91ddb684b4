/*
 * Puts every request of one engine through a retry loop and a shared pacing schedule. The schedule
 * is two fields guarded by this: the spacing learned from the last policy header and the earliest
 * instant for the next send. Each attempt first reserves a slot in that schedule, sleeps until it,
 * sends, then updates the spacing from the answer. A retryable status then takes its wait for the
 * next attempt from the answer's headers or from an exponential backoff. A wait beyond MAX_WAIT,
 * whether from the schedule or asked by the server, ends the search with an IOException instead of
 * sleeping.
 */
package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.Logger;
import com.cyrarix.tl.ai.core.agent.RunCancellationBinding;

import java.io.IOException;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ThreadLocalRandom;

/**
 * Sends the requests of a search engine, paced by the rate limits the engine announces, and retries
 * them while the engine is rate-limited or temporarily unavailable.
 *
 * <p>
 * The spacing between requests is learned from the {@code X-RateLimit-Policy} header of each
 * answer ({@code <limit>;w=<seconds>}, several windows separated by commas). A retry waits as long
 * as {@code Retry-After} or {@code X-RateLimit-Reset} ask, and backs off exponentially otherwise.
 * A wait longer than {@link #MAX_WAIT} is not taken: the search fails with a message that tells the
 * model what to do.
 * </p>
 */
final class SearchHttp {

	/**
	 * How often a request is retried after its first send.
	 */
	static final int MAX_RETRIES = 3;

	// ═══════════════════════════════════════════════════════════════════════
	// Types
	// ═══════════════════════════════════════════════════════════════════════

	/**
	 * Sleeps away a wait. Separated out so that the pacing can be tested without real waiting.
	 */
	interface Sleeper {

		/** Sleeps on the current thread. */
		Sleeper SYSTEM = duration -> Thread.sleep(duration.toMillis());

		/** Lets the {@code duration} pass. */
		void sleep(Duration duration) throws InterruptedException;

	}

	// ═══════════════════════════════════════════════════════════════════════
	// Implementation
	// ═══════════════════════════════════════════════════════════════════════

	/**
	 * The longest wait that is taken before a request; a longer one makes the search fail.
	 */
	static final Duration MAX_WAIT = Duration.ofSeconds(20);

	/**
	 * Backoff before the first retry when the answer does not say how long to wait; doubled with
	 * each further retry, plus a random part.
	 */
	static final Duration FIRST_BACKOFF = Duration.ofSeconds(1);

	/**
	 * The longest rate-limit window, in seconds, that is used for pacing; longer windows are
	 * ignored.
	 */
	private static final long MAX_PACING_WINDOW_SECONDS = 60;

	/** Name of the search engine, used in messages. */
	private final String _engine;

	private final HttpClient _client;

	/**
	 * Source of the current time for slots, for pacing and for turning a Retry-After date into a
	 * delay.
	 */
	private final java.time.Clock _clock;

	/** For waiting: see {@link Sleeper}. */
	private final Sleeper _sleeper;

	// Pacing state: guarded by this.
	/** The spacing between two requests, as learned from the policy header. */
	private Duration _spacing = Duration.ZERO;

	/** From when on the next request may be sent. */
	private Instant _nextSlot = Instant.MIN;

	SearchHttp(String engine, HttpClient client, Sleeper sleeper, java.time.Clock clock) {
		_engine = engine;
		_client = client;
		_sleeper = sleeper;
		_clock = clock;
	}

	/**
	 * Sends the {@code request}, paced and retried.
	 *
	 * <p>
	 * On 429, 502, 503 and 504 the request is retried up to {@link #MAX_RETRIES} times. If a wait
	 * longer than {@link #MAX_WAIT} would be needed, or the retries are used up, an
	 * {@link IOException} explains the situation.
	 * </p>
	 */
	HttpResponse<String> send(HttpRequest request) throws IOException, InterruptedException {
		// The first send has no extra wait; each later attempt carries the wait computed from the
		// previous answer.
		Duration wait = Duration.ZERO;
		// attempt counts sends from 0, so at most MAX_RETRIES + 1 sends happen. With 503 and no
		// wait headers the waits are about 1, 2 and 4 seconds, and the fourth failure throws.
		for (int attempt = 0;; attempt++) {
			Instant now = _clock.instant();
			Instant slot = reserveSlot(now, wait);
			Duration untilSlot = Duration.between(now, slot);
			// A queue of waiting requests longer than MAX_WAIT fails at once, without sleeping.
			if (untilSlot.compareTo(MAX_WAIT) > 0) {
				throw new IOException(_engine + " search is rate-limited: the searches already"
					+ " waiting take the next " + untilSlot.toSeconds() + " seconds. Search less"
					+ " often, or wait before you search again.");
			}
			if (!untilSlot.isZero() && !untilSlot.isNegative()) {
				try {
					// sneakyThrow passes the sleeper's checked InterruptedException out of the
					// lambda, so the catch below sees it.
					RunCancellationBinding.whileBlocked(() -> {
						try {
							_sleeper.sleep(untilSlot);
							return null;
						} catch (Throwable ex) {
							throw sneakyThrow(ex);
						}
					});
				} catch (InterruptedException | CancellationException ex) {
					// Give the slot back so that later searches need not wait for it.
					releaseSlot(slot);
					throw ex;
				}
			}
			// The send is wrapped the same way, so IOException and InterruptedException from the
			// client leave send unchanged.
			HttpResponse<String> response = RunCancellationBinding.whileBlocked(() -> {
				try {
					return _client.send(request, HttpResponse.BodyHandlers.ofString());
				} catch (Throwable ex) {
					throw sneakyThrow(ex);
				}
			});
			// Pacing is learned from every answer, errors included, before the status is looked
			// at.
			learnPace(response);
			int status = response.statusCode();
			// Any other status, including 4xx and other 5xx, goes back to the caller, which must
			// check it.
			if (!retryable(status)) {
				return response;
			}

			// This wait only sets the earliest time at the next reserveSlot; a later slot already
			// in the schedule still wins.
			wait = waitBefore(response, attempt);
			if (wait.compareTo(MAX_WAIT) > 0) {
				throw new IOException(_engine + " search is " + reason(status) + " (HTTP " + status
					+ ") and asks to wait " + wait.toSeconds() + " seconds before the next request."
					+ " Do not search again in this run.");
			}
			// This runs after the wait check, so a too-long wait is reported even on the last
			// attempt.
			if (attempt >= MAX_RETRIES) {
				throw new IOException(_engine + " search is " + reason(status) + " (HTTP " + status
					+ ") and still was after " + MAX_RETRIES + " retries. Wait before you search again.");
			}
			Logger.info(_engine + " search answered HTTP " + status + "; retrying in at least "
				+ wait.toMillis() + " ms (retry " + (attempt + 1) + " of " + MAX_RETRIES + ").",
				SearchHttp.class);
		}
	}

	/**
	 * Reserves the time at which a request may be sent: not before {@code now + wait} and not
	 * before the next free slot. The slot after it is only moved on if the reserved slot lies
	 * within {@link #MAX_WAIT}, since otherwise the request is not sent.
	 */
	private Instant reserveSlot(Instant now, Duration wait) {
		// Example: spacing 2 s, next free slot now + 1 s and wait 0 give slot now + 1 s and move
		// the next free slot to now + 3 s; with wait 5 s the slot is now + 5 s instead.
		synchronized (this) {
			Instant earliest = now.plus(wait);
			Instant slot = earliest.isAfter(_nextSlot) ? earliest : _nextSlot;
			// A request beyond MAX_WAIT fails and must not delay the others.
			if (Duration.between(now, slot).compareTo(MAX_WAIT) <= 0) {
				_nextSlot = slot.plus(_spacing);
			}
			return slot;
		}
	}

	/** Gives a reserved slot back, if no other request has reserved one since. */
	private void releaseSlot(Instant slot) {
		synchronized (this) {
			// This holds only if no later reservation has moved the schedule and the spacing has
			// not changed since; otherwise the slot is kept.
			if (_nextSlot.equals(slot.plus(_spacing))) {
				_nextSlot = slot;
			}
		}
	}

	/**
	 * Learns the spacing between requests from the {@code x-ratelimit-policy} header.
	 *
	 * <p>
	 * With several windows, the one that asks for the largest spacing wins. Windows longer than
	 * {@link #MAX_PACING_WINDOW_SECONDS} are not used for pacing.
	 * </p>
	 */
	private void learnPace(HttpResponse<?> response) {
		// Without the header, the spacing learned before stays as it was.
		Optional<String> policy = response.headers().firstValue("x-ratelimit-policy");
		if (policy.isEmpty()) {
			return;
		}
		// Starts at zero, so a header without a usable window resets the spacing to zero.
		Duration spacing = Duration.ZERO;
		for (String window : policy.get().split(",")) {
			// A window is "<limit>;w=<seconds>", possibly with further parameters.
			String[] parts = window.split(";");
			try {
				// A blank or non-numeric limit throws and drops only this window.
				long limit = Long.parseLong(parts[0].strip());
				// Stays -1 if no w parameter is given, which fails the check below.
				long seconds = -1;
				for (int i = 1; i < parts.length; i++) {
					String parameter = parts[i].strip();
					if (parameter.startsWith("w=")) {
						seconds = Long.parseLong(parameter.substring(2).strip());
					}
				}
				// Example: "100;w=60" gives 60 s × 11 / 1000 = 660 ms and "10;w=1" gives 110 ms,
				// so together the 660 ms win; "1000;w=3600" is skipped as too long a window.
				if (limit > 0 && seconds > 0 && seconds <= MAX_PACING_WINDOW_SECONDS) {
					// Window divided by limit, plus ten percent as a safety margin.
					Duration interval = Duration.ofSeconds(seconds).multipliedBy(11).dividedBy(10 * limit);
					if (interval.compareTo(spacing) > 0) {
						spacing = interval;
					}
				}
			} catch (NumberFormatException ex) {
				// Ignore a window that is not understood.
			}
		}
		synchronized (this) {
			_spacing = spacing;
			// Measured from when the answer arrived; the schedule is only ever moved later here,
			// never earlier.
			Instant next = _clock.instant().plus(spacing);
			if (next.isAfter(_nextSlot)) {
				_nextSlot = next;
			}
		}
	}

	/**
	 * Only these four statuses are retried; others such as 500 are returned to the caller.
	 */
	private static boolean retryable(int status) {
		return status == 429 || status == 502 || status == 503 || status == 504;
	}

	/** Describes the reason for a retryable status. */
	private static String reason(int status) {
		return status == 429 ? "rate-limited" : "temporarily unavailable";
	}

	/**
	 * Retry-After wins over the rate-limit headers; the exponential backoff applies only when
	 * neither gives a value.
	 */
	Duration waitBefore(HttpResponse<?> response, int attempt) {
		Optional<Duration> asked = retryAfter(response.headers().firstValue("retry-after"));
		if (asked.isEmpty()) {
			asked = rateLimitReset(response.headers().firstValue("x-ratelimit-reset"),
				response.headers().firstValue("x-ratelimit-remaining"));
		}
		// Random jitter, so that concurrent requests do not retry in lockstep.
		long jitter = ThreadLocalRandom.current().nextLong(250);
		if (asked.isPresent()) {
			return asked.get().plusMillis(jitter);
		}
		// Example: attempts 0, 1 and 2 give 1, 2 and 4 s plus up to 249 ms of jitter; with the
		// exponent capped at 10, the factor never exceeds 1024.
		return FIRST_BACKOFF.multipliedBy(1L << Math.min(attempt, 10)).plusMillis(jitter);
	}

	/**
	 * The delay in {@code Retry-After}: in seconds or as an HTTP date. A past date means
	 * "immediately".
	 */
	private Optional<Duration> retryAfter(Optional<String> header) {
		if (header.isEmpty() || header.get().isBlank()) {
			return Optional.empty();
		}
		String value = header.get().strip();
		try {
			// Example: "120" gives 120 s and "-5" gives zero; text that is not a number is tried
			// as an HTTP date next.
			return Optional.of(Duration.ofSeconds(Math.max(0, Long.parseLong(value))));
		} catch (NumberFormatException notSeconds) {
			try {
				ZonedDateTime at = ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME);
				Duration until = Duration.between(_clock.instant(), at.toInstant());
				return Optional.of(until.isNegative() ? Duration.ZERO : until);
			} catch (DateTimeParseException notADate) {
				// An unreadable value counts as absent, so waitBefore falls back to the rate-limit
				// headers.
				return Optional.empty();
			}
		}
	}

	/**
	 * The wait from {@code x-ratelimit-reset}: the longest reset among the windows that
	 * {@code x-ratelimit-remaining} reports as exhausted.
	 */
	private static Optional<Duration> rateLimitReset(Optional<String> resets, Optional<String> remaining) {
		if (resets.isEmpty()) {
			return Optional.empty();
		}
		long[] reset = numbers(resets.get());
		if (reset.length == 0) {
			return Optional.empty();
		}
		// Without a remaining header, left is empty, the loop runs zero times and the first reset
		// is used.
		long[] left = remaining.map(SearchHttp::numbers).orElse(new long[0]);
		long wait = -1;
		// Windows are paired by position, and entries beyond the shorter list are ignored.
		// Example: resets "30,3600" with remaining "5,0" give 3600 s, which exceeds MAX_WAIT and
		// makes send fail.
		for (int i = 0; i < reset.length && i < left.length; i++) {
			if (left[i] <= 0) {
				wait = Math.max(wait, reset[i]);
			}
		}
		// If no window is reported as exhausted, the first reset is used.
		return Optional.of(Duration.ofSeconds(Math.max(0, wait < 0 ? reset[0] : wait)));
	}

	/**
	 * One non-numeric entry discards the whole list, so a partly readable header counts as no
	 * header.
	 */
	private static long[] numbers(String header) {
		String[] parts = header.split(",");
		long[] values = new long[parts.length];
		try {
			for (int i = 0; i < parts.length; i++) {
				values[i] = Long.parseLong(parts[i].strip());
			}
		} catch (NumberFormatException ex) {
			// Not a list of numbers.
			return new long[0];
		}
		return values;
	}

	/**
	 * Throws the given exception without declaring it, so that it passes through a lambda.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The unchecked cast is erased, so the original throwable is thrown unchanged; the
		// RuntimeException return type lets callers write throw sneakyThrow(ex) and satisfy the
		// compiler.
		throw (T) thrown;
	}

}
