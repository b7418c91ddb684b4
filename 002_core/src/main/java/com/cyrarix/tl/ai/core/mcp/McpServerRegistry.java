package com.cyrarix.tl.ai.core.mcp;

import com.cyrarix.basic.CalledByReflection;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Label;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.tl.ai.tool.api.Tool;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The MCP servers whose tools agents may use: connected at start, their tools listed once.
 */
@Label("MCP servers")
@ServiceDependencies({})
public class McpServerRegistry extends ConfiguredManagedClass<McpServerRegistry.Config<?>> {

	private static volatile McpServerRegistry _instance;

	private final Map<String, List<Tool>> _tools = new LinkedHashMap<>();

	/**
	 * Creates a {@link McpServerRegistry} from its configuration.
	 */
	@CalledByReflection
	public McpServerRegistry(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	/**
	 * The started registry, {@code null} when it is not started.
	 */
	public static McpServerRegistry getInstance() {
		return _instance;
	}

	@Override
	protected void startUp() {
		super.startUp();
		for (ServerConfig server : getConfig().getServers().values()) {
			try {
				McpClient client = new McpClient(server.getName(), server.getUrl());
				client.initialize();
				_tools.put(server.getName(), List.copyOf(client.listTools()));
			} catch (Exception ex) {
				Logger.warn("MCP server '" + server.getName() + "' at " + server.getUrl()
					+ " is not available; its tools are not offered: " + ex.getMessage(), McpServerRegistry.class);
			}
		}
		_instance = this;
	}

	@Override
	protected void shutDown() {
		_instance = null;
		_tools.clear();
		super.shutDown();
	}

	/**
	 * The names of all configured servers, reachable or not.
	 */
	public List<String> getConfiguredServerNames() {
		return new ArrayList<>(getConfig().getServers().keySet());
	}

	/**
	 * The names of the servers that were reached at start.
	 */
	public List<String> getServerNames() {
		return new ArrayList<>(_tools.keySet());
	}

	/**
	 * The tools of the given server; empty for a server that was not reached.
	 */
	public List<Tool> getTools(String serverName) {
		return _tools.getOrDefault(serverName, List.of());
	}

	/**
	 * Configuration of the {@link McpServerRegistry}.
	 */
	public interface Config<I extends McpServerRegistry> extends ConfiguredManagedClass.Config<I> {

		/**
		 * The servers by name.
		 */
		@Name("servers")
		@Key("name")
		@EntryTag("server")
		Map<String, ServerConfig> getServers();

	}

	/**
	 * An MCP server reached over HTTP.
	 */
	public interface ServerConfig extends NamedConfigMandatory {

		/**
		 * The address of the server's MCP end point.
		 */
		@Name("url")
		@Mandatory
		String getUrl();

	}

	/**
	 * The runtime module of the {@link McpServerRegistry}.
	 */
	public static final class Module extends TypedRuntimeModule<McpServerRegistry> {

		/** The only instance. */
		public static final Module INSTANCE = new Module();

		private Module() {
			// Singleton.
		}

		@Override
		public Class<McpServerRegistry> getImplementation() {
			return McpServerRegistry.class;
		}

	}

}
