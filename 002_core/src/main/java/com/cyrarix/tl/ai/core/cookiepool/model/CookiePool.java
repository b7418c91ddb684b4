package com.cyrarix.tl.ai.core.cookiepool.model;

import com.cyrarix.tl.ai.core.cookiepool.model.impl.CookiePoolBase;

/**
 * A cookie pool.
 *
 * <p>
 * Persists the exported browser cookie/storage state (JSON) of one login. A pool has an owner
 * ({@code Person}) and may be {@code shared} for all users. The state is held as an encrypted
 * binary attachment.
 * </p>
 *
 * <p>
 * A non-shared pool is selectable by its owner only.
 * </p>
 * <p>
 * <em>Caution:</em> This class can not be instantiated by a user. It is just provided for static
 * typing. To create a new instance of this class, use
 * {@link TlAiCookiepoolFactory#createCookiePool()}.
 * </p>
 */
public interface CookiePool extends CookiePoolBase {
	// Pure sub-interface.
}
