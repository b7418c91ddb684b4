package com.cyrarix.tl.ai.core.cookiepool;

import com.cyrarix.basic.config.InstantiationContext;
import com.cyrarix.basic.encryption.EncryptionService;
import com.cyrarix.basic.encryption.SymmetricEncryption;
import com.cyrarix.basic.io.binary.BinaryDataFactory;
import com.cyrarix.basic.io.binary.BinaryDataSource;
import com.cyrarix.basic.module.ConfiguredManagedClass;
import com.cyrarix.basic.module.ServiceDependencies;
import com.cyrarix.basic.module.TypedRuntimeModule;
import com.cyrarix.element.meta.MetaElementUtil;
import com.cyrarix.knowledge.wrap.person.Person;
import com.cyrarix.model.TLClass;
import com.cyrarix.model.TLObject;
import com.cyrarix.tl.ai.core.cookiepool.model.CookiePool;
import com.cyrarix.tl.ai.core.cookiepool.model.TlAiCookiepoolFactory;
import com.cyrarix.util.model.ModelService;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Platform-global access to the {@link CookiePool} registry.
 *
 * <p>
 * The cookie state of a pool is stored as an encrypted binary attachment, using the symmetric
 * encryption of the {@link EncryptionService}. The state is therefore only ever persisted as
 * ciphertext ({@link #upsertPool}) and only ever decrypted as transient in-memory bytes
 * ({@link #decryptState}).
 * </p>
 *
 * <p>
 * A shared pool is selectable by all users, a non-shared pool exclusively by its owner (not even
 * administrators - see {@link #findSelectablePool}).
 * </p>
 */
@ServiceDependencies({
	ModelService.Module.class,
	EncryptionService.Module.class
})
public class CookiePoolService extends ConfiguredManagedClass<CookiePoolService.Config<?>> {

	/** MIME type under which the encrypted state is stored. */
	public static final String STATE_CONTENT_TYPE = "application/octet-stream";

	/** Configuration of the {@link CookiePoolService}. */
	public interface Config<I extends CookiePoolService> extends ConfiguredManagedClass.Config<I> {
		// No configuration options yet.
	}

	/**
	 * Type-safe module reference.
	 */
	public static final class Module extends TypedRuntimeModule<CookiePoolService> {

		/** Singleton Module instance. */
		public static final Module INSTANCE = new Module();

		@Override
		public Class<CookiePoolService> getImplementation() {
			return CookiePoolService.class;
		}
	}

	/**
	 * Creates a {@link CookiePoolService} from the given configuration.
	 */
	public CookiePoolService(InstantiationContext context, Config<?> config) {
		super(context, config);
	}

	/**
	 * Convenience access to the running singleton instance.
	 */
	public static CookiePoolService getInstance() {
		return Module.INSTANCE.getImplementationInstance();
	}

	/**
	 * Stores the given cookie state under the given pool name - creating a new pool when no
	 * matching pool exists, otherwise updating the pool in place.
	 *
	 * @param poolName
	 *        Identifies the pool.
	 * @param stateJson
	 *        The exported cookie/storage state as JSON bytes.
	 * @param owner
	 *        The logged-in user owning the pool. May be null for an unattended run - but then the
	 *        pool must be {@code shared}: an owner-less private pool could never be selected again,
	 *        because {@link #findSelectablePool} only finds a private pool via its owner.
	 * @param shared
	 *        Whether the pool is available for all users; a non-shared pool belongs exclusively to
	 *        the owner.
	 * @return the created or updated pool.
	 * @throws IllegalArgumentException
	 *         if the name or the state is blank, the owner is null while the pool is not shared,
	 *         or a shared pool is requested although the caller already owns a non-shared pool of
	 *         the same name (the shared pool would never be selectable for its own creator).
	 */
	public CookiePool upsertPool(String poolName, byte[] stateJson, Person owner, boolean shared) {
		if (poolName == null || poolName.isBlank()) {
			throw new IllegalArgumentException("name must not be blank");
		}
		if (stateJson == null || stateJson.length == 0) {
			throw new IllegalArgumentException("stateJson must not be empty");
		}
		if (owner == null && !shared) {
			throw new IllegalArgumentException("A private cookie pool must have an owner: an unattended run has no Person "
				+ "to own the pool, and an owner-less private pool could never be selected again. "
				+ "Save the login from a session with a logged-in user, or - if every session of this "
				+ "installation is meant to reuse this login - save it as a shared pool.");
		}
		if (shared && owner != null) {
			// Selection ({@link #findSelectablePool}) prefers the caller's own pool over a shared one
			// of the same name - so a shared pool could never be selected again by its own creator.
			CookiePool own = findOwnedByName(poolName, owner);
			if (own != null && !isShared(own)) {
				throw new IllegalArgumentException("Cannot save a shared cookie pool named '" + poolName + "': "
					+ "that name is already taken by a private pool of yours, and selecting a pool "
					+ "prefers your own pool over a shared one - so the shared pool would be invisible "
					+ "to you. Use a different name for the shared pool, or delete your private pool first.");
			}
		}
		byte[] cipher = encrypt(stateJson);
		CookiePool pool = shared ? findSharedByName(poolName, owner) : findOwnedByName(poolName, owner);
		if (pool == null) {
			pool = TlAiCookiepoolFactory.getInstance().createCookiePool();
			pool.setName(poolName);
			if (owner != null) {
				// An owner-less (unattended) pool is necessarily shared; there is no owner to set.
				pool.setOwner(owner);
			}
		}
		pool.setShared(shared);
		pool.setState(BinaryDataFactory.createBinaryData(cipher, STATE_CONTENT_TYPE, poolName));
		pool.setUpdatedAt(new Date());
		return pool;
	}

	/**
	 * Resolves the pool with the given name as visible to the caller.
	 *
	 * @param caller
	 *        The caller of the gatekeeper operation; may be null (only shared pools are found).
	 * @return the caller's own pool of that name if present; otherwise a shared pool of that name,
	 *         otherwise empty. Non-shared pools are never selectable by non-owners - not even by
	 *         administrators.
	 */
	public Optional<CookiePool> findSelectablePool(String poolName, Person caller) {
		if (poolName == null || poolName.isBlank()) {
			return Optional.empty();
		}
		CookiePool shared = null;
		for (CookiePool pool : allPools()) {
			if (!poolName.equals(pool.getName())) {
				continue;
			}
			if (caller != null && caller.equals(pool.getOwner())) {
				return Optional.of(pool);
			}
			if (isShared(pool) && shared == null) {
				shared = pool;
			}
		}
		return Optional.ofNullable(shared);
	}

	/**
	 * Lists the pools the caller may select: all shared pools plus the caller's own non-shared
	 * pools. The state content stays untouched.
	 *
	 * @param caller
	 *        The caller of the gatekeeper operation; may be null (only shared pools visible).
	 * @return the selectable pools.
	 */
	public List<CookiePool> listSelectablePools(Person caller) {
		List<CookiePool> result = new ArrayList<>();
		for (CookiePool pool : allPools()) {
			if (isShared(pool) || (caller != null && caller.equals(pool.getOwner()))) {
				result.add(pool);
			}
		}
		return result;
	}

	/**
	 * Returns the decrypted cookie state of the given pool.
	 *
	 * <p>
	 * The plaintext cookie material is transient, in-memory only.
	 * </p>
	 *
	 * @param pool
	 *        A pool previously resolved via {@link #findSelectablePool} (access already checked
	 *        there).
	 * @return the plaintext exported cookie state as JSON bytes.
	 * @throws IllegalStateException
	 *         if the pool has no stored state.
	 */
	public byte[] decryptState(CookiePool pool) {
		Objects.requireNonNull(pool, "pool");
		BinaryDataSource state = pool.getState();
		if (state == null) {
			throw new IllegalStateException("Cookie pool '" + pool.getName() + "' has no stored state.");
		}
		return decrypt(readBytes(state));
	}

	/**
	 * Deletes the given pool from the registry.
	 *
	 * <p>
	 * Deletion is not access-checked here.
	 * </p>
	 *
	 * @param pool
	 *        The pool to delete; may be null (nothing to do).
	 */
	public void delete(CookiePool pool) {
		if (pool == null) {
			return;
		}
		pool.tDelete();
	}

	private CookiePool findOwnedByName(String poolName, Person owner) {
		for (CookiePool pool : allPools()) {
			if (poolName.equals(pool.getName()) && owner.equals(pool.getOwner())) {
				return pool;
			}
		}
		return null;
	}

	/**
	 * Finds the pool to overwrite for a shared save.
	 *
	 * <p>
	 * The owner's own shared pool of that name is preferred. Without one, the first shared pool of
	 * that name - possibly owned by another user - is overwritten. Returns null if there is no
	 * shared pool of that name.
	 * </p>
	 */
	private CookiePool findSharedByName(String poolName, Person owner) {
		CookiePool result = null;
		for (CookiePool pool : allPools()) {
			if (!poolName.equals(pool.getName()) || !isShared(pool)) {
				continue;
			}
			if (owner != null && owner.equals(pool.getOwner())) {
				return pool;
			}
			if (result == null) {
				result = pool;
			}
		}
		return result;
	}

	private static List<CookiePool> allPools() {
		TLClass type = TlAiCookiepoolFactory.getCookiePoolType();
		List<CookiePool> result = new ArrayList<>();
		for (TLObject obj : MetaElementUtil.getAllInstancesOf(type, TLObject.class)) {
			result.add((CookiePool) obj);
		}
		return result;
	}

	private static boolean isShared(CookiePool pool) {
		return Boolean.TRUE.equals(pool.getShared());
	}

	private static byte[] encrypt(byte[] plain) {
		return encryption().encrypt(plain);
	}

	private static byte[] decrypt(byte[] cipher) {
		return encryption().decrypt(cipher);
	}

	private static SymmetricEncryption encryption() {
		EncryptionService service = EncryptionService.getInstance();
		try {
			return service.getEncryption();
		} catch (IllegalStateException ex) {
			// Fail fast - never store the state without a key.
			throw new IllegalStateException("Cannot encrypt/decrypt cookie pools: the platform "
				+ "EncryptionService has no installation key installed. Configure an EncryptionService "
				+ "instance with a key (see the tl-ai-demo config) before using cookie pools; "
				+ "cookie state is never stored in plaintext.", ex);
		}
	}

	private static byte[] readBytes(BinaryDataSource source) {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		try {
			source.deliverTo(buffer);
		} catch (IOException ex) {
			throw new RuntimeException("Failed to read cookie pool state.", ex);
		}
		return buffer.toByteArray();
	}
}
