package com.cyrarix.tl.ai.core.screenshots;

import java.io.IOException;
import java.util.Optional;

import com.cyrarix.basic.Logger;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.SignedInContentServlet;
import com.cyrarix.tl.ai.core.screenshots.model.Screenshot;
import com.cyrarix.tl.ai.core.screenshots.model.TlAiScreenshotsFactory;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

/**
 * Serves the pictures kept by {@link ScreenshotService} at their
 * {@link ScreenshotService#viewUrl(Screenshot) view address}.
 *
 * <p>A picture is served to the account of the run that took it only. Anybody else gets the same
 * 404 as for an id that names no picture, so responses never reveal which pictures exist.</p>
 */
public class ScreenshotServlet extends SignedInContentServlet {

	@Override
	protected String subSessionName() {
		return "tl-ai-screenshot";
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		Person account = account(req);
		if (account == null) {
			Logger.info("Refused " + describe(req, null) + ": not authenticated.", ScreenshotServlet.class);
			resp.sendError(HttpServletResponse.SC_UNAUTHORIZED, "Not authenticated.");
			return;
		}
		String id = extractId(req.getPathInfo());
		Optional<Screenshot> found = id == null || !ScreenshotService.Module.INSTANCE.isActive()
			? Optional.empty()
			: MetaElementUtil.getAllInstancesOf(TlAiScreenshotsFactory.getScreenshotType(), Screenshot.class)
				.stream().filter(screenshot -> id.equals(screenshot.tId().asString())).findFirst();
		if (found.isEmpty() || !account.equals(found.get().getOwner()) || found.get().getImage() == null) {
			Logger.info("Refused " + describe(req, account) + ": no picture of the account with that id.",
				ScreenshotServlet.class);
			resp.sendError(HttpServletResponse.SC_NOT_FOUND);
			return;
		}
		resp.setContentType(ScreenshotService.CONTENT_TYPE);
		resp.setHeader("X-Content-Type-Options", "nosniff");
		// Private so shared caches never store a picture whose access depends on the account.
		resp.setHeader("Cache-Control", "private, max-age=3600");
		found.get().getImage().deliverTo(resp.getOutputStream());
	}
}
