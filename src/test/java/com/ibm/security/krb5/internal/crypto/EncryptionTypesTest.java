/*
 * Checks argument validation and error reporting in three Kerberos encryption types and their
 * static key-derivation helpers. The size tables are indexed in the same order as types(). Each
 * test loops over the types, builds zero-filled arrays of the right size or one byte off, and
 * asserts the expected exception class through assertThrows. Good input must end in
 * KrbCryptoException, bad arguments in IllegalArgumentException, and the overloads without a
 * trailing int in UnsupportedOperationException.
 */
package com.ibm.security.krb5.internal.crypto;

import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The algorithm names are hidden strings that are empty here, so every
 * operation on good input ends in the cipher lookup failing, which the code
 * reports as a KrbCryptoException. The argument checks in front of it work.
 */
public class EncryptionTypesTest {

    /**
     * Lets the lambdas throw checked exceptions, which Runnable does not allow.
     */
    private interface Op {
        void run() throws Exception;
    }

    /**
     * fail sits after the try, so its AssertionError is never caught here. isInstance accepts
     * subclasses of the expected class. A wrong type is rethrown with the original attached as its
     * cause.
     */
    private static void assertThrows(Class<? extends Throwable> expected, String what, Op op) {
        try {
            op.run();
        } catch (Throwable t) {
            if (!expected.isInstance(t)) {
                throw new AssertionError(what + ": expected " + expected.getSimpleName() + " but got " + t, t);
            }
            return;
        }
        fail(what + ": expected " + expected.getSimpleName());
    }

    /**
     * The order must match the rows of KEY_SIZE, BLOCK and MIN_CIPHERTEXT.
     */
    private static CryptoBase[] types() {
        return new CryptoBase[] {new Des3EType(), new Aes128CtsHmacSha1(), new Aes256CtsHmacSha1()};
    }

    /**
     * Key lengths are 24 bytes for triple DES, 16 for AES-128 and 32 for AES-256.
     */
    private static final int[] KEY_SIZE = {24, 16, 32};
    /**
     * Cipher block sizes, used as the valid IV length.
     */
    private static final int[] BLOCK = {8, 16, 16};
    /**
     * The shortest ciphertext each type accepts; the bad-argument test uses one byte fewer.
     */
    private static final int[] MIN_CIPHERTEXT = {20, 12, 12};

    @Test
    public void encryptAndDecryptOfGoodInputEndInCryptoException() {
        CryptoBase[] types = types();
        for (int i = 0; i < types.length; i++) {
            final CryptoBase t = types[i];
            final byte[] key = new byte[KEY_SIZE[i]];
            final byte[] iv = new byte[BLOCK[i]];
            final byte[] shortest = new byte[MIN_CIPHERTEXT[i]];
            String name = "etype " + t.eType();
            // Each call uses a different trailing int; the overloads without it are expected to be
            // unsupported.
            assertThrows(KrbCryptoException.class, name + " encrypt", () -> t.encrypt(new byte[5], key, 1));
            assertThrows(KrbCryptoException.class, name + " encrypt iv", () -> t.encrypt(new byte[5], key, iv, 2));
            assertThrows(KrbCryptoException.class, name + " decrypt", () -> t.decrypt(shortest, key, 3));
            // 64 bytes is well above every minimum, so only the cipher step can fail.
            assertThrows(KrbCryptoException.class, name + " decrypt iv", () -> t.decrypt(new byte[64], key, iv, 4));
        }
    }

    @Test
    public void encryptAndDecryptRejectBadArguments() {
        CryptoBase[] types = types();
        for (int i = 0; i < types.length; i++) {
            final CryptoBase t = types[i];
            final byte[] key = new byte[KEY_SIZE[i]];
            final byte[] shortKey = new byte[KEY_SIZE[i] - 1];
            // An IV one byte longer than the block must be refused.
            final byte[] badIv = new byte[BLOCK[i] + 1];
            final byte[] tooShort = new byte[MIN_CIPHERTEXT[i] - 1];
            String name = "etype " + t.eType();
            Class<IllegalArgumentException> iae = IllegalArgumentException.class;
            assertThrows(iae, name + " null data", () -> t.encrypt(null, key, 1));
            assertThrows(iae, name + " null key", () -> t.decrypt(new byte[64], null, 1));
            // A key one byte short is refused before any cipher work.
            assertThrows(iae, name + " key length", () -> t.encrypt(new byte[5], shortKey, 1));
            assertThrows(iae, name + " iv length", () -> t.decrypt(new byte[64], key, badIv, 1));
            assertThrows(iae, name + " short ciphertext", () -> t.decrypt(tooShort, key, 1));
        }
    }

    @Test
    public void formsWithoutKeyUsageAreUnsupported() {
        CryptoBase[] types = types();
        for (int i = 0; i < types.length; i++) {
            final CryptoBase t = types[i];
            final byte[] key = new byte[KEY_SIZE[i]];
            final byte[] iv = new byte[BLOCK[i]];
            String name = "etype " + t.eType();
            Class<UnsupportedOperationException> uoe = UnsupportedOperationException.class;
            // These overloads throw UnsupportedOperationException even with correctly sized key
            // and IV.
            assertThrows(uoe, name + " encrypt/2", () -> t.encrypt(new byte[8], key));
            assertThrows(uoe, name + " encrypt/3", () -> t.encrypt(new byte[8], key, iv));
            assertThrows(uoe, name + " decrypt/2", () -> t.decrypt(new byte[32], key));
            assertThrows(uoe, name + " decrypt/3", () -> t.decrypt(new byte[32], key, iv));
        }
    }

