/*
 * Implements a triple-DES Kerberos encryption type whose keys are derived per usage number and
 * whose ciphertext carries an HMAC-SHA1 integrity tag. encrypt(ib, key, iv, usage) and decrypt(ib,
 * key, iv, usage) each build a five-byte constant from the usage and an operand byte. From it they
 * derive an encryption key ke and an integrity key ki through deriveKey, run des3encrypt, and
 * append or verify the tag with hmacSha1. stringToKey turns a password into a 24-byte base key
 * through folding, makeKey and deriveKey. Messages and algorithm names come from the
 * encodedStrings table, built once at class load. A successful decrypt leaves its plaintext in an
 * instance field that decryptedData returns, so each instance holds state between those two calls.
 */
package com.ibm.security.krb5.internal.crypto;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Krb5Debug;
import com.ibm.security.krb5.internal.KrbApErrException;
import com.ibm.security.krb5.internal.util.EncodingPolicy;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * This class represents a triple-DES cryptographic mechanism.
 */
public final class Des3EType extends CryptoBase {

    // Key usage numbers
    private final static int KD_USAGE_MIN          =  1;
    /**
     * Usage numbers for encrypt and decrypt: intToBytesMSBF writes the chosen one into the first
     * four bytes of the derivation constant, so each usage yields its own ke and ki.
     */
    public final static int KD_AS_REQ_PA_ENC_TS    =  1;
    public final static int KD_KDC_REP_TICKET      =  2;
    public final static int KD_AS_REP_ENCPART      =  3;
    public final static int KD_TGS_REQ_AD_SESSKEY  =  4;
    public final static int KD_TGS_REQ_AD_SUBKEY   =  5;
    public final static int KD_TGS_REQ_AUTH_CKSUM  =  6;
    public final static int KD_TGS_REQ_AUTH        =  7;
    public final static int KD_TGS_REP_ENCPART_SESSKEY = 8;
    public final static int KD_TGS_REP_ENCPART_SUBKEY = 9;
    public final static int KD_AP_REQ_AUTH_CKSUM   = 10;
    public final static int KD_AP_REQ_AUTH         = 11;
    public final static int KD_AP_REP_ENCPART      = 12;
    public final static int KD_KRB_PRIV_ENCPART    = 13;
    public final static int KD_KRB_CRED_ENCPART    = 14;
    public final static int KD_KRB_SAFE_CKSUM      = 15;
    public final static int KD_APP_DATA_ENCRYPT    = 16;
    public final static int KD_APP_DATA_CKSUM      = 17;
    public final static int KD_KRB_ERROR_CKSUM     = 18;
    public final static int KD_AD_KDCISSUED_CKSUM  = 19;
    public final static int KD_AD_MTE              = 20;
    public final static int KD_AD_ITE              = 21;
    public final static int KD_GSS_DES_WRAP        = 22;
    public final static int KD_GSS_DES_MIC         = 23;
    public final static int KD_GSS_DES_SEQ         = 24;
    private final static int KD_USAGE_MAX          = KD_GSS_DES_SEQ;

    // Operand codes for key derivation
    public final static byte KD_CHECKSUM           = (byte)0x99;
    /**
     * Fifth byte of the derivation constant: encrypt and decrypt set KD_ENCRYPTION to derive ke
     * and KD_INTEGRITY to derive ki from the same base key.
     */
    public final static byte KD_ENCRYPTION         = (byte)0xAA;
    public final static byte KD_INTEGRITY          = (byte)0x55;

    /**
     * KEY_SIZE holds three 8-byte DES keys; NFOLD_SIZE is the 3 x 7 bytes of raw material that
     * makeKey spreads into them, adding one byte per key.
     */
    public final static int KEY_SIZE               = 24;
    public final static int NFOLD_SIZE             = 21;

    /**
     * BLOCK_SIZE is both the cipher block and the confounder length; SHA1_DIGEST_SIZE is the
     * length of the tag placed after every ciphertext.
     */
    public  final static int				BLOCK_SIZE = 8;
    public  final static int				SHA1_DIGEST_SIZE = 20;

