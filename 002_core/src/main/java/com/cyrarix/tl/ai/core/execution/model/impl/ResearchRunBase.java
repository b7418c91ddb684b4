package com.cyrarix.tl.ai.core.execution.model.impl;

import com.cyrarix.basic.io.binary.BinaryDataSource;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClassifier;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.execution.model.AgentExecution;
import com.cyrarix.tl.ai.core.execution.model.ResearchFinding;
import com.cyrarix.tl.ai.core.execution.model.ResearchSource;

import java.util.Date;
import java.util.List;

/**
 * A research run kept for the user: question, report, sources and findings.
 */
public interface ResearchRunBase extends TLObject {

	/**
	 * Type name of {@link com.cyrarix.tl.ai.core.execution.model.ResearchRun}.
	 */
	String RESEARCH_RUN_TYPE = "ResearchRun";

	/**
	 * Part name of {@link #getAlsoRead()}.
	 */
	String ALSO_READ_ATTR = "alsoRead";

	/**
	 * Part name of {@link #getCitedSources()}.
	 */
	String CITED_SOURCES_ATTR = "citedSources";

	/**
	 * Part name of {@link #getDocument()}.
	 */
	String DOCUMENT_ATTR = "document";

	/**
	 * Part name of {@link #getEffort()}.
	 */
	String EFFORT_ATTR = "effort";

	/**
	 * Part name of {@link #getExecution()}.
	 */
	String EXECUTION_ATTR = "execution";

	/**
	 * Part name of {@link #getFindings()}.
	 */
	String FINDINGS_ATTR = "findings";

	/**
	 * Part name of {@link #getFinished()}.
	 */
	String FINISHED_ATTR = "finished";

	/**
	 * Part name of {@link #getOwner()}.
	 */
	String OWNER_ATTR = "owner";

	/**
	 * Part name of {@link #getPlan()}.
	 */
	String PLAN_ATTR = "plan";

	/**
	 * Part name of {@link #getQuestion()}.
	 */
	String QUESTION_ATTR = "question";

	/**
	 * Part name of {@link #getReport()}.
	 */
	String REPORT_ATTR = "report";

	/**
	 * Part name of {@link #getSources()}.
	 */
	String SOURCES_ATTR = "sources";

	/**
	 * Part name of {@link #getStarted()}.
	 */
	String STARTED_ATTR = "started";

	/**
	 * Part name of {@link #getStatus()}.
	 */
	String STATUS_ATTR = "status";

	/**
	 * Part name of {@link #getTokens()}.
	 */
	String TOKENS_ATTR = "tokens";

	/**
	 * The sources read and not cited.
	 */
	@SuppressWarnings("unchecked")
	default List<ResearchSource> getAlsoRead() {
		return (List<ResearchSource>) tValueByName(ALSO_READ_ATTR);
	}

	/**
	 * Setter for {@link #getAlsoRead()}.
	 */
	default void setAlsoRead(List<ResearchSource> newValue) {
		tUpdateByName(ALSO_READ_ATTR, newValue);
	}

	/**
	 * The sources the report cites.
	 */
	@SuppressWarnings("unchecked")
	default List<ResearchSource> getCitedSources() {
		return (List<ResearchSource>) tValueByName(CITED_SOURCES_ATTR);
	}

	/**
	 * Setter for {@link #getCitedSources()}.
	 */
	default void setCitedSources(List<ResearchSource> newValue) {
		tUpdateByName(CITED_SOURCES_ATTR, newValue);
	}

	/**
	 * The report as a document.
	 */
	default BinaryDataSource getDocument() {
		return (BinaryDataSource) tValueByName(DOCUMENT_ATTR);
	}

	/**
	 * Setter for {@link #getDocument()}.
	 */
	default void setDocument(BinaryDataSource newValue) {
		tUpdateByName(DOCUMENT_ATTR, newValue);
	}

	/**
	 * The effort level.
	 */
	default TLClassifier getEffort() {
		return (TLClassifier) tValueByName(EFFORT_ATTR);
	}

