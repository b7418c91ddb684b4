package com.cyrarix.tl.ai.core.tools.web;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The documents this application fetched, buffered for {@link #TIME_TO_LIVE}.
 *
 * <p>
 * The number of stored characters is bounded. Once it would be exceeded, the documents read
 * longest ago are dropped. A single document larger than {@link #MAX_DOCUMENT_CHARS} is never
 * buffered.
 * </p>
 */
final class FetchedDocuments {

	/** How long a fetched document may be kept. */
	static final Duration TIME_TO_LIVE = Duration.ofMinutes(10);

	/** How many characters of documents may be buffered. */
	static final int MAX_CHARS = 8_000_000;

	/** The largest document eligible for buffering. */
	static final int MAX_DOCUMENT_CHARS = 4_000_000;

	private final Clock _clock;

	/**
	 * The buffered documents in access order: a lookup moves the URL to the youngest end, so the
	 * eldest end holds the documents read the longest ago.
	 */
	private final Map<String, Entry> _entries = new LinkedHashMap<>(16, 0.75f, true);

	private long _chars;

	FetchedDocuments() {
		this(Clock.systemUTC());
	}

	FetchedDocuments(Clock clock) {
		_clock = clock;
	}

	/** The document reachable under the given URL, unless expired, dropped or never buffered. */
	synchronized FetchedDocument get(String url) {
		dropExpired();
		Entry entry = _entries.get(url);
		return entry == null ? null : entry.document();
	}

	/** Buffers the document under its URL, unless it does not fit the buffer at all. */
	synchronized void put(String url, FetchedDocument document) {
		int size = document.text().length();
		// Such a document is never cached, so it cannot evict the whole buffer alone.
		if (size > MAX_DOCUMENT_CHARS) {
			return;
		}
		// The old text length is removed first so _chars counts each URL once.
		Entry previous = _entries.remove(url);
		if (previous != null) {
			_chars -= previous.document().text().length();
		}
		_entries.put(url, new Entry(document, _clock.instant().plus(TIME_TO_LIVE)));
		_chars += size;
		dropExpired();
		// The eldest end is the document read the longest ago.
		Iterator<Entry> eldestFirst = _entries.values().iterator();
		// The document just put is youngest and is dropped only if it alone still exceeds the
		// limit, which the size check rules out.
		while (_chars > MAX_CHARS && eldestFirst.hasNext()) {
			_chars -= eldestFirst.next().document().text().length();
			eldestFirst.remove();
		}
	}

	private void dropExpired() {
		Instant now = _clock.instant();
		Iterator<Entry> entries = _entries.values().iterator();
		while (entries.hasNext()) {
			Entry entry = entries.next();
			// An entry expires exactly at its expiry instant.
			if (!entry.expires().isAfter(now)) {
				_chars -= entry.document().text().length();
				entries.remove();
			}
		}
	}

	private record Entry(FetchedDocument document, Instant expires) {
	}
}
