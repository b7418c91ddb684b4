package com.cyrarix.tl.ai.core.screenshots.model;

import com.cyrarix.element.meta.kbbased.AbstractElementFactory;
import com.cyrarix.element.model.DynamicModelService;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.util.model.ModelService;

/**
 * Factory for the model module "tl.ai.screenshots".
 */
public class TlAiScreenshotsFactory extends AbstractElementFactory {

	/** Name of the model module. */
	public static final String TL_AI_SCREENSHOTS_STRUCTURE = "tl.ai.screenshots";

	/** The type {@link Screenshot}. */
	public static TLClass getScreenshotType() {
		return (TLClass) ModelService.getApplicationModel().getModule(TL_AI_SCREENSHOTS_STRUCTURE)
			.getType(Screenshot.SCREENSHOT_TYPE);
	}

	/**
	 * Creates a new instance of {@link Screenshot}.
	 *
	 * @param context
	 *        The context to link the created instance in.
	 */
	public final Screenshot createScreenshot(TLObject context) {
		return (Screenshot) createObject(getScreenshotType(), context);
	}

	/**
	 * Creates a new instance of {@link Screenshot}.
	 */
	public final Screenshot createScreenshot() {
		return createScreenshot(null);
	}

	/**
	 * Singleton access for the {@link TlAiScreenshotsFactory}.
	 */
	public static TlAiScreenshotsFactory getInstance() {
		return (TlAiScreenshotsFactory) DynamicModelService.getFactoryFor(TL_AI_SCREENSHOTS_STRUCTURE);
	}
}
