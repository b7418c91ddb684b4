/*
 * Detects PDF bodies and turns them into one text with a marker before every page, ready to hand
 * to the model. extract loads the bytes with a memory- and disk-bounded cache and runs a
 * PageCollector as the PDFBox text stripper. The collector's endPage callback moves each page's
 * text from a scratch writer into a shared builder and records where its marker starts. After the
 * stripper returns, finish must be called to add markers for trailing pages that gave no callback;
 * only then are the text and page starts complete. Every load or parse failure leaves as a
 * PdfException with a readable message.
 */
package com.cyrarix.tl.ai.core.tools.web;

import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.MemoryUsageSetting;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.text.PDFTextStripper;

/**
 * Pulls the readable text out of a PDF, page by page.
 *
 * <p>
 * Each page is introduced by a {@code --- Page N of M ---} marker, and the position of each marker
 * is kept in the resulting {@link FetchedDocument}.
 * </p>
 *
 * <p>
 * The parse is bounded by a number of pages ({@link #MAX_PAGES} by default) and a number of
 * characters. A document that hits one of these bounds is tagged at its end with how far it was
 * read.
 * </p>
 */
final class PdfText {

	// ═══════════════════════════════════════════════════════════════════════
	// Types
	// ═══════════════════════════════════════════════════════════════════════

	/**
	 * Why a PDF could not be turned into text. The message is meant to be shown to the model.
	 */
	static final class PdfException extends Exception {

		PdfException(String message) {
			super(message);
		}

	}

	/**
	 * Collects the text of each page separately and puts a {@code --- Page N of M ---} marker in
	 * front of it.
	 */
	private static final class PageCollector extends PDFTextStripper {

		/**
		 * Total pages of the document, printed as the M in every marker even when the parse stops
		 * early.
		 */
		private final int _pageCount;

		/**
		 * Soft bound: it is checked only after a page is added, so the text can pass it by up to
		 * one page plus its marker.
		 */
		private final int _maxChars;

		/**
		 * Where the stripper writes the text of the current page; emptied after each page.
		 */
		private final StringWriter _output = new StringWriter();

		/**
		 * The text of all pages read so far, with their markers.
		 */
		private final StringBuilder _text = new StringBuilder();

		/**
		 * Where each page's marker starts in {@link #_text}.
		 */
		private final java.util.List<Integer> _pageStarts = new java.util.ArrayList<>();

		/**
		 * Whether any page had text at all.
		 */
		private boolean _anyText;

		PageCollector(int pageCount, int maxChars) {
			_pageCount = pageCount;
			_maxChars = maxChars;
		}

		/** The writer to pass to {@link #writeText(PDDocument, Writer)}. */
		Writer output() {
			return _output;
		}

		@Override
		protected void endPage(PDPage page) throws IOException {
			super.endPage(page);
			// getCurrentPageNo is one-based, so page 1 expects no earlier entries in _pageStarts.
			int number = getCurrentPageNo();

			// Pages the stripper skipped still get their own marker.
			addEmptyPagesBefore(number);

			// Stripping whitespace makes a page that holds only blanks count as empty, so it does
			// not set _anyText.
			addPage(number, _output.getBuffer().toString().strip());
			// Clearing the buffer keeps each page's text separate; without it every page would
			// repeat the text of all pages before it.
			_output.getBuffer().setLength(0);

			// Example: with maxChars 1000 and 900 characters after page 4, page 5 is still read in
			// full; if the text then holds 1200 characters, the end page becomes 5 and the
			// stripper reads no further.
			if (_text.length() >= _maxChars) {
				// Character budget reached: stop after this page.
				setEndPage(number);
			}
		}

		/** Adds markers for the remaining empty pages up to the end of the parse, and returns the last page read. */
		int finish() {
			// getEndPage is either the page bound set by extract or the page where the character
			// budget ran out. Example: 5000 pages with a bound of 2000 gives 2000.
			int lastPage = Math.min(_pageCount, getEndPage());
			// Passing lastPage + 1 fills in markers up to and including lastPage, for pages at the
			// end that gave no callback.
			addEmptyPagesBefore(lastPage + 1);
			return lastPage;
		}

		/**
		 * Adds empty entries until exactly page - 1 pages are recorded. Example: with pages 1 and
		 * 2 recorded and page 5 ending, empty markers for 3 and 4 come first. Does nothing if
		 * enough pages are already there.
		 */
		private void addEmptyPagesBefore(int page) {
			while (_pageStarts.size() < page - 1) {
				addPage(_pageStarts.size() + 1, "");
			}
		}

		private void addPage(int page, String pageText) {
			_anyText |= !pageText.isEmpty();
			// A blank line separates this marker from the previous page; the recorded start lies
			// after it, on the marker itself.
			if (page > 1) {
				_text.append("\n\n");
			}
			_pageStarts.add(_text.length());
			_text.append("--- Page ").append(page).append(" of ").append(_pageCount).append(" ---\n\n");
			_text.append(pageText);
		}

		/** The text read so far. */
		StringBuilder text() {
			return _text;
		}

