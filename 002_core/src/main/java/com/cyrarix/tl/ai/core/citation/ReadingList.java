package com.cyrarix.tl.ai.core.citation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import com.cyrarix.tl.ai.tool.api.ReadSource;

/**
 * What a run has read: its sources with the text read of them, the findings it recorded and the
 * web addresses it has seen. Thread-safe, because the tools of a run may run in parallel.
 */
public class ReadingList {

	/** The most findings a list keeps. */
	public static final int MAX_FINDINGS = 200;

	private final Map<String, ReadSource> _sources = new LinkedHashMap<>();

	/** Other names of a source (its address, aliases) to its key. */
	private final Map<String, String> _aliases = new HashMap<>();

	private final Map<String, Finding> _findings = new LinkedHashMap<>();

	private final SeenUrls _seenUrls = new SeenUrls();

	/**
	 * Adds the given source; a source with the same reference is replaced.
	 *
	 * @param aliases
	 *        Other names under which {@link #find(String)} finds the source.
	 */
	public synchronized void add(ReadSource source, String... aliases) {
		String key = key(source.reference());
		_sources.put(key, source);
		if (!source.url().isEmpty()) {
			_aliases.putIfAbsent(key(source.url()), key);
		}
		for (String alias : aliases) {
			if (alias != null && !alias.isBlank()) {
				_aliases.putIfAbsent(key(alias), key);
			}
		}
	}

	/**
	 * Adds what the given list has read and found, for example that of a subagent. A source known
	 * to both keeps the longer text.
	 */
	public void addAll(ReadingList other) {
		if (other == null || other == this) {
			return;
		}
		List<ReadSource> sources;
		Map<String, String> aliases;
		List<Finding> findings;
		synchronized (other) {
			sources = new ArrayList<>(other._sources.values());
			aliases = new HashMap<>(other._aliases);
			findings = new ArrayList<>(other._findings.values());
		}
		synchronized (this) {
			for (ReadSource source : sources) {
				ReadSource known = _sources.get(key(source.reference()));
				if (known == null || known.text().length() < source.text().length()) {
					add(source);
				}
			}
			aliases.forEach(_aliases::putIfAbsent);
			for (Finding finding : findings) {
				_findings.putIfAbsent(finding.id(), finding);
			}
		}
	}

	/**
	 * The source read under the given reference, address or alias, or {@code null}.
	 */
	public synchronized ReadSource find(String reference) {
		if (reference == null) {
			return null;
		}
		String key = key(reference);
		ReadSource result = _sources.get(key);
		if (result == null) {
			String target = _aliases.get(key);
			result = target == null ? null : _sources.get(target);
		}
		return result;
	}

	/** All sources, in the order they were first read. */
	public synchronized List<ReadSource> sources() {
		return new ArrayList<>(_sources.values());
	}

	/** All findings, in the order they were recorded. */
	public synchronized List<Finding> findings() {
		return new ArrayList<>(_findings.values());
	}

	/**
	 * Records a finding on the given source.
	 *
	 * @return The finding, or {@code null} if the list keeps no more findings.
	 */
	public synchronized Finding recordFinding(String claim, ReadSource source, String quote, String agentName,
			String runId) {
		if (_findings.size() >= MAX_FINDINGS) {
			return null;
		}
		String id = "F" + UUID.randomUUID().toString().substring(0, 6);
		String title = source.title().isEmpty() ? source.reference() : source.title();
		Finding finding = new Finding(id, claim, source.reference(), title, quote,
			agentName == null ? "" : agentName, runId == null ? "" : runId);
		_findings.put(id, finding);
		return finding;
	}

	/** The web addresses the run has seen. */
	public SeenUrls seenUrls() {
		return _seenUrls;
	}

	/** Whether the given reference is a web address (http or https). */
	public static boolean isWebAddress(String reference) {
		if (reference == null) {
			return false;
		}
		String lower = reference.strip().toLowerCase(Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** The key of a reference: stripped and in lower case. */
	static String key(String reference) {
		return reference == null ? "" : reference.strip().toLowerCase(Locale.ROOT);
	}
}
