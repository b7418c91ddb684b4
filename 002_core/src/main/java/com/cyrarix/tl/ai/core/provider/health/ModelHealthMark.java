package com.cyrarix.tl.ai.core.provider.health;

import java.time.Instant;

/**
 * Marks a model as unavailable until a time.
 *
 * @param turnToken
 *        The turn whose failure set the mark.
 */
public record ModelHealthMark(String reason, Instant until, String turnToken) {
	// Record.
}
