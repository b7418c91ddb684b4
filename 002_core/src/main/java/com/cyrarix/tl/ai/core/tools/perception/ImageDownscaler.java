package com.cyrarix.tl.ai.core.tools.perception;

import com.cyrarix.basic.Logger;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

/**
 * Resizes images before they are sent to a model, so that they fit the size limit for images.
 *
 * <p>
 * Uses only {@link ImageIO}. Images whose header declares more than {@link #MAX_PIXELS} pixels
 * are never decoded.
 * </p>
 */
public final class ImageDownscaler {

	/**
	 * Default limit for the longest edge of a downscaled image, in pixels.
	 */
	public static final int DEFAULT_MAX_EDGE = 1568;

	/**
	 * The most pixels of any image this class will decode.
	 *
	 * <p>
	 * Checked against the image header before decoding starts, since the size in bytes says
	 * nothing about the memory a decoded image needs.
	 * </p>
	 */
	public static final long MAX_PIXELS = 25L * 1_000_000L;

	private ImageDownscaler() {
		// Utility class.
	}

	/**
	 * A resized image.
	 *
	 * @param data
	 *        The bytes to send to the model. Identical to the input when nothing was resized.
	 * @param contentType
	 *        The media type of {@link #data}.
	 * @param width
	 *        The width of {@link #data} in pixels, or <code>-1</code> when the image could not be
	 *        decoded and therefore was not inspected.
	 * @param height
	 *        The height of {@link #data} in pixels, or <code>-1</code> when the image could not be
	 *        decoded and therefore was not inspected.
	 * @param resized
	 *        Whether {@link #data} differs from the input.
	 */
	public record Scaled(byte[] data, String contentType, int width, int height, boolean resized) {

		/**
		 * Whether the image was decoded, so that {@link #width} and {@link #height} are known.
		 */
		public boolean hasDimensions() {
			// The -1 sentinel for a failed decode makes this false.
			return width > 0 && height > 0;
		}
	}

	/**
	 * Downscales an image to at most {@link #DEFAULT_MAX_EDGE} pixels on its longest edge.
	 *
	 * <p>
	 * Never fails: everything that cannot be decoded or encoded is returned unchanged.
	 * </p>
	 *
	 * @param data
	 *        The encoded image.
	 * @param contentType
	 *        The media type of {@code data}.
	 */
	public static Scaled downscale(byte[] data, String contentType) {
		return downscale(data, contentType, DEFAULT_MAX_EDGE);
	}

	/**
	 * Downscales an image to at most {@code maxEdge} pixels on its longest edge.
	 */
	public static Scaled downscale(byte[] data, String contentType, int maxEdge) {
		if (maxEdge <= 0) {
			throw new IllegalArgumentException("maxEdge must be positive, got: " + maxEdge);
		}
		// read() applies the pixel limit itself, so a direct call cannot decode an image that is
		// too large.
		BufferedImage original = read(data);
		if (original == null) {
			// Not decodable here; perhaps the API can still make something of it.
			return new Scaled(data, contentType, -1, -1, false);
		}

		int width = original.getWidth();
		int height = original.getHeight();
		int longestEdge = Math.max(width, height);
		// An image already inside the limit is passed through with its original bytes and type,
		// without re-encoding.
		if (longestEdge <= maxEdge) {
			return new Scaled(data, contentType, width, height, false);
		}

		// Example: 4000x3000 with maxEdge 1568 gives a factor of 0.392, so the result is
		// 1568x1176.
		double factor = (double) maxEdge / (double) longestEdge;
		// Rounding can reach 0 for very thin images; at least 1 pixel is kept on each side.
		int targetWidth = Math.max(1, (int) Math.round(width * factor));
		int targetHeight = Math.max(1, (int) Math.round(height * factor));

		String outputType = outputContentType(contentType);
		boolean jpeg = "image/jpeg".equals(outputType);
		BufferedImage target = new BufferedImage(targetWidth, targetHeight,
			jpeg ? BufferedImage.TYPE_INT_RGB : BufferedImage.TYPE_INT_ARGB);
		Graphics2D graphics = target.createGraphics();
		try {
			graphics.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			graphics.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
			if (jpeg) {
				// TYPE_INT_RGB has no alpha channel; transparency is flattened onto white.
				graphics.setColor(Color.WHITE);
				graphics.fillRect(0, 0, targetWidth, targetHeight);
			}
			graphics.drawImage(original, 0, 0, targetWidth, targetHeight, null);
		} finally {
			graphics.dispose();
		}

		byte[] encoded = encode(target, jpeg ? "jpeg" : "png");
		if (encoded == null) {
			// When re-encoding fails, the original bytes are kept, but their decoded dimensions
			// are still reported.
			return new Scaled(data, contentType, width, height, false);
		}
		return new Scaled(encoded, outputType, targetWidth, targetHeight, true);
	}

