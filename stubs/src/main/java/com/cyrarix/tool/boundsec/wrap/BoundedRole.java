/*
 * Stand-in for the host framework's role: a named set of persons with granted rights, configured in
 * the SecurityConfigurationService.
 */
package com.cyrarix.tool.boundsec.wrap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.security.SecurityConfigurationService;
import com.cyrarix.model.security.SecurityConfigurationService.RoleConfig;

/**
 * A role.
 */
public class BoundedRole {

	private final RoleConfig _config;

	private BoundedRole(RoleConfig config) {
		_config = config;
	}

	/** All configured roles; none when the security service is not running. */
	public static Collection<BoundedRole> getAll() {
		List<BoundedRole> result = new ArrayList<>();
		if (SecurityConfigurationService.Module.INSTANCE.isActive()) {
			for (RoleConfig role : SecurityConfigurationService.Module.INSTANCE.getImplementationInstance()
				.getConfig().getRoles()) {
				result.add(new BoundedRole(role));
			}
		}
		return result;
	}

	/** The roles the person is a member of. */
	public static Collection<BoundedRole> getRoles(Person person) {
		List<BoundedRole> result = new ArrayList<>();
		for (BoundedRole role : getAll()) {
			if (person != null && role._config.getMembers().contains(person.getName())) {
				result.add(role);
			}
		}
		return result;
	}

	/** The name of the role. */
	public String getName() {
		return _config.getName();
	}

	@Override
	public String toString() {
		return getName();
	}
}
