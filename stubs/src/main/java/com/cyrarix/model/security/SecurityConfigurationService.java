/*
 * Stand-in for the host framework's security configuration: roles with their members and the
 * operations they may perform on model classes.
 */
package com.cyrarix.model.security;

import java.util.List;

import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Format;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.util.model.ModelService;

/**
 * The configured roles. A grant of an operation on a class covers its sub classes.
 *
 * <pre>
 * &lt;roles>
 *   &lt;role name="reader" members="alice, bob">
 *     &lt;grants>&lt;grant type="m:Type" operations="READ, WRITE"/>&lt;/grants>
 *   &lt;/role>
 * &lt;/roles>
 * </pre>
 */
@ServiceDependencies(ModelService.Module.class)
public class SecurityConfigurationService extends ConfiguredManagedClass<SecurityConfigurationService.Config<?>> {

	/** Configuration of the {@link SecurityConfigurationService}. */
	public interface Config<I extends SecurityConfigurationService> extends ConfiguredManagedClass.Config<I> {

		/** The roles. */
		@Name("roles")
		@EntryTag("role")
		List<RoleConfig> getRoles();
	}

	/** A role. */
	public interface RoleConfig extends ConfigurationItem {

		/** The name of the role. */
		@Name("name")
		@Mandatory
		String getName();

		/** The names of the persons that have the role. */
		@Name("members")
		@Format(CommaSeparatedStrings.class)
		List<String> getMembers();

		/** The rights of the role. */
		@Name("grants")
		@EntryTag("grant")
		List<GrantConfig> getGrants();
	}

	/** Operations granted on a class. */
	public interface GrantConfig extends ConfigurationItem {

		/** The qualified name of the class. */
		@Name("type")
		@Mandatory
		String getType();

		/** The operations: READ, WRITE, CREATE, DELETE. */
		@Name("operations")
		@Format(CommaSeparatedStrings.class)
		List<String> getOperations();
	}

	/** The module of the {@link SecurityConfigurationService}. */
	public static final class Module extends TypedRuntimeModule<SecurityConfigurationService> {

		/** Singleton instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<SecurityConfigurationService> getImplementation() {
			return SecurityConfigurationService.class;
		}
	}

	/** Creates the service from its configuration. */
	public SecurityConfigurationService(InstantiationContext context, Config<?> config) {
		super(context, config);
	}
}
