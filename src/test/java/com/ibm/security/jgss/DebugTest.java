/*
 * JUnit checks of the Debug tracer and of Krb5Debug, which writes through a default Debug. Each
 * test runs with System.out swapped for an in-memory stream. printed() drains that stream between
 * steps, so each assertion compares exactly what the preceding calls wrote. The tests pin down the
 * category rules: out prints only when its category is on, OPTS_ALL and OPTS_OFF switch every
 * category at once, and set and unset otherwise act on a single category.
 */
package com.ibm.security.jgss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ibm.security.krb5.Krb5Debug;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.BitSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The tracer. Prefixes are hidden strings that are empty here, so a line
 * is just the message.
 */
public class DebugTest {

    private static final String NL = System.lineSeparator();

    private PrintStream saved;
    private ByteArrayOutputStream buffer;

    /**
     * Runs before each test and points System.out at an autoflushing PrintStream over the buffer.
     */
    @Before
    public void captureOut() {
        saved = System.out;
        buffer = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buffer, true));
    }

    @After
    public void restoreOut() {
        // Puts the real stdout back even after a failed test, so later tests and the runner do not
        // write into a discarded buffer.
        System.setOut(saved);
    }

    /**
     * Returns everything written since the last call and empties the buffer, so the next check
     * sees only newer output.
     */
    private String printed() {
        String s = buffer.toString();
        buffer.reset();
        return s;
    }

    @Test
    public void outPrintsOnlyForCategoriesThatAreOn() {
        Debug debug = new Debug(new BitSet());
        assertFalse(debug.on());
        debug.set(Debug.OPTS_CAT_MIC);
        assertTrue(debug.on());
        debug.out(Debug.OPTS_CAT_MIC, "mic message");
        assertEquals("mic message" + NL, printed());
        debug.out(Debug.OPTS_CAT_WRAP, "wrap message");
        debug.out(Debug.OPTS_CAT_WRAP, new byte[] {1, 2});
        // A category that is off suppresses both the String and the byte[] form of out.
        assertEquals("", printed());

        // OPTS_ALL turns every category on, but is no category to print to
        debug.set(Debug.OPTS_ALL);
        debug.out(Debug.OPTS_CAT_WRAP, "wrap message");
        assertEquals("wrap message" + NL, printed());
        debug.out(Debug.OPTS_ALL, "all");
        // OPTS_OFF passed as the category prints nothing either, even with every category on.
        debug.out(Debug.OPTS_OFF, "off");
        assertEquals("", printed());
    }

    @Test
    public void setAndUnsetRules() {
        Debug debug = new Debug(new BitSet());
        debug.set(Debug.OPTS_ALL);
        // After set(OPTS_ALL), every int from OPTS_CAT_APPLICATION through OPTS_CAT_QOP reports
        // on.
        for (int c = Debug.OPTS_CAT_APPLICATION; c <= Debug.OPTS_CAT_QOP; c++) {
            assertTrue("category " + c, debug.on(c));
        }
        // unset(OPTS_ALL) clears every category, so on() with no argument reports false.
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on());

        debug.set(Debug.OPTS_CAT_CONTEXT);
        // unset(OPTS_ALL) also clears a category that was set on its own.
        debug.unset(Debug.OPTS_ALL);
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));

        debug.set(Debug.OPTS_CAT_CONTEXT);
        debug.set(Debug.OPTS_CAT_QOP);
        // unset(OPTS_OFF) changes nothing, so CONTEXT stays on.
        debug.unset(Debug.OPTS_OFF);
        assertTrue(debug.on(Debug.OPTS_CAT_CONTEXT));
        // Unsetting one category leaves the others on, here QOP.
        debug.unset(Debug.OPTS_CAT_CONTEXT);
        assertFalse(debug.on(Debug.OPTS_CAT_CONTEXT));
        assertTrue(debug.on(Debug.OPTS_CAT_QOP));
        // set(OPTS_OFF) turns every category off, matching unset(OPTS_ALL).
        debug.set(Debug.OPTS_OFF);
        assertFalse(debug.on());
    }

    @Test
    public void krb5DebugWritesThroughDefaultDebug() {
        // The test relies on the default Debug having APPLICATION on and MIC off.
        assertTrue(Krb5Debug.on(Debug.OPTS_CAT_APPLICATION));
        assertFalse(Krb5Debug.on(Debug.OPTS_CAT_MIC));
        Krb5Debug krb = new Krb5Debug("[krb] ");
        krb.out(Debug.OPTS_CAT_MIC, "not traced");
        krb.out(Debug.OPTS_CAT_MIC, new byte[] {1});
        assertEquals("", printed());
        krb.out(Debug.OPTS_CAT_APPLICATION, "traced");
        // Krb5Debug writes its constructor's prefix before each message.
        assertEquals("[krb] traced" + NL, printed());
        krb.out(Debug.OPTS_CAT_APPLICATION, new byte[] {0x30});
        // A byte array is printed as a hex dump whose first row starts with offset 0000 and then
        // the byte 30.
        assertTrue(printed().startsWith("0000: 30 "));
    }
}
