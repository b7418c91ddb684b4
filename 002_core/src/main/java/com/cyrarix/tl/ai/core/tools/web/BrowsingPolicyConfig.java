package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.ExternallyNamed;
import com.cyrarix.basic.config.NamedConfigMandatory;
import com.cyrarix.basic.config.annotation.DefaultContainer;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Key;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.config.annotation.defaults.FormattedDefault;
import com.cyrarix.layout.form.values.edit.annotation.Options;
import com.cyrarix.tl.ai.core.security.AllSecurityRoles;

import java.util.List;
import java.util.Map;

/**
 * Configuration of which web origins a conversation may reach, per {@link Policy}, and which
 * policy each role uses.
 */
public interface BrowsingPolicyConfig extends ConfigurationItem {

	/** Configuration name for {@link #getDefault()}. */
	String DEFAULT = "default";

	/** Configuration name for {@link #getPolicies()}. */
	String POLICIES = "policies";

	/** Configuration name for {@link #getRoles()}. */
	String ROLES = "roles";

	/**
	 * The name of the default policy.
	 */
	@Name(DEFAULT)
	@Nullable
	String getDefault();

	/**
	 * @see #getDefault()
	 */
	void setDefault(String newValue);

	/**
	 * The available browsing policies by name.
	 */
	@Name(POLICIES)
	@Key("name")
	@EntryTag("policy")
	Map<String, Policy> getPolicies();

	/**
	 * The policy assigned to each role, by role name.
	 */
	@Name(ROLES)
	@Key("name")
	@EntryTag("role")
	Map<String, RolePolicy> getRoles();

	/**
	 * Access to a host.
	 */
	enum Access implements ExternallyNamed {
		/** Access is allowed. */
		ALLOW("allow"),
		/** Access is denied. */
		DENY("deny");

		private final String _externalName;

		private Access(String externalName) {
			this._externalName = externalName;
		}

		/**
		 * The external name is the value written in the configuration, for example "as-access".
		 */
		@Override
		public String getExternalName() {
			return _externalName;
		}
	}

	/**
	 * A policy named by {@link Policy#getName()} and consisting of a list of {@link OriginRule}s
	 * which can be assigned to roles in {@link BrowsingPolicyConfig#getRoles()}
	 */
	interface Policy extends NamedConfigMandatory {

		/** Configuration name of {@link #getAccess()}. */
		String ACCESS = "access";

		/** Configuration name of {@link #getDownloads()}. */
		String DOWNLOADS = "downloads";

		/** Configuration name of {@link #getOrigins()}. */
		String ORIGINS = "origins";

		/**
		 * The name is the key of getPolicies() and is what RolePolicy.getPolicy() refers to.
		 */
		@Override
		String getName();

		/**
		 * The access to hosts that no origin rule matches.
		 */
		@Name(ACCESS)
		@FormattedDefault("allow")
		Access getAccess();

		/**
		 * @see #getAccess()
		 */
		void setAccess(Access access);

		/**
		 * Whether downloads are allowed from hosts that no origin rule matches;
		 * {@link DownloadAccess#AS_ACCESS} follows {@link #getAccess()}.
		 */
		@Name(DOWNLOADS)
		DownloadAccess getDownloads();

		/**
		 * @see #getDownloads()
		 */
		void setDownloads(DownloadAccess downloads);

		/**
		 * The rules per host. A pattern {@code *.example.com} matches the subdomains of
		 * {@code example.com}.
		 */
		@Name(ORIGINS)
		@EntryTag("origin")
		@DefaultContainer
		List<OriginRule> getOrigins();

	}

	/**
	 * A rule to determine access to the Host {@link #getHost()}.
	 */
	interface OriginRule extends ConfigurationItem {

		/** Configuration name of {@link #getHost()}. */
		String HOST = "host";

		/** Configuration name of {@link #getAccess()}. */
		String ACCESS = "access";

		/** Configuration name of {@link #getDownloads()}. */
		String DOWNLOADS = "downloads";

		/** The host, without protocol prefix. */
		@Name(HOST)
		@Mandatory
		String getHost();

		/**
		 * @see #getHost()
		 */
		void setHost(String host);

		/**
		 * Whether the host may be accessed.
		 */
		@Name(ACCESS)
		@FormattedDefault("allow")
		Access getAccess();

		/**
		 * @see #getAccess()
		 */
		void setAccess(Access access);

		/**
		 * Whether downloads from the host are allowed; {@link DownloadAccess#AS_ACCESS} follows
		 * {@link #getAccess()}.
		 */
		@Name(DOWNLOADS)
		DownloadAccess getDownloads();

		/**
		 * @see #getDownloads()
		 */
		void setDownloads(DownloadAccess downloads);

	}

	/**
	 * Downloading from some host can be made more accessible or restrictive than visiting it.
	 */
	enum DownloadAccess implements ExternallyNamed {
		/** The same rights as the access of the rule or policy. */
		AS_ACCESS("as-access"),
		/** Downloading is allowed. */
		ALLOW("allow"),
		/** Downloading is denied. */
		DENY("deny");

		private final String _externalName;

		private DownloadAccess(String externalName) {
			this._externalName = externalName;
		}

		@Override
		public String getExternalName() {
			return _externalName;
		}
	}

	/**
	 * The policy a role has.
	 */
	interface RolePolicy extends NamedConfigMandatory {

		/** Configuration name of {@link #getPolicy()}. */
		String POLICY = "policy";

		/** The internal name of a security role. */
		@Override
		@Options(fun = AllSecurityRoles.class)
		String getName();

		/** The policy name assigned to {@link #getName()} (the role). */
		@Name(POLICY)
		@Mandatory
		String getPolicy();

		/**
		 * @see #getPolicy()
		 */
		void setPolicy(String policy);

	}

}
