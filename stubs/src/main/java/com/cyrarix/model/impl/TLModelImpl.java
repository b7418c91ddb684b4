/*
 * Stand-in for the host framework's model implementation: plain in-memory modules, types and parts,
 * filled by the ModelService from the model files.
 */
package com.cyrarix.model.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.cyrarix.basic.sql.DBType;
import com.cyrarix.model.ModelKind;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLEnumeration;
import com.cyrarix.model.TLModel;
import com.cyrarix.model.TLModelPart;
import com.cyrarix.model.TLModule;
import com.cyrarix.model.TLPrimitive;
import com.cyrarix.model.TLProperty;
import com.cyrarix.model.TLReference;
import com.cyrarix.model.TLStructuredType;
import com.cyrarix.model.TLStructuredTypePart;
import com.cyrarix.model.TLType;
import com.cyrarix.model.access.StorageMapping;
import com.cyrarix.model.util.TLModelUtil;

/**
 * The application model.
 */
public class TLModelImpl implements TLModel {

	private final Map<String, TLModule> _modules = new LinkedHashMap<>();

	@Override
	public Collection<TLModule> getModules() {
		return _modules.values();
	}

	@Override
	public TLModule getModule(String name) {
		return _modules.get(name);
	}

	/** Adds a module. */
	public ModuleImpl addModule(String name) {
		ModuleImpl module = new ModuleImpl(this, name);
		_modules.put(name, module);
		return module;
	}

	/** Common members of the model parts. */
	public abstract static class PartBase implements TLModelPart {

		private final String _name;

		private final ModelKind _kind;

		private final Map<Class<?>, Object> _annotations = new HashMap<>();

		PartBase(String name, ModelKind kind) {
			_name = name;
			_kind = kind;
		}

		@Override
		public String getName() {
			return _name;
		}

		@Override
		public void setName(String name) {
			throw new UnsupportedOperationException("The model is read-only.");
		}

		@Override
		public ModelKind getModelKind() {
			return _kind;
		}

		/** Annotates this part. */
		public <A> void setAnnotation(Class<A> type, A annotation) {
			_annotations.put(type, annotation);
		}

		@Override
		public <A> A getAnnotation(Class<A> type) {
			return type.cast(_annotations.get(type));
		}

		@Override
		public java.util.Collection<?> getAnnotations() {
			return java.util.List.copyOf(_annotations.values());
		}

		@Override
		public String toString() {
			return TLModelUtil.qualifiedName(this);
		}
	}

	/** A module. */
	public static class ModuleImpl extends PartBase implements TLModule {

		private final TLModel _model;

		private final Map<String, TLType> _types = new LinkedHashMap<>();

		/** The name of the factory class of this module, or null. */
		public String _factory;

		ModuleImpl(TLModel model, String name) {
			super(name, ModelKind.MODULE);
			_model = model;
		}

		@Override
		public TLModel getModel() {
			return _model;
		}

		@Override
		public Collection<TLType> getTypes() {
			return _types.values();
		}

		@Override
		public TLType getType(String name) {
			return _types.get(name);
		}

		@Override
		public Collection<TLClass> getClasses() {
			List<TLClass> result = new ArrayList<>();
			for (TLType type : _types.values()) {
				if (type instanceof TLClass clazz) {
					result.add(clazz);
				}
			}
			return result;
		}

		/** Adds the type to this module. */
		public <T extends TLType> T add(T type) {
			_types.put(type.getName(), type);
			return type;
		}
	}

	/** Common members of types. */
	public abstract static class TypeBase extends PartBase implements TLType {

		private final TLModule _module;

		TypeBase(TLModule module, String name, ModelKind kind) {
			super(name, kind);
			_module = module;
		}

		@Override
		public TLModule getModule() {
			return _module;
		}
	}

	/** A primitive. */
	public static class PrimitiveImpl extends TypeBase implements TLPrimitive, StorageMapping<Object> {

		private final DBType _dbType;

		private final Class<?> _applicationType;

		/** Creates a primitive of the given column type and application class. */
		public PrimitiveImpl(TLModule module, String name, DBType dbType, Class<?> applicationType) {
			super(module, name, ModelKind.DATATYPE);
			_dbType = dbType;
			_applicationType = applicationType;
		}

		@Override
		public DBType getDBType() {
			return _dbType;
		}

		@Override
		public StorageMapping<?> getStorageMapping() {
			return this;
		}

		@Override
		public Class<?> getApplicationType() {
			return _applicationType;
		}

		@Override
		public Object getBusinessObject(Object value) {
			if (value instanceof Number number && !_applicationType.isInstance(value)) {
				if (_applicationType == Integer.class) {
					return number.intValue();
				} else if (_applicationType == Long.class) {
					return number.longValue();
				} else if (_applicationType == Double.class) {
					return number.doubleValue();
				}
			}
			return value;
		}

		@Override
		public boolean isCompatible(Object value) {
			return value == null || _applicationType.isInstance(value);
		}
	}

	/** An enumeration. */
	public static class EnumImpl extends TypeBase implements TLEnumeration {

		private final List<TLClassifier> _classifiers = new ArrayList<>();

		/** Creates an empty enumeration. */
		public EnumImpl(TLModule module, String name) {
			super(module, name, ModelKind.ENUMERATION);
		}

		@Override
		public List<TLClassifier> getClassifiers() {
			return _classifiers;
		}

		@Override
		public TLClassifier getClassifier(String name) {
			for (TLClassifier classifier : _classifiers) {
				if (classifier.getName().equals(name)) {
					return classifier;
				}
			}
			return null;
		}