    /**
     * Constant for the final deriveKey in stringToKey; deriveKey uses any length other than
     * BLOCK_SIZE only after folding it to 8 bytes.
     */
    private final static byte[] KERBEROS = {};
    /**
     * Shared IV used whenever a caller passes null; because the array is static and shared, no
     * code path may write into it.
     */
    private final static byte[] ZERO_IV = { 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Assigned once in the static block and used as the prefix of every debug line.
     */
    private static String			DES3;
    /**
     * Plaintext from the last successful decrypt on this instance, or null before one; a failed
     * decrypt leaves the earlier value in place.
     */
    private byte[] decrypted = null;
    
    /**
     * Filled once at class load by passing each literal through toXorChars and then xorDecode.
     * Entries are looked up by position: 5 is the unsupported-operation message, 6 and 8 name the
     * MAC and its key algorithm, and 20 and 22 name the cipher key algorithm and transformation.
     * The order must therefore stay fixed.
     */
    private static final String[] encodedStrings = {
    	xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
		xorDecode(toXorChars("")),
	};

    static {
        // Runs after the encodedStrings initializer above, because Java runs static initializers
        // in textual order.
        DES3 = xorDecode(toXorChars(""));
    }

    public int eType() {
        return 16;
    }

    /**
     * Ignores its argument and returns whatever the last successful decrypt stored.
     */
    public final byte[] decryptedData(byte[] ciphertext) {
        return decrypted;
    }

    /**
     * Matches the BLOCK_SIZE random bytes that encrypt places ahead of the data.
     */
    public int confounderSize() { return BLOCK_SIZE; }

    /**
     * encrypt pads only up to the next multiple of BLOCK_SIZE, so input that is already aligned
     * gets no pad at all.
     */
    public int minimumPadSize() { return 0; }

    public int blockSize() { return BLOCK_SIZE; }

    public byte[] calculateChecksum(byte[] ib, int usage)
            throws KrbCryptoException
    {
        return null;
    }

    public int checksumSize() { return -1; }
    public int checksumType() { return -1; }
    public int keyType() { return 16; }
    public int keySize() { return KEY_SIZE; }

    /**
     * Overloads without a usage number cannot derive ke and ki, so they pass the
     * unsupported-operation message to I18NException instead of processing data.
     */
    public final byte[] encrypt(byte[] ib, byte[] key, byte[] iv)
            throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(encodedStrings[5]);
        return null;
    }

