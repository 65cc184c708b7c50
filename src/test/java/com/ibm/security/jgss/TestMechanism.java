/*
 * A MechanismFactory for the manager tests. provider() publishes it under OID, so the manager can
 * load it by class name; its name, credential and context elements keep everything in memory. A
 * context is created in one of three ways: with a peer name as initiator, with a credential only
 * as acceptor, or from export bytes, which hold the two names joined by a newline. Tokens and
 * messages are read whole from their streams, and read and write turn IOException into
 * DEFECTIVE_TOKEN and FAILURE.
 */
package com.ibm.security.jgss;

import com.ibm.security.jgss.spi.GSSContextSpi;
import com.ibm.security.jgss.spi.GSSCredentialSpi;
import com.ibm.security.jgss.spi.GSSNameSpi;
import com.ibm.security.jgss.spi.MechanismFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Provider;
import java.util.Arrays;

import org.ietf.jgss.ChannelBinding;
import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;

/**
 * A small mechanism that a test adds through a Provider. The initiator
 * sends its peer's name, the acceptor answers with its own; wrap XORs
 * the message, a MIC is the message's hash.
 */
public class TestMechanism implements MechanismFactory
{
    static final Oid OID = GSSNameImpl.oid("1.3.6.1.4.1.4242.1");

    static Provider provider(String factoryClass)
    {
        Provider p = new Provider("TestMech", 1.0, "test mechanism") {
            private static final long serialVersionUID = 1L;
        };
        // The provider maps the OID's dotted string to the factory class name, so passing a wrong
        // class name lets a test provoke a load failure.
        p.put(OID.toString(), factoryClass);
        return p;
    }

    static class Name implements GSSNameSpi
    {
        final String name;

        Name(String name) { this.name = name; }
        public Provider getProvider() { return null; }
        /**
         * Equality compares the name text against another Name and nothing else.
         */
        public boolean equals(GSSNameSpi other) { return other instanceof Name && name.equals(other.toString()); }
        public byte[] export() { return name.getBytes(StandardCharsets.UTF_8); }
        public Oid getMechanism() { return OID; }
        public Oid getStringNameType() { return GSSName.NT_USER_NAME; }
        public boolean isAnonymousName() { return false; }
        @Override public String toString() { return name; }
    }

    static class Cred implements GSSCredentialSpi
    {
        final GSSNameSpi name;
        final int usage;

        Cred(GSSNameSpi name, int usage) { this.name = name; this.usage = usage; }
        public GSSNameSpi getName() { return name; }
        public int getInitLifetime() { return 100; }
        /**
         * The fixed lifetimes of 100 and 200 seconds are what the credential lifetime test checks
         * against.
         */
        public int getAcceptLifetime() { return 200; }
        /**
         * Usage decides the roles: INITIATE_AND_ACCEPT counts as both, and each single usage
         * excludes the other side.
         */
        public boolean isInitiatorCredential() { return usage != GSSCredential.ACCEPT_ONLY; }
        public boolean isAcceptorCredential() { return usage != GSSCredential.INITIATE_ONLY; }
        public Oid getMechanism() { return OID; }
        public void dispose() { }
    }

    static class Context implements GSSContextSpi
    {
        /**
         * src stays null until the initiator's first step, which is how initSecContext tells its
         * first call from its second.
         */
        GSSNameSpi src;
        GSSNameSpi targ;
        int flags;
        boolean established;

        public Oid getMech() { return OID; }
        public void setRequests(int flags, int lifetime, ChannelBinding cb) { this.flags = flags; }

        /**
         * On the first call it sets the source name and returns the target name as the token
         * without touching is, so is may be null. On the second call it reads the acceptor's
         * reply, marks the context established and returns null, since no token is left to send.
         */
        public byte[] initSecContext(InputStream is, int size) throws GSSException
        {
            if (src == null) {
                src = new Name("initiator");
                return targ.export();
            }
            read(is);
            established = true;
            return null;
        }

        /**
         * The acceptor takes the whole token as the target name and sends that same name back as
         * its reply.
         */
        public byte[] acceptSecContext(InputStream is, int size) throws GSSException
        {
            src = new Name("initiator");
            targ = new Name(new String(read(is), StandardCharsets.UTF_8));
            established = true;
            return targ.export();
        }

