/*
 * Stand-in for the host framework's start of the application: reads the configuration layers,
 * starts the configured services, serves the application's servlets and stops them at the end.
 */
package com.cyrarix.basic.module;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.ee10.servlet.security.ConstraintMapping;
import org.eclipse.jetty.ee10.servlet.security.ConstraintSecurityHandler;
import org.eclipse.jetty.ee10.webapp.WebAppContext;
import org.eclipse.jetty.security.Constraint;
import org.eclipse.jetty.security.HashLoginService;
import org.eclipse.jetty.security.authentication.BasicAuthenticator;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.util.resource.ResourceFactory;

import com.cyrarix.basic.ConfigurationError;
import com.cyrarix.basic.FileManager;
import com.cyrarix.basic.Logger;
import com.cyrarix.basic.XMLProperties;
import com.cyrarix.basic.config.ApplicationConfig;
import com.cyrarix.model.search.console.ScriptConsole;

/**
 * Starts the application.
 *
 * <p>
 * The configuration layers are the resources {@value XMLProperties#LAYER_RESOURCE} on the class
 * path (one a module), then the files named on the command line; later layers win. Every service
 * listed in the merged {@code <services>} is started, after the services it depends on. The
 * services run until standard input ends (or the process is stopped) and are then stopped in
 * reverse order. Each line of the input is a TL-Script, whose result the {@link ScriptConsole}
 * prints. Meanwhile the servlets of the application are served over HTTP (see
 * {@link #serve(int, File)}) on the port that the system property {@value #PORT_PROPERTY} names
 * (by default 8080).
 * </p>
 */
public final class Start {

	/** The system property that names the port of the web server. */
	public static final String PORT_PROPERTY = "tl.port";

	/** The system property that names the context path of the application. */
	public static final String CONTEXT_PATH_PROPERTY = "tl.contextPath";

	/** The realm file of the sign-in, in the web application folder: {@code name: password} a line. */
	public static final String REALM_FILE = "WEB-INF/realm.properties";

	/** The resource by which a module declares its servlets. */
	public static final String WEB_FRAGMENT = "META-INF/web-fragment.xml";

	private Start() {
	}

	public static void main(String[] args) throws Exception {
		for (String arg : args) {
			File file = new File(arg);
			if (!file.isFile()) {
				System.err.println("No such configuration file: " + arg);
				System.exit(2);
			}
			XMLProperties.Module.INSTANCE.config().getTypedConfigs().add(XMLProperties.fileContent(file));
		}
		Logger.info("Configuration layers: " + XMLProperties.Module.INSTANCE.config().getTypedConfigs(), Start.class);
		if (!ApplicationConfig.getInstance().reload()) {
			System.exit(1);
		}

		Thread stopper = new Thread(ModuleUtil.INSTANCE::shutDownAll, "shutdown");
		Runtime.getRuntime().addShutdownHook(stopper);

		List<String> failed = new ArrayList<>();
		for (Object service : ApplicationConfig.getInstance().getConfig().getServices().keySet()) {
			try {
				if (!(service instanceof Class<?>)) {
					throw new ConfigurationError("Service class not found: " + service);
				}
				ModuleUtil.INSTANCE.startUp(ModuleUtil.moduleFor((Class<?>) service));
			} catch (RuntimeException | LinkageError ex) {
				failed.add(String.valueOf(service));
				Logger.error("Cannot start " + service + ": " + ex.getMessage(), ex, Start.class);
			}
		}
		Logger.info("Running: " + ModuleUtil.INSTANCE.getStarted()
			+ (failed.isEmpty() ? "" : "; failed: " + failed) + ". Stop with end of input.", Start.class);

		int port = Integer.getInteger(PORT_PROPERTY, 8080);
		Server web = null;
		try {
			web = serve(port, FileManager.webappFolder());
			Logger.info("Serving the application at " + web.getURI(), Start.class);
		} catch (Exception ex) {
			Logger.error("Cannot serve the application on port " + port + ": " + ex.getMessage(), ex, Start.class);
		}

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		ScriptConsole.run(in, System.out);

		if (web != null) {
			web.stop();
		}
		Runtime.getRuntime().removeShutdownHook(stopper);
		ModuleUtil.INSTANCE.shutDownAll();
	}

	/**
	 * Starts a web server with the servlets that the {@value #WEB_FRAGMENT} resources on the class
	 * path declare, at the context path that the system property {@value #CONTEXT_PATH_PROPERTY}
	 * names (by default the root). Every request needs the container's sign-in: BASIC against the
	 * realm file {@value #REALM_FILE} of the web application folder; the name signed in with is
	 * the name of a person of the application.
	 *
	 * @param port
	 *        The port, or {@code 0} for any free one.
	 * @param webapp
	 *        The web application folder.
	 * @return The running server.
	 */
	public static Server serve(int port, File webapp) throws Exception {
		WebAppContext context = new WebAppContext();
		context.setContextPath("/" + System.getProperty(CONTEXT_PATH_PROPERTY, "").strip().replaceAll("^/+|/+$", ""));
		context.setBaseResourceAsPath(webapp.toPath());
		context.setClassLoader(Start.class.getClassLoader());
		context.setThrowUnavailableOnStartupException(true);
		ResourceFactory resources = ResourceFactory.of(context);
		for (URL url : Collections.list(Start.class.getClassLoader().getResources(WEB_FRAGMENT))) {
			// The class path entry that holds the fragment (a folder, or a jar in a jar:file:...!/ URL)
			// is read as a jar of the web application, whose fragment the container applies.
			String entry = url.toString().substring(0, url.toString().length() - WEB_FRAGMENT.length());
			context.getMetaData().addWebInfResource(
				resources.newResource(entry.startsWith("jar:") ? entry.substring(4, entry.length() - 2) : entry));
		}
		ConstraintMapping signedIn = new ConstraintMapping();
		signedIn.setPathSpec("/*");
		signedIn.setConstraint(Constraint.ANY_USER);
		ConstraintSecurityHandler security = new ConstraintSecurityHandler();
		security.setAuthenticator(new BasicAuthenticator());
		security.setLoginService(new HashLoginService("tl-ai", resources.newResource(new File(webapp, REALM_FILE).toPath())));
		security.addConstraintMapping(signedIn);
		context.setSecurityHandler(security);

		Server server = new Server(port);
		server.setHandler(context);
		try {
			server.start();
		} catch (Exception ex) {
			server.stop();
			throw ex;
		}
		return server;
	}
}
