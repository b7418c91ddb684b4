package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.tl.ai.core.execution.model.impl.ArchivedPageBase;

/**
 * A web page as an agent read it, kept for the sources that cite it.
 */
public interface ArchivedPage extends ArchivedPageBase {

}
