package com.cyrarix.tl.ai.core.tools.context;

import com.cyrarix.tl.ai.core.agent.AgentApplicationService;
import com.cyrarix.tl.ai.core.agent.TextPromptContributor;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * The {@code application-context} prompt contributor in the
 * {@code AgentApplicationService} configuration of an application's
 * {@code WEB-INF/autoconf} files.
 *
 * <p>
 * The entry is written into the files that configure the service already; a new file is
 * created only when no file configures the service.
 * </p>
 */
final class ApplicationContextSource {

	/** The folder of the autoconf files. */
	static final String AUTOCONF = "WEB-INF/autoconf";

	/** The file that is created when no file configures the service. */
	static final String NEW_FILE = "ai-application-context.config.xml";

	private static final String FILE_SUFFIX = ".config.xml";

	/** The service that reads the prompt contributors. */
	private static final String SERVICE = AgentApplicationService.class.getName();

	/** The contributor class whose {@code text} carries the application context. */
	private static final String CONTRIBUTOR = TextPromptContributor.class.getName();

	private static final String NAME = "application-context";

	private final Path _webapp;

	ApplicationContextSource(Path webapp) {
		_webapp = webapp;
	}

	/** The {@code autoconf} folder. */
	Path folder() {
		return _webapp.resolve(AUTOCONF);
	}

	/** The path of a file as it is shown to the user, relative to the project. */
	String display(Path file) {
		Path sources = Path.of("src", "main", "webapp");
		// For a webapp folder under src/main/webapp, three parents up is the project root; any
		// other folder is itself the base.
		Path project = _webapp.endsWith(sources) ? _webapp.getParent().getParent().getParent() : _webapp;
		// Backslashes become forward slashes, so the path a user sees looks the same on every
		// platform.
		return project.relativize(file).toString().replace('\\', '/');
	}

	/**
	 * The existing context.
	 *
	 * @param file
	 *        The file that configures the service.
	 * @param texts
	 *        The language codes and their texts, e.g. {@code en}, {@code de}.
	 */
	record Found(Path file, Map<String, String> texts) {}

	/**
	 * The context of the first file that holds one, or {@code null}.
	 */
	Found read() throws IOException {
		// Files are visited in name order, so when several hold the entry the first by name wins.
		for (Path file : serviceFiles()) {
			Map<String, String> context = contextIn(Files.readString(file, StandardCharsets.UTF_8));
			if (context != null) {
				return new Found(file, context);
			}
		}
		return null;
	}

	/**
	 * @param files
	 *        All files that hold the entry afterwards.
	 * @param created
	 *        Whether the {@link #NEW_FILE} was created.
	 * @param added
	 *        Whether the entry was added instead of only being rewritten.
	 */
	record Saved(List<Path> files, boolean created, boolean added) {}

	/**
	 * Writes the text, creating the entry when needed.
	 *
	 * <p>
	 * Every file that holds the entry is rewritten. Without such a file, the entry is added
	 * to the last file that configures the service, or a new file is created.
	 * </p>
	 */
	Saved save(String text, List<String> languages) throws IOException {
		List<Path> serviceFiles = serviceFiles();
		List<Path> holding = new ArrayList<>();
		for (Path file : serviceFiles) {
			// Each file is read again here; serviceFiles() only returns which files configure the
			// service.
			if (contextIn(Files.readString(file, StandardCharsets.UTF_8)) != null) {
				holding.add(file);
			}
		}
		// Every holding file is rewritten, so the copies stay the same even when a later file
		// would override an earlier one.
		if (!holding.isEmpty()) {
			for (Path file : holding) {
				rewrite(file, text, languages);
			}
			return new Saved(holding, false, false);
		}
		if (!serviceFiles.isEmpty()) {
			// The last file by name is used, the same order serviceFiles() returns.
			Path last = serviceFiles.get(serviceFiles.size() - 1);
			rewrite(last, text, languages);
			return new Saved(List.of(last), false, true);
		}
		Path created = folder().resolve(NEW_FILE);
		Files.createDirectories(created.getParent());
		Files.writeString(created, newFile(text, languages), StandardCharsets.UTF_8);
		return new Saved(List.of(created), true, true);
	}

	private static void rewrite(Path file, String text, List<String> languages) throws IOException {
		String xml = Files.readString(file, StandardCharsets.UTF_8);
		Files.writeString(file, withContext(xml, text, languages), StandardCharsets.UTF_8);
	}

