package com.cyrarix.tl.ai.core.tools.web;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * What a request may reach: the {@link BrowsingPolicyConfig.Policy}s resolved for this request,
 * merged ANDed by {@link #all(List)} — a request must pass every part.
 * 
 * <p>
 * A part is bounded by its default access: a bounded part stays closed for hosts it does not name.
 * An unbounded part only refuses what it explicitly denies.
 * </p>
 * 
 * <p>
 * One check backs navigation ({@link #refuseAccess(String)}) and saving
 * ({@link #refuseDownload(String)}): they ask different questions of the same policy. A malformed
 * configured host is dropped when the policy is built.
 * </p>
 */
public final class BrowsingPolicy {

	/** No part at all: everything is reachable. */
	private static final BrowsingPolicy UNRESTRICTED = new BrowsingPolicy(List.of());

	/**
	 * Every section is checked on its own; a host passes only if no section denies it.
	 */
	private final List<Section> _sections;

	private BrowsingPolicy(List<Section> sections) {
		this._sections = sections;
	}

	/** The policy that allows everything. */
	public static BrowsingPolicy unrestricted() {
		return UNRESTRICTED;
	}

	/** The policy configured in the given {@code policy}. */
	public static BrowsingPolicy of(BrowsingPolicyConfig.Policy policy) {
		List<Rule> rules = new ArrayList<>();
		for (BrowsingPolicyConfig.OriginRule origin : policy.getOrigins()) {
			Rule rule = ruleOf(origin);
			if (rule != null) {
				rules.add(rule);
			}
		}
		BrowsingPolicyConfig.Access downloads = resolve(policy.getDownloads(), policy.getAccess());
		return new BrowsingPolicy(List.of(new Section(policy.getName(), policy.getAccess(),
			downloads, List.copyOf(rules))));
	}

	/**
	 * A request must pass <em>every</em> one of the given {@code policies}.
	 */
	public static BrowsingPolicy all(List<BrowsingPolicy> policies) {
		List<Section> sections = new ArrayList<>();
		for (BrowsingPolicy policy : policies) {
			sections.addAll(policy._sections);
		}
		// An empty merge returns the shared unrestricted instance, so isUnrestricted() holds for
		// it too.
		return sections.isEmpty() ? UNRESTRICTED : new BrowsingPolicy(List.copyOf(sections));
	}

	private static Rule ruleOf(BrowsingPolicyConfig.OriginRule origin) {
		String host = normalized(origin.getHost());
		if (host == null || host.isEmpty()) {
			return null;
		}
		BrowsingPolicyConfig.Access access = origin.getAccess();
		BrowsingPolicyConfig.Access downloads = resolve(origin.getDownloads(), access);
		// A "*." pattern matches only proper subdomains: "*.example.com" matches "a.example.com"
		// but not "example.com".
		if (host.startsWith("*.")) {
			// ".example.com" for "*.example.com": the label boundary decides.
			String suffix = host.substring(1);
			// "*." alone leaves the suffix "." of length 1, which would match any host ending in a
			// dot; such a rule is dropped.
			if (suffix.length() < 2) {
				return null;
			}
			return new Rule(host, suffix, null, access, downloads);
		}
		return new Rule(host, null, host, access, downloads);
	}

	private static BrowsingPolicyConfig.Access resolve(BrowsingPolicyConfig.DownloadAccess downloads,
			BrowsingPolicyConfig.Access access) {
		// AS_ACCESS inherits the access, so a denied rule or policy also denies downloads unless
		// it says otherwise.
		return switch (downloads) {
			case AS_ACCESS -> access;
			case ALLOW -> BrowsingPolicyConfig.Access.ALLOW;
			case DENY -> BrowsingPolicyConfig.Access.DENY;
		};
	}

	// === Queries =================================================

	public boolean isUnrestricted() {
		return _sections.isEmpty();
	}

	/** The names of all parts, joined by "+". */
	public String name() {
		if (_sections.isEmpty()) {
			return "(unrestricted)";
		}
		List<String> names = new ArrayList<>();
		for (Section section : _sections) {
			names.add(section.name());
		}
		return String.join("+", names);
	}

	/**
	 * Why an open or a followed link must be refused, or {@code null} if every part allows the
	 * origin.
	 */
	public String refuseAccess(String host) {
		String lookup = normalized(host);
		if (lookup == null) {
			// Without a host no rule can match; refuse unless there are no sections at all.
			return _sections.isEmpty() ? null : "the request names no host.";
		}
		for (Section section : _sections) {
			// Download rights are ignored here: a host readable but not savable still passes
			// navigation.
			if (section.verdict(lookup).access() == BrowsingPolicyConfig.Access.DENY) {
				return refusal(lookup, section);
			}
		}
		return null;
	}

	/**
	 * Why a download from the given {@code host} must be refused, or {@code null} if every part
	 * allows saving from it.
	 */
	public String refuseDownload(String host) {
		String lookup = normalized(host);
		if (lookup == null) {
			return _sections.isEmpty() ? null : "the download names no host.";
		}
		for (Section section : _sections) {
			Verdict verdict = section.verdict(lookup);
			// A denied origin is reported as an access refusal even for a download, so the message
			// names what is allowed.
			if (verdict.access() == BrowsingPolicyConfig.Access.DENY) {
				return refusal(lookup, section);
			}
			if (verdict.downloads() == BrowsingPolicyConfig.Access.DENY) {
				return "downloading from the origin '" + lookup
					+ "' is not allowed for your role (browsing policy '" + section.name()
					+ "'). The file was not saved.";
			}
		}
		return null;
	}

	private String refusal(String host, Section section) {
		return "the origin '" + host + "' is not allowed for your role (browsing policy '"
			+ section.name() + "'); allowed: " + section.describe() + ".";
	}

	/** A readable description of what the policy allows. */
	public String describeAllowed() {
		if (_sections.isEmpty()) {
			return "every public origin";
		}
		List<String> parts = new ArrayList<>();
		for (Section section : _sections) {
			parts.add(section.describe());
		}
		return String.join("; and ", parts);
	}

	/** Whether some part denies every host it does not explicitly allow. */
	public boolean bounded() {
		for (Section section : _sections) {
			if (section.bounded()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The domains the search tool can be confined to. Only bounded parts contribute their allowed
	 * patterns.
	 */
	public List<String> allowedSearchDomains() {
		Set<String> domains = new LinkedHashSet<>();
		for (Section section : _sections) {
			if (!section.bounded()) {
				continue;
			}
			for (String pattern : section.allowPatterns()) {
				domains.add(bareDomain(pattern));
			}
		}
		return List.copyOf(domains);
	}

	/** The domains the search tool must exclude. */
	public List<String> blockedSearchDomains() {
		Set<String> domains = new LinkedHashSet<>();
		for (Section section : _sections) {
			for (String pattern : section.denyPatterns()) {
				domains.add(bareDomain(pattern));
			}
		}
		return List.copyOf(domains);
	}

	private static String bareDomain(String pattern) {
		// Search domains take the bare domain, so "*.example.com" contributes "example.com".
		return pattern.startsWith("*.") ? pattern.substring(2) : pattern;
	}

	private static String normalized(String host) {
		String normalized = UrlSafety.normalizeHost(host);
		if (normalized == null || normalized.isEmpty()) {
			return null;
		}
		// IPv6 literals arrive in brackets; stripping them lets "[::1]" match a configured "::1".
		if (normalized.length() > 1 && normalized.charAt(0) == '[' && normalized.charAt(normalized.length() - 1) == ']') {
			return normalized.substring(1, normalized.length() - 1);
		}
		return normalized;
	}

	/**
	 * One configured policy: its default rights and its origin rules.
	 */
	private record Section(String name, BrowsingPolicyConfig.Access access,
		BrowsingPolicyConfig.Access downloads, List<Rule> rules) {

		/**
		 * Any matching deny rule wins at once, whatever allow rules match before or after it.
		 * Among matching allow rules, one denying downloads suffices to deny them.
		 */
		Verdict verdict(String host) {
			boolean allowed = false;
			boolean downloadByRule = false;
			for (Rule rule : rules) {
				if (!rule.matches(host)) {
					continue;
				}
				if (rule.access() == BrowsingPolicyConfig.Access.DENY) {
					return new Verdict(BrowsingPolicyConfig.Access.DENY, BrowsingPolicyConfig.Access.DENY);
				}
				allowed = true;
				if (rule.downloads() == BrowsingPolicyConfig.Access.DENY) {
					// The host is readable, but may not be saved from.
					downloadByRule = true;
				}
			}
			if (allowed) {
				return new Verdict(BrowsingPolicyConfig.Access.ALLOW,
					downloadByRule ? BrowsingPolicyConfig.Access.DENY : BrowsingPolicyConfig.Access.ALLOW);
			}
			// Only an unmatched host falls back to the section defaults.
			if (access == BrowsingPolicyConfig.Access.DENY) {
				return new Verdict(BrowsingPolicyConfig.Access.DENY, BrowsingPolicyConfig.Access.DENY);
			}
			return new Verdict(BrowsingPolicyConfig.Access.ALLOW, downloads);
		}

		boolean bounded() {
			return access == BrowsingPolicyConfig.Access.DENY;
		}

		List<String> allowPatterns() {
			List<String> result = new ArrayList<>();
			for (Rule rule : rules) {
				if (rule.access() == BrowsingPolicyConfig.Access.ALLOW) {
					result.add(rule.pattern());
				}
			}
			return result;
		}

		List<String> denyPatterns() {
			List<String> result = new ArrayList<>();
			for (Rule rule : rules) {
				if (rule.access() == BrowsingPolicyConfig.Access.DENY) {
					result.add(rule.pattern());
				}
			}
			return result;
		}

		String describe() {
			if (bounded()) {
				List<String> allowed = allowPatterns();
				return allowed.isEmpty() ? "nothing" : String.join(", ", allowed);
			}
			List<String> denied = denyPatterns();
			return denied.isEmpty() ? "every public origin"
				: "every public origin except " + String.join(", ", denied);
		}
	}

	/** One host pattern of a section together with its rights. */
	private record Rule(String pattern, String suffix, String host, BrowsingPolicyConfig.Access access,
		BrowsingPolicyConfig.Access downloads) {

		boolean matches(String lookup) {
			if (suffix != null) {
				// The suffix keeps its leading dot, so "badexample.com" does not match
				// ".example.com".
				return lookup.endsWith(suffix);
			}
			return lookup.equals(host);
		}
	}

	private record Verdict(BrowsingPolicyConfig.Access access, BrowsingPolicyConfig.Access downloads) {
	}

}
