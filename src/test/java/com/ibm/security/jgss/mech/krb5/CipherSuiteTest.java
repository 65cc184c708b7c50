/*
 * JUnit checks of CipherSuite, which pairs a key algorithm id with a cipher algorithm id and
 * converts each to and from a two-byte encoding. Valid ids round-trip, while invalid ids and
 * malformed bytes raise GSSException with major code BAD_QOP. Separate describe methods turn ids
 * into text.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.ietf.jgss.GSSException;
import org.junit.Test;

public class CipherSuiteTest {

    /**
     * Builds a byte array from int literals, keeping the low eight bits of each so that values
     * such as 0xff fit.
     */
    private static byte[] b(int... v) {
        byte[] r = new byte[v.length];
        for (int i = 0; i < v.length; i++) {
            r[i] = (byte) v[i];
        }
        return r;
    }

    @Test
    public void encodesAndDecodesEveryValidAlgorithm() throws GSSException {
        int[] keys = {CipherSuite.ID_TWO, CipherSuite.ID_FOUR, CipherSuite.ID_FIVE};
        byte[][] keyBytes = {b(0x00, 0), b(0x11, 0), b(0x04, 0)};
        int[] ciphers = {CipherSuite.ID_SIX, CipherSuite.ID_SEVEN, CipherSuite.ID_EIGHT,
            CipherSuite.ID_NINE};
        byte[][] cipherBytes = {b(0, 0), b(0x10, 0), b(0x02, 0), b(0xff, 0xff)};
        // Every valid key id is paired with every valid cipher id, so each encoding is checked in
        // all 3 × 4 = 12 combinations.
        for (int k = 0; k < keys.length; k++) {
            for (int c = 0; c < ciphers.length; c++) {
                CipherSuite suite = new CipherSuite(keys[k], ciphers[c]);
                assertArrayEquals(keyBytes[k], suite.encodeKeyAlgorithm());
                assertArrayEquals(cipherBytes[c], suite.encodeCipherAlgorithm());
                assertEquals(keys[k], CipherSuite.decodeKeyAlgorithm(keyBytes[k]));
                assertEquals(ciphers[c], CipherSuite.decodeCipherAlgorithm(cipherBytes[c]));
            }
        }
        // RFC 1964 SGN_ALG values without a suite of their own still decode
        assertEquals(CipherSuite.ID_ONE, CipherSuite.decodeKeyAlgorithm(b(0x01, 0)));
        assertEquals(CipherSuite.ID_THREE, CipherSuite.decodeKeyAlgorithm(b(0x02, 0)));
    }

    private interface Call {
        void run() throws GSSException;
    }

    /**
     * Passes only when the call throws GSSException with BAD_QOP; a normal return hits fail, and
     * any other major code fails the equality check.
     */
    private static void assertBadQop(Call call) {
        try {
            call.run();
            fail("expected BAD_QOP");
        } catch (GSSException e) {
            assertEquals(GSSException.BAD_QOP, e.getMajor());
        }
    }

    @Test
    public void constructorRejectsInvalidIds() {
        // ID_ONE and ID_THREE decode as key algorithms yet cannot build a suite, and cipher ids
        // used as keys, or key ids used as ciphers, are refused as well.
        for (final int key : new int[] {0, CipherSuite.ID_ONE, CipherSuite.ID_THREE,
            CipherSuite.ID_SIX, 10}) {
            assertBadQop(() -> new CipherSuite(key, CipherSuite.ID_EIGHT));
        }
        for (final int cipher : new int[] {0, CipherSuite.ID_TWO, CipherSuite.ID_FIVE, 10}) {
            assertBadQop(() -> new CipherSuite(CipherSuite.ID_FIVE, cipher));
        }
    }

    @Test
    public void decodeRejectsMalformedBytes() {
        // Refused key encodings: null, a one-byte array, a first byte with no key meaning, and a
        // valid first byte followed by a nonzero second byte.
        assertBadQop(() -> CipherSuite.decodeKeyAlgorithm(null));
        assertBadQop(() -> CipherSuite.decodeKeyAlgorithm(b(0x04)));
        assertBadQop(() -> CipherSuite.decodeKeyAlgorithm(b(0x03, 0)));
        assertBadQop(() -> CipherSuite.decodeKeyAlgorithm(b(0x04, 0x01)));
        assertBadQop(() -> CipherSuite.decodeCipherAlgorithm(null));
        // The same rules hold for ciphers, and a lone 0xff first byte and a key algorithm's
        // encoding are refused too.
        assertBadQop(() -> CipherSuite.decodeCipherAlgorithm(b(0x02)));
        assertBadQop(() -> CipherSuite.decodeCipherAlgorithm(b(0x02, 0x01)));
        assertBadQop(() -> CipherSuite.decodeCipherAlgorithm(b(0xff, 0x00)));
        assertBadQop(() -> CipherSuite.decodeCipherAlgorithm(b(0x11, 0)));
    }

    @Test
    public void describesValidIdsByNameAndInvalidIdsByNumber() throws GSSException {
        // An id that is valid for the side asked gives its description string, while an id that is
        // invalid for that side, such as ID_SEVEN as a key, gives its number as text.
        assertEquals("", CipherSuite.describeKeyAlgorithm(CipherSuite.ID_FIVE));
        assertEquals("7", CipherSuite.describeKeyAlgorithm(CipherSuite.ID_SEVEN));
        assertEquals("", CipherSuite.describeCipherAlgorithm(CipherSuite.ID_SEVEN));
        assertEquals("5", CipherSuite.describeCipherAlgorithm(CipherSuite.ID_FIVE));
        assertEquals("", CipherSuite.describeAlgorithm(-1));
        assertEquals("", CipherSuite.describeAlgorithm(10));
    }
}
