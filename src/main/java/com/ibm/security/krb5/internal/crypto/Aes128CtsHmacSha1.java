/*
 * Implements a Kerberos encryption profile: a block cipher in CBC mode under a key derived from a
 * base key and a usage number, plus a 12-byte truncated HMAC under a second derived key. encrypt
 * puts a random 16-byte confounder in front of the data, zero-pads to the block size, encrypts,
 * and appends the MAC of the padded plaintext. decrypt reverses these steps, checks the MAC, and
 * stores the text without the confounder for decryptedData to return. Key derivation folds a usage
 * constant to one block, encrypts it under the base key, and spreads the 14-byte seed over 16
 * bytes with parity. Password keys come from an iterated HMAC chain and then go through the same
 * derivation.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Instances hold only the result of the last successful decrypt, so each caller that reads
 * decryptedData needs its own instance or must call decrypt right before it.
 */
public final class Aes128CtsHmacSha1 extends CryptoBase
{
    /**
     * KEY_USAGE_MIN and KEY_USAGE_MAX bound the numbered usage constants 1 through 24.
     */
    private static final int KEY_USAGE_MIN = 1;
    public static final int KEY_USAGE_1 = 1;
    public static final int KEY_USAGE_2 = 2;
    public static final int KEY_USAGE_3 = 3;
    public static final int KEY_USAGE_4 = 4;
    public static final int KEY_USAGE_5 = 5;
    public static final int KEY_USAGE_6 = 6;
    public static final int KEY_USAGE_7 = 7;
    public static final int KEY_USAGE_8 = 8;
    public static final int KEY_USAGE_9 = 9;
    public static final int KEY_USAGE_10 = 10;
    public static final int KEY_USAGE_11 = 11;
    public static final int KEY_USAGE_12 = 12;
    public static final int KEY_USAGE_13 = 13;
    public static final int KEY_USAGE_14 = 14;
    public static final int KEY_USAGE_15 = 15;
    public static final int KEY_USAGE_16 = 16;
    public static final int KEY_USAGE_17 = 17;
    public static final int KEY_USAGE_18 = 18;
    public static final int KEY_USAGE_19 = 19;
    public static final int KEY_USAGE_20 = 20;
    public static final int KEY_USAGE_21 = 21;
    public static final int KEY_USAGE_22 = 22;
    public static final int KEY_USAGE_23 = 23;
    public static final int KEY_USAGE_24 = 24;
    private static final int KEY_USAGE_MAX = 24;
    /**
     * The markers become the fifth byte after the big-endian usage number when deriving keys, so
     * one base key yields separate keys per purpose; encrypt and decrypt use the encryption and
     * integrity markers.
     */
    public static final byte CHECKSUM_KEY_MARKER = -103;
    public static final byte ENCRYPTION_KEY_MARKER = -86;
    public static final byte INTEGRITY_KEY_MARKER = 85;
    /**
     * BLOCK_SIZE is the confounder length, the padding unit and the required IV length.
     */
    public static final int BLOCK_SIZE = 16;
    /**
     * deriveKey produces 14 seed bytes, which seedToKey widens to the 16 bytes of KEY_SIZE.
     */
    public static final int SEED_LENGTH = 14;
    public static final int KEY_SIZE = 16;
    /**
     * Only the first 12 HMAC bytes are kept and appended to ciphertext; HMAC_OUTPUT_SIZE is the
     * same length as used by the pbkdf2 block arithmetic.
     */
    public static final int TRUNCATED_MAC_SIZE = 12;
    public static final int HMAC_OUTPUT_SIZE = 12;
    /**
     * Default iteration count, also used whenever a requested count is at or above MAX_ITERATIONS.
     */
    public static final int PBKDF2_ITERATIONS = 4096;
    public static final int MAX_ITERATIONS = 1000000;
    /**
     * Shared Mac read by hmacSha1Truncated; hmacWithMac and pbkdf2 assign it while holding the
     * class lock, so neither swaps it during the other's run.
     */
    public static Mac mac;
    private static final byte[] EMPTY_SALT;
    /**
     * Used in place of a null IV, so the first CBC block is encrypted with no chaining input.
     */
    private static final byte[] ZERO_IV;
    private static HexDumpEncoder hexEncoder;
    private static String debugPrefix;
    /**
     * Set only at the end of a successful decrypt, so a failed decrypt leaves the previous result
     * in place; null until the first success.
     */
    private byte[] decryptedText;
    private static final String[] STRINGS;
    
