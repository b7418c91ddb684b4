package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.defaults.BooleanDefault;
import com.cyrarix.basic.config.annotation.defaults.IntDefault;
import com.cyrarix.basic.config.annotation.defaults.StringDefault;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.basic.config.CommaSeparatedStrings;
import com.cyrarix.basic.config.annotation.Format;
import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Locator;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.PlaywrightException;
import com.microsoft.playwright.Response;
import com.microsoft.playwright.TimeoutError;
import com.microsoft.playwright.options.LoadState;
import com.microsoft.playwright.options.Proxy;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * The headless Chromium sessions behind the browser tools: one session per conversation or run,
 * pooled by {@link BrowserSessionPool}, each reaching the web only through its own
 * {@link FilteringProxy}, which applies the domain lists of this service and the
 * {@link BrowsingPolicy} of the account and pins every connection to a public address.
 */
public class BrowserToolsService extends ConfiguredManagedClass<BrowserToolsService.Config<?>> {

	/** Configuration of the {@link BrowserToolsService}. */
	public interface Config<I extends BrowserToolsService> extends ConfiguredManagedClass.Config<I> {

		/** Whether every domain not blocked may be opened. */
		@Name("allow-any-domain")
		@BooleanDefault(true)
		boolean getAllowAnyDomain();

		/** The domains that may be opened when not {@link #getAllowAnyDomain()}; subdomains included. */
		@Name("allowed-domains")
		@Format(CommaSeparatedStrings.class)
		List<String> getAllowedDomains();

		/** The domains never opened; subdomains included. */
		@Name("blocked-domains")
		@Format(CommaSeparatedStrings.class)
		List<String> getBlockedDomains();

		/** Whether logins may be saved to and taken from cookie pools. */
		@Name("cookie-pools-enabled")
		@BooleanDefault(true)
		boolean getCookiePoolsEnabled();

		/** The most bytes of a page's HTML that are rendered. */
		@Name("max-page-bytes")
		@IntDefault(2_000_000)
		int getMaxPageBytes();

		/** The most characters of a page that an answer gives. */
		@Name("max-page-chars")
		@IntDefault(40_000)
		int getMaxPageChars();

		/** How many browser sessions run at the same time. */
		@Name("max-sessions")
		@IntDefault(4)
		int getMaxSessions();

		/** After how many idle seconds a session is closed. */
		@Name("idle-timeout-seconds")
		@IntDefault(300)
		int getIdleTimeoutSeconds();

		/** How long an action waits for a free session or a page, in seconds. */
		@Name("timeout-seconds")
		@IntDefault(30)
		int getTimeoutSeconds();

		/** The Chromium program. */
		@Name("chromium-path")
		@StringDefault("/usr/bin/chromium")
		String getChromiumPath();

	}

	/**
	 * Type-safe module reference.
	 */
	public static final class Module extends TypedRuntimeModule<BrowserToolsService> {

		/** Singleton Module instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<BrowserToolsService> getImplementation() {
			return BrowserToolsService.class;
		}
	}

	/**
	 * What an action left the browser showing.
	 *
	 * @param status
	 *        The HTTP status of the last document, 0 if unknown.
	 * @param navigated
	 *        Whether the action led to another page.
	 */
	public record PageView(String finalUrl, String html, String ariaSnapshot, List<InteractiveElement> elements,
			int status, boolean navigated, Captcha captcha, BlockSignal block) {/* data holder */}

	/** Whether the page is a human verification, and which. */
	public record Captcha(boolean detected, String kind) {/* data holder */}

	/** Whether the site blocked the browser as a bot, with the status and why that is assumed. */
	public record BlockSignal(boolean detected, int status, String reason) {/* data holder */}

	/** An element of the page that can be clicked or typed into, by its ref. */
	public record InteractiveElement(String ref, String role, String name, String tag, String type) {/* data holder */}

	/** A screenshot and the URL of the page it shows. */
	public record ScreenshotCapture(byte[] png, String url) {/* data holder */}

	private static final String REF_ATTRIBUTE = "data-tl-ref";

