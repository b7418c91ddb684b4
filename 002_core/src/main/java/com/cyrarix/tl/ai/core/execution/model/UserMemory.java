package com.cyrarix.tl.ai.core.execution.model;

import com.cyrarix.tl.ai.core.execution.model.impl.UserMemoryBase;

/**
 * A note an agent keeps about a user.
 */
public interface UserMemory extends UserMemoryBase {

}