        public boolean isEstablished() { return established; }
        /**
         * PROT_READY is added to the flags only after establishment.
         */
        public int getFlags() { return established ? flags | PROT_READY : flags; }
        public int getLifetime() { return 300; }
        public GSSNameSpi getSrcName() { return src; }
        public GSSNameSpi getTargName() { return targ; }
        public GSSCredentialSpi getDelegCred() { return new Cred(src, GSSCredential.INITIATE_ONLY); }
        public int getWrapSizeLimit(int qop, boolean conf, int max) { return max - 1; }

        public void wrap(InputStream is, OutputStream os, MessageProp mp) throws GSSException
        {
            write(os, xor(read(is)));
        }

        public void unwrap(InputStream is, OutputStream os, MessageProp mp) throws GSSException
        {
            write(os, xor(read(is)));
            // unwrap always reports privacy as applied, whatever the wrap call requested.
            mp.setPrivacy(true);
        }

        public void getMIC(InputStream is, OutputStream os, MessageProp mp) throws GSSException
        {
            write(os, mic(read(is)));
        }

        /**
         * Compares the token with a freshly computed MIC of the message; any difference, such as a
         * shifted message, gives BAD_MIC.
         */
        public void verifyMIC(InputStream tok, InputStream msg, MessageProp mp) throws GSSException
        {
            if (!Arrays.equals(read(tok), mic(read(msg)))) {
                throw new GSSException(GSSException.BAD_MIC);
            }
        }

        /**
         * Both names go through toString, so the export is the source name, a newline, then the
         * target name.
         */
        public byte[] export() { return (src + "\n" + targ).getBytes(StandardCharsets.UTF_8); }
        /**
         * dispose does nothing except clear the established flag.
         */
        public void dispose() { established = false; }
    }

    /**
     * XORs in place and returns the same array, so applying it twice gives back the input; for
     * example 'h' is 0x68, and 0x68 ^ 0x5a gives 0x32.
     */
    static byte[] xor(byte[] b)
    {
        for (int i = 0; i < b.length; i++) {
            b[i] ^= 0x5a;
        }
        return b;
    }

    /**
     * The MIC is the decimal text of Arrays.hashCode, so equal contents give equal MICs, and a
     * change is detected only if it alters the hash.
     */
    static byte[] mic(byte[] b)
    {
        return Integer.toString(Arrays.hashCode(b)).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Reads one byte at a time to the end of the stream; an empty stream gives an empty array.
     */
    static byte[] read(InputStream is) throws GSSException
    {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (int b; (b = is.read()) >= 0; ) {
                out.write(b);
            }
            return out.toByteArray();
        } catch (IOException e) {
            throw new GSSException(GSSException.DEFECTIVE_TOKEN);
        }
    }

    static void write(OutputStream os, byte[] b) throws GSSException
    {
        try {
            os.write(b);
        } catch (IOException e) {
            throw new GSSException(GSSException.FAILURE);
        }
    }

    public Oid[] getNameTypes() { return new Oid[] {GSSName.NT_USER_NAME, GSSName.NT_EXPORT_NAME}; }

    public GSSNameSpi getNameElement(String nameStr, Oid nameType) { return new Name(nameStr); }

    public GSSNameSpi getNameElement(byte[] name, Oid nameType)
    {
        return new Name(new String(name, StandardCharsets.UTF_8));
    }

    /**
     * Ignores the lifetime and mechanism count; the credential records only the name and the
     * usage.
     */
    public GSSCredentialSpi getCredentialElement(GSSNameSpi name, int lifetime, int usage, int impMechs)
    {
        return new Cred(name, usage);
    }

    public GSSContextSpi getMechanismContext(GSSNameSpi peer, GSSCredentialSpi myCred, int lifetime)
    {
        Context c = new Context();
        c.targ = peer;
        return c;
    }

    /**
     * Rebuilds an established context from export(): the text before the newline is the source
     * name, the text after it the target name.
     */
    public GSSContextSpi getMechanismContext(byte[] exported)
    {
        String[] names = new String(exported, StandardCharsets.UTF_8).split("\n");
        Context c = new Context();
        c.src = new Name(names[0]);
        c.targ = new Name(names[1]);
        c.established = true;
        return c;
    }

    /**
     * Acceptor contexts start with no names; acceptSecContext sets them when the first token
     * arrives.
     */
    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred) { return new Context(); }

    public GSSContextSpi getMechanismContext(GSSCredentialSpi myCred, GSSContext context) { return new Context(); }
}
