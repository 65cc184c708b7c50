/*
 * JUnit tests of GSSManagerImpl through the public GSSManager API: mechanism listing, provider
 * registration, Kerberos name parsing and export, credentials taken from a JAAS Subject, and
 * security contexts. Kerberos credentials come from a Subject holding a KerberosTicket, a
 * KerberosKey or both, and are read inside Subject.doAs through as(). TestMechanism, registered
 * through a Provider, supplies a second mechanism whose contexts run fully. Failures are checked
 * by their GSSException major code through major().
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosKey;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.MessageProp;
import org.ietf.jgss.Oid;
import org.junit.Test;

public class GSSManagerImplTest
{
    /**
     * The Kerberos v5 GSS-API mechanism OID; UNKNOWN is an OID that no mechanism or name type in
     * these tests uses.
     */
    static final Oid KRB5 = GSSNameImpl.oid("1.2.840.113554.1.2.2");
    static final Oid UNKNOWN = GSSNameImpl.oid("1.2.3.4.5");

    /**
     * A call that can return a value and throw any exception, so one helper covers every GSS call
     * under test.
     */
    interface Call
    {
        Object run() throws Exception;
    }

    /* The major code of the GSSException that the call throws */
    static int major(Call call) throws Exception
    {
        try {
            call.run();
        } catch (GSSException e) {
            // Only GSSException is caught; any other exception propagates and fails the test.
            return e.getMajor();
        }
        // Reached only when the call returned normally; because fail throws, the return below
        // never runs.
        fail("no GSSException");
        return 0;
    }

    /**
     * A manager whose first mechanism is TestMechanism. Passing a null OID takes whatever
     * mechanisms the provider offers.
     */
    static GSSManagerImpl withTestMechanism() throws GSSException
    {
        GSSManagerImpl manager = new GSSManagerImpl();
        // The provider maps the test OID to TestMechanism's own class name, which the manager
        // loads as the MechanismFactory.
        manager.addProviderAtFront(TestMechanism.provider(TestMechanism.class.getName()), null);
        return manager;
    }

    static Subject subject(String ticketClient, String keyPrincipal)
    {
        // The default ticket life is one hour, 3600000 ms.
        return subject(ticketClient, keyPrincipal, 3600000L);
    }

    /**
     * Builds a Subject with a ticket for ticketClient, a long-term key for keyPrincipal, or both;
     * a null argument leaves that credential out. The ticket starts now and ends ticketLife ms
     * later, so a negative life gives a ticket that has already expired.
     */
    static Subject subject(String ticketClient, String keyPrincipal, long ticketLife)
    {
        Subject subject = new Subject();
        if (ticketClient != null) {
            Date now = new Date();
            // The server is the krbtgt principal of EXAMPLE.COM, which makes this a
            // ticket-granting ticket; its session key is all zero bytes and all its flags are
            // false.
            subject.getPrivateCredentials().add(new KerberosTicket(new byte[] {0x61},
                new KerberosPrincipal(ticketClient),
                new KerberosPrincipal("krbtgt/EXAMPLE.COM@EXAMPLE.COM"), new byte[16], 17,
                new boolean[7], now, now, new Date(now.getTime() + ticketLife), null, null));
        }
        if (keyPrincipal != null) {
            subject.getPrivateCredentials().add(new KerberosKey(
                new KerberosPrincipal(keyPrincipal), new byte[16], 17, 1));
        }
        return subject;
    }

    /**
     * Runs action as subject and unwraps PrivilegedActionException, so a GSSException thrown
     * inside reaches major() directly.
     */
    static <T> T as(Subject subject, PrivilegedExceptionAction<T> action) throws Exception
    {
        try {
            return Subject.doAs(subject, action);
        } catch (java.security.PrivilegedActionException e) {
            throw e.getException();
        }
    }

    @Test
    public void listsTheKerberosMechanismAndItsNameTypes() throws Exception
    {
        GSSManager manager = new GSSManagerImpl();
        // A fresh manager offers the Kerberos mechanism alone.
        assertArrayEquals(new Oid[] {KRB5}, manager.getMechs());
        Oid[] types = manager.getNamesForMech(KRB5);
        assertTrue(Arrays.asList(types).containsAll(Arrays.asList(GSSName.NT_USER_NAME,
            GSSName.NT_HOSTBASED_SERVICE, GSSName.NT_EXPORT_NAME, GSSNameImpl.NT_HOSTBASED_SERVICE_RFC2743)));
        assertArrayEquals(new Oid[] {KRB5}, manager.getMechsForName(GSSName.NT_HOSTBASED_SERVICE));
        // For a name type that no mechanism supports, getMechsForName returns null rather than an
        // empty array, while getNamesForMech throws BAD_MECH for an unknown mechanism.
        assertNull(manager.getMechsForName(UNKNOWN));
        assertEquals(GSSException.BAD_MECH, major(() -> manager.getNamesForMech(UNKNOWN)));
    }

    @Test
    public void takesMechanismsFromProvidersAtFrontOrEnd() throws Exception
    {
        GSSManagerImpl front = withTestMechanism();
        // Mechanisms added at the front come before Kerberos in both lists;
        // TestMechanism.getNameTypes includes NT_USER_NAME, so it is listed for that name type
        // too.
        assertArrayEquals(new Oid[] {TestMechanism.OID, KRB5}, front.getMechs());
        assertArrayEquals(new Oid[] {TestMechanism.OID, KRB5}, front.getMechsForName(GSSName.NT_USER_NAME));

        GSSManagerImpl end = new GSSManagerImpl();
        end.addProviderAtEnd(TestMechanism.provider(TestMechanism.class.getName()), TestMechanism.OID);
        assertArrayEquals(new Oid[] {KRB5, TestMechanism.OID}, end.getMechs());
        // Naming a mechanism the provider does not offer, or a factory class that cannot be
        // loaded, fails with BAD_MECH, and createName refuses an unknown mechanism the same way.
        assertEquals(GSSException.BAD_MECH, major(() -> {
            end.addProviderAtFront(TestMechanism.provider(TestMechanism.class.getName()), UNKNOWN);
            return null;
        }));
        assertEquals(GSSException.BAD_MECH, major(() -> {
            end.addProviderAtEnd(TestMechanism.provider("no.such.Factory"), null);
            return null;
        }));
        assertEquals(GSSException.BAD_MECH, major(() -> end.createName("x", null, UNKNOWN)));
    }

    @Test
    public void kerberosNamesExportAndImport() throws Exception
    {
        GSSManager manager = new GSSManagerImpl();
        GSSName user = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        assertEquals("alice@EXAMPLE.COM", user.toString());

        // canonicalize yields a mechanism name (MN), and export accepts only an MN.
        GSSName mn = user.canonicalize(KRB5);
        assertTrue(mn.isMN());
        byte[] exported = mn.export();
        byte[] der = KRB5.getDER();
        // This is the exported-name layout of RFC 2743: token id 04 01, then the DER length of the
        // OID in two big-endian bytes, then the DER bytes themselves.
        assertArrayEquals(new byte[] {0x04, 0x01, 0x00, (byte) der.length},
                          Arrays.copyOf(exported, 4));
        assertArrayEquals(der, Arrays.copyOfRange(exported, 4, 4 + der.length));
        GSSName imported = manager.createName(exported, GSSName.NT_EXPORT_NAME);
        // The imported name equals the original and has the same hash, but it carries no string
        // name type.
        assertTrue(imported.equals(user));
        assertNull(imported.getStringNameType());
        assertEquals(user.hashCode(), imported.hashCode());

        GSSName fromBytes = manager.createName("alice@EXAMPLE.COM".getBytes(StandardCharsets.UTF_8),
                                               null, KRB5);
        // Bytes given with a null name type and an explicit mechanism already form an MN.
        assertTrue(fromBytes.isMN());
        assertTrue(fromBytes.equals(user));
        assertFalse(manager.createName("bob@EXAMPLE.COM", null).equals(user));

        // The realm is joined through an empty separator, as the code makes it.
        GSSName service = manager.createName("HTTP@WWW.Example.com", GSSName.NT_HOSTBASED_SERVICE);
        // For a host-based name, the host is lower-cased and joined to the service with a slash.
        assertEquals("HTTP/www.example.comEXAMPLE.COM", service.toString());
        // A host with no mapping takes its domain as realm, not the default realm.
        assertEquals("HTTP/www.example.orgEXAMPLE.ORG",
                     manager.createName("HTTP@www.example.org", GSSName.NT_HOSTBASED_SERVICE).toString());
        // Backslash-escaped slashes and at signs stay as written in the string form instead of
        // splitting the name into components.
        assertEquals("a\\/b\\@c@EXAMPLE.COM", manager.createName("a\\/b\\@c@EXAMPLE.COM", null).toString());
    }

    @Test
    public void badNamesAreRefused() throws Exception
    {
        GSSManager manager = new GSSManagerImpl();
        // BAD_NAME covers a null string, an empty component (a//b), an empty realm after the at
        // sign, and a host-based name with two at signs.
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName((String) null, GSSName.NT_USER_NAME)));
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName("a//b@EXAMPLE.COM", null)));
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName("alice@", null)));
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName("HTTP@a@b", GSSName.NT_HOSTBASED_SERVICE)));
        GSSName anonymous = manager.createName("anonymous", GSSName.NT_ANONYMOUS);
        // An anonymous name does not equal even itself.
        assertFalse(anonymous.equals(anonymous));
        // An unknown name type gives BAD_NAMETYPE, whether or not a mechanism is given.
        assertEquals(GSSException.BAD_NAMETYPE, major(() -> manager.createName("alice", UNKNOWN)));
        assertEquals(GSSException.BAD_NAMETYPE, major(() -> manager.createName("alice", UNKNOWN, KRB5)));
        // Exporting a name that is not an MN gives NAME_NOT_MN.
        assertEquals(GSSException.NAME_NOT_MN,
                     major(() -> manager.createName("alice@EXAMPLE.COM", null).export()));
        // A token with id 04 02, and a valid export cut short by one byte, are both refused with
        // BAD_NAME.
        assertEquals(GSSException.BAD_NAME,
                     major(() -> manager.createName(new byte[] {4, 2, 0, 0}, GSSName.NT_EXPORT_NAME)));
        byte[] exported = manager.createName("alice@EXAMPLE.COM", null, KRB5).export();
        assertEquals(GSSException.BAD_NAME, major(() -> manager.createName(
            Arrays.copyOf(exported, exported.length - 1), GSSName.NT_EXPORT_NAME)));
    }

    @Test
    public void credentialsComeFromTheSubject() throws Exception
    {
        GSSManagerImpl manager = withTestMechanism();
        GSSName alice = manager.createName("alice@EXAMPLE.COM", null);
        Subject subject = subject("alice@EXAMPLE.COM", "alice@EXAMPLE.COM");

        // The Subject holds both a ticket and a key for alice, so a single credential can both
        // initiate and accept.
        GSSCredential both = as(subject, () -> manager.createCredential(
            alice, GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.INITIATE_AND_ACCEPT));
        assertTrue(both.getName().equals(alice));
        assertEquals(GSSCredential.INITIATE_AND_ACCEPT, both.getUsage());
        assertArrayEquals(new Oid[] {KRB5}, both.getMechs());
        int lifetime = both.getRemainingLifetime();
        // The initiator side lasts as long as the ticket has left, a little under 3600 seconds;
        // the acceptor side, backed by a key, is INDEFINITE_LIFETIME.
        assertTrue(lifetime > 3500 && lifetime <= 3600);
        assertEquals(lifetime, both.getRemainingInitLifetime(KRB5), 1);
        assertEquals(GSSCredential.INDEFINITE_LIFETIME, both.getRemainingAcceptLifetime(KRB5));
        // A ticket that ended 1000 ms ago gives a remaining lifetime of 0 rather than an error.
        assertEquals(0, as(subject("alice@EXAMPLE.COM", null, -1000L), () -> manager.createCredential(
            alice, 0, KRB5, GSSCredential.INITIATE_ONLY)).getRemainingLifetime());

        // Without a name, the ticket names the credential.
        GSSCredential initiator = as(subject, () -> manager.createCredential(
            null, GSSCredential.DEFAULT_LIFETIME, KRB5, GSSCredential.INITIATE_ONLY));
        assertTrue(initiator.getName().equals(alice));
        assertEquals(GSSCredential.INITIATE_ONLY, initiator.getUsage(KRB5));
        // Two credentials for the same name and mechanism compare equal here, even though their
        // usages differ.
        assertTrue(initiator.equals(both));

        // TestMechanism.Cred reports an init lifetime of 100 and an accept lifetime of 200. As
        // ACCEPT_ONLY only the 200 counts, so the overall remaining lifetime drops from about 3600
        // to min(3600, 200) = 200.
        both.add(alice, 0, 0, TestMechanism.OID, GSSCredential.ACCEPT_ONLY);
        assertArrayEquals(new Oid[] {KRB5, TestMechanism.OID}, both.getMechs());
        assertEquals(200, both.getRemainingLifetime());
        assertFalse(initiator.equals(both));
        // A second element for the same mechanism and usage gives DUPLICATE_ELEMENT.
        assertEquals(GSSException.DUPLICATE_ELEMENT, major(() -> {
            both.add(alice, 0, 0, TestMechanism.OID, GSSCredential.ACCEPT_ONLY);
            return null;
        }));
        // dispose removes every element from the credential.
        both.dispose();
        assertEquals(0, both.getMechs().length);

        // With the test mechanism preferred, the default credential is its own.
        GSSCredential defaulted = manager.createCredential(GSSCredential.ACCEPT_ONLY);
        // Created outside doAs, the default credential holds only the test mechanism's element.
        assertArrayEquals(new Oid[] {TestMechanism.OID}, defaulted.getMechs());
    }

    @Test
    public void missingKerberosCredentialsGiveNoCred() throws Exception
    {
        GSSManager manager = new GSSManagerImpl();
        GSSName alice = manager.createName("alice@EXAMPLE.COM", null);
        // Outside doAs there is no Subject, so a manager with only Kerberos has no default
        // credential and fails with NO_CRED.
        assertEquals(GSSException.NO_CRED, major(() -> manager.createCredential(GSSCredential.INITIATE_ONLY)));
        // Each of these gives NO_CRED: a ticket whose client differs from the requested name, a
        // ticket alone used for accepting, and a key that belongs to another principal.
        assertEquals(GSSException.NO_CRED, major(() -> as(subject("bob@EXAMPLE.COM", null),
            () -> manager.createCredential(alice, 0, KRB5, GSSCredential.INITIATE_ONLY))));
        assertEquals(GSSException.NO_CRED, major(() -> as(subject("alice@EXAMPLE.COM", null),
            () -> manager.createCredential(alice, 0, new Oid[] {KRB5}, GSSCredential.ACCEPT_ONLY))));
        assertEquals(GSSException.NO_CRED, major(() -> as(subject(null, "bob@EXAMPLE.COM"),
            () -> manager.createCredential(alice, 0, KRB5, GSSCredential.ACCEPT_ONLY))));
    }

    @Test
    public void useSubjectCredsOnlyReadsItsProperty()
    {
        // The property is shared by the whole JVM, so its old value is restored afterwards. When
        // it is unset the method returns true, and the value false turns it off.
        String key = "javax.security.auth.useSubjectCredsOnly";
        String old = System.getProperty(key);
        try {
            System.clearProperty(key);
            assertTrue(GSSManagerImpl.useSubjectCredsOnly());
            System.setProperty(key, "false");
            assertFalse(GSSManagerImpl.useSubjectCredsOnly());
        } finally {
            if (old == null) {
                System.clearProperty(key);
            } else {
                System.setProperty(key, old);
            }
        }
    }

    @Test
    public void kerberosContextsAreUnavailable() throws Exception
    {
        GSSManager manager = new GSSManagerImpl();
        GSSName peer = manager.createName("HTTP@www.example.com", GSSName.NT_HOSTBASED_SERVICE);
        // Kerberos contexts fail with UNAVAILABLE for initiating, accepting and importing.
        assertEquals(GSSException.UNAVAILABLE,
                     major(() -> manager.createContext(peer, KRB5, null, GSSContext.DEFAULT_LIFETIME)));
        GSSContext acceptor = manager.createContext((GSSCredential) null);
        assertEquals(GSSException.UNAVAILABLE, major(() -> acceptor.acceptSecContext(new byte[1], 0, 1)));
        // The exported bytes are one zero byte followed by the Kerberos OID's DER; importing them
        // is also UNAVAILABLE.
        byte[] exported = new byte[1 + KRB5.getDER().length];
        System.arraycopy(KRB5.getDER(), 0, exported, 1, KRB5.getDER().length);
        assertEquals(GSSException.UNAVAILABLE, major(() -> manager.createContext(exported)));
    }

    @Test
    public void contextsOfAProviderMechanismRunThroughTheManager() throws Exception
    {
        GSSManagerImpl manager = withTestMechanism();
        GSSName service = manager.createName("service", null, TestMechanism.OID);
        // Mutual authentication is turned off before the first step, so getMutualAuthState reads
        // false once the context is established.
        GSSContext init = manager.createContext(service, TestMechanism.OID, null, 60);
        init.requestMutualAuth(false);
        // A null credential gives an acceptor that uses the default credential.
        GSSContext accept = manager.createContext((GSSCredential) null);

        // The first call takes no token, so its stream may be null.
        ByteArrayOutputStream first = new ByteArrayOutputStream();
        init.initSecContext((InputStream) null, first);
        // The acceptor takes the target name the initiator sent and answers with that name as its
        // token.
        byte[] token = accept.acceptSecContext(first.toByteArray(), 0, first.size());
        // The initiator's second step consumes the reply and returns no further token, which
        // leaves both sides established.
        assertNull(init.initSecContext(token, 0, token.length));
        assertTrue(init.isEstablished() && accept.isEstablished());
        assertFalse(init.getMutualAuthState());

        byte[] message = "hello".getBytes(StandardCharsets.UTF_8);
        MessageProp prop = new MessageProp(0, false);
        // wrap and unwrap each XOR every byte with the same value, so unwrap restores the original
        // message.
        byte[] wrapped = init.wrap(message, 0, message.length, prop);
        assertArrayEquals(message, accept.unwrap(wrapped, 0, wrapped.length, prop));
        // A MIC made by the acceptor verifies on the initiator, but not over the message shifted
        // by one byte (offset 1, length 4).
        byte[] mic = accept.getMIC(message, 0, message.length, prop);
        init.verifyMIC(mic, 0, mic.length, message, 0, message.length, prop);
        assertEquals(GSSException.BAD_MIC, major(() -> {
            init.verifyMIC(mic, 0, mic.length, message, 1, message.length - 1, prop);
            return null;
        }));

        // Importing the exported initiator rebuilds it from its source and target names.
        GSSContext imported = manager.createContext(init.export());
        assertEquals("service", imported.getTargName().toString());
        // On the imported initiator context, acceptSecContext is refused with FAILURE, even though
        // TestMechanism's own acceptSecContext would accept this input.
        assertEquals(GSSException.FAILURE, major(() -> imported.acceptSecContext(message, 0, 1)));
        accept.dispose();
        // After dispose, per-message calls give NO_CONTEXT.
        assertEquals(GSSException.NO_CONTEXT, major(() -> accept.getMIC(message, 0, 1, prop)));
    }
}
