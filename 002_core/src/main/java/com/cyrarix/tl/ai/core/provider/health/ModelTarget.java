package com.cyrarix.tl.ai.core.provider.health;

import java.util.Objects;

/**
 * A model, and the provider to reach it through, or {@code null} for the only one exposing it.
 */
public record ModelTarget(String model, String provider) {

	/**
	 * The model, and its provider if named, for messages.
	 */
	public String label() {
		return provider == null ? model : model + " (" + provider + ")";
	}

	/**
	 * Whether the other target names the same model at the same provider.
	 */
	public boolean sameAs(ModelTarget other) {
		return model.equals(other.model) && Objects.equals(provider, other.provider);
	}
}