	/**
	 * The files that configure the {@link #SERVICE}, sorted by file name.
	 */
	List<Path> serviceFiles() throws IOException {
		Path folder = folder();
		if (!Files.isDirectory(folder)) {
			return List.of();
		}
		List<Path> files;
		try (Stream<Path> listing = Files.list(folder)) {
			files = listing
				.filter(file -> file.getFileName().toString().endsWith(FILE_SUFFIX) && Files.isRegularFile(file))
				.sorted((a, b) -> a.getFileName().toString().compareTo(b.getFileName().toString()))
				.toList();
		}
		List<Path> result = new ArrayList<>();
		for (Path file : files) {
			String xml = Files.readString(file, StandardCharsets.UTF_8);
			// A cheap text check runs before parsing, so files that never mention the service are
			// never parsed.
			if (!xml.contains(SERVICE)) {
				continue;
			}
			try {
				if (serviceEntry(XmlSpans.parse(xml)) != null) {
					result.add(file);
				}
			} catch (IllegalArgumentException ex) {
				// A parse error is turned into an IOException that names the file, so the caller
				// sees which file failed.
				throw new IOException("Cannot read " + file.getFileName() + ": " + ex.getMessage(), ex);
			}
		}
		return result;
	}

	/**
	 * The context in a file, or {@code null} when it holds no {@code application-context}
	 * contributor.
	 */
	static Map<String, String> contextIn(String xml) {
		XmlSpans.Element entry = serviceEntry(XmlSpans.parse(xml));
		// Only the first contributor is read; save() writes the same text to all of them, so they
		// are expected to match.
		return contributors(entry).stream().findFirst().map(contributor -> {
			XmlSpans.Element text = contributor.child("text");
			Map<String, String> result = new LinkedHashMap<>();
			if (text != null) {
				for (XmlSpans.Element language : text.children()) {
					// The keys keep the order of the language elements because the map is a
					// LinkedHashMap.
					result.put(language.name(), language.text(xml).strip());
				}
			}
			return result;
		}).orElse(null);
	}

	/**
	 * Replaces the text of every {@code application-context} contributor, creating one when
	 * the service has none.
	 */
	static String withContext(String xml, String text, List<String> languages) {
		XmlSpans.Element entry = serviceEntry(XmlSpans.parse(xml));
		if (entry == null) {
			throw new IllegalArgumentException("The file does not configure " + SERVICE + ".");
		}
		Layout layout = Layout.of(xml);
		List<XmlSpans.Element> existing = contributors(entry);
		if (!existing.isEmpty()) {
			String result = xml;
			// Replace back to front, so that an edit does not shift the offsets of the others.
			for (int n = existing.size() - 1; n >= 0; n--) {
				XmlSpans.Element contributor = existing.get(n);
				String indent = indentOf(xml, contributor);
				// Each slice keeps the older agents attribute of its own contributor, so the agent
				// restriction is kept while the text changes.
				result = result.substring(0, contributor.start())
					+ layout.contributor(indent, contributor.attribute("agents"), text, languages)
					+ result.substring(contributor.end());
			}
			return result;
		}
		XmlSpans.Element instance = entry.child("instance");
		if (instance == null) {
			// The nesting is built only as deep as is missing: the instance, then the list, then
			// the contributor.
			return layout.append(xml, entry, indent -> layout.instance(indent, text, languages));
		}
		XmlSpans.Element contributors = instance.child("prompt-contributors");
		if (contributors == null) {
			return layout.append(xml, instance, indent -> layout.promptContributors(indent, text, languages));
		}
		return layout.append(xml, contributors, indent -> layout.contributor(indent, null, text, languages));
	}

	/**
	 * A file that configures the service and nothing else.
	 */
	static String newFile(String text, List<String> languages) {
		// A new file always uses tabs and \n and does not copy the layout of any other file.
		Layout layout = new Layout("\t", "\n");
		return "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"
			+ "\n"
			+ "<!--\n"
			+ "\tThe application context: what every agent of this application is told about it in its system\n"
			+ "\tprompt. Written with Albert's TL_init skill; revise it there or here. A change takes effect\n"
			+ "\twhen the agent application service is restarted.\n"
			+ "\n"
			+ "\tNo config:override: this file adds one entry to the prompt contributors of\n"
			+ "\tAgentApplicationService and leaves the rest of the service's configuration as tl-ai and this\n"
			+ "\tapplication set it.\n"
			+ "-->\n"
			+ "<application config:interface=\"com.cyrarix.basic.config.ApplicationConfig$Config\"\n"
			+ "\txmlns:config=\"http://www.top-logic.com/ns/config/6.0\"\n"
			+ ">\n"
			+ "\t<services>\n"
			+ "\t\t<config service-class=\"" + SERVICE + "\">\n"
			+ "\t\t\t" + layout.instance("\t\t\t", text, languages) + "\n"
			+ "\t\t</config>\n"
			+ "\t</services>\n"
			+ "</application>\n";
	}

	/**
	 * The {@code <config>} entry of the {@link #SERVICE}.
	 */
	private static XmlSpans.Element serviceEntry(XmlSpans.Element root) {
		if (!"application".equals(root.name())) {
			return null;
		}
		XmlSpans.Element services = root.child("services");
		if (services == null) {
			return null;
		}
		for (XmlSpans.Element config : services.children()) {
			// Only the first config entry whose service-class matches is used.
			if (SERVICE.equals(config.attribute("service-class"))) {
				return config;
			}
		}
		return null;
	}