    public final void decrypt(byte[] ib, byte[] key, byte[] iv)
            throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(encodedStrings[5]);
    }

    public final byte[] encrypt(byte[] ib, byte[] key)
            throws KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(encodedStrings[5]);
        return null;
    }

    public final void decrypt(byte[] ib, byte[] key)
            throws KrbApErrException, KrbCryptoException
    {
        I18NException.throwUnsupportedOperationException(encodedStrings[5]);
    }

    public final void decrypt(byte[] ib, byte[] key, int usage)
            throws KrbApErrException, KrbCryptoException
    {
        // Call the main decrypt function with null IV
        decrypt(ib, key, null, usage);
    }

    /**
     * Expects ib to be the ciphertext followed by a 20-byte HMAC-SHA1 tag. It derives ke and ki,
     * decrypts, and recomputes the tag over the whole plaintext, confounder included. The
     * comparison uses MessageDigest.isEqual, whose time does not depend on where the bytes differ.
     * It then strips the 8-byte confounder and stores the rest in decrypted; any zero padding that
     * encrypt added stays at the end. Example: a 36-byte ib gives 16 ciphertext bytes, 16
     * plaintext bytes and 8 stored bytes.
     */
    public final void decrypt(byte[] ib, byte[] key, byte[] iv, int usage)
            throws KrbApErrException, KrbCryptoException
    {
        byte[] ke = null;
        byte[] ki = null;
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[9] + Thread.currentThread().getName() + encodedStrings[11]);
            debug.out(7, DES3 + encodedStrings[25] + usage);
        }

        // Validation comes before the length test so that a null ib is reported by its own message
        // rather than failing on ib.length.
        checkInputs(ib, key, iv, usage);

        // Input shorter than the tag is rejected here; input of exactly 20 bytes passes, leaving
        // an empty ciphertext.
        if (ib.length < SHA1_DIGEST_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[27]);
        }

        if (iv == null) iv = ZERO_IV;

        try {
            // Start to derive keys
            byte[] constant = new byte[5];
            // Bytes 0-3 hold the usage in big-endian order, and byte 4 is set before each
            // derivation. For usage 3: 00 00 00 03 AA gives ke, and 00 00 00 03 55 gives ki.
            intToBytesMSBF(usage, constant);

            byte[] ciphertext = new byte[ib.length - SHA1_DIGEST_SIZE];
            System.arraycopy(ib, 0, ciphertext, 0, ciphertext.length);
            // Start to derive key ke
            constant[4] = Des3EType.KD_ENCRYPTION;
            ke = deriveKey(key, constant);

            byte[] plaintext = des3encrypt(ciphertext, iv, ke, Cipher.DECRYPT_MODE);

            byte[] checksum = new byte[SHA1_DIGEST_SIZE];
            // The tag is the last 20 bytes, copied from the offset where the ciphertext ends.
            System.arraycopy(ib, ciphertext.length, checksum, 0, checksum.length);

            // Start to derive key ki
            constant[4] = Des3EType.KD_INTEGRITY;
            // Only byte 4 changes, so bytes 0-3 still carry the usage from above.
            ki = deriveKey(key, constant);

            // Calculate and compare checksum over the plaintext with the
            // checksum calculated using the dervived ki key.
            if (!MessageDigest.isEqual(hmacSha1(plaintext, ki), checksum)) {
                if (Krb5Debug.on(7)) {
                    Krb5Debug debug = new Krb5Debug(encodedStrings[9] + Thread.currentThread().getName() + encodedStrings[11]);
                    debug.out(7, DES3 + encodedStrings[23]);
                    debug.out(7, DES3 + encodedStrings[26] + new HexDumpEncoder().encodeBuffer(checksum));
                }
                // A tag mismatch throws before decrypted is assigned, so no unverified plaintext
                // is published.
                throw new KrbApErrException(31);
            }

            // Checked only after the tag matches; a plaintext shorter than one block cannot hold
            // the confounder.
            if (plaintext.length < BLOCK_SIZE) {
                throw new KrbApErrException(31,
                                            encodedStrings[28], null);
            }

            // Drops the leading BLOCK_SIZE confounder bytes and keeps the rest.
            byte[] ret = new byte[plaintext.length - BLOCK_SIZE];
            System.arraycopy(plaintext, BLOCK_SIZE, ret, 0, ret.length);

            this.decrypted = ret;
            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(encodedStrings[9] + Thread.currentThread().getName() + encodedStrings[11]);
                debug.out(7, DES3 + encodedStrings[24]);
                debug.out(7, decrypted);
            }
        } catch (KrbCryptoException ce) {
        	throw ce;
        } catch (KrbApErrException ae) {
        	throw ae;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // For security, clobber all intermediate keys.
            if (ke != null) Arrays.fill(ke, (byte)0);
            // The finally block runs on success and failure alike; either key is still null if
            // derivation threw before assigning it.
            if (ki != null) Arrays.fill(ki, (byte)0);
        }
    }

    public final byte[] encrypt(byte[] ib, byte[] key, int usage)
            throws KrbCryptoException
    {
        // Call the main encrypt function with null IV
        return encrypt(ib, key, null, usage);
    }

    /**
     * Builds confounder, ib and zero padding into one buffer whose length is a multiple of 8. It
     * encrypts that buffer with ke and appends the HMAC-SHA1 of the unencrypted buffer, keyed with
     * ki. Example: a 13-byte ib gets 3 pad bytes, making a 24-byte buffer and a 44-byte result.
     * Each call draws a fresh confounder, so equal inputs give different outputs.
     */
    public final byte[] encrypt(byte[] ib, byte[] key, byte[] iv, int usage)
            throws KrbCryptoException
    {
        byte[] ke = null;
        byte[] ki = null;
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[9] + Thread.currentThread().getName() + encodedStrings[11]);
            debug.out(7, DES3 + encodedStrings[19] + usage);
        }

        checkInputs(ib, key, iv, usage);

        if (iv == null) iv = ZERO_IV;

        try {
            // Start to derive keys
            byte[] constant = new byte[5];
            intToBytesMSBF(usage, constant);

            // Start to derive key ke
            constant[4] = Des3EType.KD_ENCRYPTION;
            ke = deriveKey(key, constant);

            // Start to derive key ki
            constant[4] = Des3EType.KD_INTEGRITY;
            ki = deriveKey(key, constant);

            // Add pad and confounder to the plaintext, where the pad must be
            // zero bytes, and the confounder (aka, "noncense") must be random bytes.
            int paddingLength = 0;
            // Example: a length of 13 leaves remainder 5 and needs 3 pad bytes; a length of 16
            // leaves 0 and needs none.
            int i = ib.length % BLOCK_SIZE;
            if (i != 0) paddingLength = BLOCK_SIZE - i;

            byte[] confounder = RandomBytes.generate(BLOCK_SIZE);

            byte[] paddedCipher = new byte[confounder.length + ib.length +
                                           paddingLength];

            System.arraycopy(confounder, 0, paddedCipher, 0, confounder.length);
            System.arraycopy(ib, 0, paddedCipher, confounder.length, ib.length);
            if (paddingLength != 0) {
                // A new Java array already holds zeros, so this fill only spells out that the pad
                // bytes are zero.
                Arrays.fill(paddedCipher, confounder.length+ib.length,
                    paddedCipher.length, (byte)0);
            }

            // Derive DES key for encrypting the plaintext, and calculate ciphertext.
            byte[] ciphertext = des3encrypt(paddedCipher, iv, ke, Cipher.ENCRYPT_MODE);

            // Calculate the checksum over the plaintext with the dervived ki key.
            byte[] checksum = hmacSha1(paddedCipher, ki);

            // Finally, put the (padded) ciphertext and checksum together
            byte[] ret = new byte[ciphertext.length + checksum.length];
            // The layout is ciphertext then tag, matching decrypt, which splits off the last
            // SHA1_DIGEST_SIZE bytes.
            System.arraycopy(ciphertext, 0, ret, 0, ciphertext.length);
            System.arraycopy(checksum, 0, ret, ciphertext.length, checksum.length);

            if (Krb5Debug.on(7)) {
                Krb5Debug debug = new Krb5Debug(encodedStrings[9] + Thread.currentThread().getName() + encodedStrings[11]);
                debug.out(7, DES3 + encodedStrings[18]);
                debug.out(7, DES3 + ret);
            }
            return ret;
        } catch (KrbCryptoException ce) {
        	// Only KrbCryptoException passes through unchanged; every other exception is wrapped
        	// with its text.
        	throw ce;
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        } finally {
            // For security, clobber all intermediate keys.
            if (ke != null) Arrays.fill(ke, (byte)0);
            if (ki != null) Arrays.fill(ki, (byte)0);
        }
    }

    /**
     * Rejects a null ib or key, a key that is not 24 bytes, and a non-null iv that is not 8 bytes.
     * A null iv is allowed because callers replace it with ZERO_IV. The length of ib against the
     * block size is not checked here.
     */
    private void checkInputs(byte[] ib, byte[] key, byte[] iv, int usage) {
        // Check input parameters...
        if (ib == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[15]);
        }
        if (key == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[14]);
        }
        if (key.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[13],
            new Integer[] { new Integer(KEY_SIZE), new Integer(key.length)});
        }
        if (iv != null && iv.length != BLOCK_SIZE) {
    	    I18NException.throwIllegalArgumentException(encodedStrings[16],
    	    new Integer[] { new Integer(BLOCK_SIZE), new Integer(iv.length)});
        }
    }

    /**
     * Runs one doFinal with a new Cipher per call, using the transformation in encodedStrings[22]
     * and the key algorithm in encodedStrings[20], so calls share no cipher state. A null iv
     * becomes ZERO_IV. mode is Cipher.ENCRYPT_MODE or Cipher.DECRYPT_MODE. Any exception from
     * lookup, init or doFinal becomes a KrbCryptoException.
     */
    public final static byte[] des3encrypt(byte[] ciphertext, byte[] iv,
	    byte[] key, int mode) throws KrbCryptoException {
	try {
	    Cipher cipher = Cipher.getInstance(encodedStrings[22]);
	    SecretKeySpec secretKeySpec = new SecretKeySpec(key, encodedStrings[20]);
	    
	    if (iv == null) iv = ZERO_IV;
	    cipher.init(mode, secretKeySpec, new IvParameterSpec(iv),
			new SecureRandom());
	    
	    byte[] ret = cipher.doFinal(ciphertext);

	    if (Krb5Debug.on(7)) {
	        Krb5Debug debug = new Krb5Debug(encodedStrings[9] + Thread.currentThread().getName() + encodedStrings[11]);
	        debug.out(7, DES3 + encodedStrings[21]);
	        debug.out(7, ret);
	    }
	    return ret;
	} catch (Exception e) {
	    throw new KrbCryptoException(e.toString(), true);
	}
    }

    /**
     * Computes a MAC over all of data, using the algorithm named in encodedStrings[6] and a key
     * spec built from key.
     */
    static final byte[] hmacSha1(byte[] data, byte[] key)
            throws KrbCryptoException {
    	Mac mac;
        byte[] digest = null;

        try {
            mac = Mac.getInstance(encodedStrings[6]);
            mac.init(new SecretKeySpec(key, encodedStrings[8]));
            mac.update(data);
            digest = mac.doFinal();
        } catch (Exception e) {
            throw new KrbCryptoException(e.toString(), true);
        }

        // A digest of any length other than 20 is rejected, with the actual and expected lengths
        // given as message arguments.
        if (digest.length != SHA1_DIGEST_SIZE) {
            throw new KrbCryptoException(encodedStrings[10],
                new Integer[]{ new Integer(digest.length), new Integer(SHA1_DIGEST_SIZE)});
        }

        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[9] + Thread.currentThread().getName() + encodedStrings[11]);
            debug.out(7, DES3 + encodedStrings[7]);
            debug.out(7, digest);
        }
        return digest;
    }

    /**
     * Writes num in big-endian order into dest[0..3] and leaves later bytes untouched, which lets
     * callers set byte 4 separately; for example, 258 gives 00 00 01 02.
     */
    static final void intToBytesMSBF(int num, byte[] dest)
    {
        dest[0] = (byte)(num >>> 24);
        dest[1] = (byte)(num >>> 16);
        dest[2] = (byte)(num >>>  8);
        dest[3] = (byte)(num >>>  0);
    }
    /**
     * Returns a new four-byte array. Because four is not BLOCK_SIZE, deriveKey folds such a
     * constant to 8 bytes before using it.
     */
    private static final byte[] intToBytesMSBF(int num)
    {
        byte[] ba  = new byte[4];
        ba[0] = (byte)(num >>> 24);
        ba[1] = (byte)(num >>> 16);
        ba[2] = (byte)(num >>>  8);
        ba[3] = (byte)(num >>>  0);
        return ba;
    }

    /**
     * Folds the password to 21 bytes, expands them to a 24-byte key with makeKey, then derives the
     * result once more using the KERBEROS constant. A null password is rejected.
     */
    public static final byte[] stringToKey(String password)
            throws KrbCryptoException
    {
        if (password == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[17]);
        }

        byte[] tmpKey = new KeyNormalizer(password).fold(NFOLD_SIZE);

        return deriveKey(makeKey(tmpKey), KERBEROS);
    }

    public static final byte[] stringToKey(String password, String salt)
            throws KrbCryptoException
    {
        // The salt is joined by plain concatenation, so "ab"+"c" and "a"+"bc" give the same key; a
        // null salt uses the password alone.
        if (salt != null) {
            // calling main routine with password+salt value...
            return stringToKey(password + salt);
        } else {
            // calling main routine with just the password value...
            return stringToKey(password);
        }
    }

    /**
     * Turns the constant into bytes with one of two charset names, chosen by EncodingPolicy. If
     * getBytes throws, it falls back to the platform default charset. A null constant is rejected.
     */
    public static final byte[] deriveKey(byte[] baseKey, String well_known)
            throws KrbCryptoException
    {
        if (well_known == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[2]);
        }

        byte[] constant = null;
        try {
        	if (EncodingPolicy.usePrimaryEncoding()) {
        		constant = well_known.getBytes(encodedStrings[3]);
        	} else {
        		constant = well_known.getBytes(encodedStrings[4]);
        	}
        } catch( Exception e ) {
            constant = well_known.getBytes();
        }

	    return deriveKey(baseKey, constant);
    }

    public static final byte[] deriveKey(byte[] baseKey, int usage)
            throws KrbCryptoException
    {
        return deriveKey(baseKey, intToBytesMSBF(usage));
    }

    /**
     * Core key derivation. A constant of exactly 8 bytes is used as the first block as is; any
     * other length is folded to 8. The block is then encrypted under baseKey with a zero IV, and
     * each output is fed back as the next input. The outputs fill 21 bytes, which makeKey turns
     * into a 24-byte key.
     */
    public static final byte[] deriveKey(byte[] baseKey, byte[] constant)
            throws KrbCryptoException
    {
        // Check input parameters...
        if (baseKey == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[14]);
        }
        if (constant == null) {
            I18NException.throwIllegalArgumentException(encodedStrings[2]);
        }
        if (baseKey.length != KEY_SIZE) {
            I18NException.throwIllegalArgumentException(encodedStrings[13],
            new Integer[] { new Integer(KEY_SIZE), new Integer(baseKey.length)});
        }

        byte[] block = null;
        byte[] encoding = null;

        byte[] K = new byte[NFOLD_SIZE];

        if (constant.length == BLOCK_SIZE) {
            block = new byte[BLOCK_SIZE];
            System.arraycopy(constant, 0, block, 0, BLOCK_SIZE);
        } else {
            block = new KeyNormalizer(constant).fold(BLOCK_SIZE);
        }

        // There are three passes, at i = 0, 8 and 16, which copy 8, 8 and 5 bytes, for 21 in
        // total.
        for (int i = 0; i < NFOLD_SIZE; i += BLOCK_SIZE) {
            encoding = des3encrypt(block, null, baseKey, Cipher.ENCRYPT_MODE);

            // On the last pass 21 - 16 = 5, which is no more than 8, so only 5 bytes are copied
            // and the loop ends.
            if (NFOLD_SIZE - i <= BLOCK_SIZE ) {
                System.arraycopy(encoding, 0, K, i, NFOLD_SIZE - i);
                break;
            }

            System.arraycopy(encoding, 0, K, i, BLOCK_SIZE);
            // Chains the output back in as the next block to encrypt.
            System.arraycopy(encoding, 0, block, 0, BLOCK_SIZE);
        }

        // For security, clobber all intermediate data and derived keys.
        Arrays.fill(block, (byte)0);
        Arrays.fill(encoding, (byte)0);

        byte[] derived = makeKey(K);
        if (Krb5Debug.on(7)) {
            Krb5Debug debug = new Krb5Debug(encodedStrings[9] + Thread.currentThread().getName() + encodedStrings[11]);
            debug.out(7, DES3 + encodedStrings[12]);
            debug.out(7, derived);
        }
        return derived;
    }

    /**
     * Spreads 21 bytes into three 8-byte DES keys. Each key takes 7 input bytes, and its eighth
     * byte gathers the low bit of input byte j into bit j+1. Example: if only bytes 0 and 6 have
     * their low bit set, the eighth byte is 0x02 | 0x80 = 0x82. Each key at offset i*8 is then
     * passed to DesKeyParity.setParity. Null input or input that is not 21 bytes is rejected.
     */
    private static final byte[] makeKey(byte[] key) {
	if (key == null) {
	    I18NException.throwIllegalArgumentException(encodedStrings[0]);
	}

	if (key.length != NFOLD_SIZE) {
	    I18NException.throwIllegalArgumentException(encodedStrings[1],
	            new Integer[] { new Integer(key.length),
			    new Integer(NFOLD_SIZE) });
	}

	byte[] finalKey = new byte[KEY_SIZE];
	for (int i = 0; i < 3; i++) {
	    System.arraycopy(key, i * 7, finalKey, i * 8, 7);
	    finalKey[i * 8 + 7] = (byte)(((finalKey[i * 8 + 0] & 0xFF) & 0x01) << 1 |
		        ((finalKey[i * 8 + 1] & 0xFF) & 0x01) << 2 |
		        ((finalKey[i * 8 + 2] & 0xFF) & 0x01) << 3 |
		        ((finalKey[i * 8 + 3] & 0xFF) & 0x01) << 4 |
		        ((finalKey[i * 8 + 4] & 0xFF) & 0x01) << 5 |
		        ((finalKey[i * 8 + 5] & 0xFF) & 0x01) << 6 |
			((finalKey[i * 8 + 6] & 0xFF) & 0x01) << 7);
	    DesKeyParity.setParity(finalKey, i * 8);
	}
	return finalKey;
    }
    
	/**
	 * Changes only a one-character string, XORing that character with 0x0f. Empty and longer
	 * strings are returned unchanged, because the loop body runs at most once.
	 */
	private static char[] toXorChars(String encodedString) {

		char[] chars = encodedString.toCharArray();
		
		int length = chars.length;
		while (length < 2) {
			if (length == 0)
				break;

			chars[0] = (char) (chars[0] ^ 0x0f);
			break;
		}

		return chars;
	}
	
	/**
	 * XORs each character in place with a byte chosen by its index modulo 5: 0x0f, 0x40, 0x61,
	 * 0x57 or 0x0f for remainders 0 to 4, so index 7 uses 0x61. The result is interned.
	 */
	private static String xorDecode(char[] chars) {

		int length = chars.length;
		while (length > 0) {
			for (int i = 0; i < length; i++)
				chars[i] = (char) (chars[i] ^ ((i % 5 == 2) ? 0x61
						: (i % 5 == 3) ? 0x57
								: (i % 5 == 4) ? 0x0f : (i % 5 == 0) ? 0x0f : 0x40));

			break;
		}

		return new String(chars).intern();
	}

}
