/*
 * Stand-in for the host framework's model service: reads the model files named in its configuration
 * and gives the application model and the factories of its modules.
 */
package com.cyrarix.util.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.ConfigurationItem;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.EntryTag;
import com.cyrarix.basic.config.annotation.Mandatory;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.element.meta.kbbased.AbstractElementFactory;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.db2.DBKnowledgeBase;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLModel;
import com.cyrarix.model.TLModule;
import com.cyrarix.model.annotate.util.TLAnnotations;
import com.cyrarix.model.impl.ModelReader;
import com.cyrarix.model.impl.TLModelImpl;

/**
 * The service of the application model.
 */
@ServiceDependencies(PersistencyLayer.Module.class)
public class ModelService extends ConfiguredManagedClass<ModelService.Config<?>> {

	/** Configuration of the {@link ModelService}. */
	public interface Config<I extends ModelService> extends ConfiguredManagedClass.Config<I> {

		/** The model files (class-path resources), in the order they are read; each layer adds its own. */
		@Name("model-files")
		@EntryTag("file")
		List<ModelFile> getModelFiles();
	}

	/** A model file. */
	public interface ModelFile extends ConfigurationItem {

		/** The class-path resource of the file. */
		@Name("resource")
		@Mandatory
		String getResource();
	}

	/** The module of the {@link ModelService}. */
	public static final class Module extends TypedRuntimeModule<ModelService> {

		/** Singleton instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<ModelService> getImplementation() {
			return ModelService.class;
		}
	}

	private final AbstractElementFactory _factory = new AbstractElementFactory();

	private final Map<String, AbstractElementFactory> _factories = new ConcurrentHashMap<>();

	private TLModelImpl _model;

	/** Creates the service from its configuration. */
	public ModelService(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	@Override
	protected void startUp() {
		super.startUp();
		List<String> files = new ArrayList<>();
		for (ModelFile file : getConfig().getModelFiles()) {
			files.add(file.getResource());
		}
		_model = ModelReader.read(files);
		DBKnowledgeBase kb = (DBKnowledgeBase) PersistencyLayer.getKnowledgeBase();
		for (TLModule module : _model.getModules()) {
			for (TLClass type : module.getClasses()) {
				kb.addTable(TLAnnotations.getTable(type));
			}
		}
		Logger.info("Model modules read from " + files + ": "
			+ _model.getModules().stream().map(TLModule::getName).toList() + ".", ModelService.class);
	}

	@Override
	protected void shutDown() {
		_model = null;
		_factories.clear();
		super.shutDown();
	}

	/** The running service. */
	public static ModelService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/** The model of the running service. */
	public static TLModel getApplicationModel() {
		return getInstance().getModel();
	}

	/** The application model. */
	public TLModel getModel() {
		return _model;
	}

	/** The factory for objects of any class. */
	public AbstractElementFactory getFactory() {
		return _factory;
	}

	/** The factory of the given module: the one its model file names, else the general one. */
	public AbstractElementFactory getFactory(String moduleName) {
		TLModelImpl.ModuleImpl module = (TLModelImpl.ModuleImpl) _model.getModule(moduleName);
		if (module == null) {
			throw new IllegalArgumentException("No model module '" + moduleName + "'.");
		}
		if (module._factory == null) {
			return _factory;
		}
		return _factories.computeIfAbsent(moduleName, m -> {
			try {
				return (AbstractElementFactory) Class.forName(module._factory).getConstructor().newInstance();
			} catch (ReflectiveOperationException ex) {
				throw new IllegalStateException("Cannot create the factory " + module._factory + ".", ex);
			}
		});
	}
}
