package com.cyrarix.tl.ai.core.screenshots;

import java.util.Date;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.io.binary.BinaryDataFactory;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.ApplicationUrl;
import com.cyrarix.tl.ai.core.screenshots.model.Screenshot;
import com.cyrarix.tl.ai.core.screenshots.model.TlAiScreenshotsFactory;
import com.cyrarix.util.model.ModelService;

/**
 * Keeps the pictures of web pages that agents take, as {@link Screenshot} objects.
 */
@ServiceDependencies({
	ModelService.Module.class,
})
public class ScreenshotService extends ConfiguredManagedClass<ScreenshotService.Config<?>> {

	/** The content type of a picture. */
	public static final String CONTENT_TYPE = "image/png";

	/** The path under the context path under which pictures are addressed. */
	public static final String PATH = "/screenshot/";

	/** Configuration of the {@link ScreenshotService}. */
	public interface Config<I extends ScreenshotService> extends ConfiguredManagedClass.Config<I> {
		// No options.
	}

	/** The module of the {@link ScreenshotService}. */
	public static final class Module extends TypedRuntimeModule<ScreenshotService> {

		/** The instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<ScreenshotService> getImplementation() {
			return ScreenshotService.class;
		}
	}

	/** Created by the module. */
	public ScreenshotService(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	/** The running service. */
	public static ScreenshotService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * Keeps a picture.
	 *
	 * @param owner
	 *        The account of the run that took it, or {@code null}.
	 */
	public Screenshot createScreenshot(String fileName, byte[] png, String url, Person owner) {
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text("Keep screenshot"))) {
			Screenshot screenshot = TlAiScreenshotsFactory.getInstance().createScreenshot();
			screenshot.setName(fileName);
			screenshot.setImage(BinaryDataFactory.createBinaryData(png, CONTENT_TYPE, fileName));
			screenshot.setUrl(url);
			screenshot.setOwner(owner);
			screenshot.setCreatedAt(new Date());
			tx.commit();
			return screenshot;
		}
	}

	/** The address under which the given picture is viewed. */
	public static String viewUrl(Screenshot screenshot) {
		return ApplicationUrl.contextPath() + PATH + screenshot.tId().asString();
	}
}
