/*
 * Reads a Kerberos per-message token from a stream in two steps. First readInput strips the outer
 * GSS framing and checks the mechanism OID. Then toTokenData cuts the inner bytes into algorithms,
 * sequence, checksum and data. Malformed input always ends in a GSSException: DEFECTIVE_TOKEN in
 * general, BAD_MECH for a foreign OID.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

/**
 * A Kerberos per-message token (RFC 1964 1.2) in its GSS framing
 * (RFC 2743 3.1).
 */
abstract class Krb5Token
{
    /** The mode of a token being read */
    static final int MODE_READ = 2;

    /** SGN_ALG HMAC SHA1 DES3-KD has a 20-byte checksum, the others 8 */
    private static final int DES3_CHECKSUM_SIZE = 20;
    private static final int CHECKSUM_SIZE = 8;
    /**
     * The eight fixed header bytes plus the eight SND_SEQ bytes put the checksum at offset 16.
     */
    private static final int HEADER_SIZE = 16;

    final int tokenID;
    final byte[] TOK_ID;
    final MessageProp msgProp;
    final int credIdx;
    final boolean initiator;
    final EncryptionKey seqKey;
    int mode;

    Krb5Token(int tokenID, byte[] TOK_ID, MessageProp msgProp, int credIdx,
              boolean initiator, EncryptionKey seqKey)
    {
        this.tokenID = tokenID;
        this.TOK_ID = TOK_ID;
        this.msgProp = msgProp;
        this.credIdx = credIdx;
        this.initiator = initiator;
        this.seqKey = seqKey;
        // A new token always starts in read mode.
        this.mode = MODE_READ;
    }

    abstract TokenData readToken() throws GSSException;

    /**
     * Splits an inner token: TOK_ID (2), SGN_ALG (2), SEAL_ALG (2),
     * filler (2), SND_SEQ (8), SGN_CKSUM, then the data.
     */
    TokenData toTokenData(byte[] token)
        throws GSSException
    {
        // The 16 fixed bytes must be present, and the first two must equal this token type's
        // TOK_ID, before any field is decoded.
        if (token.length < HEADER_SIZE || token[0] != TOK_ID[0] || token[1] != TOK_ID[1]) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.header");
        }
        int keyAlg = CipherSuite.decodeKeyAlgorithm(Arrays.copyOfRange(token, 2, 4));
        int cipherAlg = CipherSuite.decodeCipherAlgorithm(Arrays.copyOfRange(token, 4, 6));
        // Offset where the checksum ends and the data begins: 36 for key algorithm ID_FIVE, else
        // 24.
        int checksumEnd = HEADER_SIZE
            + (keyAlg == CipherSuite.ID_FIVE ? DES3_CHECKSUM_SIZE : CHECKSUM_SIZE);
        if (token.length < checksumEnd) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.short");
        }
        // Example: a 30-byte token with an 8-byte checksum gives sequence bytes 8 to 15, checksum
        // bytes 16 to 23 and 6 data bytes. Each part is a fresh copy.
        return new TokenData(keyAlg, cipherAlg,
                             Arrays.copyOfRange(token, 8, HEADER_SIZE),
                             Arrays.copyOfRange(token, HEADER_SIZE, checksumEnd),
                             Arrays.copyOfRange(token, checksumEnd, token.length));
    }

    /**
     * Reads one GSS token: 0x60, its DER length, the Kerberos mechanism
     * OID, then the inner token, which is returned.
     */
    byte[] readInput(InputStream is)
        throws GSSException
    {
        try {
            if (is.read() != 0x60) {
                I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.framing");
            }
            int length = readByte(is);
            // A set high bit selects the long form: the low 7 bits count the big-endian length
            // bytes that follow. At most 3 are accepted, so a body stays below 16 MiB. A count of
            // 0 yields length 0, which then fails the OID check.
            if ((length & 0x80) != 0) {
                int n = length & 0x7f;
                if (n > 3) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.framing");
                }
                length = 0;
                for (int i = 0; i < n; i++) {
                    length = (length << 8) | readByte(is);
                }
            }
            byte[] body = new byte[length];
            // read may return fewer bytes than asked, so the loop runs until the body is full. End
            // of stream before that is reported as a short token.
            for (int off = 0; off < length; ) {
                int r = is.read(body, off, length - off);
                if (r < 0) {
                    I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.short");
                }
                off += r;
            }
            byte[] oid = Krb5MechFactory.getMechanismOid().getDER();
            // A body shorter than the OID is defective. A long-enough body that starts with
            // another OID belongs to a different mechanism, so it gets BAD_MECH.
            if (length < oid.length || !Arrays.equals(oid, Arrays.copyOf(body, oid.length))) {
                I18NException.throwGSSException(length < oid.length ? GSSException.DEFECTIVE_TOKEN
                    : GSSException.BAD_MECH, 0, "token.framing");
            }
            return Arrays.copyOfRange(body, oid.length, length);
        } catch (IOException e) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0,
                "token.io", new Object[] {e});
            // Never reached; the call above always throws.
            return null;
        }
    }

    private static int readByte(InputStream is)
        throws IOException, GSSException
    {
        int b = is.read();
        if (b < 0) {
            I18NException.throwGSSException(GSSException.DEFECTIVE_TOKEN, 0, "token.short");
        }
        return b;
    }
}
