package com.cyrarix.tl.ai.core.citation;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.util.Date;
import java.util.HexFormat;
import java.util.Optional;
import java.util.UUID;

import com.cyrarix.basic.Logger;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.service.PersistencyLayer;
import com.cyrarix.knowledge.service.Transaction;
import com.cyrarix.basic.util.ResKey;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.tl.ai.core.ApplicationUrl;
import com.cyrarix.tl.ai.core.execution.model.ArchivedPage;
import com.cyrarix.tl.ai.core.execution.model.TlAiExecutionFactory;
import com.cyrarix.tl.ai.tool.api.ReadSource;
import com.cyrarix.util.TLContext;
import com.cyrarix.util.model.ModelService;

/**
 * Keeps a copy of the web pages that runs read, so that a citation can show the page as the agent
 * read it. A copy is served under {@code {context}/archived-page/{handle}} to the account of the
 * run that read it.
 */
@ServiceDependencies({
	ModelService.Module.class,
})
public class PageArchive extends ConfiguredManagedClass<PageArchive.Config<?>> {

	/** The path under the context path under which copies are served. */
	public static final String PATH = "/archived-page/";

	/** Configuration of the {@link PageArchive}. */
	public interface Config<I extends PageArchive> extends ConfiguredManagedClass.Config<I> {
		// No options.
	}

	/** The module of the {@link PageArchive}. */
	public static final class Module extends TypedRuntimeModule<PageArchive> {

		/** The instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<PageArchive> getImplementation() {
			return PageArchive.class;
		}
	}

	/** Created by the module. */
	public PageArchive(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	/** The running archive. */
	public static PageArchive getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/** The copy with the given handle. */
	public Optional<ArchivedPage> findByHandle(String handle) {
		if (handle == null || handle.isEmpty()) {
			return Optional.empty();
		}
		return MetaElementUtil.getAllInstancesOf(TlAiExecutionFactory.getArchivedPageType(), ArchivedPage.class)
			.stream().filter(page -> handle.equals(page.getHandle())).findFirst();
	}

	/** Whether the given account may read the given copy: only the account of the run that read it. */
	public static boolean mayRead(ArchivedPage page, Person account) {
		return account != null && account.equals(page.getOwner());
	}

	/** The content of the copy, Markdown. */
	public static String text(ArchivedPage page) {
		String content = page.getContent();
		return content == null ? "" : content;
	}

	/** The handle in the given address of a copy, or {@code ""}. */
	public static String handleOf(String archiveUrl) {
		if (archiveUrl == null) {
			return "";
		}
		int at = archiveUrl.indexOf(PATH);
		return at < 0 ? "" : archiveUrl.substring(at + PATH.length());
	}

	/** The address of the copy with the given handle. */
	public static String urlOf(String handle) {
		return ApplicationUrl.contextPath() + PATH + handle;
	}

	/**
	 * Keeps a copy of each web page on the given list that has text and no copy yet, and gives its
	 * source the address of the copy. Nothing happens while the archive is not running.
	 */
	public static void flush(ReadingList list) {
		if (list == null || !Module.INSTANCE.isActive()) {
			return;
		}
		Person owner = TLContext.currentUser();
		for (ReadSource source : list.sources()) {
			if (!source.archiveUrl().isEmpty() || source.text().isEmpty()
				|| !ReadingList.isWebAddress(source.url().isEmpty() ? source.reference() : source.url())) {
				continue;
			}
			try {
				String handle = getInstance().archive(source, owner);
				list.add(new ReadSource(source.kind(), source.reference(), source.title(), source.url(), source.text(),
					urlOf(handle), source.readAt()));
			} catch (RuntimeException ex) {
				Logger.warn("Could not archive " + source.reference() + ": " + ex.getMessage(), ex, PageArchive.class);
			}
		}
	}

	/** Keeps a copy of the given source; an equal copy of the same account is reused. */
	String archive(ReadSource source, Person owner) {
		String url = source.url().isEmpty() ? source.reference() : source.url();
		String hash = hash(source.text());
		for (ArchivedPage page : MetaElementUtil.getAllInstancesOf(TlAiExecutionFactory.getArchivedPageType(),
			ArchivedPage.class)) {
			if (hash.equals(page.getContentHash()) && url.equals(page.getUrl())
				&& (owner == null ? page.getOwner() == null : owner.equals(page.getOwner()))) {
				return page.getHandle();
			}
		}
		try (Transaction tx = PersistencyLayer.getKnowledgeBase().beginTransaction(ResKey.text("Archive page"))) {
			ArchivedPage page = TlAiExecutionFactory.getInstance().createArchivedPage();
			String handle = UUID.randomUUID().toString();
			page.setHandle(handle);
			page.setUrl(url);
			page.setTitle(source.title());
			page.setContent(source.text());
			page.setContentHash(hash);
			Instant readAt = source.readAt() == null ? Instant.now() : source.readAt();
			page.setFetchedAt(Date.from(readAt));
			page.setOwner(owner);
			tx.commit();
			return handle;
		}
	}

	private static String hash(String text) {
		try {
			return HexFormat.of().formatHex(
				MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8)));
		} catch (NoSuchAlgorithmException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
