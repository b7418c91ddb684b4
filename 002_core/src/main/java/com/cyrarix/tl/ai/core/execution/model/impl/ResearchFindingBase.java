package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.ResearchSource;

/**
 * A finding recorded by a research run.
 */
public interface ResearchFindingBase extends TLObject {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.execution.model.ResearchFinding}.
	 */
	String RESEARCH_FINDING_TYPE = "ResearchFinding";

	/**
	 * Part name of {@link #getClaim()}.
	 */
	String CLAIM_ATTR = "claim";

	/**
	 * Part name of {@link #getFindingId()}.
	 */
	String FINDING_ID_ATTR = "findingId";

	/**
	 * Part name of {@link #getQuote()}.
	 */
	String QUOTE_ATTR = "quote";

	/**
	 * Part name of {@link #getRecordedBy()}.
	 */
	String RECORDED_BY_ATTR = "recordedBy";

	/**
	 * Part name of {@link #getSource()}.
	 */
	String SOURCE_ATTR = "source";

	/**
	 * The claim.
	 */
	default String getClaim() {
		return (String) tValueByName(CLAIM_ATTR);
	}

	/**
	 * Setter for {@link #getClaim()}.
	 */
	default void setClaim(String newValue) {
		tUpdateByName(CLAIM_ATTR, newValue);
	}

	/**
	 * The id of the finding within its run.
	 */
	default String getFindingId() {
		return (String) tValueByName(FINDING_ID_ATTR);
	}

	/**
	 * Setter for {@link #getFindingId()}.
	 */
	default void setFindingId(String newValue) {
		tUpdateByName(FINDING_ID_ATTR, newValue);
	}

	/**
	 * The words of the source the claim rests on.
	 */
	default String getQuote() {
		return (String) tValueByName(QUOTE_ATTR);
	}

	/**
	 * Setter for {@link #getQuote()}.
	 */
	default void setQuote(String newValue) {
		tUpdateByName(QUOTE_ATTR, newValue);
	}

	/**
	 * The run that recorded the finding.
	 */
	default AgentExecution getRecordedBy() {
		return (AgentExecution) tValueByName(RECORDED_BY_ATTR);
	}

	/**
	 * Setter for {@link #getRecordedBy()}.
	 */
	default void setRecordedBy(AgentExecution newValue) {
		tUpdateByName(RECORDED_BY_ATTR, newValue);
	}

	/**
	 * The source the claim rests on.
	 */
	default ResearchSource getSource() {
		return (ResearchSource) tValueByName(SOURCE_ATTR);
	}

	/**
	 * Setter for {@link #getSource()}.
	 */
	default void setSource(ResearchSource newValue) {
		tUpdateByName(SOURCE_ATTR, newValue);
	}
}
