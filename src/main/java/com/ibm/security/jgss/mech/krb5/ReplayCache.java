package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;
import com.ibm.security.jgss.i18n.I18NException;
import com.ibm.security.krb5.Asn1Exception;
import com.ibm.security.krb5.KrbException;
import com.ibm.security.krb5.internal.Authenticator;
import com.ibm.security.krb5.internal.Config;
import com.ibm.security.krb5.internal.KerberosTime;

import java.io.IOException;
import java.security.AccessController;
import java.util.Arrays;
import java.util.HashMap;

import org.ietf.jgss.GSSException;

/**
 * A cache for holding authenticator replay information.
 */
class ReplayCache {
    //
    // Maintain a HashMap of key name/ReplayCache pairs.
    // This cache has a model of a circular array of
    // buckets, each of which has a subcache.
    // Once a bucket has expired, (after the authenticator
    // lifetime), we no longer need to keep those entries in our subcache.
    // However, it would be wasteful to discard the entire array of buckets
    // each time one bucket expires, so we should just discard the oldest bucket
    // from the array. Each hashtable will sort authenticators
    // into different buckets based on
    // (Authenticator.timestamp.getTime() - keyCache.baseTime).
    //
    
    private static final HashMap caches =
        new HashMap();

    private String name = null;

    // JGSS debug variable.
    private static Debug debug = new Debug();
    private static int lifetimeSeconds;
    private int headIndex;
    private long baseTime;
    private long latestTime;
    private int bucketCount;
    private int purgeThreshold;
    private int bucketDuration;
    private HashMap[] buckets;
    private static ReplayCacheCleaner cleaner;


    // Static initializer
    static {
            Config config;
	    try {
            	config = Config.getInstance();
            	lifetimeSeconds = config.getDefaultIntValue(decodeString(decodeChars("")), decodeString(decodeChars("")));
		if (lifetimeSeconds == Integer.MIN_VALUE) { // No default defined in config file
			lifetimeSeconds = 300;
		}
	    } catch (KrbException e) {
		lifetimeSeconds = 300;
	    }

	boolean cleanerDisabled = false;
	try {
	    cleanerDisabled = ((Boolean)
		AccessController.doPrivileged(new BooleanPropertyAction())
		).booleanValue();
	} catch (Exception e) {
	}

	cleaner = new ReplayCacheCleaner(lifetimeSeconds*2);
	// The automatic cleanup can be disabled through the
	// system property read by BooleanPropertyAction.
        if (!cleanerDisabled) {
	    cleaner.setPriority(Thread.currentThread().
				getPriority() - 1);
	    cleaner.setDaemon(true);
	    cleaner.start();
	} else {
	    cleaner.cleanerDisabled = true;
        } // else
     }

     /**
      * Constructor
      */
    private ReplayCache(String n) {
        name = n;
        headIndex = 0;
	purgeThreshold = 10000; // in msecs
	bucketDuration = 5000;  // in msecs
	double exactBucketCount = ((double)lifetimeSeconds*2*1000)/bucketDuration + 2;
	bucketCount =  lifetimeSeconds*2*1000/bucketDuration + 2;
	// round up when the lifetime is not a whole number of buckets
	if (exactBucketCount > bucketCount) {
	    bucketCount++;
	}
        buckets = new HashMap[bucketCount];
        caches.put( n, this );
	debug.out(Debug.OPTS_CAT_CONTEXT, strings[1] + bucketCount);
    }

    /**
     * Gets a replayCache for a particular key.
     */
    static ReplayCache getCache( String s ) throws GSSException  {
        if ( s == null ) {
            I18NException.throwGSSException(
            GSSException.FAILURE,
            0,
            strings[0] );
        } // if

        ReplayCache retVal = (ReplayCache) caches.get( s );
        if (retVal == null) retVal = new ReplayCache( s );

        return retVal;
    }

  /**
   * Sets latestTime
   * This is used to specify the time of the final authentication message.
   * This is also used to calculate the base time
   */
    void setLatestTime(KerberosTime kt) {
        latestTime = kt.getTime();
    } // setLatestTime


