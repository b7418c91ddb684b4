package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.Logger;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.util.TLContext;

/**
 * Helpers around the {@link BrowsingPolicy} of the current account: who that account is, and the
 * audit of a refused request.
 */
public final class BrowsingPolicies {

	private BrowsingPolicies() {
		// Utility.
	}

	/**
	 * Logs the refusal of a request to the given host under the given policy and returns the
	 * refusal text for the model.
	 */
	public static String audit(BrowsingPolicy policy, String host, String refusal) {
		Person account = currentAccountQuietly();
		Logger.info("Browsing policy '" + policy.name() + "' refused host '" + host + "' for "
			+ (account == null ? "a run without user" : "account " + account) + ": " + refusal,
			BrowsingPolicies.class);
		return refusal;
	}

	/**
	 * The person of the current {@link TLContext}, or <code>null</code> when the run has none.
	 * Never throws: the caller may not be inside a request at all.
	 */
	public static Person currentAccountQuietly() {
		try {
			TLContext context = TLContext.getContext();
			return context == null ? null : context.getPerson();
		} catch (RuntimeException ex) {
			return null;
		}
	}

}
