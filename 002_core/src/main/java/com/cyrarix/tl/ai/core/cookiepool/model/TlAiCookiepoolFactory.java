package com.cyrarix.tl.ai.core.cookiepool.model;

import com.cyrarix.element.meta.kbbased.AbstractElementFactory;
import com.cyrarix.element.model.DynamicModelService;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLProperty;
import com.cyrarix.model.TLReference;
import com.cyrarix.tl.ai.core.cookiepool.model.impl.CookiePoolBase;
import com.cyrarix.util.model.ModelService;

/**
 * Factory for the {@code tl.ai.cookiepool} model module.
 */
public class TlAiCookiepoolFactory extends AbstractElementFactory {

	/** Name of the model module to which this class belongs. */
	public static final String TL_AI_COOKIEPOOL_STRUCTURE = "tl.ai.cookiepool";

	/** @see com.cyrarix.tl.ai.core.cookiepool.model.impl.CookiePoolBase#COOKIE_POOL_TYPE */
	@Deprecated
	public static final String COOKIE_POOL_NODE = "CookiePool";

	/** Key object name of the type {@link com.cyrarix.tl.ai.core.cookiepool.model.impl.CookiePoolBase#COOKIE_POOL_TYPE}. */
	public static final String KO_NAME_COOKIE_POOL = "CookiePool";

	/** Type object for type "CookiePool". */
	public static TLClass getCookiePoolType() {
		return (TLClass) ModelService.getApplicationModel().getModule(TL_AI_COOKIEPOOL_STRUCTURE)
			.getType(KO_NAME_COOKIE_POOL);
	}

	/** Attribute for the {@link com.cyrarix.model.TLNamed#getName() name} property in the type {@link #getCookiePoolType() CookiePool}. */
	public static TLProperty getNameCookiePoolAttr() {
		return (TLProperty) getCookiePoolType().getPart(CookiePoolBase.NAME_ATTR);
	}

	/** Attribute for the {@link com.cyrarix.tl.ai.core.cookiepool.model.impl.CookiePoolBase#getOwner() owner} reference in the type {@link #getCookiePoolType() CookiePool}. */
	public static TLReference getOwnerCookiePoolAttr() {
		return (TLReference) getCookiePoolType().getPart(CookiePoolBase.OWNER_ATTR);
	}

	/** Attribute for the {@link com.cyrarix.tl.ai.core.cookiepool.model.impl.CookiePoolBase#getShared() shared} property in the type {@link #getCookiePoolType() CookiePool}. */
	public static TLProperty getSharedCookiePoolAttr() {
		return (TLProperty) getCookiePoolType().getPart(CookiePoolBase.SHARED_ATTR);
	}

	/** Attribute for the {@link com.cyrarix.tl.ai.core.cookiepool.model.impl.CookiePoolBase#getState() state} property in the type {@link #getCookiePoolType() CookiePool}. */
	public static TLProperty getStateCookiePoolAttr() {
		return (TLProperty) getCookiePoolType().getPart(CookiePoolBase.STATE_ATTR);
	}

	/** Attribute for the {@link com.cyrarix.tl.ai.core.cookiepool.model.impl.CookiePoolBase#getUpdatedAt() updatedAt} property in the type {@link #getCookiePoolType() CookiePool}. */
	public static TLProperty getUpdatedAtCookiePoolAttr() {
		return (TLProperty) getCookiePoolType().getPart(CookiePoolBase.UPDATED_AT_ATTR);
	}

	/**
	 * Creates a new object of the type "CookiePool" in the given context.
	 */
	public final CookiePool createCookiePool(TLObject context) {
		return (CookiePool) createObject(getCookiePoolType(), context);
	}

	/**
	 * Shortcut to {@link #createCookiePool(TLObject)} with <code>null</code> context.
	 */
	public final CookiePool createCookiePool() {
		return createCookiePool(null);
	}

	/**
	 * Returns the globally unique instance of {@link TlAiCookiepoolFactory}.
	 */
	public static TlAiCookiepoolFactory getInstance() {
		return (TlAiCookiepoolFactory) DynamicModelService.getFactoryFor(TL_AI_COOKIEPOOL_STRUCTURE);
	}

}
