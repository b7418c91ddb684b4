package com.cyrarix.tl.ai.core.message;

import java.util.List;
import java.util.Locale;

/**
 * An image, given by a URL, which may be a {@code data:} URI.
 */
public record ImageContent(String url, String mediaType) implements ContentPart {

	/** The image types that every model provider takes. */
	private static final List<String> ACCEPTED = List.of("image/png", "image/jpeg", "image/gif", "image/webp");

	/**
	 * The media type in lower case without parameters, with {@code image/jpg} spelled
	 * {@code image/jpeg}.
	 */
	public static String normalizeMediaType(String mediaType) {
		String base = mediaType == null ? "" : mediaType.split(";", 2)[0].strip().toLowerCase(Locale.ROOT);
		return base.equals("image/jpg") ? "image/jpeg" : base;
	}

	/** Whether the model providers take images of the given normalized type. */
	public static boolean isAccepted(String mediaType) {
		return ACCEPTED.contains(mediaType);
	}

	/** The image types the model providers take. */
	public static List<String> acceptedMediaTypes() {
		return ACCEPTED;
	}

}
