package com.cyrarix.tl.ai.core.tools.perception;

import com.cyrarix.tl.ai.core.message.ImageContent;
import com.cyrarix.tl.ai.tool.api.ToolContent;
import com.cyrarix.tl.ai.tool.api.UntrustedEnvelope;

import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.StandardCharsets;
import java.nio.charset.UnsupportedCharsetException;
import java.util.Base64;
import java.util.Locale;

/**
 * Turns raw bytes that end up in a tool result into typed {@link ToolContent} blocks.
 *
 * <p>
 * Text is wrapped into the result message, images and PDFs are attached as content blocks when
 * the model can perceive them (see {@link Plan#message()} and {@link Plan#attachment()}). Any other
 * content is only described, its bytes are not inspected.
 * </p>
 */
public final class BinaryPerception {

	/**
	 * The largest base64-encoded image sent to a model.
	 */
	public static final int MAX_IMAGE_BYTES = 5 * 1024 * 1024;

	/**
	 * Text longer than this is truncated before it reaches the model.
	 */
	public static final int MAX_TEXT_CHARS = 100_000;

	/**
	 * The largest raw size of a document sent to a model.
	 */
	public static final int MAX_SOURCE_BYTES = 20 * 1024 * 1024;

	/**
	 * The largest base64-encoded PDF sent to a model: the encoded length of
	 * {@link #MAX_SOURCE_BYTES}.
	 */
	public static final int MAX_PDF_BYTES = (int) base64Length(MAX_SOURCE_BYTES);

	private BinaryPerception() {
		// Utility class.
	}

	/**
	 * What to do with a piece of content.
	 *
	 * <p>
	 * {@link #message()} is always the whole story for the human reader; a caller that can attach
	 * content hands {@link #attachment()} back to the model.
	 * </p>
	 *
	 * @param message
	 *        What happened, in human-readable form.
	 * @param attachment
	 *        Typed content for the model, or <code>null</code> when nothing can be shown.
	 */
	public record Plan(String message, ToolContent attachment) {

		/**
		 * Whether the model can be shown the content.
		 */
		public boolean attaches() {
			// A plan without an attachment still carries a full explanation in its message.
			return attachment != null;
		}
	}

	/**
	 * Decides how to present the given bytes.
	 *
	 * @param label
	 *        Human-readable name of the content, for error messages.
	 * @param data
	 *        The raw bytes; never read when <code>null</code> or empty.
	 * @param declaredContentType
	 *        The content type announced by the source, if any.
	 * @param model
	 *        What the model can perceive; <code>null</code> when unknown.
	 */
	public static Plan plan(String label, byte[] data, String declaredContentType, ModelPerception model) {
		// Returns before sniffing, so the later steps can assume at least one byte.
		if (data == null || data.length == 0) {
			return new Plan("The content of " + label + " is empty.", null);
		}
		String contentType = resolveContentType(data, declaredContentType);
		// The lower-cased form is only used for matching; messages show the type as it was
		// resolved.
		String mediaType = contentType.toLowerCase(Locale.ROOT);

		// Text is checked first, so a textual type is never handled as an image or PDF. It is
		// always inlined and never attached.
		if (mediaType.startsWith("text/") || isTextLike(mediaType)) {
			return planText(label, data, contentType);
		}
		if (mediaType.startsWith("image/")) {
			return planImage(label, data, contentType, model);
		}
		// startsWith also accepts parameters, for example "application/pdf; x=y".
		if (mediaType.startsWith("application/pdf")) {
			return planPdf(label, data, model);
		}
		return new Plan("Cannot show " + label + ": content type " + contentType
			+ " is not something a model can perceive. Only images, PDFs and text are supported.", null);
	}

	private static Plan planText(String label, byte[] data, String contentType) {
		// The charset parameter is read from the type as it was resolved, which keeps its
		// parameters.
		String text = new String(data, charsetOf(contentType));
		String body = UntrustedEnvelope.DOCUMENT_CONTENT.wrap(label, text, MAX_TEXT_CHARS);
		String message = "Content of " + label + " (" + contentType + ", " + data.length + " bytes):\n\n" + body;
		return new Plan(message, null);
	}

