package com.cyrarix.tl.ai.core.tools.web;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

/**
 * Whether this application itself runs inside a container.
 */
final class ContainerEnvironment {

	/**
	 * A JVM property that forces the answer. When it is present, it alone decides.
	 */
	static final String FORCE_PROPERTY = "tl.ai.browser.container";

	/** A marker the Docker engine places into every container. */
	private static final Path DOCKER_MARKER = Path.of("/.dockerenv");

	/** A marker Podman places into every container. */
	private static final Path PODMAN_MARKER = Path.of("/run/.containerenv");

	/** systemd sets this in systemd-nspawn container. */
	private static final Path SYSTEMD_CONTAINER_MARKER = Path.of("/run/systemd/container");

	/** The cgroups of PID 1. */
	private static final Path PID1_CGROUP = Path.of("/proc/1/cgroup");

	/**
	 * Substrings of the {@link #PID1_CGROUP} file that betray a container runtime.
	 */
	private static final List<String> CGROUP_RUNTIME_MARKERS =
		List.of("/docker", "/docker-", "/kubepods", "/containerd", "/lxc", "/libpod", "/crio-", "/podman");

	private ContainerEnvironment() {
		// Utility class.
	}

	static boolean isContainer() {
		String forced = System.getProperty(FORCE_PROPERTY);
		// A blank property counts as absent; any value other than "true" (ignoring case) forces
		// false.
		if (forced != null && !forced.isBlank()) {
			return Boolean.parseBoolean(forced.trim());
		}
		if (!isLinux()) {
			// The markers below are paths of a Linux container runtime.
			return false;
		}
		// Cheap file checks come first; the cgroup file is read only if no marker exists.
		return Files.exists(DOCKER_MARKER)
			|| Files.exists(PODMAN_MARKER)
			|| Files.exists(SYSTEMD_CONTAINER_MARKER)
			|| pid1IsInARuntimeCgroup();
	}

	private static boolean isLinux() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).contains("linux");
	}

	private static boolean pid1IsInARuntimeCgroup() {
		String cgroups;
		try {
			cgroups = Files.readString(PID1_CGROUP, StandardCharsets.UTF_8);
		} catch (IOException | RuntimeException unreadable) {
			// An unreadable cgroup file is not taken as a container.
			return false;
		}
		String normalized = cgroups.toLowerCase(Locale.ROOT);
		// Matching is case-insensitive, since the content is lower-cased first.
		for (String marker : CGROUP_RUNTIME_MARKERS) {
			if (normalized.contains(marker)) {
				return true;
			}
		}
		return false;
	}
}
