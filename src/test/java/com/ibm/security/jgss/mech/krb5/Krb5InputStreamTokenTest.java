/*
 * Tests Krb5InputStreamToken.readToken by building GSS token bytes in memory and feeding them
 * through a ByteArrayInputStream. The inner helper writes the Kerberos header, sequence, checksum
 * and data. The gss helper wraps that in the 0x60 tag, a DER length and a mechanism OID. The token
 * and read helpers then build a reader over the stream and call readToken. Well-formed tokens are
 * checked field by field through the returned TokenData, and malformed ones through the
 * GSSException major code that assertMajor catches.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;
import org.junit.Test;

public class Krb5InputStreamTokenTest {

    private static final byte[] MIC = {1, 1};
    private static final byte[] WRAP = {2, 1};
    /**
     * DER OID: tag 6, length 9, then nine content bytes; rejectsBadFraming changes the last
     * content byte to make a different mechanism.
     */
    private static final byte[] KRB5_OID = {6, 9, 0x2a, (byte) 0x86, 0x48, (byte) 0x86,
        (byte) 0xf7, 0x12, 1, 2, 2};
    private static final byte[] SEQ = {1, 2, 3, 4, 5, 6, 7, 8};

    private static byte[] fill(int n, int first) {
        byte[] r = new byte[n];
        for (int i = 0; i < n; i++) {
            r[i] = (byte) (first + i);
        }
        return r;
    }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            out.write(p, 0, p.length);
        }
        return out.toByteArray();
    }

    /** TOK_ID, SGN_ALG, SEAL_ALG, filler ff ff, SND_SEQ, SGN_CKSUM, data. */
    private static byte[] inner(byte[] tokId, int sgn, int seal, byte[] cksum, byte[] data) {
        // SGN_ALG takes byte 2 and byte 3 is zero, so sgn 4 gives 04 00; seal is written into both
        // bytes 4 and 5, so 0xff gives ff ff. The header is always eight bytes.
        byte[] hdr = {tokId[0], tokId[1], (byte) sgn, 0, (byte) seal, (byte) seal,
            (byte) 0xff, (byte) 0xff};
        return cat(hdr, SEQ, cksum, data);
    }

    /** 0x60, DER length, mechanism OID, inner token. */
    private static byte[] gss(byte[] oid, byte[] inner) {
        int len = oid.length + inner.length;
        // Short-form length only reaches 127, so larger sizes switch to 0x81 plus one length byte,
        // which tops out at 255. For example, the wrap test has 11 OID bytes plus 8+8+8+200 inner
        // bytes, which is 235, giving 60 81 eb; the MIC token is 47 bytes, giving 60 2f.
        byte[] head = len < 0x80 ? new byte[] {0x60, (byte) len}
            : new byte[] {0x60, (byte) 0x81, (byte) len};
        return cat(head, oid, inner);
    }

    private static Krb5InputStreamToken token(byte[] tokId, InputStream in)
        throws GSSException {
        return new Krb5InputStreamToken(0, tokId, in, new MessageProp(0, false), 0, true, null);
    }

    private static TokenData read(byte[] tokId, byte[] bytes) throws GSSException {
        return token(tokId, new ByteArrayInputStream(bytes)).readToken();
    }

    @Test
    public void readsMicTokenAndStopsAtItsEnd() throws Exception {
        byte[] cksum = fill(20, 0x40);
        ByteArrayInputStream in = new ByteArrayInputStream(
            cat(gss(KRB5_OID, inner(MIC, 4, 0xff, cksum, new byte[0])), new byte[] {0x55}));
        TokenData t = token(MIC, in).readToken();
        // SGN_ALG 04 00 with SEAL_ALG ff ff must come back as ID_FIVE and ID_NINE; the wrap test
        // checks that 00 00 with 00 00 gives ID_TWO and ID_SIX.
        assertEquals(CipherSuite.ID_FIVE, t.keyAlgorithm);
        assertEquals(CipherSuite.ID_NINE, t.cipherAlgorithm);
        assertArrayEquals(SEQ, t.sequence);
        assertArrayEquals(cksum, t.checksum);
        assertEquals(0, t.data.length);
        assertEquals(0x55, in.read());
    }

    @Test
    public void readsWrapTokenWithEightByteChecksumAndLongLength() throws Exception {
        byte[] cksum = fill(8, 0x20);
        byte[] data = fill(200, 0);
        TokenData t = read(WRAP, gss(KRB5_OID, inner(WRAP, 0, 0, cksum, data)));
        assertEquals(CipherSuite.ID_TWO, t.keyAlgorithm);
        assertEquals(CipherSuite.ID_SIX, t.cipherAlgorithm);
        assertArrayEquals(SEQ, t.sequence);
        assertArrayEquals(cksum, t.checksum);
        assertArrayEquals(data, t.data);
    }

    private static void assertMajor(int major, byte[] tokId, InputStream in) {
        try {
            token(tokId, in).readToken();
            fail("expected major " + major);
        } catch (GSSException e) {
            assertEquals(major, e.getMajor());
        }
    }

    private static void assertMajor(int major, byte[] tokId, byte[] bytes) {
        assertMajor(major, tokId, new ByteArrayInputStream(bytes));
    }

    @Test
    public void rejectsBadFraming() {
        byte[] good = gss(KRB5_OID, inner(MIC, 4, 0xff, fill(20, 0), new byte[0]));
        int d = GSSException.DEFECTIVE_TOKEN;
        byte[] badFrame = good.clone();
        // A wrong outer tag byte, with everything else valid.
        badFrame[0] = 0x61;
        assertMajor(d, MIC, badFrame);
        // Long form 0x82 announces two length bytes but only one follows.
        assertMajor(d, MIC, new byte[] {0x60, (byte) 0x82, 0});
        // Four 0xff length bytes declare a size the stream cannot supply.
        assertMajor(d, MIC, new byte[] {0x60, (byte) 0x84, -1, -1, -1, -1});
        // A length of 3 cuts the OID, whose own length byte claims 9.
        assertMajor(d, MIC, new byte[] {0x60, 3, 6, 9, 0x2a});
        assertMajor(d, MIC, Arrays.copyOf(good, good.length - 1));
        // An IOException from the stream must surface as DEFECTIVE_TOKEN rather than propagate.
        assertMajor(d, MIC, new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException();
            }
        });
        byte[] otherOid = KRB5_OID.clone();
        // The framing stays valid and only the mechanism differs, so the major code is BAD_MECH
        // instead of DEFECTIVE_TOKEN.
        otherOid[10] = 3;
        assertMajor(GSSException.BAD_MECH, MIC,
            gss(otherOid, inner(MIC, 4, 0xff, fill(20, 0), new byte[0])));
    }

    @Test
    public void rejectsBadInnerToken() {
        int d = GSSException.DEFECTIVE_TOKEN;
        // a wrap token (02 01) or a context deletion token (01 02) where a MIC is expected
        assertMajor(d, MIC, gss(KRB5_OID, inner(WRAP, 0, 0, fill(8, 0), fill(4, 0))));
        assertMajor(d, MIC, gss(KRB5_OID, inner(new byte[] {1, 2}, 0, 0xff, fill(8, 0),
            new byte[0])));
        // cut inside the header, before SEAL_ALG ends
        assertMajor(d, MIC, gss(KRB5_OID, Arrays.copyOf(inner(MIC, 0, 0xff, fill(8, 0),
            new byte[0]), 5)));
        // SGN_ALG 04 00 needs a 20-byte checksum
        assertMajor(d, MIC, gss(KRB5_OID, inner(MIC, 4, 0xff, fill(19, 0), new byte[0])));
        // unknown SGN_ALG
        assertMajor(GSSException.BAD_QOP, MIC,
            gss(KRB5_OID, inner(MIC, 3, 0xff, fill(20, 0), new byte[0])));
    }

    @Test
    public void refusesNullStreamAndReadingOutsideReadMode() throws Exception {
        try {
            // A null stream fails at construction, before any read.
            token(MIC, null);
            fail("expected FAILURE");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
        Krb5InputStreamToken t = token(MIC, new ByteArrayInputStream(
            gss(KRB5_OID, inner(MIC, 4, 0xff, fill(20, 0), new byte[0]))));
        // With mode forced to 1, readToken fails with FAILURE even though the stream holds a
        // well-formed token.
        t.mode = 1;
        try {
            t.readToken();
            fail("expected FAILURE");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }
}