    /**
     * Check for replay.
     * The basic approach is to insert or search the
     * correct bucket.  The tricky part
     * lies in adjusting the array of subcaches to
     * fit the current time interval.
     * The subcache array is implemented as a circular
     * queue whose head is indicated by an index.
     *
     *          head
     *          |
     *          v
     * 0 1 2 3 4 5 6
     *
     *
     * Entries are added to the correct bucket.
     * This involves calculating the interval difference
     * between the authenticator and the base time,
     * Then discarding authenticators if neccesary
     * and shifting the queue.
     *
     */
    boolean checkReplay(Authenticator au) throws GSSException  {
	long tsInterval;
        if ( au == null )  {
            I18NException.throwGSSException(
            GSSException.FAILURE,
            0,
            strings[13] );
        } // if
	debug.out(Debug.OPTS_CAT_CONTEXT, strings[9] + au.getTime().getTime() + strings[5] + latestTime);

	// Record that with the static cleaner thread.
	if (!cleaner.cleanerDisabled) {
	    recordAccess();
	} // if

        // If this is the first authenticator, then
        // we automatically will be the earliest time.
        if (baseTime == 0) {

	    baseTime = latestTime - lifetimeSeconds*1000;
	    debug.out(Debug.OPTS_CAT_CONTEXT, strings[11] + baseTime);
	    headIndex = 0;
	    int newIndex = bucketIndex(au.getTime().getTime() - baseTime);
	    debug.out(Debug.OPTS_CAT_CONTEXT, strings[7] + au.getTime().getTime() + strings[3] + newIndex + "");
	    buckets[newIndex] = new HashMap();
	    AuthenticatorEntry newKey = new AuthenticatorEntry(this, au);
	    buckets[newIndex].put(newKey, au);
	    return false;
        }

	// Purge buckets that have fallen out of the lifetime window
	tsInterval = latestTime - lifetimeSeconds*1000 - baseTime;
	debug.out(Debug.OPTS_CAT_CONTEXT, strings[8] + tsInterval
		+ strings[4] +
	      	(tsInterval/bucketDuration));
	if (tsInterval >= purgeThreshold ) {
	    purgeBuckets((int)(tsInterval/bucketDuration));
	}

	debug.out(Debug.OPTS_CAT_CONTEXT, strings[12] + au.getTime().getTime());
        long tsOffset = ((au.getTime().getTime() - baseTime));
        int index = bucketIndex(tsOffset);
        AuthenticatorEntry newEntry =  new AuthenticatorEntry(this, au);
	debug.out(Debug.OPTS_CAT_CONTEXT, strings[10] + index + strings[6] + tsOffset);
	// do we need to create a new bucket?
        if (buckets[ index ] == null) {
            buckets[index] = new HashMap();
	    buckets[index].put(newEntry, au);
	    return false;
	} // if
        // Could be a replay, so check replay
        if (buckets[index].containsKey(newEntry) ) {
            // Check to make sure authenticators are exactly the same
	    debug.out(Debug.OPTS_CAT_CONTEXT, strings[2] + newEntry);
	    Authenticator oldAuth = (Authenticator) buckets[index].get(newEntry);
	    byte[] oldAuthEncoded = null;
	    byte[] auEncoded = null;
	    try {
		oldAuthEncoded = oldAuth.asn1Encode();
		auEncoded = au.asn1Encode();
	    } catch (Asn1Exception e) {
		// ignored; an encoding that failed stays null
	    } catch (IOException ioe) {
	    }
            if (Arrays.equals(oldAuthEncoded, auEncoded)) {
	        debug.out(Debug.OPTS_CAT_CONTEXT, strings[2] + newEntry);
	        return true;
	    } else {
		return false;
	    } // else

        } else {
	    buckets[ index ].put(newEntry,au);
	    return false;
	} // else

  } // checkReplay


  String getName() {
	return name;
  }

  /**
   * Maps an offset from the base time onto a position in the circular
   * array of buckets, relative to the current head.
   */
  private int bucketIndex(long offset) {
	long slot = (offset / bucketDuration + headIndex) % bucketCount;
	if (slot < 0) {
	    slot += bucketCount;
	}
	return (int) slot;
  }

  /**
   * Records when the last access was made to this replay cache.
   */
  private void recordAccess() {
	cleaner.recordAccess(name, latestTime);
  } // recordAccess

  /**
   * Clear entries in some of the buckets.
   * If count is at least the total number of buckets,
   * all buckets are purged.
   * Otherwise,
   * the headIndex is updated to the index next to the last of
   * the cleared buckets and the baseTime is updated.
   */
   private void purgeBuckets(int count) {
	int numToPurge;
	if (count >= bucketCount) {
	    numToPurge = bucketCount;
	} else {
	    numToPurge = count;
	}
	for (int i = 0; i < numToPurge; i++) {
	    int index = (i + headIndex) % bucketCount;
	    if (buckets[index] != null) {
		debug.out(Debug.OPTS_CAT_CONTEXT, strings[15] + index + "");
		buckets[index].clear();
		buckets[index] = null;
	    } // if

	} // for

	if (count >= bucketCount) {
	    baseTime = latestTime - lifetimeSeconds*1000;
	    headIndex = 0;
	    debug.out(Debug.OPTS_CAT_CONTEXT, strings[17] + baseTime);
	} else {
	    baseTime = baseTime +  bucketDuration*numToPurge;
	    headIndex = (headIndex + numToPurge) % bucketCount;
	    debug.out(Debug.OPTS_CAT_CONTEXT, strings[14] + headIndex + strings[16] + baseTime);
        }
    } // purgeBucket

    private static final String[] strings = {
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars("")),
        decodeString(decodeChars(""))
    };

    static Debug getDebug() {
	return debug;
    }

    static HashMap getCaches() {
	return caches;
    }

    static HashMap[] getBuckets(ReplayCache cache) {
	return cache.buckets;
    }

    // First decoding step: only single-character strings are changed.
    private static char[] decodeChars(String str) {
        char[] crypted = str.toCharArray();
        if (crypted.length == 1) {
            crypted[0] = (char) ((int) crypted[0] ^ 114);
        }
        return crypted;
    }

    // Second decoding step: every character is xored with a rotating mask.
    private static String decodeString(char[] crypted) {
        char[] working = crypted;
        int i = 0;
        while (i < working.length) {
            int xorMask;
            switch (i % 5) {
                case 0: xorMask = 13; break;
                case 1: xorMask = 68; break;
                case 2: xorMask = 111; break;
                case 3: xorMask = 114; break;
                default: xorMask = 114;
            }
            working[i] = (char) ((int) working[i] ^ xorMask); i++;
        }
        return new String(working).intern();
    }
}
