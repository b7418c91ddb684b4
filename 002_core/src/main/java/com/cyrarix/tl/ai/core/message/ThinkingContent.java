package com.cyrarix.tl.ai.core.message;

/**
 * The reasoning of a model.
 *
 * @param continuityToken
 *        The provider's token (signature, encrypted content) with which the reasoning may be
 *        sent back to it, or {@code null}.
 * @param provider
 *        The provider that produced the reasoning, or {@code null}.
 */
public record ThinkingContent(String text, String continuityToken, String provider) implements ContentPart {
	// Record.
}