	/**
	 * The media type of a re-encoded image: JPEG stays JPEG, everything else becomes PNG.
	 */
	private static String outputContentType(String contentType) {
		String base = contentType == null ? "" : contentType.toLowerCase(Locale.ROOT);
		// Both spellings map to the canonical image/jpeg.
		if (base.startsWith("image/jpeg") || base.startsWith("image/jpg")) {
			return "image/jpeg";
		}
		return "image/png";
	}

	/**
	 * The pixel count declared in the image header, read without decoding any pixel.
	 *
	 * @return The pixel count, or <code>-1</code> when the header cannot be read.
	 */
	public static long headerPixelCount(byte[] data) {
		if (data == null || data.length == 0) {
			return -1;
		}
		try (ImageInputStream stream = ImageIO.createImageInputStream(new ByteArrayInputStream(data))) {
			if (stream == null) {
				return -1;
			}
			Iterator<ImageReader> readers = ImageIO.getImageReaders(stream);
			if (!readers.hasNext()) {
				return -1;
			}
			ImageReader reader = readers.next();
			try {
				// Seeking only forward and ignoring metadata keeps the header read cheap. The size
				// is read, not the pixels.
				reader.setInput(stream, true, true);
				// The product is taken in long, so large width * height values cannot overflow
				// int.
				return (long) reader.getWidth(0) * (long) reader.getHeight(0);
			} finally {
				reader.dispose();
			}
		} catch (IOException | RuntimeException ex) {
			Logger.info("Cannot read the image header: " + ex.getMessage(), ImageDownscaler.class);
			return -1;
		}
	}

	/**
	 * Whether the image is larger than the limit for what may be decoded.
	 */
	public static boolean exceedsPixelBudget(byte[] data) {
		// An unreadable header gives -1 and so passes this check; decoding is then left to
		// ImageIO.
		return headerPixelCount(data) > MAX_PIXELS;
	}

	/**
	 * The decoded image, or <code>null</code> when it is missing, too large to decode, or not an
	 * image the local runtime can read.
	 */
	private static BufferedImage read(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		// The header is read a second time in the log line; that only happens on this refusal
		// path.
		if (exceedsPixelBudget(data)) {
			Logger.warn("Refusing to decode an image of " + headerPixelCount(data) + " pixels (budget "
				+ MAX_PIXELS + "), sending it unchanged.", ImageDownscaler.class);
			return null;
		}
		try {
			// ImageIO.read returns null for a format it has no reader for, which callers treat as
			// not decodable.
			return ImageIO.read(new ByteArrayInputStream(data));
		} catch (IOException | RuntimeException ex) {
			// ImageIO throws plenty of RuntimeExceptions for broken input.
			Logger.info("Cannot decode image for downscaling, sending it unchanged: " + ex.getMessage(),
				ImageDownscaler.class);
			return null;
		} catch (OutOfMemoryError ex) {
			// Decoding may still exhaust the heap; the image is then sent unchanged.
			Logger.warn("Ran out of memory decoding an image of " + data.length
				+ " bytes, sending it unchanged.", ImageDownscaler.class);
			return null;
		}
	}

	private static byte[] encode(BufferedImage image, String formatName) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			// ImageIO.write returns false when there is no writer for the format; that counts as a
			// failure.
			if (!ImageIO.write(image, formatName, buffer)) {
				Logger.info("No ImageIO writer for format '" + formatName + "', sending the image unchanged.",
					ImageDownscaler.class);
				return null;
			}
		} catch (IOException | RuntimeException ex) {
			Logger.info("Cannot re-encode downscaled image, sending it unchanged: " + ex.getMessage(),
				ImageDownscaler.class);
			return null;
		}
		return buffer.toByteArray();
	}
}