    @Test
    public void keyDerivationOfGoodInputEndsInCryptoException() {
        final byte[] k24 = new byte[24];
        final byte[] k16 = new byte[16];
        final byte[] k32 = new byte[32];
        Class<KrbCryptoException> kce = KrbCryptoException.class;
        // A password and a salt string for the two-argument DES3 form.
        assertThrows(kce, "des3 stringToKey", () -> Des3EType.stringToKey("password", "ATHENA.MIT.EDUraeburn"));
        assertThrows(kce, "des3 deriveKey int", () -> Des3EType.deriveKey(k24, 2));
        assertThrows(kce, "des3 deriveKey block", () -> Des3EType.deriveKey(k24, new byte[8]));
        // space and '~' are the bounds of the accepted characters
        assertThrows(kce, "aes128 password", () -> Aes128CtsHmacSha1.passwordToKeyWithSalt("pass word~", "EXAMPLE.COM"));
        assertThrows(kce, "aes128 deriveKey string", () -> Aes128CtsHmacSha1.deriveKeyFromSaltString(k16, "kerberos"));
        assertThrows(kce, "aes128 deriveKey int", () -> Aes128CtsHmacSha1.deriveKeyForUsage(k16, 2));
        assertThrows(kce, "aes128 deriveKey block", () -> Aes128CtsHmacSha1.deriveKey(k16, new byte[16]));
        assertThrows(kce, "aes256 password", () -> Aes256CtsHmacSha1.stringToKeyWithSalt("pass word~", "EXAMPLE.COM"));
        assertThrows(kce, "aes256 deriveKey string", () -> Aes256CtsHmacSha1.deriveKeyWithSaltString(k32, "kerberos"));
        assertThrows(kce, "aes256 deriveKey int", () -> Aes256CtsHmacSha1.deriveKeyFromInt(k32, 2));
        assertThrows(kce, "aes256 deriveKey block", () -> Aes256CtsHmacSha1.deriveKey(k32, new byte[16]));
    }

    @Test
    public void keyDerivationRejectsBadArguments() {
        final byte[] k24 = new byte[24];
        final byte[] k16 = new byte[16];
        final byte[] k32 = new byte[32];
        Class<IllegalArgumentException> iae = IllegalArgumentException.class;
        assertThrows(iae, "des3 null password", () -> Des3EType.stringToKey(null));
        assertThrows(iae, "des3 null key", () -> Des3EType.deriveKey(null, new byte[5]));
        // The casts pick between the byte[] and String overloads of deriveKey.
        assertThrows(iae, "des3 null constant", () -> Des3EType.deriveKey(k24, (byte[]) null));
        assertThrows(iae, "des3 null string", () -> Des3EType.deriveKey(k24, (String) null));
        // A 16-byte key is refused because DES3 needs 24 bytes.
        assertThrows(iae, "des3 key length", () -> Des3EType.deriveKey(new byte[16], new byte[5]));

        assertThrows(iae, "aes128 null password", () -> Aes128CtsHmacSha1.passwordToKeyDefault(null));
        // 0x7f lies just past '~', so it is the first value above the accepted range.
        assertThrows(iae, "aes128 password char", () -> Aes128CtsHmacSha1.passwordToKeyDefault("pass\u007f"));
        // The salt goes through the same character check as the password; a tab is rejected.
        assertThrows(iae, "aes128 salt char", () -> Aes128CtsHmacSha1.passwordToKeyWithSalt("pw", "REALM\t"));
        assertThrows(iae, "aes128 null key", () -> Aes128CtsHmacSha1.deriveKey(null, new byte[5]));
        assertThrows(iae, "aes128 null constant", () -> Aes128CtsHmacSha1.deriveKey(k16, null));
        assertThrows(iae, "aes128 null string", () -> Aes128CtsHmacSha1.deriveKeyFromSaltString(k16, null));
        // A key size belonging to another type is refused: 32 bytes for AES-128 here, and 16 bytes
        // for AES-256 below.
        assertThrows(iae, "aes128 key length", () -> Aes128CtsHmacSha1.deriveKey(k32, new byte[5]));

        assertThrows(iae, "aes256 null password", () -> Aes256CtsHmacSha1.passwordToKey(null));
        // 0x1f lies just below the space character, probing the lower bound.
        assertThrows(iae, "aes256 password char", () -> Aes256CtsHmacSha1.passwordToKey("pass\u001f"));
        // A character above 0x7f in the salt is also refused by the PBKDF2 form.
        assertThrows(iae, "aes256 salt char", () -> Aes256CtsHmacSha1.derivePbkdf2("pw", "REALM\u00e9", 10));
        assertThrows(iae, "aes256 null key", () -> Aes256CtsHmacSha1.deriveKey(null, new byte[5]));
        assertThrows(iae, "aes256 null constant", () -> Aes256CtsHmacSha1.deriveKey(k32, null));
        assertThrows(iae, "aes256 null string", () -> Aes256CtsHmacSha1.deriveKeyWithSaltString(k32, null));
        assertThrows(iae, "aes256 key length", () -> Aes256CtsHmacSha1.deriveKey(k16, new byte[5]));
    }
}
