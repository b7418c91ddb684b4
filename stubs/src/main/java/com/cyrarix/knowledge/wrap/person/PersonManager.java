/*
 * Stand-in for the host framework's account management: finds persons and creates the root person
 * when it starts.
 */
package com.cyrarix.knowledge.wrap.person;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.basic.thread.ThreadContextManager;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.util.TLModelUtil;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

/**
 * The persons of the application, with the root person.
 *
 * <p>
 * When it starts on a thread without a session, that thread gets a session of the root person: the
 * started program acts as root.
 * </p>
 */
@ServiceDependencies({ PersistencyLayer.Module.class, ModelService.Module.class })
public class PersonManager extends ConfiguredManagedClass<PersonManager.Config<?>> {

	/** The type of persons. */
	public static final String PERSON_TYPE = "tl.accounts:Person";

	/** Configuration of the {@link PersonManager}. */
	public interface Config<I extends PersonManager> extends ConfiguredManagedClass.Config<I> {

		/** The name of the root person. */
		@Name("root-name")
		@StringDefault("root")
		String getRootName();
	}

	/** The module of the {@link PersonManager}. */
	public static final class Module extends TypedRuntimeModule<PersonManager> {

		/** Singleton instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<PersonManager> getImplementation() {
			return PersonManager.class;
		}
	}

	private Person _root;

	/** Creates the service from its configuration. */
	public PersonManager(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	@Override
	protected void startUp() {
		super.startUp();
		_root = getPersonByName(getConfig().getRootName());
		if (_root == null) {
			_root = createPerson(getConfig().getRootName());
		}
		if (ThreadContextManager.getSubSession() == null) {
			ThreadContextManager.setSubSession(new TLContext(_root));
			Logger.info("Thread '" + Thread.currentThread().getName() + "' acts as the root person '"
				+ _root.getName() + "'.", PersonManager.class);
		}
	}

	@Override
	protected void shutDown() {
		if (_root != null && _root.equals(TLContext.currentUser())) {
			// The thread that acted as root no longer does.
			ThreadContextManager.setSubSession(null);
		}
		_root = null;
		super.shutDown();
	}

	/** The running service. */
	public static PersonManager getManager() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/** The root person. */
	public Person getRoot() {
		return _root;
	}

	/** The person of the given name, or null. */
	public Person getPersonByName(String name) {
		for (Person person : MetaElementUtil.getAllInstancesOf(personType(), Person.class)) {
			if (name.equals(person.getName())) {
				return person;
			}
		}
		return null;
	}

	/** Creates and commits a person of the given name. */
	public Person createPerson(String name) {
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction()) {
			Person result = (Person) ModelService.getInstance().getFactory().createObject(personType(), null);
			result.setName(name);
			tx.commit();
			return result;
		}
	}

	private static TLClass personType() {
		return (TLClass) TLModelUtil.findType(PERSON_TYPE);
	}
}