		/** Where each page's marker starts in {@link #text()}. */
		java.util.List<Integer> pageStarts() {
			return _pageStarts;
		}

		boolean anyText() {
			return _anyText;
		}

	}

	// ═══════════════════════════════════════════════════════════════════════
	// Implementation
	// ═══════════════════════════════════════════════════════════════════════

	/** The first bytes of every PDF ("%PDF-"). */
	private static final byte[] MAGIC = { 0x25, 0x50, 0x44, 0x46, 0x2D };

	/** Default number of pages after which the parse stops. */
	static final int MAX_PAGES = 2000;

	/** How much of a PDF may be buffered in memory... */
	private static final long MAX_MAIN_MEMORY = 16L * 1024 * 1024;

	/** ...and how much in total, including what is buffered on disk. */
	private static final long MAX_STORAGE = 256L * 1024 * 1024;

	private PdfText() {
		// Utility.
	}

	/**
	 * Whether a body is a PDF: by its declared content type, or by its first bytes if the content
	 * type is missing or generic ({@code octet-stream}).
	 */
	static boolean isPdf(String contentType, byte[] body) {
		// contentType must not be null; an empty one counts as unknown below. A declared PDF type
		// wins whatever the bytes are.
		if (contentType.contains("application/pdf") || contentType.contains("application/x-pdf")) {
			return true;
		}
		// Example: "application/octet-stream" with a body that begins with the signature is a PDF,
		// while "text/html" with the same body is not.
		boolean unknownType = contentType.isEmpty() || contentType.contains("octet-stream");
		return unknownType && startsWithMagic(body);
	}

	private static boolean startsWithMagic(byte[] body) {
		if (body.length < MAGIC.length) {
			return false;
		}
		for (int i = 0; i < MAGIC.length; i++) {
			if (body[i] != MAGIC[i]) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The text of the PDF with its pages marked, under the default bounds.
	 *
	 * @see #extract(String, byte[], int, int)
	 */
	static FetchedDocument extract(String url, byte[] body) throws PdfException {
		// Uses the default page bound and a character bound of four million.
		return extract(url, body, MAX_PAGES, 4000000);
	}

	/**
	 * The text of a PDF with its pages marked.
	 *
	 * @param url
	 *        Where the body came from.
	 * @param body
	 *        The content of the PDF file.
	 * @param maxPages
	 *        After how many pages the parse stops.
	 * @param maxChars
	 *        After how many characters of text the parse stops (at the end of the current page).
	 * @throws PdfException
	 *         If the PDF cannot be read or has no text: the message says why.
	 */
	static FetchedDocument extract(String url, byte[] body, int maxPages, int maxChars) throws PdfException {
		// The stream cache holds at most 16 MiB of parse data in memory and 256 MiB in all.
		try (PDDocument document = Loader.loadPDF(body, "", null, null,
				MemoryUsageSetting.setupMixed(MAX_MAIN_MEMORY, MAX_STORAGE).streamCache)) {
			int pageCount = document.getNumberOfPages();

			PageCollector pages = new PageCollector(pageCount, maxChars);
			// Orders text by where it sits on the page rather than by the order of the content
			// stream.
			pages.setSortByPosition(true);
			// Stripper pages are one-based and inclusive, so this reads pages 1 to min(pageCount,
			// maxPages); endPage may lower the end further.
			pages.setEndPage(Math.min(pageCount, maxPages));
			// The writer must be the collector's own, since endPage reads each page's text from
			// there.
			pages.writeText(document, pages.output());
			// finish must follow writeText, so trailing empty pages get markers before the text is
			// checked or returned.
			int lastPage = pages.finish();

			// A document with zero pages also ends up here, with a message that states 0 pages.
			if (!pages.anyText()) {
				// A scanned PDF has no text layer.
				throw new PdfException("the PDF has " + pageCount
					+ " pages but no text layer (probably scanned images); cannot extract text.");
			}

			StringBuilder text = pages.text();
			// Example: 3000 pages with maxPages 2000 end with a note that the text stops after
			// page 2000 of 3000. The note is appended after the page starts were recorded, so it
			// belongs to the last page.
			if (lastPage < pageCount) {
				text.append("\n\n[The text of this document stops here, after page ").append(lastPage)
					.append(" of ").append(pageCount)
					.append(": this application reads at most ").append(maxPages)
					.append(" pages and ").append(maxChars).append(" characters of one PDF.]");
			}
			return new FetchedDocument(url, titleOf(document), text.toString(),
				List.copyOf(pages.pageStarts()), List.of(), pageCount);
		} catch (InvalidPasswordException e) {
			// This catch must stay before the IOException one, because InvalidPasswordException is
			// a subclass of it.
			throw new PdfException("the PDF is password-protected; cannot extract text.");
		} catch (IOException e) {
			throw new PdfException("the file is not a readable PDF: " + e.getMessage());
		}
	}

	private static String titleOf(PDDocument document) {
		PDDocumentInformation info = document.getDocumentInformation();
		// A missing information dictionary and a missing title both give an empty title.
		String title = info == null ? null : info.getTitle();
		return title == null ? "" : title.strip();
	}

}
