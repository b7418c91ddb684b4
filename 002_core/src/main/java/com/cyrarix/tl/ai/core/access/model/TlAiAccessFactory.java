package com.cyrarix.tl.ai.core.access.model;

import com.cyrarix.element.meta.kbbased.AbstractElementFactory;
import com.cyrarix.element.model.DynamicModelService;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.model.TLProperty;
import com.cyrarix.model.TLReference;
import com.cyrarix.util.model.ModelService;

/**
 * Factory for Access token.
 * 
 *         Class is generated for internal purpose do not modify!
 */
public class TlAiAccessFactory extends AbstractElementFactory {

	/** Name of the custom model xml with types. */
	public static final String TL_AI_ACCESS_STRUCTURE = "tl.ai.access";

	/** Intermediate node with Access Token types. */
	@Deprecated // use KO_NAME_ACCESS_TOKEN
	public static final String ACCESS_TOKEN_NODE = "AccessToken";

	/** KO name of class "Access Token". */
	public static final String KO_NAME_ACCESS_TOKEN = "PersonalAccessToken";

	/** Intermediate node with Access Token Request types. */
	@Deprecated // use KO_NAME_ACCESS_TOKEN_REQUEST
	public static final String ACCESS_TOKEN_REQUEST_NODE = "AccessTokenRequest";

	/** KO name of class "Access Token Request". */
	public static final String KO_NAME_ACCESS_TOKEN_REQUEST = "GenericObject";

	/**
	 * Getter for the corresponding {@link TLClass}.
	 */
	public static TLClass getAccessTokenType() {
		// Resolves the type on every call through the application model, so it returns null or
		// fails while the model module "tl.ai.access" is not loaded. It looks up "AccessToken",
		// not the KO name constant.
		return (TLClass) ModelService.getApplicationModel().getModule(TL_AI_ACCESS_STRUCTURE).getType(ACCESS_TOKEN_NODE);
	}

	/**
	 * Getter for {@link TLProperty} "createdAt"
	 */
	public static TLProperty getCreatedAtAccessTokenAttr() {
		// Casts to TLProperty; if the model declares "createdAt" differently, the cast throws
		// ClassCastException.
		return (TLProperty) getAccessTokenType().getPart(AccessToken.CREATED_AT_ATTR);
	}

	/**
	 * Getter for {@link TLProperty} "expiresAt"
	 */
	public static TLProperty getExpiresAtAccessTokenAttr() {
		return (TLProperty) getAccessTokenType().getPart(AccessToken.EXPIRES_AT_ATTR);
	}

	/**
	 * Getter for {@link TLProperty} "hint"
	 */
	public static TLProperty getHintAccessTokenAttr() {
		return (TLProperty) getAccessTokenType().getPart(AccessToken.HINT_ATTR);
	}

	/**
	 * Getter for {@link TLProperty} "lastUsed"
	 */
	public static TLProperty getLastUsedAccessTokenAttr() {
		return (TLProperty) getAccessTokenType().getPart(AccessToken.LAST_USED_ATTR);
	}

	/**
	 * Getter for {@link TLProperty} "name"
	 */
	public static TLProperty getNameAccessTokenAttr() {
		return (TLProperty) getAccessTokenType().getPart(AccessToken.NAME_ATTR);
	}

	/**
	 * Getter for {@link TLReference} "owner"
	 */
	public static TLReference getOwnerAccessTokenAttr() {
		// "owner" is cast to TLReference, unlike the other parts, because it points to another
		// object rather than holding a plain value.
		return (TLReference) getAccessTokenType().getPart(AccessToken.OWNER_ATTR);
	}

	/**
	 * Getter for {@link TLProperty} "secretHash"
	 */
	public static TLProperty getSecretHashAccessTokenAttr() {
		return (TLProperty) getAccessTokenType().getPart(AccessToken.SECRET_HASH_ATTR);
	}

	/**
	 * Getter for the corresponding {@link TLClass}.
	 */
	public static TLClass getAccessTokenRequestType() {
		// Looks up "AccessTokenRequest" by type name; the KO name constant "GenericObject" is not
		// used here.
		return (TLClass) ModelService.getApplicationModel().getModule(TL_AI_ACCESS_STRUCTURE).getType(ACCESS_TOKEN_REQUEST_NODE);
	}

	/**
	 * Getter for {@link TLProperty} "name"
	 */
	public static TLProperty getNameAccessTokenRequestAttr() {
		return (TLProperty) getAccessTokenRequestType().getPart(AccessTokenRequest.NAME_ATTR);
	}

	/**
	 * Getter for {@link TLProperty} "token"
	 */
	public static TLProperty getTokenAccessTokenRequestAttr() {
		return (TLProperty) getAccessTokenRequestType().getPart(AccessTokenRequest.TOKEN_ATTR);
	}

	/**
	 * Getter for {@link TLProperty} "validForDays"
	 */
	public static TLProperty getValidForDaysAccessTokenRequestAttr() {
		return (TLProperty) getAccessTokenRequestType().getPart(AccessTokenRequest.VALID_FOR_DAYS_ATTR);
	}

	/**
	 * Create a new instance of Access Token.
	 */
	public final AccessToken createAccessToken(TLObject context) {
	    // The cast relies on the factory producing an object that implements AccessToken for this
	    // type.
	    return (AccessToken) createObject(getAccessTokenType(), context);
	}

	/**
	 * Creates a new instance of Access Token in default context.
	 */
	public final AccessToken createAccessToken() {
		// A null context means the object is created in the default context.
		return createAccessToken(null);
	}

	/**
	 * Create a new instance of Access Token Request.
	 */
	public final AccessTokenRequest createAccessTokenRequest(TLObject context) {
	    return (AccessTokenRequest) createObject(getAccessTokenRequestType(), context);
	}

	/**
	 * Creates a new instance of Access Token Request in default context.
	 */
	public final AccessTokenRequest createAccessTokenRequest() {
		return createAccessTokenRequest(null);
	}

	/**
	 * Singleton Factory accessor.
	 */
	public static TlAiAccessFactory getInstance() {
		// Returns the factory registered for "tl.ai.access"; the cast fails if another factory
		// class is registered for that module.
		return (TlAiAccessFactory) DynamicModelService.getFactoryFor(TL_AI_ACCESS_STRUCTURE);
	}

}
