/*
 * Drives a GSSManagerImpl through its name and credential calls and prints each result. It lists
 * the mechanisms and the krb5 name types, builds a user name and a host-based service name, and
 * round-trips the user's name through its exported bytes. Last, it acquires an initiator
 * credential while a hand-built Subject holding a ticket-granting ticket is the current Subject.
 * Export needs the canonicalized name, because only a mechanism name can be exported.
 */
import com.ibm.security.jgss.GSSManagerImpl;

import java.security.PrivilegedExceptionAction;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;

import javax.security.auth.Subject;
import javax.security.auth.kerberos.KerberosPrincipal;
import javax.security.auth.kerberos.KerberosTicket;

import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * Lists the mechanisms, makes and exports Kerberos names, and acquires an
 * initiator credential from a Subject as a Kerberos sign-in would leave it.
 */
public class KerberosNames
{
    public static void main(String[] args) throws Exception
    {
        GSSManagerImpl manager = new GSSManagerImpl();
        Oid krb5 = new Oid("1.2.840.113554.1.2.2");
        System.out.println("mechanisms: " + Arrays.toString(manager.getMechs()));
        System.out.println("Kerberos name types: " + Arrays.toString(manager.getNamesForMech(krb5)));

        GSSName user = manager.createName("alice@EXAMPLE.COM", GSSName.NT_USER_NAME);
        GSSName service = manager.createName("HTTP@www.example.com", GSSName.NT_HOSTBASED_SERVICE);
        System.out.println("user name: " + user);
        System.out.println("service name: " + service);

        // canonicalize yields a mechanism name around the krb5 element, so export writes 04 01, a
        // two-byte OID length, the DER OID and the mechanism's name bytes.
        byte[] exported = user.canonicalize(krb5).export();
        GSSName imported = manager.createName(exported, GSSName.NT_EXPORT_NAME);
        System.out.println("exported " + exported.length + " bytes, imported: " + imported
                           + ", equal: " + imported.equals(user));

        // The Subject a Kerberos sign-in leaves: a ticket-granting ticket for the user.
        KerberosPrincipal client = new KerberosPrincipal("alice@EXAMPLE.COM");
        KerberosPrincipal server = new KerberosPrincipal("krbtgt/EXAMPLE.COM@EXAMPLE.COM");
        Date now = new Date();
        // The ticket ends 3600000 ms, one hour, after its auth and start times, both set to now;
        // the seven flags are all false, and the renew-till time and client addresses are null.
        KerberosTicket tgt = new KerberosTicket(new byte[] {0x61}, client, server,
            new byte[16], 17, new boolean[7], now, now, new Date(now.getTime() + 3600000L),
            null, null);
        Subject subject = new Subject(false, Collections.singleton(client),
                                      Collections.emptySet(), Collections.singleton(tgt));

        // doAs makes the Subject current while createCredential runs, so code it reaches that
        // looks up the current Subject finds this one.
        GSSCredential cred = Subject.doAs(subject, (PrivilegedExceptionAction<GSSCredential>) () ->
            manager.createCredential(user, GSSCredential.DEFAULT_LIFETIME, krb5,
                                     GSSCredential.INITIATE_ONLY));
        System.out.println("credential name: " + cred.getName());
        System.out.println("remaining lifetime: " + cred.getRemainingLifetime() + " s");
        // getUsage returns an int constant; only INITIATE_ONLY is printed as text, any other value
        // as its number.
        System.out.println("usage: " + (cred.getUsage() == GSSCredential.INITIATE_ONLY
                                        ? "initiate only" : cred.getUsage()));
    }
}
