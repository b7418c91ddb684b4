/*
 * Declares the localized message keys of this package: errors around agent sessions, runs,
 * response formats, memory notes, model health and research, plus notices about missing currency
 * rates. The public fields have no initializers and get their values only through the static block
 * at the end. A suffix after a double underscore names the arguments a key takes, and it matches
 * the ResKey1 or ResKey2 type of the field, e.g. ERROR_RUN_FAILED__KIND_MESSAGE takes two.
 */
package com.cyrarix.tl.ai.core.scripting;

import com.cyrarix.basic.i18n.I18NConstantsBase;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.basic.util.ResKey1;
import com.cyrarix.basic.util.ResKey2;

/**
 * {@link ResKey}-valued constants of this package.
 */
public class I18NConstants extends I18NConstantsBase {

	/** The addressed persistent object is not an agent session. */
	public static ResKey ERROR_NOT_A_SESSION;

	/** The addressed agent session is owned by another account. */
	public static ResKey ERROR_SESSION_NOT_OWNED;

	/** The chosen title of a session is empty. */
	public static ResKey ERROR_SESSION_TITLE_EMPTY;

	/** A run failed; kind and message of the cause. */
	public static ResKey2 ERROR_RUN_FAILED__KIND_MESSAGE;

	/** The run did not produce an answer; {@code reason}. */
	public static ResKey1 ERROR_RUN_WITHOUT_ANSWER__REASON;

	/** The given response format is unknown. */
	public static ResKey1 ERROR_UNKNOWN_RESPONSE_FORMAT__VALUE;

	/** The response format requires a schema, but none is given. */
	public static ResKey ERROR_RESPONSE_FORMAT_WITHOUT_SCHEMA;

	/** The addressed persistent object is not an agent memory note. */
	public static ResKey ERROR_NOT_A_MEMORY;

	/** The addressed agent memory note is owned by another account. */
	public static ResKey ERROR_MEMORY_NOT_OWNED;

	/** The requested model health information needs administrator rights. */
	public static ResKey ERROR_MODEL_HEALTH_NOT_ADMIN;

	/** The model health information is not available. */
	public static ResKey ERROR_MODEL_HEALTH_UNAVAILABLE;

	/** A research needs a {@code question}. */
	public static ResKey ERROR_RESEARCH_QUESTION_EMPTY;

	/** The given research effort {@code __VALUE__} is not valid. */
	public static ResKey1 ERROR_RESEARCH_EFFORT__VALUE;

	/** No owner {@code __NAME__} of a research is known. */
	public static ResKey1 ERROR_RESEARCH_UNKNOWN_OWNER__NAME;

	/** A research has no owner. */
	public static ResKey ERROR_RESEARCH_NO_OWNER;

	/** A research is owned by another account. */
	public static ResKey ERROR_RESEARCH_OTHER_OWNER;

	/** A chat turn needs a prompt. */
	public static ResKey ERROR_CHAT_PROMPT_EMPTY;

	/** The addressed persistent object is not a request of an agent run to its user. */
	public static ResKey ERROR_NOT_AN_AGENT_REQUEST;

	/** The addressed request of an agent run is for another account. */
	public static ResKey ERROR_AGENT_REQUEST_NOT_OWNED;

	/** The addressed request of an agent run waits for no answer. */
	public static ResKey ERROR_AGENT_REQUEST_NOT_PENDING;

	/** The title of a research session on {@code __QUESTION__}. */
	public static ResKey1 RESEARCH_SESSION_TITLE__QUESTION;

	/** No conversion rate is known for currency {@code __CURRENCY__}. */
	public static ResKey1 COST_NO_RATE__CURRENCY;

	/** No conversion rate is known for currency {@code __CURRENCY__}, so the budget is not checked. */
	public static ResKey1 COST_NO_RATE_BUDGET_UNCHECKED__CURRENCY;

	static {
		// The fields above are declared without values, so this call, run once during class
		// initialization, is what assigns them. Any new key field must be declared inside this
		// class for the call to cover it.
		initConstants(I18NConstants.class);
	}

}
