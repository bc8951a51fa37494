/*
 * Supplies the "AndroidKeyStore" provider on a plain JVM. install() registers a provider under
 * that name which maps the KeyStore type and the AES key generator to the two nested classes, and
 * the JCA builds those classes by reflection from their names. Generator takes the alias from the
 * KeyGenParameterSpec at init and files each new key under it in KEYS. Store reads and edits the
 * same static map, so a generated key is visible to every Store instance until a test clears the
 * map.
 */
package com.weldenex.signin;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGenerator;
import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;

/**
 * Part of the test host, not of the app: the device's "AndroidKeyStore" provider, which a plain JVM
 * lacks. AES keys generated for a KeyGenParameterSpec alias land in an in-memory key store.
 */
final class AndroidKeyStore extends Provider {

	/**
	 * Shared by every Generator and Store instance. As a ConcurrentHashMap it accepts no null
	 * alias or key, and a second key under the same alias replaces the first.
	 */
	static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

	private AndroidKeyStore() {
		super("AndroidKeyStore", "1.0", "device key store of the test host");
		// The JCA instantiates these classes from the names given here, which is why both nested
		// classes are public and keep their implicit no-argument constructors.
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	static void install() {
		// Looks the provider up by name, so repeated calls register it only once. addProvider
		// appends it at the lowest priority, behind every provider already installed.
		if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStore());
	}

	public static final class Generator extends KeyGeneratorSpi {
		private String alias;

		@Override protected void engineInit(AlgorithmParameterSpec spec, SecureRandom random) {
			// Only a KeyGenParameterSpec is accepted; any other spec type fails the cast. This
			// init must come before engineGenerateKey, or alias stays null and the put below
			// throws.
			alias = ((KeyGenParameterSpec) spec).getKeystoreAlias();
		}
		@Override protected void engineInit(SecureRandom random) { throw new UnsupportedOperationException(); }
		@Override protected void engineInit(int keysize, SecureRandom random) { throw new UnsupportedOperationException(); }
		@Override protected SecretKey engineGenerateKey() {
			try {
				// Naming SunJCE takes the key from the JDK's own AES generator instead of
				// resolving back to this provider's KeyGenerator.AES. Any failure, a null alias
				// included, surfaces as IllegalStateException.
				SecretKey key = KeyGenerator.getInstance("AES", "SunJCE").generateKey();
				KEYS.put(alias, key);
				return key;
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
	}

	public static final class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public int engineSize() { return KEYS.size(); }
		/**
		 * There is nothing to read, so load works with a null stream or any stream and leaves KEYS
		 * as it is. Passwords are ignored throughout.
		 */
		@Override public void engineLoad(InputStream stream, char[] password) { }
		/**
		 * Only secret keys are held, so no entry ever has a certificate chain, a certificate or a
		 * creation date.
		 */
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { KEYS.put(alias, key); }
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
	}
}
