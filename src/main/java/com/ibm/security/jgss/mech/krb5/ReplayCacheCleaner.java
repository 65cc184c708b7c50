/*
 * Runs as a background thread that empties replay caches that have gone unused. ReplayCache starts
 * one instance when it loads, with an interval of twice the authenticator lifetime. Each
 * checkReplay calls recordAccess, which stores that cache's latest time under its name. Every
 * interval, run walks those names and looks each one up in ReplayCache's shared map. Holding that
 * cache's lock, it clears and nulls all of the cache's buckets once the recorded time is at least
 * half an interval behind the clock.
 */
package com.ibm.security.jgss.mech.krb5;

import com.ibm.security.jgss.Debug;

import java.util.Enumeration;
import java.util.Hashtable;

class ReplayCacheCleaner extends Thread 
{
    long intervalMillis;

    Hashtable lastAccess = new Hashtable();
    boolean cleanerDisabled;

    ReplayCacheCleaner(int intervalSeconds ) {
	intervalMillis = intervalSeconds*1000;
    }

    public synchronized void recordAccess(String keyName, long timeStamp) {
	lastAccess.put(keyName, new Long(timeStamp));
    }

    @Override
    public void run() {
	String name;
	ReplayCache cache;

	while (true) {
	    try {
		// An interrupt only ends this sleep early, and the loop carries on.
		Thread.sleep(intervalMillis);
	    } catch (InterruptedException e) {
	    }

	    ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, strings[0]);

	    long now = System.currentTimeMillis();
	    Enumeration e = lastAccess.keys();
	    while (e.hasMoreElements()) {
		name = (String)e.nextElement();
		cache = (ReplayCache)(ReplayCache.getCaches().get(name));
		synchronized(cache) {

		    // With the default 300-second lifetime the interval is 600000 ms, so a cache last
		    // recorded 300000 ms or more ago is emptied.
		    if (now - ((Long)lastAccess.get(name)).longValue() >= intervalMillis/2) {
			// Clear all the records for this request
			ReplayCache.getDebug().out(Debug.OPTS_CAT_CONTEXT, strings[1]);
			for (int i = 0; i < ReplayCache.getBuckets(cache).length; i++) {
			    if (ReplayCache.getBuckets(cache)[i] != null) {
				ReplayCache.getBuckets(cache)[i].clear();
				ReplayCache.getBuckets(cache)[i] = null;
			    }
			}
		    }
		} // synchronized
	    }
	} // while
    }

    private final static String strings[] = {decodeString("".toCharArray()),
                                              decodeString("".toCharArray())};

    // Every character is xored with a rotating mask.
    private static String decodeString(char[] crypted) {
        char[] working = crypted;
        int i = 0;
        while (i < working.length) {
            int xorMask;
            switch (i % 5) {
                case 0: xorMask = 118; break;
                case 1: xorMask = 109; break;
                case 2: xorMask = 102; break;
                case 3: xorMask = 7; break;
                default: xorMask = 102;
            }
            working[i] = (char) ((int) working[i] ^ xorMask); i++;
        }
        return new String(working).intern();
    }
}