	private static Plan planImage(String label, byte[] data, String contentType, ModelPerception model) {
		PerceptionSupport support = support(model, Modality.IMAGE);
		// Unknown support is allowed; only a model that is known not to perceive images is
		// refused.
		if (!support.permitted()) {
			return new Plan(
				cannotPerceive("images", model) + " " + label + " is a " + contentType + " image of " + data.length
					+ " bytes.",
				null);
		}
		String mediaType = ImageContent.normalizeMediaType(contentType);
		// This is checked before pixels are decoded, so a type that will be refused costs no
		// decoding.
		if (!ImageContent.isAccepted(mediaType)) {
			return new Plan(
				"Cannot show " + label + ": " + mediaType + " images are not accepted by any model provider. "
					+ "Accepted image types are " + ImageContent.acceptedMediaTypes()
					+ ". Convert the file to one of them.",
				null);
		}
		// The downscaler checks this limit as well, but it would then pass the bytes through
		// unchanged. This branch refuses such an image outright.
		if (ImageDownscaler.exceedsPixelBudget(data)) {
			// Refuse before any pixel is decoded.
			return new Plan(
				"Cannot show " + label + ": the image declares " + ImageDownscaler.headerPixelCount(data)
					+ " pixels, above the " + ImageDownscaler.MAX_PIXELS
					+ " pixel limit for images that may be decoded. It was not read.",
				null);
		}

		ImageDownscaler.Scaled scaled = ImageDownscaler.downscale(data, mediaType);
		// The limit applies to the size after base64 encoding, which is about 4/3 of the raw size.
		long encoded = base64Length(scaled.data().length);
		if (encoded > MAX_IMAGE_BYTES) {
			return new Plan("Cannot show " + label + ": the image is " + scaled.data().length
				+ " bytes even after downscaling (" + encoded + " base64-encoded), above the "
				+ MAX_IMAGE_BYTES + " byte limit for images sent to a model.", null);
		}

		ToolContent.Image image =
			new ToolContent.Image(Base64.getEncoder().encodeToString(scaled.data()), scaled.contentType());
		String dimensions = scaled.hasDimensions() ?
			" " + scaled.width() + "x" + scaled.height() + " pixels" + (scaled.resized() ? " (downscaled)" : "") :
			"";
		String message = "Image content of " + label + " (" + scaled.contentType() + dimensions + ")";
		return new Plan(message + ", shown to you with this result." + unknownSupportHint(support, model, "images"),
			image);
	}

	private static Plan planPdf(String label, byte[] data, ModelPerception model) {
		PerceptionSupport support = support(model, Modality.PDF);
		// Here model is not null, because support() returns UNKNOWN for a null model and UNKNOWN
		// is permitted.
		if (!support.permitted()) {
			return new Plan(
				cannotPerceive("PDF documents", model) + " " + label + " is a PDF of " + data.length + " bytes.",
				null);
		}
		// Check the encoded size before encoding anything.
		long encoded = base64Length(data.length);
		if (encoded > MAX_PDF_BYTES) {
			return new Plan("Cannot show " + label + ": the PDF is " + data.length + " bytes (" + encoded
				+ " base64-encoded), above the " + MAX_PDF_BYTES + " byte limit for documents sent to a model.",
				null);
		}

		ToolContent.Document pdf =
			new ToolContent.Document(Base64.getEncoder().encodeToString(data), "application/pdf");
		String message = "PDF content of " + label + " (" + data.length + " bytes)";
		return new Plan(message + ", shown to you with this result." + unknownSupportHint(support, model, "PDF documents"),
			pdf);
	}

	/**
	 * The length of the base64 encoding of the given number of raw bytes.
	 *
	 * <p>
	 * Four characters for every three bytes, rounded up.
	 * </p>
	 */
	public static long base64Length(int rawBytes) {
		// The arithmetic is done in long, so rawBytes near Integer.MAX_VALUE does not overflow.
		// Example: 4 bytes give 4 * 2 = 8.
		return 4L * ((rawBytes + 2L) / 3L);
	}

	private static PerceptionSupport support(ModelPerception model, Modality modality) {
		return model == null ? PerceptionSupport.UNKNOWN : model.support(modality);
	}

