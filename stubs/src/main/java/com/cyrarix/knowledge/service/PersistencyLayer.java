/*
 * Stand-in for the host framework's persistency service: holds the one in-memory knowledge base.
 */
package com.cyrarix.knowledge.service;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.knowledge.service.db2.DBKnowledgeBase;

/**
 * The service that provides the {@link KnowledgeBase}; a fresh, empty one each time it starts.
 */
public class PersistencyLayer extends ConfiguredManagedClass<PersistencyLayer.Config<?>> {

	/** Configuration of the {@link PersistencyLayer}. */
	public interface Config<I extends PersistencyLayer> extends ConfiguredManagedClass.Config<I> {
		// No options.
	}

	/** The module of the {@link PersistencyLayer}. */
	public static final class Module extends TypedRuntimeModule<PersistencyLayer> {

		/** Singleton instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<PersistencyLayer> getImplementation() {
			return PersistencyLayer.class;
		}
	}

	private DBKnowledgeBase _kb;

	/** Creates the service from its configuration. */
	public PersistencyLayer(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	@Override
	protected void startUp() {
		super.startUp();
		_kb = new DBKnowledgeBase();
	}

	@Override
	protected void shutDown() {
		_kb = null;
		super.shutDown();
	}

	/** The knowledge base of the running service. */
	public static KnowledgeBase getKnowledgeBase() {
		return Module.INSTANCE.getImplementationInstance()._kb;
	}
}
