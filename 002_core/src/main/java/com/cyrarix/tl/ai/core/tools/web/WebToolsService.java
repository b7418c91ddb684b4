package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.PolymorphicConfiguration;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.FormattedDefault;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tool.boundsec.wrap.BoundedRole;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The settings of the web tools: the limits of webFetch, which runs {@link UrlProvenance}
 * restricts, the {@link BrowsingPolicy browsing policies} per role and the search engine behind
 * webSearch.
 */
public class WebToolsService extends ConfiguredManagedClass<WebToolsService.Config<?>> {

	/** Configuration of the {@link WebToolsService}. */
	public interface Config<I extends WebToolsService> extends ConfiguredManagedClass.Config<I>, BrowsingPolicyConfig {

		/** Configuration name of {@link #getFetchTimeoutSeconds()}. */
		String FETCH_TIMEOUT_SECONDS = "fetch-timeout-seconds";

		/** Configuration name of {@link #getFetchMaxBytes()}. */
		String FETCH_MAX_BYTES = "fetch-max-bytes";

		/** Configuration name of {@link #getFetchMaxChars()}. */
		String FETCH_MAX_CHARS = "fetch-max-chars";

		/** Configuration name of {@link #getUrlProvenance()}. */
		String URL_PROVENANCE = "url-provenance";

		/** Configuration name of {@link #getSearchEngine()}. */
		String SEARCH_ENGINE = "search-engine";

		/** Configuration name of {@link #getLocalHosts()}. */
		String LOCAL_HOSTS = "local-hosts";

		/** The time a fetch may take, in seconds. */
		@Name(FETCH_TIMEOUT_SECONDS)
		@IntDefault(30)
		int getFetchTimeoutSeconds();

		/** The most bytes a fetch downloads. */
		@Name(FETCH_MAX_BYTES)
		@IntDefault(WebFetchTool.DEFAULT_MAX_BYTES)
		int getFetchMaxBytes();

		/** The most characters one webFetch answer gives. */
		@Name(FETCH_MAX_CHARS)
		@IntDefault(WebFetchTool.DEFAULT_MAX_CHARS)
		int getFetchMaxChars();

		/** The runs that may open only the web addresses they were given. */
		@Name(URL_PROVENANCE)
		@FormattedDefault("SUBAGENTS")
		UrlProvenanceScope getUrlProvenance();

		/** The engine webSearch asks, or <code>null</code> when web search is not offered. */
		@Name(SEARCH_ENGINE)
		@Nullable
		PolymorphicConfiguration<? extends WebSearchEngine> getSearchEngine();

		/**
		 * The hosts that webFetch and the browser may reach although they resolve to this machine or
		 * the local network; by default none.
		 */
		@Name(LOCAL_HOSTS)
		@Format(CommaSeparatedStrings.class)
		List<String> getLocalHosts();

	}

	/**
	 * Type-safe module reference.
	 */
	public static final class Module extends TypedRuntimeModule<WebToolsService> {

		/** Singleton Module instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<WebToolsService> getImplementation() {
			return WebToolsService.class;
		}
	}

	private final WebSearchEngine _searchEngine;

	/**
	 * Creates a {@link WebToolsService} from the given configuration.
	 */
	public WebToolsService(InstantiationContext context, Config<?> config) {
		super(context, config);
		_searchEngine = context.getInstance(config.getSearchEngine());
	}

	/**
	 * The running service, or <code>null</code> when it is not active.
	 */
	public static WebToolsService getInstance() {
		return Module.INSTANCE.isActive() ? Module.INSTANCE.getImplementationInstance() : null;
	}

	/** See {@link Config#getFetchTimeoutSeconds()}. */
	public int getFetchTimeoutSeconds() {
		return getConfig().getFetchTimeoutSeconds();
	}

	/** See {@link Config#getFetchMaxBytes()}. */
	public int getFetchMaxBytes() {
		return getConfig().getFetchMaxBytes();
	}

	/** See {@link Config#getFetchMaxChars()}. */
	public int getFetchMaxChars() {
		return getConfig().getFetchMaxChars();
	}

	/** See {@link Config#getUrlProvenance()}. */
	public UrlProvenanceScope getUrlProvenance() {
		return getConfig().getUrlProvenance();
	}

	/** The configured search engine, or <code>null</code> if there is none. */
	public WebSearchEngine getSearchEngine() {
		return _searchEngine;
	}

	/**
	 * Whether the web tools may reach the given normalized host although it resolves to this
	 * machine or the local network: it is one of the configured {@link Config#getLocalHosts() local
	 * hosts}.
	 */
	static boolean isLocalHost(String host) {
		WebToolsService service = getInstance();
		if (service != null) {
			for (String local : service.getConfig().getLocalHosts()) {
				if (host.equals(UrlSafety.normalizeHost(local))) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The browsing policy of the account the current run acts for.
	 */
	public static BrowsingPolicy currentPolicy() {
		return policyFor(BrowsingPolicies.currentAccountQuietly());
	}

	/**
	 * The browsing policy of the given person: every policy that one of the person's roles is
	 * assigned to must allow a request; a person with no such role gets the default policy; without
	 * a service, a person or configured policies, browsing is unrestricted.
	 */
	public static BrowsingPolicy policyFor(Person person) {
		WebToolsService service = getInstance();
		if (service == null) {
			return BrowsingPolicy.unrestricted();
		}
		Config<?> config = service.getConfig();
		List<BrowsingPolicy> policies = new ArrayList<>();
		if (person != null) {
			Set<String> roles = new HashSet<>();
			for (BoundedRole role : BoundedRole.getRoles(person)) {
				roles.add(role.getName());
			}
			for (BrowsingPolicyConfig.RolePolicy role : config.getRoles().values()) {
				BrowsingPolicyConfig.Policy policy = config.getPolicies().get(role.getPolicy());
				if (roles.contains(role.getName()) && policy != null) {
					policies.add(BrowsingPolicy.of(policy));
				}
			}
		}
		if (policies.isEmpty()) {
			String name = config.getDefault();
			BrowsingPolicyConfig.Policy policy = name == null ? null : config.getPolicies().get(name);
			return policy == null ? BrowsingPolicy.unrestricted() : BrowsingPolicy.of(policy);
		}
		return BrowsingPolicy.all(policies);
	}

}
