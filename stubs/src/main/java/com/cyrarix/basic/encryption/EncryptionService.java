/*
 * Stand-in for the host framework's encryption service: the installation key comes from the
 * configuration (Base64 of 16, 24 or 32 bytes); aliases such as %TL_ENCRYPTION_KEY% in it are replaced
 * by the system property tl.alias.TL_ENCRYPTION_KEY, and a key left unreplaced counts as none.
 */
package com.cyrarix.basic.encryption;

import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import com.cyrarix.basic.AliasManager;
import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.config.annotation.Name;
import com.cyrarix.basic.config.annotation.Nullable;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.TypedRuntimeModule;

/**
 * Gives the {@link SymmetricEncryption} under the installation key.
 */
public class EncryptionService extends ConfiguredManagedClass<EncryptionService.Config<?>> {

	/** Configuration of the {@link EncryptionService}. */
	public interface Config<I extends EncryptionService> extends ConfiguredManagedClass.Config<I> {

		/** The AES key in Base64; none leaves the service without encryption. */
		@Name("key")
		@Nullable
		String getKey();
	}

	/** The module of the {@link EncryptionService}. */
	public static final class Module extends TypedRuntimeModule<EncryptionService> {

		/** Singleton instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<EncryptionService> getImplementation() {
			return EncryptionService.class;
		}
	}

	private SymmetricEncryption _encryption;

	/** Creates the service from its configuration. */
	public EncryptionService(InstantiationContext context, Config<?> config) {
		super(context, config);
		String key = AliasManager.getInstance().replace(config.getKey());
		if (key != null && !key.isBlank() && !key.contains("%")) {
			_encryption = new SymmetricEncryption(new SecretKeySpec(Base64.getDecoder().decode(key.trim()), "AES"));
		}
	}

	/** The running service. */
	public static EncryptionService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * The encryption under the installation key.
	 *
	 * @throws IllegalStateException
	 *         if no key is configured.
	 */
	public SymmetricEncryption getEncryption() {
		if (_encryption == null) {
			throw new IllegalStateException("No installation key is configured.");
		}
		return _encryption;
	}
}
