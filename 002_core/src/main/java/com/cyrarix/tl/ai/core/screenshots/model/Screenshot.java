package com.cyrarix.tl.ai.core.screenshots.model;

import com.cyrarix.tl.ai.core.screenshots.model.impl.ScreenshotBase;

/**
 * A picture of a web page that an agent took.
 */
public interface Screenshot extends ScreenshotBase {

}
