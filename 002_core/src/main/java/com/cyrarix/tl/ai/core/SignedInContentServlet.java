package com.cyrarix.tl.ai.core;

import java.security.Principal;

import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.knowledge.wrap.person.PersonManager;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;

/**
 * A servlet that serves content of the application to the signed-in account only, addressed by
 * an id in the path ({@code .../servlet-path/{id}}).
 *
 * <p>
 * The account is the person named by the principal the web container authenticated for the
 * request. Sub-classes decide in {@code doGet} what the account may see.
 * </p>
 */
public abstract class SignedInContentServlet extends HttpServlet {

	/**
	 * The name under which requests of this servlet are logged and run.
	 */
	protected abstract String subSessionName();

	/**
	 * The signed-in account of the request, or {@code null} if nobody is signed in.
	 */
	protected Person account(HttpServletRequest req) {
		Principal principal = req.getUserPrincipal();
		if (principal == null || !PersonManager.Module.INSTANCE.isActive()) {
			return null;
		}
		return PersonManager.getManager().getPersonByName(principal.getName());
	}

	/**
	 * The request for a log line: the servlet, the path and the account.
	 */
	protected String describe(HttpServletRequest req, Person account) {
		return subSessionName() + " request " + req.getRequestURI() + " of "
			+ (account == null ? "an anonymous user" : "account '" + account.getName() + "'");
	}

	/**
	 * The id in the given path info ({@code /id}), or {@code null} if there is none or the path
	 * has more than one segment.
	 */
	protected String extractId(String pathInfo) {
		if (pathInfo == null) {
			return null;
		}
		String id = pathInfo.startsWith("/") ? pathInfo.substring(1) : pathInfo;
		return id.isEmpty() || id.contains("/") ? null : id;
	}
}
