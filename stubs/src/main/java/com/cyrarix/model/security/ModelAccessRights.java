/*
 * Stand-in for the host framework's rights on model objects, evaluated from the roles of the
 * SecurityConfigurationService. The root person may do everything.
 */
package com.cyrarix.model.security;

import java.util.LinkedHashSet;
import java.util.Set;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.tool.boundsec.BoundCommandGroup;
import com.cyrarix.tool.boundsec.simple.SimpleBoundCommandGroup;
import com.cyrarix.util.model.ModelService;

/**
 * Answers whether a person may perform an operation on an object or class.
 */
public class ModelAccessRights {

	private static final ModelAccessRights INSTANCE = new ModelAccessRights();

	/** The rights of the running security service. */
	public static ModelAccessRights getInstance() {
		return INSTANCE;
	}

	/** Whether the person may perform the operation on the object. */
	public boolean isAllowed(Person person, TLObject object, BoundCommandGroup operation) {
		return object.tType() instanceof TLClass type && getAccessibleTypes(person, operation).contains(type);
	}

	/** Whether the person may perform the operation on the attribute of the object. */
	public boolean isAllowed(Person person, TLObject object, TLStructuredTypePart part, BoundCommandGroup operation) {
		return isAllowed(person, object, operation);
	}

	/** Whether the person may create an object of the class in the given context. */
	public boolean isAllowedCreate(Person person, TLClass type, TLObject context) {
		return getAccessibleTypes(person, SimpleBoundCommandGroup.CREATE).contains(type);
	}

	/** Whether the person may create an object of the class in the attribute of the parent. */
	public boolean isAllowedCreate(Person person, TLObject parent, TLStructuredTypePart part, TLClass type) {
		return isAllowedCreate(person, type, parent);
	}

	/** Whether the person may set the attribute of the object being created. */
	public boolean isAllowedInitial(Person person, TLObject object, TLStructuredTypePart part,
			BoundCommandGroup operation) {
		return isAllowed(person, object, operation);
	}

	/** Whether the person may read the object. */
	public boolean isReadAllowed(Person person, TLObject object) {
		return isAllowed(person, object, SimpleBoundCommandGroup.READ);
	}

	/** The classes on whose objects the person may perform the operation. */
	public Set<TLClass> getAccessibleTypes(Person person, BoundCommandGroup operation) {
		Set<TLClass> result = new LinkedHashSet<>();
		if (person == null) {
			return result;
		}
		if (PersonManager.Module.INSTANCE.isActive() && person.equals(PersonManager.getManager().getRoot())) {
			result.addAll(TLModelUtil.getAllGlobalClasses(ModelService.getApplicationModel()));
			return result;
		}
		if (!SecurityConfigurationService.Module.INSTANCE.isActive()) {
			return result;
		}
		for (SecurityConfigurationService.RoleConfig role : SecurityConfigurationService.Module.INSTANCE
			.getImplementationInstance().getConfig().getRoles()) {
			if (!role.getMembers().contains(person.getName())) {
				continue;
			}
			for (SecurityConfigurationService.GrantConfig grant : role.getGrants()) {
				if (grant.getOperations().contains(operation.getID())
					&& TLModelUtil.findType(grant.getType()) instanceof TLClass granted) {
					collectSpecializations(granted, result);
				}
			}
		}
		return result;
	}

	private static void collectSpecializations(TLClass type, Set<TLClass> result) {
		if (result.add(type)) {
			for (TLClass special : type.getSpecializations()) {
				collectSpecializations(special, result);
			}
		}
	}
}
