/*
 * Stand-in for the host framework's access to the factories of the model modules.
 */
package com.cyrarix.element.model;

import com.cyrarix.element.meta.kbbased.AbstractElementFactory;
import com.cyrarix.util.model.ModelService;

/**
 * The factories of the model modules.
 */
public final class DynamicModelService {

	private DynamicModelService() {
	}

	/** The factory of the module, as its model file names it. */
	public static AbstractElementFactory getFactoryFor(String moduleName) {
		return ModelService.getInstance().getFactory(moduleName);
	}
}
