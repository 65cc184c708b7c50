/*
 * Tests ReplayCache, whose instances are fetched by name through getCache and whose time window
 * follows setLatestTime. checkReplay returns false the first time an authenticator is seen and
 * true when an identical one comes back. The tests also cover bucket purging as the window moves,
 * null arguments, and the ReplayCacheCleaner thread that records accesses.
 */
package com.ibm.security.jgss.mech.krb5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ibm.security.krb5.PrincipalName;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.KerberosTime;

import java.util.concurrent.atomic.AtomicInteger;

import org.ietf.jgss.GSSException;
import org.junit.Test;

public class ReplayCacheTest {

    // lifetime 300 s: window = latest - 300 s, buckets of 5 s, 122 of them
    private static final long T = 1700000000000L;
    /**
     * Gives each freshCache call a distinct name, because named caches persist across tests and
     * would otherwise share entries.
     */
    private static final AtomicInteger ids = new AtomicInteger();

    private static ReplayCache freshCache(long latest) throws GSSException {
        ReplayCache cache = ReplayCache.getCache("ReplayCacheTest-" + ids.incrementAndGet());
        // Anchors the window before any check, so the bucket of each authenticator's ctime is
        // known.
        cache.setLatestTime(new KerberosTime(latest));
        return cache;
    }

    private static Authenticator auth(String client, long ctime, int cusec, Integer seq)
        throws Exception {
        return new Authenticator(new PrincipalName(client), new KerberosTime(ctime), cusec, seq);
    }

    @Test
    public void detectsTheSameAuthenticatorTwice() throws Exception {
        ReplayCache cache = freshCache(T);
        assertFalse(cache.checkReplay(auth("alice@EXAMPLE.COM", T, 7, 1)));
        // A second lookup by the same name sees the entry stored through the first reference.
        assertTrue(ReplayCache.getCache(cache.getName())
            .checkReplay(auth("alice@EXAMPLE.COM", T, 7, 1)));
    }

    @Test
    public void onlyIdenticalAuthenticatorsAreReplays() throws Exception {
        ReplayCache cache = freshCache(T);
        assertFalse(cache.checkReplay(auth("alice@EXAMPLE.COM", T, 7, 1)));
        // same key (client, ctime, cusec), other content
        assertFalse(cache.checkReplay(auth("alice@EXAMPLE.COM", T, 7, 2)));
        // other key in the same bucket: stored, so its repeat is a replay
        assertFalse(cache.checkReplay(auth("alice@EXAMPLE.COM", T, 8, 1)));
        assertTrue(cache.checkReplay(auth("alice@EXAMPLE.COM", T, 8, 1)));
        // caches of other names are separate
        assertFalse(freshCache(T).checkReplay(auth("alice@EXAMPLE.COM", T, 7, 1)));
    }

    @Test
    public void purgesBucketsThatLeaveTheLifetimeWindow() throws Exception {
        ReplayCache cache = freshCache(T);
        Authenticator old = auth("alice@EXAMPLE.COM", T, 1, 1);
        Authenticator kept = auth("alice@EXAMPLE.COM", T + 100000, 1, 1);
        assertFalse(cache.checkReplay(old));   // base T-300 s, bucket 60
        assertFalse(cache.checkReplay(kept));  // bucket 80
        // 400 s later: 80 buckets (0..79) purged, head 80, base T+100 s;
        // old maps to bucket 60 again, kept to bucket 80 again
        cache.setLatestTime(new KerberosTime(T + 400000));
        // Buckets 0 to 79 were purged, taking old's entry in bucket 60, so old counts as new
        // again; kept's bucket 80 survived.
        assertFalse(cache.checkReplay(old));
        assertTrue(cache.checkReplay(kept));
        // past all 122 buckets: everything purged, base and head reset;
        // 2 * 610 s after T, kept maps to bucket 80 once more
        long latest = T + 1220000;
        cache.setLatestTime(new KerberosTime(latest));
        // Moving 1220 s past T clears every bucket, so kept is accepted even though it was stored
        // before.
        assertFalse(cache.checkReplay(kept));
        Authenticator now = auth("alice@EXAMPLE.COM", latest, 1, 1);
        // Storing and then catching a new authenticator shows the cache still works after a full
        // reset.
        assertFalse(cache.checkReplay(now));
        assertTrue(cache.checkReplay(now));
    }

    @Test
    public void rejectsNullNameAndNullAuthenticator() throws Exception {
        try {
            ReplayCache.getCache(null);
            fail("expected FAILURE");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
        try {
            freshCache(T).checkReplay(null);
            fail("expected FAILURE");
        } catch (GSSException e) {
            assertEquals(GSSException.FAILURE, e.getMajor());
        }
    }

    @Test
    public void daemonCleanerRecordsCacheAccesses() throws Exception {
        // The latest time of T+5 keeps ctime T inside the window; a null seq is accepted.
        ReplayCache cache = freshCache(T + 5);
        cache.checkReplay(auth("bob@EXAMPLE.COM", T, 0, null));
        ReplayCacheCleaner cleaner = null;
        // The cleaner is found by scanning every live thread; if several exist, the last one seen
        // is kept.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t instanceof ReplayCacheCleaner) {
                cleaner = (ReplayCacheCleaner) t;
            }
        }
        assertNotNull(cleaner);
        assertTrue(cleaner.isAlive());
        assertTrue(cleaner.isDaemon());
        // lastAccess is keyed by cache name and holds the cache's latest time, not wall-clock
        // time.
        assertEquals(Long.valueOf(T + 5), cleaner.lastAccess.get(cache.getName()));
    }
}