	private static String cannotPerceive(String what, ModelPerception model) {
		// Only called when support is not permitted; that implies model is not null.
		return "The '" + model.model() + "' model cannot view " + what + ", so it is not shown to you.";
	}

	private static String unknownSupportHint(PerceptionSupport support, ModelPerception model, String what) {
		// For a null model the hint is left out, because there is no name to report.
		if (support == PerceptionSupport.UNKNOWN && model != null) {
			return " (The model catalogue has no entry for '" + model.model() + "', so whether it can read " + what
				+ " is unverified.)";
		}
		return "";
	}

	/**
	 * The content type of the bytes.
	 *
	 * <p>
	 * The announced type is used unless it is missing or {@code application/octet-stream}. Then the
	 * leading bytes are sniffed, and when they match no known signature the result is
	 * {@code application/octet-stream}.
	 * </p>
	 */
	public static String resolveContentType(byte[] data, String declared) {
		// A missing or empty declared type, or one that is only parameters, is treated like
		// octet-stream.
		String announced = declared == null ? "" : stripParameters(declared).toLowerCase(Locale.ROOT);
		if (!announced.isEmpty() && !"application/octet-stream".equals(announced)) {
			// The declared type is returned with its parameters, so the charset stays available
			// for text.
			return declared.trim();
		}
		String sniffed = sniff(data);
		return sniffed != null ? sniffed : "application/octet-stream";
	}

	/**
	 * The content type given away by well-known file signatures at the start of the data.
	 *
	 * @return The sniffed type, or <code>null</code> when no known signature matches.
	 */
	public static String sniff(byte[] data) {
		if (data == null) {
			return null;
		}
		if (startsWith(data, 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n')) {
			return "image/png";
		}
		if (startsWith(data, 0xff, 0xd8, 0xff)) {
			return "image/jpeg";
		}
		if (startsWith(data, 'G', 'I', 'F', '8')) {
			return "image/gif";
		}
		if (startsWith(data, 'B', 'M')) {
			return "image/bmp";
		}
		// The length check guards the reads of indices 8 to 11 beyond the 4-byte signature.
		if (startsWith(data, 'R', 'I', 'F', 'F') && data.length > 11 && data[8] == 'W' && data[9] == 'E' && data[10] == 'B'
			&& data[11] == 'P') {
			return "image/webp";
		}
		// The checks are tried in order and the first match wins.
		if (startsWith(data, '%', 'P', 'D', 'F', '-')) {
			return "application/pdf";
		}
		return null;
	}

	private static boolean startsWith(byte[] data, int... signature) {
		if (data.length < signature.length) {
			return false;
		}
		for (int i = 0; i < signature.length; i++) {
			// Masking makes signed bytes compare equal to signature values such as 0x89.
			if ((data[i] & 0xff) != (signature[i] & 0xff)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Whether the already lower-cased content type names one of the textual application formats a
	 * model can read, although it is none of {@code text/*}.
	 */
	public static boolean isTextLike(String normalized) {
		String base = stripParameters(normalized);
		return base.equals("application/json") || base.equals("application/xml") || base.equals("application/yaml")
			|| base.endsWith("+json") || base.endsWith("+xml");
	}

	private static String stripParameters(String contentType) {
		int parameters = contentType.indexOf(';');
		String base = parameters < 0 ? contentType : contentType.substring(0, parameters);
		return base.trim();
	}

	private static Charset charsetOf(String contentType) {
		int parameters = contentType.indexOf(';');
		if (parameters < 0) {
			return StandardCharsets.UTF_8;
		}
		// The first charset parameter wins; a name that is unknown or malformed falls back to
		// UTF-8.
		for (String parameter : contentType.substring(parameters + 1).split(";")) {
			String[] pair = parameter.split("=", 2);
			if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
				// Quotes are removed, so charset="ISO-8859-1" resolves.
				String name = pair[1].trim().replace("\"", "");
				try {
					return Charset.forName(name);
				} catch (IllegalCharsetNameException | UnsupportedCharsetException ex) {
					return StandardCharsets.UTF_8;
				}
			}
		}
		return StandardCharsets.UTF_8;
	}
}