	/**
	 * The {@code application-context} contributors of the entry.
	 */
	private static List<XmlSpans.Element> contributors(XmlSpans.Element entry) {
		if (entry == null) {
			return List.of();
		}
		XmlSpans.Element instance = entry.child("instance");
		XmlSpans.Element list = instance == null ? null : instance.child("prompt-contributors");
		if (list == null) {
			return List.of();
		}
		return list.children().stream()
			.filter(contributor -> NAME.equals(contributor.attribute("name")))
			.toList();
	}

	private static String indentOf(String xml, XmlSpans.Element element) {
		// A null indent is read as no indentation, which covers an element that is not at the
		// start of its line.
		String indent = XmlSpans.indentBefore(xml, element.start());
		return indent == null ? "" : indent;
	}

	/**
	 * The indentation and the line ending of text that is added to an existing file.
	 */
	private record Layout(String unit, String newline) {

		static Layout of(String xml) {
			// If any CRLF appears the whole file is taken as CRLF; lines split on \n keep a
			// trailing \r, which does not change the count of leading spaces.
			String newline = xml.contains("\r\n") ? "\r\n" : "\n";
			String unit = null;
			int spaces = Integer.MAX_VALUE;
			for (String line : xml.split("\n")) {
				// One line starting with a tab is enough to choose tabs.
				if (line.startsWith("\t")) {
					unit = "\t";
					break;
				}
				int count = 0;
				while (count < line.length() && line.charAt(count) == ' ') {
					count++;
				}
				// The count must be below the line length, so lines made only of spaces are
				// ignored. The smallest count wins: lines indented by 2, 4 and 6 give a unit of 2
				// spaces.
				if (count > 0 && count < line.length() && count < spaces) {
					spaces = count;
				}
			}
			if (unit == null) {
				// A file with no indented line falls back to a tab.
				unit = spaces == Integer.MAX_VALUE ? "\t" : " ".repeat(spaces);
			}
			return new Layout(unit, newline);
		}

		/**
		 * Appends a child to the end of the element, expanding a self-closing element.
		 */
		String append(String xml, XmlSpans.Element parent, Function<String, String> child) {
			String parentIndent = ApplicationContextSource.indentOf(xml, parent);
			String childIndent = parentIndent + unit;
			String rendered = child.apply(childIndent);
			if (parent.isEmpty()) {
				String tag = xml.substring(parent.start(), parent.end());
				// The last two characters, "/>", are dropped; the remaining space before them is
				// trimmed unless the tag breaks across lines.
				String open = tag.substring(0, tag.length() - 2);
				open = open.substring(open.lastIndexOf('\n') + 1).isBlank() ? open : open.stripTrailing();
				open += ">";
				return xml.substring(0, parent.start())
					+ open + newline
					+ childIndent + rendered + newline
					+ parentIndent + "</" + parent.name() + ">"
					+ xml.substring(parent.end());
			}
			int close = parent.contentEnd();
			// When the closing tag sits on its own line, the child goes in just before that line,
			// so the closing tag keeps its indent.
			if (XmlSpans.indentBefore(xml, close) != null) {
				int at = XmlSpans.lineStart(xml, close);
				return xml.substring(0, at)
					+ childIndent + rendered + newline
					+ xml.substring(at);
			}
			// When the closing tag shares a line with content, it is moved to a new line at the
			// indent of the parent.
			return xml.substring(0, close)
				+ newline
				+ childIndent + rendered + newline
				+ parentIndent + xml.substring(close);
		}

		String instance(String indent, String text, List<String> languages) {
			String inner = indent + unit;
			return "<instance class=\"" + SERVICE + "\">" + newline
				+ inner + promptContributors(inner, text, languages) + newline
				+ indent + "</instance>";
		}

		String promptContributors(String indent, String text, List<String> languages) {
			String inner = indent + unit;
			return "<prompt-contributors>" + newline
				+ inner + contributor(inner, null, text, languages) + newline
				+ indent + "</prompt-contributors>";
		}

		String contributor(String indent, String agents, String text, List<String> languages) {
			String inner = indent + unit;
			StringBuilder result = new StringBuilder();
			result.append("<contributor class=\"").append(CONTRIBUTOR).append('"').append(newline);
			result.append(inner).append("name").append("=\"").append(NAME).append('"').append(newline);
			if (agents != null && !agents.isBlank()) {
				result.append(inner).append("agents").append("=\"").append(XmlSpans.attributeValue(agents)).append('"').append(newline);
			}
			result.append(indent).append('>').append(newline);
			result.append(inner).append('<').append("text").append('>').append(newline);
			// Line endings are made the same as the file, so an edited CRLF file does not end up
			// with mixed endings.
			String lines = text.replace("\r\n", "\n").replace("\n", newline);
			// Each language gets the same text, wrapped in CDATA so markup in the text needs no
			// escaping.
			for (String language : languages) {
				result.append(inner).append(unit)
					.append('<').append(language).append('>')
					.append(XmlSpans.cdata(lines))
					.append("</").append(language).append('>')
					.append(newline);
			}
			result.append(inner).append("</").append("text").append('>').append(newline);
			result.append(indent).append("</contributor>");
			return result.toString();
		}
	}
}
