package com.cyrarix.tl.ai.core.tools.web;

import java.net.IDN;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.Locale;

/**
 * Checks of a web address before the web tools open it: its shape (scheme, host, no credentials)
 * and the addresses its host resolves to, so that no tool reaches this machine, the local network
 * or a cloud metadata endpoint (server-side request forgery), but for the hosts that
 * {@link WebToolsService.Config#getLocalHosts()} names.
 */
final class UrlSafety {

	/**
	 * How host names are looked up.
	 */
	interface NameLookup {

		/** The system resolver. */
		NameLookup SYSTEM = InetAddress::getAllByName;

		/**
		 * All addresses of the given host.
		 */
		InetAddress[] lookup(String host) throws UnknownHostException;

	}

	/**
	 * The outcome of resolving a host.
	 *
	 * @param address
	 *        The address to connect to, or <code>null</code> when refused.
	 * @param refusal
	 *        Why the host must not be reached, or <code>null</code>.
	 */
	record HostResolution(InetAddress address, String refusal) {

		/** Whether the host may be connected to at {@link #address()}. */
		boolean permitted() {
			return refusal == null;
		}

	}

	private UrlSafety() {
		// Utility.
	}

	/**
	 * The host in lower case, with a trailing dot removed and an international name in its ASCII
	 * form, or <code>null</code> if it is not usable. A <code>*.</code> prefix and the brackets of
	 * an IPv6 literal are kept.
	 */
	static String normalizeHost(String host) {
		if (host == null) {
			return null;
		}
		String result = host.strip();
		if (result.endsWith(".")) {
			result = result.substring(0, result.length() - 1);
		}
		if (result.isEmpty()) {
			return null;
		}
		if (result.indexOf(':') < 0) {
			try {
				boolean wildcard = result.startsWith("*.");
				String ascii = IDN.toASCII(wildcard ? result.substring(2) : result, IDN.ALLOW_UNASSIGNED);
				result = wildcard ? "*." + ascii : ascii;
			} catch (IllegalArgumentException ex) {
				return null;
			}
		}
		return result.toLowerCase(Locale.ROOT);
	}

	/**
	 * Why the URL has a shape the web tools do not open (not http or https, no host, user
	 * information), or <code>null</code> if its shape is fine.
	 */
	static String checkUrlShape(URI uri) {
		String scheme = uri.getScheme();
		if (scheme == null || !(scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))) {
			return "only http and https URLs are supported.";
		}
		if (uri.getHost() == null || uri.getHost().isBlank()) {
			return "the URL has no host.";
		}
		if (uri.getRawUserInfo() != null) {
			return "URLs with user credentials are not supported.";
		}
		return null;
	}

	/**
	 * {@link #validateUrl(URI, NameLookup)} with the system resolver.
	 */
	static String validateUrl(URI uri) {
		return validateUrl(uri, NameLookup.SYSTEM);
	}

	/**
	 * Why the URL must not be fetched, from its shape or the addresses of its host, or
	 * <code>null</code> if it may.
	 */
	static String validateUrl(URI uri, NameLookup names) {
		String shape = checkUrlShape(uri);
		if (shape != null) {
			return shape;
		}
		return resolveHost(uri.getHost(), names).refusal();
	}

	/**
	 * Resolves the host and picks the address to connect to. Refused when the name does not
	 * resolve or when any of its addresses is not public, so that a name with one private address
	 * among public ones is not reachable either, unless the host is one of the
	 * {@link WebToolsService.Config#getLocalHosts() local hosts} of the settings.
	 */
	static HostResolution resolveHost(String host, NameLookup names) {
		String name = normalizeHost(host);
		if (name == null || name.startsWith("*.")) {
			return new HostResolution(null, "invalid host: " + host);
		}
		if (name.startsWith("[") && name.endsWith("]")) {
			name = name.substring(1, name.length() - 1);
		}
		InetAddress[] addresses;
		try {
			addresses = names.lookup(name);
		} catch (UnknownHostException ex) {
			return new HostResolution(null, "unknown host: " + host);
		}
		if (addresses == null || addresses.length == 0) {
			return new HostResolution(null, "unknown host: " + host);
		}
		if (WebToolsService.isLocalHost(name)) {
			return new HostResolution(addresses[0], null);
		}
		for (InetAddress address : addresses) {
			String reason = nonPublic(address);
			if (reason != null) {
				return new HostResolution(null,
					"access to " + host + " is refused: it resolves to " + reason + " (" + address.getHostAddress() + ").");
			}
		}
		return new HostResolution(addresses[0], null);
	}

	/**
	 * What kind of non-public address this is, or <code>null</code> for a public one.
	 */
	private static String nonPublic(InetAddress address) {
		if (address.isAnyLocalAddress()) {
			return "an unspecified address";
		}
		if (address.isLoopbackAddress()) {
			return "a loopback address";
		}
		if (address.isLinkLocalAddress()) {
			return "a link-local address";
		}
		if (address.isSiteLocalAddress()) {
			return "a private address";
		}
		if (address.isMulticastAddress()) {
			return "a multicast address";
		}
		byte[] b = address.getAddress();
		if (address instanceof Inet4Address) {
			return nonPublic4(b);
		}
		if (address instanceof Inet6Address) {
			// Unique local fc00::/7.
			if ((b[0] & 0xfe) == 0xfc) {
				return "a private address";
			}
			// IPv4-mapped ::ffff:a.b.c.d and NAT64 64:ff9b::a.b.c.d carry an IPv4 address.
			boolean mapped = isZero(b, 0, 10) && (b[10] & 0xff) == 0xff && (b[11] & 0xff) == 0xff;
			boolean nat64 = (b[0] & 0xff) == 0 && (b[1] & 0xff) == 0x64 && (b[2] & 0xff) == 0xff
				&& (b[3] & 0xff) == 0x9b && isZero(b, 4, 12);
			if (mapped || nat64) {
				byte[] v4 = { b[12], b[13], b[14], b[15] };
				try {
					return nonPublic(InetAddress.getByAddress(v4));
				} catch (UnknownHostException ex) {
					return "an invalid address";
				}
			}
		}
		return null;
	}

	private static String nonPublic4(byte[] b) {
		int first = b[0] & 0xff;
		int second = b[1] & 0xff;
		if (first == 0) {
			return "an unspecified address";
		}
		if (first == 100 && second >= 64 && second < 128) {
			return "a carrier-grade NAT address";
		}
		if (first == 169 && second == 254) {
			return "a link-local or metadata address";
		}
		if (first >= 240) {
			return "a reserved address";
		}
		return null;
	}

	private static boolean isZero(byte[] bytes, int from, int to) {
		for (int n = from; n < to; n++) {
			if (bytes[n] != 0) {
				return false;
			}
		}
		return true;
	}

}