		/** Adds a classifier. */
		public ClassifierImpl addClassifier(String name, boolean isDefault) {
			ClassifierImpl result = new ClassifierImpl(this, name, _classifiers.size(), isDefault);
			_classifiers.add(result);
			return result;
		}
	}

	/** A classifier. */
	public static class ClassifierImpl extends PartBase implements TLClassifier {

		private final TLEnumeration _owner;

		private final int _index;

		private final boolean _default;

		ClassifierImpl(TLEnumeration owner, String name, int index, boolean isDefault) {
			super(name, ModelKind.CLASSIFIER);
			_owner = owner;
			_index = index;
			_default = isDefault;
		}

		@Override
		public TLEnumeration getOwner() {
			return _owner;
		}

		@Override
		public int getIndex() {
			return _index;
		}

		@Override
		public boolean isDefault() {
			return _default;
		}
	}

	/** A class. */
	public static class ClassImpl extends TypeBase implements TLClass {

		private final boolean _abstract;

		private final boolean _final;

		private final String _table;

		private final String _implementation;

		private final List<TLClass> _generalizations = new ArrayList<>();

		private final List<TLClass> _specializations = new ArrayList<>();

		private final Map<String, PartImpl> _localParts = new LinkedHashMap<>();

		/** Creates a class stored in the given table and wrapped by the given class (may be null). */
		public ClassImpl(TLModule module, String name, ModelKind kind, boolean isAbstract, boolean isFinal,
				String table, String implementation) {
			super(module, name, kind);
			_abstract = isAbstract;
			_final = isFinal;
			_table = table;
			_implementation = implementation;
		}

		/** The table that stores the objects of this class. */
		public String getTable() {
			return _table;
		}

		/** The name of the wrapper class of the objects, or null. */
		public String getImplementation() {
			if (_implementation == null) {
				for (TLClass general : _generalizations) {
					String inherited = ((ClassImpl) general).getImplementation();
					if (inherited != null) {
						return inherited;
					}
				}
			}
			return _implementation;
		}

		/** Adds a super class. */
		public void addGeneralization(ClassImpl general) {
			_generalizations.add(general);
			general._specializations.add(this);
		}

		/** Adds an attribute. */
		public <P extends PartImpl> P addPart(P part) {
			_localParts.put(part.getName(), part);
			return part;
		}

		@Override
		public boolean isAbstract() {
			return _abstract;
		}

		@Override
		public boolean isFinal() {
			return _final;
		}

		@Override
		public List<TLClass> getGeneralizations() {
			return _generalizations;
		}

		@Override
		public Collection<TLClass> getSpecializations() {
			return _specializations;
		}

		@Override
		public TLStructuredTypePart getPart(String name) {
			TLStructuredTypePart local = _localParts.get(name);
			if (local != null) {
				return local;
			}
			for (TLClass general : _generalizations) {
				TLStructuredTypePart inherited = general.getPart(name);
				if (inherited != null) {
					return inherited;
				}
			}
			return null;
		}

		@Override
		public Collection<? extends TLStructuredTypePart> getAllParts() {
			Map<String, TLStructuredTypePart> result = new LinkedHashMap<>();
			for (TLClass general : _generalizations) {
				for (TLStructuredTypePart part : general.getAllParts()) {
					result.putIfAbsent(part.getName(), part);
				}
			}
			result.putAll(_localParts);
			return result.values();
		}

		@Override
		public Collection<? extends TLStructuredTypePart> getLocalParts() {
			return _localParts.values();
		}
	}

	/** An attribute. */
	public abstract static class PartImpl extends PartBase implements TLStructuredTypePart {

		private final TLStructuredType _owner;

		/** The type of the values, set when the model files are read. */
		public TLType _type;

		/** Flags read from the model file. */
		public boolean _mandatory, _multiple, _ordered, _bag, _derived, _abstract, _override, _readOnly;

		PartImpl(TLStructuredType owner, String name, ModelKind kind) {
			super(name, kind);
			_owner = owner;
		}

		@Override
		public TLStructuredType getOwner() {
			return _owner;
		}

		@Override
		public TLType getType() {
			return _type;
		}

		@Override
		public boolean isMandatory() {
			return _mandatory;
		}

		@Override
		public boolean isMultiple() {
			return _multiple;
		}

		@Override
		public boolean isOrdered() {
			return _ordered;
		}

		@Override
		public boolean isBag() {
			return _bag;
		}

		@Override
		public boolean isDerived() {
			return _derived;
		}

		@Override
		public boolean isAbstract() {
			return _abstract;
		}

		@Override
		public boolean isOverride() {
			return _override;
		}

		@Override
		public StorageImplementation getStorageImplementation() {
			return () -> _readOnly;
		}
	}

	/** A property. */
	public static class PropertyImpl extends PartImpl implements TLProperty {

		/** Creates a property of the given class. */
		public PropertyImpl(TLStructuredType owner, String name) {
			super(owner, name, ModelKind.PROPERTY);
		}
	}

	/** A reference. */
	public static class ReferenceImpl extends PartImpl implements TLReference {

		/** Flags read from the model file. */
		public boolean _composite, _backwards;

		/** The reference in the other direction, or null. */
		public TLReference _opposite;

		/** Creates a reference of the given class. */
		public ReferenceImpl(TLStructuredType owner, String name) {
			super(owner, name, ModelKind.REFERENCE);
		}

		@Override
		public boolean isComposite() {
			return _composite;
		}

		@Override
		public boolean isBackwards() {
			return _backwards;
		}

		@Override
		public TLReference getOpposite() {
			return _opposite;
		}
	}
}
