/*
 * Stand-in for the host framework's labels of model parts.
 */
package com.cyrarix.model.visit;

import com.cyrarix.basic.util.ResKey;
import com.cyrarix.model.TLModule;
import com.cyrarix.model.util.TLModelNamingConvention;

/**
 * Label keys of modules.
 */
public final class LabelVisitor {

	private LabelVisitor() {
	}

	/** The label key of the module. */
	public static ResKey getModuleResourceKey(TLModule module) {
		return TLModelNamingConvention.modelKey(module);
	}
}
