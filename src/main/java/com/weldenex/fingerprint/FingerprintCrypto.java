/*
 * Supplies the cipher-backed crypto object for fingerprint authentication and keeps its AES key in
 * the Android Keystore under a fixed alias. createCryptoObject calls createCipher, which gets the
 * key through getKey, generating it with createKey when the alias is missing, and initialises an
 * AES/CBC/PKCS7 cipher with it. If initialisation fails, the entry is deleted and a single retry
 * regenerates the key. Below Android M no key is made and null is returned. The constructor must
 * succeed first, because later steps read the keyStore it loads.
 */
package com.weldenex.fingerprint;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;

public class FingerprintCrypto {
    private static final String KEY_NAME = "com.example.maintenancemaster.fingerprint_authentication_key";
    /**
     * Loaded once in the constructor; getKey reads it and createCipher deletes the entry from it.
     */
    final KeyStore keyStore;

    public FingerprintCrypto() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        keyStore = KeyStore.getInstance("AndroidKeyStore"); //// Obtain a reference to the key store
        keyStore.load(null); //// android keystore
    }

    public FingerprintManagerCompat.CryptoObject createCryptoObject() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, NoSuchPaddingException {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){
            Cipher cipher = createCipher(true);
            // A null cipher means both init attempts failed, so the caller gets null rather than a
            // CryptoObject.
            return cipher != null ? new FingerprintManagerCompat.CryptoObject(cipher) : null;
        }
        return null;
    }

    /**
     * retry limits recursion to one retry: the retry passes false, so a second init failure
     * returns null instead of recursing again.
     */
    Cipher createCipher(boolean retry) throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException, NoSuchPaddingException {
        Key key = getKey();
        // The transformation is AES/CBC/PKCS7Padding, which must match the block mode and padding
        // that createKey sets on the key.
        Cipher cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
                + KeyProperties.BLOCK_MODE_CBC + "/"
                + KeyProperties.ENCRYPTION_PADDING_PKCS7);
        try {
            // Any exception from init is caught below and treated as an unusable key rather than
            // propagated.
            cipher.init(Cipher.WRAP_MODE, key);
        } catch (Exception e) {
            // the key is unusable: drop it and retry once with a freshly generated key
            keyStore.deleteEntry(KEY_NAME);
            if (retry) {
                cipher = createCipher(false);
            } else {
                cipher = null;
            }
        }
        return cipher;
    }

    Key getKey() throws InvalidAlgorithmParameterException, KeyStoreException, NoSuchAlgorithmException, NoSuchProviderException, UnrecoverableKeyException {
        // Below Android M createKey does nothing, so getKey can return null there;
        // createCryptoObject never calls it on those versions.
        if (!keyStore.isKeyEntry(KEY_NAME)) {
            createKey();
        }
        return keyStore.getKey(KEY_NAME, null); //// Android keystore
    }

    void createKey() throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.M) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            // The key is AES for encryption and decryption, restricted to CBC with PKCS7 padding,
            // and usable only after the user authenticates.
            KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
                    KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true);
            keyGenerator.init(builder.build()); //// AES key
            keyGenerator.generateKey();
        }
    }
}