	/**
	 * Setter for {@link #getEffort()}.
	 */
	default void setEffort(TLClassifier newValue) {
		tUpdateByName(EFFORT_ATTR, newValue);
	}

	/**
	 * The lead run that kept the research run.
	 */
	default AgentExecution getExecution() {
		return (AgentExecution) tValueByName(EXECUTION_ATTR);
	}

	/**
	 * Setter for {@link #getExecution()}.
	 */
	default void setExecution(AgentExecution newValue) {
		tUpdateByName(EXECUTION_ATTR, newValue);
	}

	/**
	 * The findings recorded by the run.
	 */
	@SuppressWarnings("unchecked")
	default List<ResearchFinding> getFindings() {
		return (List<ResearchFinding>) tValueByName(FINDINGS_ATTR);
	}

	/**
	 * Setter for {@link #getFindings()}.
	 */
	default void setFindings(List<ResearchFinding> newValue) {
		tUpdateByName(FINDINGS_ATTR, newValue);
	}

	/**
	 * When the run was kept.
	 */
	default Date getFinished() {
		return (Date) tValueByName(FINISHED_ATTR);
	}

	/**
	 * Setter for {@link #getFinished()}.
	 */
	default void setFinished(Date newValue) {
		tUpdateByName(FINISHED_ATTR, newValue);
	}

	/**
	 * Whom the run belongs to.
	 */
	default Person getOwner() {
		return (Person) tValueByName(OWNER_ATTR);
	}

	/**
	 * Setter for {@link #getOwner()}.
	 */
	default void setOwner(Person newValue) {
		tUpdateByName(OWNER_ATTR, newValue);
	}

	/**
	 * The sub-questions, one per line.
	 */
	default String getPlan() {
		return (String) tValueByName(PLAN_ATTR);
	}

	/**
	 * Setter for {@link #getPlan()}.
	 */
	default void setPlan(String newValue) {
		tUpdateByName(PLAN_ATTR, newValue);
	}

	/**
	 * The research question.
	 */
	default String getQuestion() {
		return (String) tValueByName(QUESTION_ATTR);
	}

	/**
	 * Setter for {@link #getQuestion()}.
	 */
	default void setQuestion(String newValue) {
		tUpdateByName(QUESTION_ATTR, newValue);
	}

	/**
	 * The report, Markdown.
	 */
	default String getReport() {
		return (String) tValueByName(REPORT_ATTR);
	}

	/**
	 * Setter for {@link #getReport()}.
	 */
	default void setReport(String newValue) {
		tUpdateByName(REPORT_ATTR, newValue);
	}

	/**
	 * All sources: the cited ones in footnote order, then the others.
	 */
	@SuppressWarnings("unchecked")
	default List<ResearchSource> getSources() {
		return (List<ResearchSource>) tValueByName(SOURCES_ATTR);
	}

	/**
	 * Setter for {@link #getSources()}.
	 */
	default void setSources(List<ResearchSource> newValue) {
		tUpdateByName(SOURCES_ATTR, newValue);
	}

	/**
	 * When the first source was read.
	 */
	default Date getStarted() {
		return (Date) tValueByName(STARTED_ATTR);
	}

	/**
	 * Setter for {@link #getStarted()}.
	 */
	default void setStarted(Date newValue) {
		tUpdateByName(STARTED_ATTR, newValue);
	}

	/**
	 * Whether the research is complete.
	 */
	default TLClassifier getStatus() {
		return (TLClassifier) tValueByName(STATUS_ATTR);
	}

	/**
	 * Setter for {@link #getStatus()}.
	 */
	default void setStatus(TLClassifier newValue) {
		tUpdateByName(STATUS_ATTR, newValue);
	}

	/**
	 * The tokens the run used.
	 */
	default Long getTokens() {
		return (Long) tValueByName(TOKENS_ATTR);
	}

	/**
	 * Setter for {@link #getTokens()}.
	 */
	default void setTokens(Long newValue) {
		tUpdateByName(TOKENS_ATTR, newValue);
	}
}
