package com.cyrarix.tl.ai.core.provider;

/**
 * A language model, reached over one wire protocol.
 */
public interface LLMProvider {

	/**
	 * Sends the request and reports the answer to the handler as it streams in.
	 *
	 * <p>
	 * The stream ends with exactly one {@link StreamEvent.MessageComplete} or
	 * {@link StreamEvent.Error}.
	 * </p>
	 *
	 * @throws ProviderException
	 *         if the request fails before or instead of a stream.
	 */
	void stream(ProviderRequest request, StreamHandler handler) throws ProviderException;
}
