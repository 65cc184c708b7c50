/*
 * Krb5Token subclass whose token bytes come from an InputStream supplied at construction;
 * readToken checks that the inherited mode is MODE_READ, reads the stream with the inherited
 * readInput, and converts the result with toTokenData.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.EncryptionKey;

import java.io.InputStream;

import org.ietf.jgss.GSSException;
import org.ietf.jgss.MessageProp;

class Krb5InputStreamToken extends Krb5Token
{
    /**
     * Assigned only in the constructor, after the null check, and consumed by readToken.
     */
    private InputStream inputStream;

    /**
     *
     * Scrambled String constants to hide human readable strings in jar
     *
     */
    static private final String[] messages={
        unscrambleChars("".toCharArray()),
        unscrambleChars("".toCharArray())
    };

    /**
     * Create a token that is read from the given InputStream
     *
     */
    protected Krb5InputStreamToken(int tokenID,
                                   byte[] TOK_ID,
                                   InputStream inputStream,
                                   MessageProp msgProp,
                                   int credIdx,
                                   boolean initiator,
                                   EncryptionKey seqKey)
        throws GSSException
    {
        // The base class keeps the token ids, message properties, credential index, initiator flag
        // and sequence key; only the stream is kept here.
        super(tokenID, TOK_ID, msgProp, credIdx, initiator, seqKey);
        // A null stream is reported as a FAILURE GSSException instead of being stored.
        if (inputStream != null) {
            this.inputStream = inputStream;
        } else {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[1]);
        }
    }

    /**
     * Read the token from the InputStream
     *
     */
    @Override
    TokenData readToken()
       throws GSSException
    {
        // Only a token in read mode may be read; the current mode value is passed as the message
        // argument.
        if (mode != MODE_READ) {
            I18NException.throwGSSException(GSSException.FAILURE,
                                            0,
                                            messages[0],
                                            new Integer[] {new Integer(mode)});
        }

        // Reading and parsing are left to the inherited readInput and toTokenData, which receive
        // the stream given at construction.
        return toTokenData(readInput(inputStream));
    }

    /**
     * Each character is XORed in place with one of five values chosen by its index modulo 5, so
     * index 7 uses the same value as index 2. The caller's array is changed, and the interned
     * result lets equal strings share one instance.
     */
    private static String unscrambleChars(char[] c) {
        for (int i = 0; i < c.length; i++) {
            switch(i % 5) {
            case 0:
                c[i] ^= 0x1d;
                break;
            case 1:
                c[i] ^= 0x4c;
                break;
            case 2:
                c[i] ^= 0x18;
                break;
            case 3:
                c[i] ^= 0x5e;
                break;
            default:
                c[i] ^= 0x68;
            }
        }
        return new String(c).intern();
    }
}