	/** Marks the interactive elements with refs of the given snapshot and lists them. */
	private static final String LIST_ELEMENTS = "snap => {"
		+ "document.querySelectorAll('[" + REF_ATTRIBUTE + "]').forEach(e => e.removeAttribute('" + REF_ATTRIBUTE + "'));"
		+ "const roles = {a: 'link', button: 'button', select: 'combobox', textarea: 'textbox'};"
		+ "const out = []; let n = 0;"
		+ "for (const e of document.querySelectorAll('a[href],button,input:not([type=hidden]),select,textarea,"
		+ "[role=button],[role=link],[role=checkbox],[role=tab],[role=menuitem],[contenteditable=true]')) {"
		+ " const box = e.getBoundingClientRect(); if (box.width === 0 && box.height === 0) continue;"
		+ " const ref = 's' + snap + 'e' + (++n); e.setAttribute('" + REF_ATTRIBUTE + "', ref);"
		+ " const tag = e.tagName.toLowerCase(); const type = e.getAttribute('type') || '';"
		+ " const role = e.getAttribute('role') || (tag === 'input' ? (['checkbox', 'radio'].includes(type) ? type"
		+ "  : ['submit', 'button', 'reset'].includes(type) ? 'button' : 'textbox') : roles[tag] || 'generic');"
		+ " const name = (e.getAttribute('aria-label') || e.innerText || e.value || e.placeholder || e.title || '')"
		+ "  .trim().replace(/\\s+/g, ' ').slice(0, 80);"
		+ " out.push([ref, role, name, tag, type]); }"
		+ "return out; }";

	private final BrowserSessionPool<Session> _pool;

	private final CookieSeedStore _seeds = new CookieSeedStore();

	/** Where the egress of a new session connects a host to: its checked public address. */
	FilteringProxy.AddressResolver _resolver = FilteringProxy.ssrfResolver();

	/**
	 * Creates a {@link BrowserToolsService} from the given configuration.
	 */
	public BrowserToolsService(InstantiationContext context, Config<?> config) {
		super(context, config);
		_pool = new BrowserSessionPool<>(config.getMaxSessions(), config.getIdleTimeoutSeconds() * 1000L,
			config.getTimeoutSeconds() * 1000L, System::nanoTime, this::open, Session::close);
	}

	/**
	 * The running service, or <code>null</code> when it is not active.
	 */
	public static BrowserToolsService getInstance() {
		return Module.INSTANCE.isActive() ? Module.INSTANCE.getImplementationInstance() : null;
	}

	@Override
	protected void shutDown() {
		_pool.close();
		_seeds.clear();
		super.shutDown();
	}

	/** See {@link Config#getAllowAnyDomain()}. */
	public boolean isAllowAnyDomain() {
		return getConfig().getAllowAnyDomain();
	}

	/** Whether the host is one of the allowed domains or below one. */
	public boolean isAllowedDomain(String host) {
		return matches(host, getConfig().getAllowedDomains());
	}

	/** Whether the host is one of the blocked domains or below one. */
	public boolean isBlockedDomain(String host) {
		return matches(host, getConfig().getBlockedDomains());
	}

	/** See {@link Config#getCookiePoolsEnabled()}. */
	public boolean isCookiePoolsEnabled() {
		return getConfig().getCookiePoolsEnabled();
	}

	/** See {@link Config#getMaxPageBytes()}. */
	public int getMaxPageBytes() {
		return getConfig().getMaxPageBytes();
	}

	/** See {@link Config#getMaxPageChars()}. */
	public int getMaxPageChars() {
		return getConfig().getMaxPageChars();
	}

	private static boolean matches(String host, List<String> domains) {
		String name = UrlSafety.normalizeHost(host);
		if (name == null) {
			return false;
		}
		for (String domain : domains) {
			String pattern = UrlSafety.normalizeHost(domain.startsWith("*.") ? domain.substring(2) : domain);
			if (pattern != null && (name.equals(pattern) || name.endsWith("." + pattern))) {
				return true;
			}
		}
		return false;
	}

	/** Opens the URL in the session's page. */
	public PageView navigate(Object key, String url) {
		return act(key, session -> {
			session._allowed = url;
			Response response;
			try {
				response = session._page.navigate(url);
			} finally {
				session._allowed = null;
			}
			return session.view(response, true);
		});
	}

	/** The page as it stands now. */
	public PageView snapshot(Object key) {
		return act(key, session -> session.view(null, false));
	}

	/** Clicks the element with the given ref. */
	public PageView click(Object key, String ref) {
		return act(key, session -> {
			String before = session._page.url();
			session.element(ref).click();
			return session.settled(before);
		});
	}

	/** Types the text into the element with the given ref. */
	public PageView type(Object key, String ref, String text) {
		return act(key, session -> {
			String before = session._page.url();
			session._typed = true;
			session.element(ref).fill(text);
			return session.settled(before);
		});
	}

