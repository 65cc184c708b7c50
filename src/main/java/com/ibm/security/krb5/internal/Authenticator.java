/*
 * Holds an authenticator's fields and writes them as ASN.1 DER. asn1Encode builds each field with
 * tlv and integer from the innermost value outward. It appends the fields in ascending tag order,
 * writes no [3] or [6] field, and includes [7] only when seqNumber is set.
 */
package com.ibm.security.krb5.internal;

import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.PrincipalName;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * The authenticator of a Kerberos AP-REQ (RFC 4120 5.5.1): the client's
 * name and realm, its time (ctime and cusec) and an optional sequence
 * number.
 */
public class Authenticator
{
    public final PrincipalName cname;
    public final KerberosTime ctime;
    public final int cusec;
    public final Integer seqNumber;

    public Authenticator(PrincipalName cname, KerberosTime ctime, int cusec,
                         Integer seqNumber)
    {
        this.cname = cname;
        this.ctime = ctime;
        this.cusec = cusec;
        this.seqNumber = seqNumber;
    }

    public KerberosTime getTime()
    {
        return ctime;
    }

    /**
     * The DER encoding: [APPLICATION 2] SEQUENCE { authenticator-vno [0],
     * crealm [1], cname [2], cusec [4], ctime [5], seq-number [7] }.
     */
    public byte[] asn1Encode()
        throws Asn1Exception, IOException
    {
        // crealm is a required field, so a name without a realm cannot be encoded.
        if (cname == null || cname.getRealmString() == null || ctime == null) {
            throw new Asn1Exception(Asn1Exception.ASN1_MISSING_FIELD);
        }
        ByteArrayOutputStream names = new ByteArrayOutputStream();
        for (String s : cname.getNameStrings()) {
            names.write(tlv(0x1b, s.getBytes("UTF-8")));
        }
        // GeneralizedTime in UTC, to whole seconds. The milliseconds of ctime are dropped; only
        // cusec carries finer time.
        SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));

        ByteArrayOutputStream seq = new ByteArrayOutputStream();
        // authenticator-vno is always 5.
        seq.write(tlv(0xa0, integer(5)));
        seq.write(tlv(0xa1, tlv(0x1b, cname.getRealmString().getBytes("UTF-8"))));
        // cname is a SEQUENCE of name-type [0] and name-string [1]; name-string is a SEQUENCE of
        // GeneralString (tag 0x1b) components.
        seq.write(tlv(0xa2, tlv(0x30, concat(tlv(0xa0, integer(cname.getNameType())),
                                             tlv(0xa1, tlv(0x30, names.toByteArray()))))));
        seq.write(tlv(0xa4, integer(cusec)));
        seq.write(tlv(0xa5, tlv(0x18, f.format(new Date(ctime.getTime())).getBytes("US-ASCII"))));
        if (seqNumber != null) {
            seq.write(tlv(0xa7, integer(seqNumber.intValue())));
        }
        // 0x62 is the constructed [APPLICATION 2] tag, wrapping the whole SEQUENCE.
        return tlv(0x62, tlv(0x30, seq.toByteArray()));
    }

    private static byte[] integer(long value)
    {
        // BigInteger gives the minimal two's-complement bytes a DER INTEGER needs: 5 is 05, 128 is
        // 00 80 and -1 is FF.
        byte[] v = java.math.BigInteger.valueOf(value).toByteArray();
        return tlv(0x02, v);
    }

    private static byte[] concat(byte[] a, byte[] b)
    {
        byte[] r = new byte[a.length + b.length];
        System.arraycopy(a, 0, r, 0, a.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    /* tag, DER length, value */
    private static byte[] tlv(int tag, byte[] value)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = value.length;
        if (len < 0x80) {
            out.write(len);
        } else {
            // Lengths of 128 or more use the long form, so a 300-byte value gets 82 01 2C. Each
            // write keeps only the low 8 bits of its int.
            int n = len > 0xffff ? 3 : len > 0xff ? 2 : 1;
            out.write(0x80 | n);
            for (int i = n - 1; i >= 0; i--) {
                out.write(len >>> (8 * i));
            }
        }
        out.write(value, 0, len);
        return out.toByteArray();
    }
}
