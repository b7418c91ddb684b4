package com.cyrarix.tl.ai.eval;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.tl.ai.core.message.AssistantMessage;
import com.cyrarix.tl.ai.core.message.ContentPart;
import com.cyrarix.tl.ai.core.message.Message;
import com.cyrarix.tl.ai.core.message.TextContent;
import com.cyrarix.tl.ai.core.message.TokenUsage;
import com.cyrarix.tl.ai.core.message.ToolCall;
import com.cyrarix.tl.ai.core.provider.LLMProvider;
import com.cyrarix.tl.ai.core.provider.LLMProviderConfig;
import com.cyrarix.tl.ai.core.provider.ProviderException;
import com.cyrarix.tl.ai.core.provider.ProviderRequest;
import com.cyrarix.tl.ai.core.provider.StreamEvent;
import com.cyrarix.tl.ai.core.provider.StreamHandler;

import java.util.List;

/**
 * The language model of the offline tests: every request is answered by the installed
 * {@link Script}. Configured as the provider {@code scripted} in the test layer.
 */
public class ScriptedProvider implements LLMProvider {

	/**
	 * The answers of the model.
	 */
	@FunctionalInterface
	public interface Script {

		/**
		 * The content of the answer to the request; {@code turn} counts from 0 within one agent's
		 * run (the assistant messages the request already holds).
		 */
		List<ContentPart> reply(ProviderRequest request, int turn) throws ProviderException;
	}

	private static volatile Script _script = (request, turn) -> List.of(new TextContent("No script installed."));

	/**
	 * Makes the script answer all following requests.
	 */
	public static void install(Script script) {
		_script = script;
	}

	@Override
	public void stream(ProviderRequest request, StreamHandler handler) throws ProviderException {
		int turn = 0;
		int size = String.valueOf(request.systemPrompt()).length();
		for (Message message : request.messages()) {
			if (message instanceof AssistantMessage) {
				turn++;
			}
			size += message.toString().length();
		}
		List<ContentPart> content = _script.reply(request, turn);
		handler.onEvent(new StreamEvent.StreamStart());
		boolean calls = false;
		int output = 0;
		for (int index = 0; index < content.size(); index++) {
			ContentPart part = content.get(index);
			if (part instanceof ToolCall call) {
				calls = true;
				output += call.arguments().length();
				handler.onEvent(new StreamEvent.ToolCallStart(index, call.id(), call.name()));
				handler.onEvent(new StreamEvent.ToolCallDelta(index, call.arguments()));
				handler.onEvent(new StreamEvent.ToolCallEnd(index));
			} else if (part instanceof TextContent text) {
				output += text.text().length();
				handler.onEvent(new StreamEvent.TextStart(index));
				handler.onEvent(new StreamEvent.TextDelta(index, text.text()));
				handler.onEvent(new StreamEvent.TextEnd(index));
			}
		}
		// About four characters a token.
		TokenUsage usage = new TokenUsage(Math.max(1, size / 4), Math.max(1, output / 4), 0, 0, 0);
		handler.onEvent(new StreamEvent.MessageComplete("scripted-" + turn, request.model(),
			calls ? "tool_use" : "end_turn", usage, content));
	}

	/**
	 * The provider configuration that builds a {@link ScriptedProvider}.
	 */
	public static class Settings implements LLMProviderConfig {

		private final LLMProviderConfig.Config _config;

		/**
		 * Creates the settings from configuration.
		 */
		public Settings(InstantiationContext context, LLMProviderConfig.Config config) {
			_config = config;
		}

		@Override
		public LLMProvider createProvider() {
			return new ScriptedProvider();
		}

		@Override
		public List<String> discoverModels() {
			return List.of();
		}

		@Override
		public List<String> getConfiguredModels() {
			return _config.getModels();
		}

		@Override
		public String getCatalogProviderId() {
			return _config.getCatalogProviderId();
		}
	}
}
