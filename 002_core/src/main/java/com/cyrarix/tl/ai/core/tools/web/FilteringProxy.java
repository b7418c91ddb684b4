package com.cyrarix.tl.ai.core.tools.web;

import com.cyrarix.basic.Logger;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The loopback forward proxy between a Chromium session and the network.
 *
 * <p>
 * It speaks the subset of HTTP/1.1 a proxy must: {@code CONNECT} tunnels for HTTPS and
 * absolute-form requests for plain HTTP. Every connection is pinned to the address the resolver
 * chose, so the browser never resolves a name for itself. Refused requests are answered with a
 * {@code 403} carrying {@value #REFUSAL_HEADER}.
 * </p>
 */
final class FilteringProxy implements AutoCloseable {

	/**
	 * Marks a refused response, so the detection layer can map the {@code 403} to a model-visible
	 * reason independently of any body the page might render.
	 */
	static final String REFUSAL_HEADER = "x-tl-browser-policy-refused";

	/**
	 * How long the proxy waits for a request head or a response head to arrive. It is per read;
	 * once relaying starts, the timeout is lifted.
	 */
	private static final int HEADER_READ_TIMEOUT_MILLIS = 30_000;

	/** How long one upstream connect may take before the attempt is answered with {@code 502}. */
	private static final int CONNECT_TIMEOUT_MILLIS = 15_000;

	/**
	 * The bound on a request or response head, so a peer cannot grow a buffer by withholding the
	 * terminating blank line.
	 */
	private static final int MAX_HEAD_BYTES = 64 * 1024;

	/**
	 * The bound on one header line. {@link #MAX_HEAD_BYTES} caps the head as a whole, but
	 * {@link #readLine} buffers a line before {@link #readHeaders} ever counts it, so without a
	 * per-line bound a single line with no terminator would grow without limit.
	 */
	private static final int MAX_LINE_BYTES = 8 * 1024;

	/**
	 * The relay buffer for one pump, and the buffer size of the streams read from.
	 */
	static final int PUMP_BUFFER_BYTES = 16 * 1024;

	/**
	 * How many refused hosts the proxy remembers.
	 */
	private static final int REFUSAL_HISTORY = 64;

	/**
	 * The connections one session may hold open at once; the proxy's bound is this times the
	 * number of sessions.
	 */
	private static final int MAX_SOCKETS_PER_PROXY = 32;

	/**
	 * Chooses the fate of a request from the host it names.
	 */
	interface RequestPolicy {

		/**
		 * @param host
		 *        The normalized host the request names.
		 *
		 * @return The model-visible reason to refuse, or {@code null} to permit routing.
		 */
		String refuseRequest(String host);
	}

	/**
	 * Resolves a host to the address a connection will be pinned to, or refuses it.
	 */
	interface AddressResolver {

		/**
		 * @param host
		 *        The host the request names: a host name, or an IP literal.
		 * @param port
		 *        The port the request names.
		 *
		 * @return What the proxy connects to, or a model-visible reason to refuse.
		 */
		Target resolve(String host, int port);
	}

	/**
	 * What a connection is pinned to: the address the proxy connects to, or the model-visible
	 * reason to refuse ({@code null} when there is an address).
	 */
	record Target(InetSocketAddress address, String refusal) {

		/**
		 * The connection to make.
		 */
		static Target to(InetSocketAddress target) {
			return new Target(target, null);
		}

		/**
		 * A refusal.
		 */
		static Target refused(String reason) {
			return new Target(null, reason);
		}

		boolean permitted() {
			return refusal == null;
		}
	}

	/** Hop-by-hop headers must not cross the proxy. */
	private static final List<String> HOP_BY_HOP = List.of(
			"proxy-connection", "connection", "keep-alive", "proxy-authorization", "te", "trailer");

	private final ServerSocket _listener;

	private final RequestPolicy _policy;

	private final AddressResolver _resolver;

	private final int _maxConnections;

	private final ExecutorService _connections;

	private final ExecutorService _pumps;

	/** How the upstream's response is treated once a connection is relayed. */
	private enum ResponseHandling {
		/** A {@code CONNECT} tunnel: bytes are relayed as they are. */
		TUNNEL,
		/** A plain-HTTP exchange: the response head is relayed with {@code Connection: close}. */
		FORCE_CLOSE,
		/** An upgrade request: relaying continues only if the server answers {@code 101}. */
		CONFIRM_UPGRADE
	}

	private final Set<Closeable> _open = ConcurrentHashMap.newKeySet();

	private final AtomicLong _refusedCount = new AtomicLong();

	private final AtomicLong _forwardedCount = new AtomicLong();

	private final AtomicLong _droppedCount = new AtomicLong();

	private final Deque<String> _refusedHosts = new ArrayDeque<>();

	/**
	 * Why each recently refused host was refused, keyed by the normalized host.
	 */
	private final Map<String, String> _refusals = new LinkedHashMap<>() {
		@Override
		protected boolean removeEldestEntry(Map.Entry<String, String> eldest) {
			return size() > REFUSAL_HISTORY;
		}
	};

	private volatile boolean _closed;

	private FilteringProxy(ServerSocket listener, RequestPolicy policy, AddressResolver resolver,
			int maxConnections) {
		_listener = listener;
		_policy = policy;
		_resolver = resolver;
		_maxConnections = maxConnections;
		// Both pools share the same bound because each relayed connection holds one connection
		// thread and one pump thread.
		_connections = boundedPool("browser-filter-proxy", maxConnections);
		_pumps = boundedPool("browser-filter-proxy-pump", maxConnections);
	}

	/**
	 * A worker pool that can hold {@code maxThreads} threads and no more.
	 *
	 * <p>
	 * Submission across a {@link java.util.concurrent.SynchronousQueue} hands the task to an idle
	 * worker or to a thread created on the spot; past {@code maxThreads}, submissions are rejected.
	 * Idle workers expire after a minute.
	 */
	private static ExecutorService boundedPool(String threadName, int maxThreads) {
		// Core size zero lets idle threads expire entirely, and the SynchronousQueue has no
		// capacity, so a submission beyond maxThreads busy workers throws
		// RejectedExecutionException instead of waiting.
		return new ThreadPoolExecutor(0, maxThreads, 60L, TimeUnit.SECONDS, new SynchronousQueue<>(), runnable -> {
			Thread thread = new Thread(runnable, threadName);
			thread.setDaemon(true);
			return thread;
		});
	}

	/**
	 * Starts a proxy for one session that pins every connection to the address the URL checker
	 * permitted.
	 *
	 * @param policy
	 *        Decides whether a request may be routed; see {@link RequestPolicy}.
	 */
	static FilteringProxy start(RequestPolicy policy) {
		return start(policy, ssrfResolver(), 1);
	}

	/**
	 * The same, bounded to a pool's worth of sessions rather than one.
	 */
	static FilteringProxy start(RequestPolicy policy, int maxSessions) {
		return start(policy, ssrfResolver(), maxSessions);
	}

	/**
	 * Starts a proxy for one session whose connections are pinned by the given resolver.
	 */
	static FilteringProxy start(RequestPolicy policy, AddressResolver resolver) {
		return start(policy, resolver, 1);
	}

	/**
	 * The same, bounded to a pool's worth of sessions rather than one.
	 *
	 * @param maxSessions
	 *        How many sessions the proxy serves at once; the connection bound follows from it
	 *        ({@link #MAX_SOCKETS_PER_PROXY} per session).
	 */
	static FilteringProxy start(RequestPolicy policy, AddressResolver resolver, int maxSessions) {
		ServerSocket listener;
		try {
			// Bound to the loopback interface only, with an explicit backlog.
			listener = new ServerSocket(0, 64, InetAddress.getByName("127.0.0.1"));
		} catch (IOException ex) {
			throw new RuntimeException(
					"Could not start the browser filtering proxy on the loopback interface;"
							+ " the browser tool cannot enforce its SSRF policy without it.",
					ex);
		}
		FilteringProxy proxy = new FilteringProxy(listener, policy, resolver, maxConnections(maxSessions));
		Thread acceptor = new Thread(proxy::acceptLoop, "browser-filter-proxy-accept");
		acceptor.setDaemon(true);
		acceptor.start();
		return proxy;
	}

	/**
	 * The production resolver, looking up names with the system resolver.
	 */
	static AddressResolver ssrfResolver() {
		return ssrfResolver(UrlSafety.NameLookup.SYSTEM);
	}

	/**
	 * A resolver that pins each connection to the address the URL checker approved for the host,
	 * so the proxy never resolves a name for itself.
	 *
	 * @param names
	 *        How host names are looked up.
	 */
	static AddressResolver ssrfResolver(UrlSafety.NameLookup names) {
		return (host, port) -> {
			UrlSafety.HostResolution resolution = UrlSafety.resolveHost(host, names);
			if (!resolution.permitted()) {
				return Target.refused(resolution.refusal());
			}
			return Target.to(new InetSocketAddress(resolution.address(), port));
		};
	}

	/**
	 * The proxy URL a Chromium instance is launched with.
	 */
	String serverUrl() {
		return "http://127.0.0.1:" + port();
	}

	int port() {
		return _listener.getLocalPort();
	}

	/**
	 * How many connections the proxy refused since it started.
	 */
	long refusedCount() {
		return _refusedCount.get();
	}

	/**
	 * How many connections the proxy forwarded to their target.
	 */
	long forwardedCount() {
		return _forwardedCount.get();
	}

	/**
	 * How many connections arrived while the proxy was at its bound and were closed unserved.
	 *
	 * <p>
	 * A dropped connection is never counted as a refusal ({@link #refusedCount}): nothing was
	 * decided about it.
	 */
	long droppedCount() {
		return _droppedCount.get();
	}

	/**
	 * The hosts most recently refused, oldest first.
	 */
	List<String> refusedHosts() {
		synchronized (_refusedHosts) {
			return new ArrayList<>(_refusedHosts);
		}
	}

	/**
	 * Why the host was refused, as the policy that refused it reported; {@code null} when the host
	 * is not among the recent refusals.
	 *
	 * <p>
	 * The host is normalized the same way as when the refusal was recorded.
	 */
	String refusalFor(String host) {
		synchronized (_refusedHosts) {
			return _refusals.get(normalizeTarget(host));
		}
	}

	/**
	 * Decides what the proxy does with a connection to {@code host}.
	 *
	 * <p>
	 * Package-private so the decision can be tested directly.
	 *
	 * @param policy
	 *        See {@link RequestPolicy#refuseRequest(String)}.
	 * @param resolver
	 *        See {@link AddressResolver#resolve(String, int)}.
	 */
	static Target decide(RequestPolicy policy, AddressResolver resolver, String host, int port) {
		// A null or blank host is refused before normalization, so neither the policy nor the
		// resolver sees it.
		if (host == null || host.isBlank()) {
			return Target.refused("the request names no host.");
		}

		// The policy and the resolver both get the normalized host, the same form refuse records
		// and refusalFor looks up.
		String target = normalizeTarget(host);
		if (target.isEmpty()) {
			return Target.refused("the request names no host.");
		}
		String refusal = policy.refuseRequest(target);
		if (refusal != null) {
			return Target.refused(refusal);
		}
		return resolver.resolve(target, port);
	}

	/**
	 * The host as {@link UrlSafety#normalizeHost} normalizes it, with IPv6 brackets removed; empty
	 * when it cannot be normalized.
	 */
	private static String normalizeTarget(String host) {
		String target = UrlSafety.normalizeHost(host);
		if (target == null) {
			return "";
		}
		// The URI authority form brackets IPv6 literals; strip them for the address parse.
		if (target.length() > 1 && target.charAt(0) == '[' && target.charAt(target.length() - 1) == ']') {
			target = target.substring(1, target.length() - 1);
		}
		return target;
	}

	/**
	 * The same, with the production resolver.
	 */
	static Target decide(RequestPolicy policy, String host, int port) {
		return decide(policy, ssrfResolver(), host, port);
	}

	/**
	 * The connection bound a proxy enforces for a given session pool size.
	 */
	static int maxConnections(int maxSessions) {
		// A non-positive session count still yields one session's bound, so 0 or -3 sessions give
		// 32 connections, and 4 sessions give 128.
		return Math.max(1, maxSessions) * MAX_SOCKETS_PER_PROXY;
	}

	/**
	 * The connection bound this proxy enforces.
	 */
	int maxConnections() {
		return _maxConnections;
	}

	@Override
	public void close() {
		// The flag is set before the listener closes, so the accept failure that close causes is
		// not logged as a warning.
		_closed = true;
		closeQuietly(_listener);
		for (Closeable socket : _open) {
			closeQuietly(socket);
		}
		// A handler finishing concurrently may still remove its socket; removing from a concurrent
		// set while iterating does not throw.
		_open.clear();
		_connections.shutdownNow();
		_pumps.shutdownNow();
	}

	private void acceptLoop() {
		while (!_closed) {
			Socket client;
			try {
				client = _listener.accept();
			} catch (IOException ex) {
				if (!_closed) {
					Logger.warn("The browser filtering proxy stopped accepting connections.", ex,
							FilteringProxy.class);
				}
				return;
			}
			try {
				_connections.execute(() -> handle(client));
			} catch (RejectedExecutionException atCapacity) {
				// The pool is at its bound: the connection is closed unserved, with a warning the
				// first time.
				if (_droppedCount.getAndIncrement() == 0 && !_closed) {
					Logger.warn("The browser filtering proxy is at its bound of " + _maxConnections
							+ " concurrent connections and is dropping further ones.", FilteringProxy.class);
				}
				closeQuietly(client);
			} catch (RuntimeException ex) {
				// Shutdown in progress, or the pool misbehaving: drop the connection, keep
				// accepting.
				closeQuietly(client);
			}
		}
	}

	private void handle(Socket client) {
		_open.add(client);
		try {
			client.setTcpNoDelay(true);
			// The timeout covers reading the request head; relay lifts it to 0 once bytes are
			// piped, since a tunnel may sit idle indefinitely.
			client.setSoTimeout(HEADER_READ_TIMEOUT_MILLIS);
			BufferedInputStream in = new BufferedInputStream(client.getInputStream(), PUMP_BUFFER_BYTES);
			OutputStream out = client.getOutputStream();

			String requestLine = readLine(in);
			if (requestLine == null || requestLine.isBlank()) {
				return;
			}
			// Splitting on single spaces makes a request line with doubled spaces yield empty
			// parts, which then reach the method, target or version as they are.
			String[] parts = requestLine.split(" ");
			if (parts.length < 3) {
				respond(out, 400, "Bad Request", "The proxy could not parse the request line.");
				return;
			}
			// Headers are read before the CONNECT branch too, so the blank line ending the head is
			// consumed before the tunnel relays raw bytes.
			List<String> headers = readHeaders(in);

			if ("CONNECT".equalsIgnoreCase(parts[0])) {
				tunnel(client, in, out, parts[1]);
			} else {
				forward(client, in, out, parts[0], parts[1], parts[2], headers);
			}
		} catch (IOException ignored) {
			// The peer gave up, timed out or sent something unintelligible: there is no one left
			// to tell.
		} catch (RuntimeException ex) {
			Logger.warn("The browser filtering proxy failed to handle a connection.", ex, FilteringProxy.class);
		} finally {
			_open.remove(client);
			closeQuietly(client);
		}
	}

	private void tunnel(Socket client, InputStream in, OutputStream out, String authority) throws IOException {
		String host = hostOf(authority);
		// CONNECT without a port defaults to 443; portOf returns -1 for a port outside 1..65535 or
		// one that is not a number.
		int port = portOf(authority, 443);
		if (host == null || port < 0) {
			respond(out, 400, "Bad Request", "The proxy could not parse the CONNECT target.");
			return;
		}
		Target target = decide(_policy, _resolver, host, port);
		if (!target.permitted()) {
			refuse(out, host, target.refusal());
			return;
		}
		Socket upstream = connect(out, target, host);
		if (upstream == null) {
			return;
		}

		relay(client, in, out, upstream,
				"HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), null,
				ResponseHandling.TUNNEL);
	}

	private void forward(Socket client, InputStream in, OutputStream out, String method, String target,
			String version, List<String> headers) throws IOException {
		URI uri;
		try {
			uri = new URI(target);
		} catch (Exception ex) {
			respond(out, 400, "Bad Request", "The proxy could not parse the request target.");
			return;
		}
		String scheme = uri.getScheme();
		if (scheme == null || !uri.isAbsolute()) {
			respond(out, 400, "Bad Request", "This is a forward proxy; requests must carry an absolute target.");
			return;
		}
		// Plain absolute-form requests must be http; https would need TLS that this proxy does not
		// terminate.
		if (scheme.equalsIgnoreCase("https")) {
			// HTTPS is only served through a CONNECT tunnel.
			respond(out, 400, "Bad Request", "https requests must be tunnelled with CONNECT.");
			return;
		}
		if (!scheme.equalsIgnoreCase("http")) {
			refuse(out, uri.getHost(), "only http and https URLs are supported.");
			return;
		}
		if (uri.getUserInfo() != null) {
			refuse(out, uri.getHost(), "URLs containing credentials are not allowed.");
			return;
		}
		String host = uri.getHost();
		// A URI with no explicit port reports -1, so port 80 applies.
		int port = uri.getPort() < 0 ? 80 : uri.getPort();
		Target pinned = decide(_policy, _resolver, host, port);
		if (!pinned.permitted()) {
			refuse(out, host, pinned.refusal());
			return;
		}

		Socket upstream = connect(out, pinned, host);
		if (upstream == null) {
			return;
		}

		// The request body is not parsed: the client stream's remaining bytes, including any body,
		// follow the rewritten head through the pump.
		relay(client, in, out, upstream, null,
				head(method, originForm(uri), version, headers).getBytes(StandardCharsets.ISO_8859_1),
				isUpgrade(headers) ? ResponseHandling.CONFIRM_UPGRADE : ResponseHandling.FORCE_CLOSE);
	}

	/**
	 * The request head sent upstream. Hop-by-hop headers are dropped, except {@code Connection}
	 * and {@code TE} on an upgrade request; any other request is sent with
	 * {@code Connection: close}.
	 */
	private static String head(String method, String target, String version, List<String> headers) {
		boolean upgrade = isUpgrade(headers);
		StringBuilder head = new StringBuilder();
		head.append(method).append(' ').append(target).append(' ').append(version).append("\r\n");
		for (String header : headers) {
			String name = nameOf(header);
			// An upgrade keeps Connection and TE, because an upgrade handshake needs "Connection:
			// Upgrade" to reach the server.
			if (HOP_BY_HOP.contains(name) && !(upgrade && ("connection".equals(name) || "te".equals(name)))) {
				continue;
			}
			head.append(header).append("\r\n");
		}
		if (!upgrade) {
			head.append("Connection: close\r\n");
		}
		head.append("\r\n");
		return head.toString();
	}

	private static boolean isUpgrade(List<String> headers) {
		for (String header : headers) {
			if ("upgrade".equals(nameOf(header))) {
				return true;
			}
		}
		return false;
	}

	private static String nameOf(String header) {
		int colon = header.indexOf(':');
		return (colon < 0 ? header : header.substring(0, colon)).trim().toLowerCase(Locale.ROOT);
	}

	private static String originForm(URI uri) {
		StringBuilder form = new StringBuilder();
		String path = uri.getRawPath();
		form.append(path == null || path.isEmpty() ? "/" : path);
		if (uri.getRawQuery() != null) {
			form.append('?').append(uri.getRawQuery());
		}
		return form.toString();
	}

	/**
	 * Connects upstream to the pinned address, answering the client with {@code 502} when that
	 * fails.
	 *
	 * @return The connected socket, or {@code null} when the connect failed.
	 */
	private Socket connect(OutputStream out, Target target, String host) throws IOException {
		Socket upstream = new Socket();
		try {
			upstream.setTcpNoDelay(true);
			// The address is the resolver's pinned one, so the upstream name is never looked up
			// again here.
			upstream.connect(target.address(), CONNECT_TIMEOUT_MILLIS);
		} catch (IOException ex) {
			closeQuietly(upstream);
			respond(out, 502, "Bad Gateway", "The proxy could not reach " + host + ".");
			return null;
		}
		// The socket joins _open only after a successful connect, so close() can tear down live
		// relays.
		_open.add(upstream);
		return upstream;
	}

	/**
	 * Pumps bytes both ways until either side stops.
	 *
	 * <p>
	 * An optional {@code upstreamHead} is written to the target and an optional
	 * {@code clientGreeting} to the client before anything is relayed. The client-to-upstream
	 * direction runs on a pump thread, the other on the calling thread.
	 */
	private void relay(Socket client, InputStream in, OutputStream out, Socket upstream, byte[] clientGreeting,
			byte[] upstreamHead, ResponseHandling responseHandling) {
		InputStream fromUpstream;
		try {
			// Timeouts are lifted before relaying so a long-lived tunnel or download is not cut
			// off by a read timeout.
			client.setSoTimeout(0);
			upstream.setSoTimeout(0);
			fromUpstream = new BufferedInputStream(upstream.getInputStream(), PUMP_BUFFER_BYTES);
			if (upstreamHead != null) {
				upstream.getOutputStream().write(upstreamHead);
				upstream.getOutputStream().flush();
			}
			if (clientGreeting != null) {
				out.write(clientGreeting);
				out.flush();
			}
		} catch (IOException ex) {
			_open.remove(upstream);
			closeQuietly(upstream);
			return;
		}
		// Counted once the head or greeting has been written, even if the upgrade is later
		// declined or the response head never arrives.
		_forwardedCount.incrementAndGet();

		// The switch is confirmed before the pump starts, so no client bytes reach the upstream in
		// the new protocol until it answered 101.
		if (responseHandling == ResponseHandling.CONFIRM_UPGRADE
				&& !confirmProtocolSwitch(client, upstream, fromUpstream, out)) {
			return;
		}

		try {
			_pumps.execute(() -> {
				try {
					copy(in, upstream.getOutputStream());
					// Half-closing passes the client's EOF to the upstream while the response can
					// still be read on this thread.
					upstream.shutdownOutput();
				} catch (IOException | RuntimeException ignored) {
					// Either side closing is how a pump ends; the other side sees EOF on its own.
				}
			});
		} catch (RejectedExecutionException noThread) {
			// No thread for the client-to-upstream direction: close the relay.
			endRelay(client, upstream);
			return;
		}

		if (responseHandling == ResponseHandling.FORCE_CLOSE
				&& !relayResponseHead(client, upstream, fromUpstream, out)) {
			return;
		}

		try {
			copy(fromUpstream, out);
		} catch (IOException ignored) {
			// Either side closing is how a pump ends.
		} finally {
			endRelay(client, upstream);
		}
	}

	/**
	 * Relays the upstream's response head with {@code Connection: close}; the body follows as
	 * plain bytes.
	 *
	 * @return {@code false} if no head arrived; the relay is then over and both sockets closed.
	 */
	private boolean relayResponseHead(Socket client, Socket upstream, InputStream fromUpstream, OutputStream out) {
		try {
			// The response head gets the header timeout again; it is lifted once the head has been
			// relayed.
			upstream.setSoTimeout(HEADER_READ_TIMEOUT_MILLIS);
			ResponseHead response = readResponseHead(fromUpstream);
			if (response != null) {
				writeResponseHead(response, out, true);
				upstream.setSoTimeout(0);
				return true;
			}
		} catch (IOException ignored) {
			// No head means no answer: the exchange failed whole.
		}
		endRelay(client, upstream);
		return false;
	}

	/**
	 * Relays the answer to an upgrade request. Only a {@code 101} answer lets the relay continue;
	 * any other answer is copied to the client up to its end.
	 *
	 * @return {@code false} if the protocol was not switched; the relay is then over and both
	 *         sockets closed.
	 */
	private boolean confirmProtocolSwitch(Socket client, Socket upstream, InputStream fromUpstream, OutputStream out) {
		try {
			upstream.setSoTimeout(HEADER_READ_TIMEOUT_MILLIS);
			if (protocolWasSwitched(fromUpstream, out)) {
				upstream.setSoTimeout(0);
				return true;
			}
			// A refused upgrade's answer is relayed until the upstream closes, then both sockets
			// are closed.
			copy(fromUpstream, out);
		} catch (IOException ignored) {
			// The upstream broke off; the relay ends either way.
		}
		endRelay(client, upstream);
		return false;
	}

	/**
	 * Reads the upstream's response head and forwards it to the client, forcing
	 * {@code Connection: close} unless the protocol was switched.
	 *
	 * @return Whether the server answered {@code 101}.
	 */
	private static boolean protocolWasSwitched(InputStream fromUpstream, OutputStream out) throws IOException {
		ResponseHead response = readResponseHead(fromUpstream);
		if (response == null) {
			return false;
		}
		boolean switched = response.status() == 101;
		writeResponseHead(response, out, !switched);
		return switched;
	}

	/**
	 * A response's status line and its header lines.
	 */
	private record ResponseHead(String statusLine, List<String> headers) {

		int status() {
			return statusOf(statusLine);
		}
	}

	/**
	 * Reads a response head, or {@code null} when the upstream sent no status line.
	 */
	private static ResponseHead readResponseHead(InputStream fromUpstream) throws IOException {
		String statusLine = readLine(fromUpstream);
		if (statusLine == null || statusLine.isBlank()) {
			return null;
		}
		return new ResponseHead(statusLine, readHeaders(fromUpstream));
	}

	/**
	 * Writes the response head to the client, dropping any {@value #REFUSAL_HEADER} the upstream
	 * sent. With {@code forceClose}, the upstream's {@code Connection} header is replaced by
	 * {@code Connection: close}.
	 */
	private static void writeResponseHead(ResponseHead response, OutputStream out, boolean forceClose) throws IOException {
		StringBuilder head = new StringBuilder();
		head.append(response.statusLine()).append("\r\n");
		for (String header : response.headers()) {
			String name = nameOf(header);
			// Any refusal header from the upstream is dropped so that only the proxy's own 403 can
			// carry it.
			if ((forceClose && "connection".equals(name)) || REFUSAL_HEADER.equals(name)) {
				continue;
			}
			head.append(header).append("\r\n");
		}
		if (forceClose) {
			head.append("Connection: close\r\n");
		}
		head.append("\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.flush();
	}

	/**
	 * The status code, or {@code -1} for a line that carries none.
	 */
	private static int statusOf(String statusLine) {
		// "HTTP/1.1 101 Switching Protocols" splits into parts whose second is "101".
		String[] parts = statusLine.split(" ");
		if (parts.length < 2) {
			return -1;
		}
		try {
			return Integer.parseInt(parts[1].trim());
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	private void endRelay(Socket client, Socket upstream) {
		_open.remove(upstream);
		closeQuietly(upstream);
		closeQuietly(client);
	}

	private static void copy(InputStream from, OutputStream to) throws IOException {
		byte[] buffer = new byte[PUMP_BUFFER_BYTES];
		int read;
		while ((read = from.read(buffer)) != -1) {
			to.write(buffer, 0, read);
			to.flush();
		}
	}

	private void refuse(OutputStream out, String host, String reason) throws IOException {
		_refusedCount.incrementAndGet();
		synchronized (_refusedHosts) {
			// The deque is capped by hand, while _refusals is capped by removeEldestEntry. A
			// repeated host appears again in the deque but only once in the map.
			if (_refusedHosts.size() >= REFUSAL_HISTORY) {
				_refusedHosts.removeFirst();
			}
			// Keyed by the same normalization refusalFor looks up by; a repeated refusal replaces
			// its reason and moves to the newest position.
			_refusedHosts.addLast(normalizeTarget(host));
			// Removing first moves the entry to the newest position, because put on an existing
			// key keeps its place in insertion order.
			_refusals.remove(normalizeTarget(host));
			_refusals.put(normalizeTarget(host), reason);
		}
		Logger.info("Browser filtering proxy refused a connection to " + host + ": " + reason, FilteringProxy.class);
		// The header value is flattened to one line, and the body is HTML-escaped separately.
		respond(out, 403, "Forbidden", "Refused by the browser security policy: " + reason,
				REFUSAL_HEADER + ": " + oneLine(reason));
	}

	private static void respond(OutputStream out, int status, String phrase, String body, String... extraHeaders)
			throws IOException {
		byte[] bytes = ("<!doctype html><html><body><p>" + escape(body) + "</p></body></html>")
				.getBytes(StandardCharsets.UTF_8);
		StringBuilder head = new StringBuilder();
		head.append("HTTP/1.1 ").append(status).append(' ').append(phrase).append("\r\n");
		for (String header : extraHeaders) {
			head.append(header).append("\r\n");
		}
		head.append("Content-Type: text/html; charset=utf-8\r\n");
		head.append("Content-Length: ").append(bytes.length).append("\r\n");
		head.append("Connection: close\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.ISO_8859_1));
		out.write(bytes);
		out.flush();
	}

	/**
	 * Escapes text for the HTML body of a response.
	 */
	private static String escape(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/**
	 * Collapses the reason to one line, so it cannot end the header block early.
	 */
	private static String oneLine(String reason) {
		return reason.replace('\r', ' ').replace('\n', ' ').strip();
	}

	/**
	 * The authority's host component, without the brackets of an IPv6 literal.
	 */
	private static String hostOf(String authority) {
		if (authority == null || authority.isEmpty()) {
			return null;
		}
		if (authority.charAt(0) == '[') {
			int end = authority.indexOf(']');
			return end < 0 ? null : authority.substring(1, end);
		}
		// lastIndexOf splits off the port, so "host:8080" gives "host" and a bare "host" stays
		// whole.
		int colon = authority.lastIndexOf(':');
		String host = colon < 0 ? authority : authority.substring(0, colon);
		return host.isEmpty() ? null : host;
	}

	/**
	 * The authority's port, {@code fallback} when it carries none, or {@code -1} when it carries a
	 * port that is not one.
	 */
	private static int portOf(String authority, int fallback) {
		if (authority == null) {
			return -1;
		}
		// For a bracketed IPv6 literal, only a colon after "]" can start the port, so "[::1]:8443"
		// gives 8443 and "[::1]" gives the fallback.
		int colon = authority.charAt(0) == '[' ? authority.indexOf(':', authority.indexOf(']')) : authority.lastIndexOf(':');
		if (colon < 0) {
			return fallback;
		}
		try {
			int port = Integer.parseInt(authority.substring(colon + 1));
			return port > 0 && port <= 0xFFFF ? port : -1;
		} catch (NumberFormatException ex) {
			return -1;
		}
	}

	/**
	 * Reads one line (without its terminator) one byte at a time, so nothing past the line is
	 * consumed from the stream.
	 */
	private static String readLine(InputStream in) throws IOException {
		StringBuilder line = new StringBuilder();
		int read;
		// Reading byte by byte keeps the buffered stream positioned right after the line, so relay
		// continues from the first byte after the head.
		while ((read = in.read()) != -1) {
			if (read == '\n') {
				int end = line.length();
				if (end > 0 && line.charAt(end - 1) == '\r') {
					line.setLength(end - 1);
				}
				return line.toString();
			}
			// The check runs before appending, so a line can hold at most MAX_LINE_BYTES
			// characters before the terminator.
			if (line.length() >= MAX_LINE_BYTES) {
				throw new IOException("A header line exceeds " + MAX_LINE_BYTES + " bytes.");
			}
			// Each byte maps to one char, which matches ISO-8859-1 and lets the heads be written
			// back byte for byte.
			line.append((char) read);
		}
		// A line cut off by EOF is still returned; null only means EOF before any byte.
		return line.length() == 0 ? null : line.toString();
	}

	private static List<String> readHeaders(InputStream in) throws IOException {
		List<String> headers = new ArrayList<>();
		int total = 0;
		String line;
		while ((line = readLine(in)) != null && !line.isEmpty()) {
			// Only header characters count toward the limit, not the terminators or the start
			// line.
			total += line.length();
			if (total > MAX_HEAD_BYTES) {
				throw new IOException("A message head exceeds " + MAX_HEAD_BYTES + " bytes.");
			}
			headers.add(line);
		}
		return headers;
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			closeable.close();
		} catch (IOException ignored) {
			// Nothing useful to do about a socket that would not close.
		}
	}
}
