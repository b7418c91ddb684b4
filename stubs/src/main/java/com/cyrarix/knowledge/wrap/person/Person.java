/*
 * Stand-in for the host framework's person: the objects of tl.accounts:Person.
 */
package com.cyrarix.knowledge.wrap.person;

import com.cyrarix.element.meta.kbbased.AttributedWrapper;
import com.cyrarix.knowledge.objects.KnowledgeObject;

/**
 * A user account.
 */
public class Person extends AttributedWrapper {

	/** Creates the person stored in the given item. */
	public Person(KnowledgeObject ko) {
		super(ko);
	}
}
