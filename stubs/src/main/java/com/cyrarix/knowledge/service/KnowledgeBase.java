/*
 * Stand-in for the host framework's knowledge base.
 */
package com.cyrarix.knowledge.service;

import java.util.Collection;

import com.cyrarix.basic.util.ComputationEx2;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.dob.identifier.ObjectKey;
import com.cyrarix.knowledge.event.ChangeSetReader;
import com.cyrarix.knowledge.objects.KnowledgeItem;
import com.cyrarix.knowledge.objects.KnowledgeObject;

/**
 * The store of all objects, with thread-bound transactions and the history of its commits.
 */
public interface KnowledgeBase {

	/** Opens a transaction of the current thread. */
	Transaction beginTransaction();

	/** Opens a transaction of the current thread with the given label. */
	Transaction beginTransaction(ResKey label);

	/** Runs the job with all writes refused. */
	<T, E1 extends Throwable, E2 extends Throwable> T withoutModifications(ComputationEx2<T, E1, E2> job) throws E1, E2;

	/** The history of commits. */
	HistoryManager getHistoryManager();

	/** Reads the change sets of the given revisions. */
	ChangeSetReader getChangeSetReader(ReaderConfig config);

	/** All objects of the table that the current thread sees. */
	Collection<KnowledgeObject> getAllKnowledgeObjects(String table);

	/** The committed, alive item of the given key, or null. */
	KnowledgeItem resolveObjectKey(ObjectKey key);

	/** The tables. */
	MORepository getMORepository();
}
