/*
 * Stand-in for the host framework's annotation that computes a derived attribute.
 */
package com.cyrarix.model.annotate;

/**
 * The TL-Script rule that computes the value of a derived attribute, e.g.
 * {@code $item.get(`m:Item#price`) * $item.get(`m:Item#quantity`)}.
 *
 * @param expr
 *        The rule's expression.
 */
public record TLDerivedRule(String expr) {

	@Override
	public String toString() {
		return "derived by the rule: " + expr;
	}
}
