package com.cyrarix.tl.ai.core.provider.chatcompletions;

/**
 * The request field that limits the output tokens, which differs between Chat Completions
 * servers.
 */
public enum TokenLimitParam {

	/** {@code max_tokens}. */
	MAX_TOKENS("max_tokens"),

	/** {@code max_completion_tokens}. */
	MAX_COMPLETION_TOKENS("max_completion_tokens");

	private final String _field;

	TokenLimitParam(String field) {
		_field = field;
	}

	/**
	 * The name of the request field.
	 */
	public String field() {
		return _field;
	}
}