    /**
     * Starts with no decrypted text, so decryptedData returns null before any decrypt.
     */
    public Aes128CtsHmacSha1() {
        this.decryptedText = null;
    }
    
    /**
     * eType and keyType both report the same type code 17.
     */
    @Override
    public int eType() {
        return 17;
    }
    
    @Override
    public final byte[] decryptedData(final byte[] residue) {
        return this.decryptedText;
    }
    
    @Override
    public int confounderSize() {
        return BLOCK_SIZE;
    }
    
    @Override
    public int minimumPadSize() {
        return 0;
    }
    
    @Override
    public int blockSize() {
        return BLOCK_SIZE;
    }
    
    @Override
    public byte[] calculateChecksum(final byte[] data, final int keyUsage) throws KrbCryptoException {
        return null;
    }
    
    @Override
    public int checksumSize() {
        return -1;
    }
    
    @Override
    public int checksumType() {
        return -1;
    }
    
    @Override
    public int keyType() {
        return 17;
    }
    
    @Override
    public int keySize() {
        return KEY_SIZE;
    }
    
    @Override
    public final byte[] encrypt(final byte[] key, final byte[] ivec, final byte[] plainData) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[4]);
        return null;
    }
    
    @Override
    public final void decrypt(final byte[] key, final byte[] ivec, final byte[] cipherState) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[4]);
    }
    
    @Override
    public final byte[] encrypt(final byte[] key, final byte[] plainData) throws KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[4]);
        return null;
    }
    
    @Override
    public final void decrypt(final byte[] key, final byte[] cipherState) throws KrbApErrException, KrbCryptoException {
        I18NException.throwUnsupportedOperationException(STRINGS[4]);
    }
    
    @Override
    public final void decrypt(final byte[] cipherText, final byte[] key, final int usage) throws KrbApErrException, KrbCryptoException {
        this.decrypt(cipherText, key, null, usage);
    }
    
    @Override
    public final void decrypt(final byte[] cipherText, final byte[] key, final byte[] ivec, final int usage) throws KrbApErrException, KrbCryptoException {
        // The debug origin tag combines fixed strings with the current thread name.
        final String originating = STRINGS[2] + Thread.currentThread().getName() + STRINGS[0];
        if (Krb5Debug.on(7)) {
            final Krb5Debug dbg = new Krb5Debug(originating);
            dbg.out(7, debugPrefix + STRINGS[15] + usage);
        }
        // Rejects null data or key, a key not 16 bytes long, and a non-null IV not 16 bytes long
        // before any work starts.
        this.checkArguments(cipherText, key, ivec, usage);
        // At least the 12 MAC bytes must be present; exactly 12 leaves an empty block to decrypt.
        if (cipherText.length < TRUNCATED_MAC_SIZE) {
            I18NException.throwIllegalArgumentException(STRINGS[18]);
        }
        byte[] realIvec = ivec;
        if (ivec == null) {
            realIvec = ZERO_IV;
        }
        byte[] cKey = null;
        byte[] iKey = null;
        try {
            // Five bytes: the usage in big-endian order and a marker in the last slot, e.g. usage
            // 3 gives 00 00 00 03 AA for the cipher key and 00 00 00 03 55 for the MAC key.
            final byte[] usageBytes = new byte[5];
            writeIntBigEndian(usage, usageBytes);
            // The ciphertext is everything except the trailing 12 MAC bytes, e.g. 60 input bytes
            // give 48 to decrypt.
            final int cipherLen = cipherText.length - TRUNCATED_MAC_SIZE;
            final byte[] toBeDecrypt = new byte[cipherLen];
            System.arraycopy(cipherText, 0, toBeDecrypt, 0, cipherLen);
            usageBytes[4] = ENCRYPTION_KEY_MARKER;
            cKey = deriveKey(key, usageBytes);
            final byte[] clearText = aesCbcCrypt(toBeDecrypt, realIvec, cKey, Cipher.DECRYPT_MODE);
            final byte[] mac = new byte[TRUNCATED_MAC_SIZE];
            System.arraycopy(cipherText, cipherLen, mac, 0, TRUNCATED_MAC_SIZE);
            usageBytes[4] = INTEGRITY_KEY_MARKER;
            iKey = deriveKey(key, usageBytes);
            // The MAC is computed over the decrypted confounder, data and padding, matching what
            // encrypt MACs, and compared with the received 12 bytes.
            final byte[] newMac = hmacWithMac(clearText, iKey, Mac.getInstance(STRINGS[6]));
            if (!MessageDigest.isEqual(newMac, mac)) {
                if (Krb5Debug.on(7)) {
                    final Krb5Debug dbg2 = new Krb5Debug(originating);
                    dbg2.out(7, debugPrefix + STRINGS[16]);
                    dbg2.out(7, debugPrefix + STRINGS[19] + new HexDumpEncoder().encodeBuffer(mac));
                }
                // A MAC mismatch is reported as protocol error 31 with no text stored.
                throw new KrbApErrException(31);
            }
            // Checked after the MAC so that only authenticated short input reaches this error;
            // fewer than 16 bytes cannot hold the confounder.
            if (clearText.length < BLOCK_SIZE) {
                throw new KrbApErrException(31, STRINGS[14], null);
            }
            // strip the 16-byte confounder
            final byte[] cfPaddingText = new byte[clearText.length - BLOCK_SIZE];
            // Any zero padding added by encrypt stays in the stored text; its length is the
            // cleartext length minus 16.
            System.arraycopy(clearText, BLOCK_SIZE, cfPaddingText, 0, cfPaddingText.length);
            this.decryptedText = cfPaddingText;
            if (Krb5Debug.on(7)) {
                final Krb5Debug dbg3 = new Krb5Debug(originating);
                dbg3.out(7, debugPrefix + STRINGS[17] + this.decryptedText.length);
            }
        }
        catch (KrbCryptoException kce) {
            // Kerberos exceptions pass through unchanged; anything else, such as a missing Mac
            // provider, is wrapped in a KrbCryptoException built from its text.
            throw kce;
        }
        catch (KrbApErrException kae) {
            throw kae;
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        finally {
            // Derived keys are zeroed on every exit path, including failures; either may still be
            // null if derivation threw first.
            if (cKey != null) {
                Arrays.fill(cKey, (byte)0);
            }
            if (iKey != null) {
                Arrays.fill(iKey, (byte)0);
            }
        }
    }
    
    @Override
    public final byte[] encrypt(final byte[] plainData, final byte[] key, final int usage) throws KrbCryptoException {
        return this.encrypt(plainData, key, null, usage);
    }
    
    @Override
    public final byte[] encrypt(final byte[] plainData, final byte[] key, final byte[] ivec, final int usage) throws KrbCryptoException {
        final String originating = STRINGS[2] + Thread.currentThread().getName() + STRINGS[0];
        if (Krb5Debug.on(7)) {
            final Krb5Debug dbg = new Krb5Debug(originating);
            dbg.out(7, debugPrefix + STRINGS[5] + usage);
        }
        this.checkArguments(plainData, key, ivec, usage);
        byte[] realIvec = ivec;
        if (ivec == null) {
            realIvec = ZERO_IV;
        }
        byte[] cKey = null;
        byte[] iKey = null;
        try {
            final byte[] usageBytes = new byte[5];
            // Only the first four bytes are written here; the marker in the fifth byte is set
            // before each derivation.
            writeIntBigEndian(usage, usageBytes);
            usageBytes[4] = ENCRYPTION_KEY_MARKER;
            cKey = deriveKey(key, usageBytes);
            usageBytes[4] = INTEGRITY_KEY_MARKER;
            iKey = deriveKey(key, usageBytes);
            final int textLen = plainData.length;
            int paddingRequired = 0;
            // Pads to a block boundary, e.g. 20 data bytes leave residue 4, so 12 zero bytes
            // follow and the cipher input is 16 + 20 + 12 = 48 bytes.
            final int residue = textLen % BLOCK_SIZE;
            if (residue != 0) {
                paddingRequired = BLOCK_SIZE - residue;
            }
            // A fresh confounder per call makes repeated encryptions of the same data differ even
            // with the zero IV.
            final byte[] confounder = RandomBytes.generate(BLOCK_SIZE);
            final byte[] messageWithConfounder = new byte[confounder.length + plainData.length + paddingRequired];
            System.arraycopy(confounder, 0, messageWithConfounder, 0, confounder.length);
            System.arraycopy(plainData, 0, messageWithConfounder, confounder.length, plainData.length);
            if (paddingRequired != 0) {
                Arrays.fill(messageWithConfounder, confounder.length + plainData.length, messageWithConfounder.length, (byte)0);
            }
            final byte[] encryptedText = aesCbcCrypt(messageWithConfounder, realIvec, cKey, Cipher.ENCRYPT_MODE);
            // The MAC covers the plaintext form with confounder and padding, not the ciphertext,
            // and a new Mac instance is handed to hmacWithMac on each call.
            final byte[] hmacedData = hmacWithMac(messageWithConfounder, iKey, Mac.getInstance(STRINGS[6]));
            // Output layout is ciphertext followed by the 12-byte truncated MAC, the layout
            // decrypt splits apart.
            final byte[] finalResult = new byte[encryptedText.length + hmacedData.length];
            System.arraycopy(encryptedText, 0, finalResult, 0, encryptedText.length);
            System.arraycopy(hmacedData, 0, finalResult, encryptedText.length, hmacedData.length);
            if (Krb5Debug.on(7)) {
                final Krb5Debug dbg2 = new Krb5Debug(originating);
                dbg2.out(7, debugPrefix + STRINGS[7] + hexEncoder.encodeBuffer(finalResult));
            }
            return finalResult;
        }
        catch (KrbCryptoException kce) {
            throw kce;
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        finally {
            if (cKey != null) {
                Arrays.fill(cKey, (byte)0);
            }
            if (iKey != null) {
                Arrays.fill(iKey, (byte)0);
            }
        }
    }
    
    /**
     * The usage number is not range-checked here; any int is accepted and fed to key derivation.
     */
    private void checkArguments(final byte[] data, final byte[] key, final byte[] ivec, final int usage) {
        if (data == null) {
            I18NException.throwIllegalArgumentException(STRINGS[28]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(STRINGS[9]);
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(STRINGS[12], new Integer[] { new Integer(KEY_SIZE), new Integer(key.length) });
        }
        if (ivec != null && ivec.length != BLOCK_SIZE) {
            I18NException.throwIllegalArgumentException(STRINGS[27], new Integer[] { new Integer(BLOCK_SIZE), new Integer(ivec.length) });
        }
    }
    
    /**
     * Runs one doFinal over the whole buffer with the transformation named by STRINGS[1], which is
     * also the key algorithm name; a null IV becomes ZERO_IV.
     */
    public static final byte[] aesCbcCrypt(final byte[] data, byte[] ivec, final byte[] key, final int mode) throws KrbCryptoException {
        try {
            final Cipher cipher = Cipher.getInstance(STRINGS[1]);
            final SecretKeySpec kSpec = new SecretKeySpec(key, STRINGS[1]);
            if (ivec == null) {
                ivec = ZERO_IV;
            }
            final IvParameterSpec ivSpec = new IvParameterSpec(ivec);
            cipher.init(mode, kSpec, ivSpec, new SecureRandom());
            final byte[] result = cipher.doFinal(data);
            if (Krb5Debug.on(7)) {
                final Krb5Debug dbg = new Krb5Debug(STRINGS[2] + Thread.currentThread().getName() + STRINGS[0]);
                dbg.out(7, debugPrefix + STRINGS[3] + result.length);
            }
            return result;
        }
        catch (Exception ex) {
            // Any provider or padding failure is wrapped in a KrbCryptoException carrying the
            // original exception text.
            throw new KrbCryptoException(ex.toString(), true);
        }
    }
    
    /**
     * Installs the given Mac into the shared field and computes the truncated HMAC while holding
     * the class lock, so concurrent callers cannot swap the Mac mid-computation.
     */
    static final synchronized byte[] hmacWithMac(final byte[] data, final byte[] key, final Mac cipherMac) throws KrbCryptoException {
        mac = cipherMac;
        return hmacSha1Truncated(data, key);
    }
    
    /**
     * Uses whatever Mac is in the shared field, so a caller must assign it first and hold the
     * class lock while this runs.
     */
    static final byte[] hmacSha1Truncated(final byte[] data, final byte[] key) throws KrbCryptoException {
        byte[] fullHash = null;
        try {
            final SecretKeySpec secretKey = new SecretKeySpec(key, STRINGS[20]);
            mac.init(secretKey);
            mac.update(data);
            fullHash = mac.doFinal();
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        // Keeps the first 12 bytes and zeroes the full digest; a digest shorter than 12 bytes
        // would make the copy throw outside the try block.
        final byte[] truncatedHash = new byte[TRUNCATED_MAC_SIZE];
        System.arraycopy(fullHash, 0, truncatedHash, 0, TRUNCATED_MAC_SIZE);
        Arrays.fill(fullHash, (byte)0);
        if (truncatedHash.length != TRUNCATED_MAC_SIZE) {
            throw new KrbCryptoException(STRINGS[21], new Integer[] { new Integer(truncatedHash.length), new Integer(TRUNCATED_MAC_SIZE) });
        }
        return truncatedHash;
    }
    
    /**
     * Writes the four big-endian bytes into the first slots and leaves any later bytes for the
     * caller, e.g. 258 gives 00 00 01 02.
     */
    static final void writeIntBigEndian(final int usage, final byte[] ba) {
        ba[0] = (byte)(usage >>> 24);
        ba[1] = (byte)(usage >>> 16);
        ba[2] = (byte)(usage >>> 8);
        ba[3] = (byte)usage;
    }
    
    /**
     * Same big-endian layout as writeIntBigEndian but in a fresh four-byte array with no marker
     * byte.
     */
    private static final byte[] intToBytes(final int usage) {
        final byte[] intBytes = new byte[4];
        intBytes[0] = (byte)(usage >>> 24);
        intBytes[1] = (byte)(usage >>> 16);
        intBytes[2] = (byte)(usage >>> 8);
        intBytes[3] = (byte)usage;
        return intBytes;
    }
    
    public static final byte[] passwordToKeyIterated(final String password, final String realm, final int iterations) throws KrbCryptoException {
        if (password == null) {
            I18NException.throwIllegalArgumentException(STRINGS[29]);
        }
        final char[] passwordChar = password.toCharArray();
        char[] saltChar = null;
        if (realm != null) {
            saltChar = realm.toCharArray();
        }
        // Requested counts below MAX_ITERATIONS are used as given, e.g. 5000 stays 5000, while
        // 2000000 falls back to 4096; a count of 1 or less runs no chaining rounds.
        int realIterations = PBKDF2_ITERATIONS;
        if (iterations < MAX_ITERATIONS) {
            realIterations = iterations;
        }
        // The 16-byte pbkdf2 output becomes the base key of one more derivation with the
        // zero-length EMPTY_SALT, which goes down the fold path of deriveKey.
        return deriveKey(pbkdf2(passwordChar, saltChar, realIterations, KEY_SIZE), EMPTY_SALT);
    }
    
    public static final byte[] passwordToKeyDefault(final String password) throws KrbCryptoException {
        // No realm means pbkdf2 runs with no salt bytes before the block counter.
        return passwordToKeyIterated(password, null, PBKDF2_ITERATIONS);
    }
    
    public static final byte[] passwordToKeyWithSalt(final String password, final String realmServerName) throws KrbCryptoException {
        return passwordToKeyIterated(password, realmServerName, PBKDF2_ITERATIONS);
    }
    
    public static final byte[] deriveKeyFromSaltString(final byte[] key, final String saltString) throws KrbCryptoException {
        if (saltString == null) {
            I18NException.throwIllegalArgumentException(STRINGS[10]);
        }
        byte[] utf8SaltStringBytes = null;
        try {
            // Encodes with the charset named by STRINGS[24]; if that lookup throws, the platform
            // default charset is used instead.
            utf8SaltStringBytes = saltString.getBytes(STRINGS[24]);
        }
        catch (Exception ex) {
            utf8SaltStringBytes = saltString.getBytes();
        }
        return deriveKey(key, utf8SaltStringBytes);
    }
    
    public static final byte[] deriveKeyForUsage(final byte[] key, final int usage) throws KrbCryptoException {
        // Derives from the plain four-byte usage, without the marker byte that encrypt and decrypt
        // append.
        return deriveKey(key, intToBytes(usage));
    }
    
    /**
     * Turns a 16-byte base key and a usage constant of any length into a new 16-byte key; the base
     * key is read but never changed.
     */
    public static final byte[] deriveKey(final byte[] keyState, final byte[] usageBytes) throws KrbCryptoException {
        if (keyState == null) {
            I18NException.throwIllegalArgumentException(STRINGS[9]);
        }
        if (usageBytes == null) {
            I18NException.throwIllegalArgumentException(STRINGS[10]);
        }
        if (keyState.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(STRINGS[12], new Integer[] { new Integer(KEY_SIZE), new Integer(keyState.length) });
        }
        if (Krb5Debug.on(7)) {
            final Krb5Debug dbg = new Krb5Debug(STRINGS[2] + Thread.currentThread().getName() + STRINGS[0]);
            dbg.out(7, debugPrefix + STRINGS[8] + keyState.length);
            dbg.out(7, debugPrefix + STRINGS[11] + hexEncoder.encodeBuffer(usageBytes));
        }
        byte[] cipherText = null;
        final byte[] seed = new byte[SEED_LENGTH];
        byte[] stringData = null;
        // A constant of exactly one block is used as is; any other length, including 4, 5 or 0
        // bytes, goes through KeyNormalizer's fold to 16 bytes.
        if (usageBytes.length == BLOCK_SIZE) {
            stringData = new byte[BLOCK_SIZE];
            System.arraycopy(usageBytes, 0, stringData, 0, BLOCK_SIZE);
        }
        else {
            stringData = new KeyNormalizer(usageBytes).fold(BLOCK_SIZE);
        }
        // Since SEED_LENGTH (14) is at most one block, the first pass copies 14 bytes and breaks,
        // so one encryption of the folded block under the base key with ZERO_IV supplies the whole
        // seed.
        for (int offset = 0; offset < SEED_LENGTH; offset += BLOCK_SIZE) {
            cipherText = aesCbcCrypt(stringData, null, keyState, Cipher.ENCRYPT_MODE);
            if (SEED_LENGTH - offset <= BLOCK_SIZE) {
                System.arraycopy(cipherText, 0, seed, offset, SEED_LENGTH - offset);
                break;
            }
            System.arraycopy(cipherText, 0, seed, offset, BLOCK_SIZE);
            System.arraycopy(cipherText, 0, stringData, 0, BLOCK_SIZE);
        }
        // The folded constant and the full cipher block are zeroed; only the 14 seed bytes go on
        // to seedToKey.
        Arrays.fill(stringData, (byte)0);
        Arrays.fill(cipherText, (byte)0);
        final byte[] keyData = seedToKey(seed);
        if (Krb5Debug.on(7)) {
            final Krb5Debug dbg2 = new Krb5Debug(STRINGS[2] + Thread.currentThread().getName() + STRINGS[0]);
            dbg2.out(7, debugPrefix + STRINGS[13] + keyData.length);
        }
        return keyData;
    }
    
    /**
     * Static and synchronized because it assigns the shared Mac field and then makes many
     * hmacSha1Truncated calls that read it.
     */
    private static synchronized byte[] pbkdf2(final char[] passwordChar, final char[] saltChar, final int iterations, final int length) throws KrbCryptoException {
        byte[] salt = null;
        // Every password char must be printable ASCII, space through tilde; the check runs on the
        // whole array before any conversion.
        for (int i = 0; i < passwordChar.length; ++i) {
            if (passwordChar[i] < ' ' || passwordChar[i] > '~') {
                I18NException.throwIllegalArgumentException(STRINGS[22]);
            }
        }
        final byte[] password = new byte[passwordChar.length];
        for (int k = 0; k < passwordChar.length; ++k) {
            password[k] = (byte)(passwordChar[k] & '\u007f');
        }
        // Blanks the char copy the caller passed in; the source String is not affected because
        // toCharArray returns a new array.
        Arrays.fill(passwordChar, ' ');
        if (saltChar != null) {
            for (int i = 0; i < saltChar.length; ++i) {
                if (saltChar[i] < ' ' || saltChar[i] > '~') {
                    I18NException.throwIllegalArgumentException(STRINGS[23]);
                }
            }
            salt = new byte[saltChar.length];
            for (int k = 0; k < saltChar.length; ++k) {
                salt[k] = (byte)(saltChar[k] & '\u007f');
            }
            Arrays.fill(saltChar, ' ');
        }
        final byte[] result = new byte[length];
        // For length 16 and 12-byte blocks, l = (16 + 11) / 12 = 2 and r = 16 - 12 = 4; l serves
        // only to compute r.
        final int l = (length + HMAC_OUTPUT_SIZE - 1) / HMAC_OUTPUT_SIZE;
        final int r = length - (l - 1) * HMAC_OUTPUT_SIZE;
        // Big-endian block counters 1 and 2 appended after the salt, or used alone when there is
        // no salt.
        final byte[] oneByteArray = { 0, 0, 0, 1 };
        final byte[] twoByteArray = { 0, 0, 0, 2 };
        byte[] uOneInput;
        byte[] uTwoInput;
        if (salt != null) {
            uOneInput = new byte[salt.length + oneByteArray.length];
            uTwoInput = new byte[salt.length + twoByteArray.length];
            System.arraycopy(salt, 0, uOneInput, 0, salt.length);
            System.arraycopy(oneByteArray, 0, uOneInput, salt.length, oneByteArray.length);
            System.arraycopy(salt, 0, uTwoInput, 0, salt.length);
            System.arraycopy(twoByteArray, 0, uTwoInput, salt.length, twoByteArray.length);
        }
        else {
            uOneInput = new byte[oneByteArray.length];
            uTwoInput = new byte[twoByteArray.length];
            System.arraycopy(oneByteArray, 0, uOneInput, 0, oneByteArray.length);
            System.arraycopy(twoByteArray, 0, uTwoInput, 0, twoByteArray.length);
        }
        byte[] uTwo = null;
        try {
            mac = Mac.getInstance(STRINGS[6]);
        }
        catch (Exception ex) {
            throw new KrbCryptoException(ex.toString(), true);
        }
        // Block one starts from the truncated HMAC of salt plus counter 1, keyed by the password
        // bytes.
        final byte[] uOneOutput = hmacSha1Truncated(uOneInput, password);
        final byte[] t1OutputArray = new byte[uOneOutput.length];
        System.arraycopy(uOneOutput, 0, t1OutputArray, 0, t1OutputArray.length);
        // Each round takes the HMAC of the previous output and XORs it into the running total, so
        // iterations rounds feed into t1OutputArray.
        for (int j = 2; j <= iterations; ++j) {
            uTwo = hmacSha1Truncated(uOneOutput, password);
            for (int l2 = 0; l2 < t1OutputArray.length; ++l2) {
                t1OutputArray[l2] ^= uTwo[l2];
            }
            System.arraycopy(uTwo, 0, uOneOutput, 0, uOneOutput.length);
        }
        // Block two repeats the same chain starting from salt plus counter 2.
        final byte[] uOneTwo = hmacSha1Truncated(uTwoInput, password);
        final byte[] t1TwoArray = new byte[uOneTwo.length];
        System.arraycopy(uOneTwo, 0, t1TwoArray, 0, t1TwoArray.length);
        for (int j = 2; j <= iterations; ++j) {
            uTwo = hmacSha1Truncated(uOneTwo, password);
            for (int l2 = 0; l2 < t1TwoArray.length; ++l2) {
                t1TwoArray[l2] ^= uTwo[l2];
            }
            System.arraycopy(uTwo, 0, uOneTwo, 0, uOneTwo.length);
        }
        // For r = 4 the buffer is 96 bytes; block one lands at offsets 0, 16, 32, 48 and block two
        // at 8, 24, 40, 56, each overwriting the last four bytes of the block-one copy before it.
        final byte[] tFinal = new byte[r * HMAC_OUTPUT_SIZE * 2];
        for (int j = 0; j < r; ++j) {
            System.arraycopy(t1OutputArray, 0, tFinal, (j + j) * 8, t1OutputArray.length);
            System.arraycopy(t1TwoArray, 0, tFinal, (j + j + 1) * 8, t1OutputArray.length);
        }
        // With length 16 the result is the first 8 bytes of block one followed by the first 8
        // bytes of block two.
        System.arraycopy(tFinal, 0, result, 0, result.length);
        Arrays.fill(uTwo, (byte)0);
        Arrays.fill(uOneTwo, (byte)0);
        return result;
    }
    
    // spreads the 14 seed bytes over two 8-byte groups, packing the low bits into each eighth byte and fixing parity
    private static final byte[] seedToKey(final byte[] seed) {
        // Input must be exactly the 14 seed bytes deriveKey produces.
        if (seed == null) {
            I18NException.throwIllegalArgumentException(STRINGS[25]);
        }
        if (seed.length != SEED_LENGTH) {
            I18NException.throwIllegalArgumentException(STRINGS[26], new Integer[] { new Integer(seed.length), new Integer(SEED_LENGTH) });
        }
        final byte[] keyValue = new byte[KEY_SIZE];
        for (int p = 0; p < 2; ++p) {
            System.arraycopy(seed, p * 7, keyValue, p * 8, 7);
            // E.g. if bytes 0 to 6 have low bits 1,0,1,0,0,0,1, the eighth byte starts as 2 | 8 |
            // 128 = 0x8A before parity is set.
            keyValue[p * 8 + 7] = (byte)(((keyValue[p * 8 + 0] & 0xFF) & 0x1) << 1 | ((keyValue[p * 8 + 1] & 0xFF) & 0x1) << 2 | ((keyValue[p * 8 + 2] & 0xFF) & 0x1) << 3 | ((keyValue[p * 8 + 3] & 0xFF) & 0x1) << 4 | ((keyValue[p * 8 + 4] & 0xFF) & 0x1) << 5 | ((keyValue[p * 8 + 5] & 0xFF) & 0x1) << 6 | ((keyValue[p * 8 + 6] & 0xFF) & 0x1) << 7);
            // Parity is adjusted over the eight bytes that start at offset p times 8, after the
            // eighth byte is filled.
            DesKeyParity.setParity(keyValue, p * 8);
        }
        return keyValue;
    }
    
    // first stage of the string mask: only strings shorter than two chars are touched here
    private static char[] toXorChars(final String query) {
        final char[] queryChars = query.toCharArray();
        if (queryChars.length < 2) {
            if (queryChars.length == 0) {
                return queryChars;
            }
            // For a single char this XOR combines with the position-0 key 106 in xorDecode, a net
            // XOR of 0x45 ^ 0x6A = 0x2F.
            queryChars[0] ^= 0x45;
        }
        return queryChars;
    }
    
    // second stage of the string mask: XOR with a repeating five-value key
    private static String xorDecode(final char[] keys) {
        int pos = 0;
        while (pos < keys.length) {
            int xorKey;
            // The key cycles by position modulo 5, e.g. position 7 gives 7 % 5 = 2 and XOR 14.
            switch (pos % 5) {
                case 0: {
                    xorKey = 106;
                    break;
                }
                case 1: {
                    xorKey = 117;
                    break;
                }
                case 2: {
                    xorKey = 14;
                    break;
                }
                case 3: {
                    xorKey = 63;
                    break;
                }
                default: {
                    xorKey = 69;
                    break;
                }
            }
            keys[pos] ^= (char)xorKey;
            ++pos;
        }
        // Interning makes equal decoded strings share one instance.
        return new String(keys).intern();
    }
    
    static {
        // The shared Mac starts unset; hmacWithMac or pbkdf2 must run before hmacSha1Truncated can
        // be used.
        mac = null;
        EMPTY_SALT = new byte[0];
        ZERO_IV = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        hexEncoder = new HexDumpEncoder();
        debugPrefix = xorDecode(toXorChars(""));
        // Builds the message and algorithm-name table that the methods index, with each entry
        // passed through toXorChars and then xorDecode.
        STRINGS = new String[] { xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")), xorDecode(toXorChars("")) };
    }
}
