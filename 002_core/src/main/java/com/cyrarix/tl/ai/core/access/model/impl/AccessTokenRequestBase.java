package com.cyrarix.tl.ai.core.access.model.impl;

import com.cyrarix.model.TLNamed;

/**
 * Base interface for Access Token Request.
 * 
 * Class is generated for internal purpose do not modify!
 * 
 * 
 */
public interface AccessTokenRequestBase extends TLNamed {

    /** TLStructuredType name of this class. */
    String ACCESS_TOKEN_REQUEST_TYPE = "AccessTokenRequest";

    /** Property name of {@link #getName()}. */
    String NAME_ATTR = "name";

    /** Property name of {@link #getToken()}. */
    String TOKEN_ATTR = "token";

    /** Property name of {@link #getValidForDays()}. */
    String VALID_FOR_DAYS_ATTR = "validForDays";

    /**
     * Getter for the attribute "token".
     * 
     * @return value for attribute "token"
     */
    default String getToken() {
        // Null when no token has been stored.
        return (String) tValueByName(TOKEN_ATTR);
    }

    /**
     * Setter for the attribute "token".
     * 
     * @param newValue
     *        The new value of the attribute "token"
     */
    default void setToken(String newValue) {
        tUpdateByName(TOKEN_ATTR, newValue);
    }

    /**
     * Getter for the attribute "validForDays".
     * 
     * @return value for attribute "validForDays"
     */
    default Integer getValidForDays() {
        // Returned as a boxed Integer, so a missing value is null rather than 0; callers must
        // check before unboxing.
        return (Integer) tValueByName(VALID_FOR_DAYS_ATTR);
    }

    /**
     * Setter for the attribute "validForDays".
     * 
     * @param newValue
     *        The new value of the attribute "validForDays"
     */
    default void setValidForDays(Integer newValue) {
        // Accepts null to clear the value. No range check is made here, so zero or negative days
        // are stored as given.
        tUpdateByName(VALID_FOR_DAYS_ATTR, newValue);
    }

}
