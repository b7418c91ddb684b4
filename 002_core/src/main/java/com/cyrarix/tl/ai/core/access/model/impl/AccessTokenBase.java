package com.cyrarix.tl.ai.core.access.model.impl;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLNamed;

import java.util.Date;

/**
 * Base interface for Access Token.
 * 
 * Class is generated for internal purpose do not modify!
 * 
 * 
 */
public interface AccessTokenBase extends TLNamed {

    /** TLStructuredType name of this class. */
    String ACCESS_TOKEN_TYPE = "AccessToken";

    /** Property name of {@link #getCreatedAt()}. */
    String CREATED_AT_ATTR = "createdAt";

    /** Property name of {@link #getExpiresAt()}. */
    String EXPIRES_AT_ATTR = "expiresAt";

    /** Property name of {@link #getHint()}. */
    String HINT_ATTR = "hint";

    /** Property name of {@link #getLastUsed()}. */
    String LAST_USED_ATTR = "lastUsed";

    /** Property name of {@link #getName()}. */
    String NAME_ATTR = "name";

    /** Property name of {@link #getOwner()}. */
    String OWNER_ATTR = "owner";

    /** Property name of {@link #getSecretHash()}. */
    String SECRET_HASH_ATTR = "secretHash";

    /**
     * Getter for the attribute "createdAt".
     * 
     * @return value for attribute "createdAt"
     */
    default Date getCreatedAt() {
        // The cast assumes the model stores "createdAt" as a Date. An unset value comes back as
        // null.
        return (Date) tValueByName(CREATED_AT_ATTR);
    }

    /**
     * Setter for the attribute "createdAt".
     * 
     * @param newValue
     *        The new value of the attribute "createdAt"
     */
    default void setCreatedAt(Date newValue) {
        // Writes through the model by attribute name, so the name constant must match the model
        // declaration.
        tUpdateByName(CREATED_AT_ATTR, newValue);
    }

    /**
     * Getter for the attribute "expiresAt".
     * 
     * @return value for attribute "expiresAt"
     */
    default Date getExpiresAt() {
        return (Date) tValueByName(EXPIRES_AT_ATTR);
    }

    /**
     * Setter for the attribute "expiresAt".
     * 
     * @param newValue
     *        The new value of the attribute "expiresAt"
     */
    default void setExpiresAt(Date newValue) {
        tUpdateByName(EXPIRES_AT_ATTR, newValue);
    }

    /**
     * Getter for the attribute "hint".
     * 
     * @return value for attribute "hint"
     */
    default String getHint() {
        return (String) tValueByName(HINT_ATTR);
    }

    /**
     * Setter for the attribute "hint".
     * 
     * @param newValue
     *        The new value of the attribute "hint"
     */
    default void setHint(String newValue) {
        tUpdateByName(HINT_ATTR, newValue);
    }

    /**
     * Getter for the attribute "lastUsed".
     * 
     * @return value for attribute "lastUsed"
     */
    default Date getLastUsed() {
        // Null when the value was never set.
        return (Date) tValueByName(LAST_USED_ATTR);
    }

    /**
     * Setter for the attribute "lastUsed".
     * 
     * @param newValue
     *        The new value of the attribute "lastUsed"
     */
    default void setLastUsed(Date newValue) {
        tUpdateByName(LAST_USED_ATTR, newValue);
    }

    /**
     * Getter for the attribute "owner".
     * 
     * @return value for attribute "owner"
     */
    default Person getOwner() {
        // The cast requires the "owner" reference to target Person objects; any other target type
        // throws ClassCastException here.
        return (Person) tValueByName(OWNER_ATTR);
    }

    /**
     * Setter for the attribute "owner".
     * 
     * @param newValue
     *        The new value of the attribute "owner"
     */
    default void setOwner(Person newValue) {
        tUpdateByName(OWNER_ATTR, newValue);
    }

    /**
     * Getter for the attribute "secretHash".
     * 
     * @return value for attribute "secretHash"
     */
    default String getSecretHash() {
        // Returns only the stored hash string; no hashing happens in this accessor.
        return (String) tValueByName(SECRET_HASH_ATTR);
    }

    /**
     * Setter for the attribute "secretHash".
     * 
     * @param newValue
     *        The new value of the attribute "secretHash"
     */
    default void setSecretHash(String newValue) {
        // The caller must pass the already hashed value, because this setter stores newValue
        // unchanged.
        tUpdateByName(SECRET_HASH_ATTR, newValue);
    }

}