	/** Goes back one page in the session's history. */
	public PageView back(Object key) {
		return act(key, session -> {
			Response response = session._page.goBack();
			return session.view(response, response != null);
		});
	}

	/** A PNG of the visible part of the page, or of the whole page. */
	public ScreenshotCapture screenshot(Object key, boolean fullPage) {
		return act(key, session -> new ScreenshotCapture(
			session._page.screenshot(new Page.ScreenshotOptions().setFullPage(fullPage)), session._page.url()));
	}

	/** The cookies and local storage of the session, as JSON. */
	public String captureStorageState(Object key) {
		return act(key, session -> session._context.storageState());
	}

	/** Starts the session's next browser with the given cookies and local storage. */
	public void seedSession(Object key, String storageStateJson) {
		_seeds.install(key, storageStateJson);
		_pool.invalidate(key);
	}

	private <R> R act(Object key, Function<Session, R> op) {
		try {
			return _pool.run(key, session -> {
				session._refused = null;
				try {
					return op.apply(session);
				} catch (TimeoutError ex) {
					throw refusedOr(session, new BrowserNavigationTimeoutException(
						"the page did not respond within " + getConfig().getTimeoutSeconds() + " seconds."));
				} catch (PlaywrightException ex) {
					if (session._refused != null) {
						throw new BrowserPolicyException(session._refused);
					}
					String refusal = proxyRefusal(session, ex);
					if (refusal != null) {
						throw new BrowserPolicyException(refusal);
					}
					if (session._page.isClosed() || !session._browser.isConnected()) {
						_pool.invalidate(key);
						throw new BrowserSessionBrokenException(ex.getMessage(), ex);
					}
					throw ex;
				}
			});
		} catch (PlaywrightException ex) {
			throw new BrowserSessionBrokenException(ex.getMessage(), ex);
		}
	}

	private static RuntimeException refusedOr(Session session, RuntimeException otherwise) {
		return session._refused != null ? new BrowserPolicyException(session._refused) : otherwise;
	}

	/** The refusal of the egress for the host the failed navigation went to, if it refused it. */
	private static String proxyRefusal(Session session, PlaywrightException ex) {
		for (String word : String.valueOf(ex.getMessage()).split("\\s+")) {
			if (word.startsWith("http://") || word.startsWith("https://")) {
				try {
					return session._proxy.refusalFor(URI.create(word).getHost());
				} catch (IllegalArgumentException notAUrl) {
					// Look on.
				}
			}
		}
		return null;
	}

	/** A new session for the key: its egress, its browser and its page. */
	private Session open(Object key) {
		BrowsingPolicy policy = WebToolsService.currentPolicy();
		FilteringProxy proxy = FilteringProxy.start(host -> {
			if (isBlockedDomain(host) || (!isAllowAnyDomain() && !isAllowedDomain(host))) {
				return "the domain '" + host + "' is not allowed for the browser.";
			}
			return policy.refuseAccess(host);
		}, _resolver);
		Playwright playwright = null;
		try {
			playwright = Playwright.create(new Playwright.CreateOptions()
				.setEnv(Map.of("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1")));
			List<String> args = new ArrayList<>(List.of("--proxy-bypass-list=<-loopback>"));
			if (ContainerEnvironment.isContainer()) {
				args.add("--no-sandbox");
			}
			Browser browser = playwright.chromium().launch(new BrowserType.LaunchOptions()
				.setExecutablePath(Path.of(getConfig().getChromiumPath()))
				.setHeadless(true)
				.setArgs(args)
				.setProxy(new Proxy(proxy.serverUrl())));
			Browser.NewContextOptions options = new Browser.NewContextOptions();
			String seed = _seeds.lookup(key);
			if (seed != null) {
				options.setStorageState(seed);
				_seeds.discard(key);
			}
			BrowserContext context = browser.newContext(options);
			context.setDefaultTimeout(getConfig().getTimeoutSeconds() * 1000.0);
			Session session = new Session(playwright, browser, context, context.newPage(), proxy);
			context.route("**/*", route -> {
				String refusal = session.refuse(route.request());
				if (refusal == null) {
					route.resume();
				} else {
					session._refused = refusal;
					route.abort("blockedbyclient");
				}
			});
			return session;
		} catch (RuntimeException ex) {
			if (playwright != null) {
				playwright.close();
			}
			proxy.close();
			throw ex;
		}
	}

	/** One browser with its page, the egress it talks through and what the run did in it. */
	private static final class Session {

		final Playwright _playwright;

		final Browser _browser;

		final BrowserContext _context;

		final Page _page;

		final FilteringProxy _proxy;

		/** The URL the run itself navigates to right now, or <code>null</code>. */
		String _allowed;

		/** Whether the run typed into a page of this session. */
		boolean _typed;

		/** Why the last action's navigation was refused, or <code>null</code>. */
		String _refused;

		/** The number of the last snapshot, the first part of its refs. */
		int _snapshot;

		Session(Playwright playwright, Browser browser, BrowserContext context, Page page, FilteringProxy proxy) {
			_playwright = playwright;
			_browser = browser;
			_context = context;
			_page = page;
			_proxy = proxy;
		}

		/** Why a page-initiated navigation must not happen, or <code>null</code>. */
		String refuse(com.microsoft.playwright.Request request) {
			if (!request.isNavigationRequest() || request.url().equals(_allowed)) {
				return null;
			}
			if (_typed && !"GET".equals(request.method())) {
				return UrlProvenance.FORM_REFUSED;
			}
			return UrlProvenance.refusal(request.url()) != null ? UrlProvenance.NAVIGATION_REFUSED : null;
		}

		/** The element with the given ref of the last snapshot. */
		Locator element(String ref) {
			String current = "s" + _snapshot + "e";
			if (ref == null || !ref.startsWith(current)) {
				throw new StaleBrowserRefException(ref);
			}
			Locator element = _page.locator("[" + REF_ATTRIBUTE + "=\"" + ref.replace("\"", "") + "\"]");
			if (element.count() == 0) {
				throw new StaleBrowserRefException(ref);
			}
			if (!element.isVisible() || !element.isEnabled()) {
				throw new BrowserRefNotActionableException("The element [" + ref
					+ "] is hidden or disabled, so it cannot be used. Call browserSnapshot and pick another.");
			}
			return element.first();
		}

		/** The page after an action, once a navigation it started has loaded. */
		PageView settled(String before) {
			try {
				_page.waitForLoadState(LoadState.DOMCONTENTLOADED, new Page.WaitForLoadStateOptions().setTimeout(5000));
			} catch (TimeoutError ex) {
				// Read the page as it stands.
			}
			if (_refused != null) {
				throw new BrowserPolicyException(_refused);
			}
			return view(null, !_page.url().equals(before));
		}

		PageView view(Response response, boolean navigated) {
			if (_refused != null) {
				throw new BrowserPolicyException(_refused);
			}
			int status = response == null ? 0 : response.status();
			if (status == 403 && response.headers().containsKey("x-tl-browser-policy-refused")) {
				String refusal = _proxy.refusalFor(URI.create(response.url()).getHost());
				throw new BrowserPolicyException(refusal != null ? refusal : "the address was refused.");
			}
			String html = _page.content();
			_snapshot++;
			List<InteractiveElement> elements = new ArrayList<>();
			Object listed = _page.evaluate(LIST_ELEMENTS, _snapshot);
			for (Object entry : (List<?>) listed) {
				List<?> fields = (List<?>) entry;
				elements.add(new InteractiveElement(String.valueOf(fields.get(0)), String.valueOf(fields.get(1)),
					String.valueOf(fields.get(2)), String.valueOf(fields.get(3)), String.valueOf(fields.get(4))));
			}
			String aria = _page.locator("body").ariaSnapshot();
			return new PageView(_page.url(), html, aria, elements, status, navigated, captcha(html), block(status, html));
		}

		private static Captcha captcha(String html) {
			String page = html.toLowerCase(Locale.ROOT);
			if (page.contains("g-recaptcha") || page.contains("recaptcha/api")) {
				return new Captcha(true, "reCAPTCHA");
			}
			if (page.contains("h-captcha") || page.contains("hcaptcha.com")) {
				return new Captcha(true, "hCaptcha");
			}
			if (page.contains("cf-turnstile") || page.contains("challenges.cloudflare.com")) {
				return new Captcha(true, "Cloudflare Turnstile");
			}
			return new Captcha(false, null);
		}

		private static BlockSignal block(int status, String html) {
			String page = html.toLowerCase(Locale.ROOT);
			if ((status == 403 || status == 429 || status == 503) && (page.contains("access denied")
				|| page.contains("unusual traffic") || page.contains("are you a robot")
				|| Pattern.compile("\\bbots?\\b").matcher(page).find())) {
				return new BlockSignal(true, status, "the site refused the automated browser");
			}
			return new BlockSignal(false, status, null);
		}

		void close() {
			try {
				_playwright.close();
			} finally {
				_proxy.close();
			}
		}

	}

}
