/*
 * Tests the Debugger fail-point registry by setting definitions under names, firing them, and
 * checking the results, the log text, the counters and the stored keys. Definitions are kept
 * globally, so clear() wipes them after each test and no test sees another's entries. The tests
 * cover throwing on a count, sleeping, plain enabling, interrupted sleeps and rejected definition
 * strings.
 */
package com.vmware.nsx.management.common.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.vmware.nsx.management.common.LogCapture;
import com.vmware.nsx.management.common.exceptions.OperationInterruptedException;

import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DebuggerTest {

    @AfterEach
    void clear() {
        Debugger.clearAll();
    }

    /**
     * Firing through this helper makes the logged caller name callService(), which the throw test
     * checks for.
     */
    private static boolean callService() {
        return Debugger.fire("fp.throw");
    }

    @Test
    void throwsEveryThirdFireAndNamesTheCaller() throws Exception {
        Debugger.set("fp.throw", "THROW/3");
        // Before any fire, toString gives the definition followed by a /0-0 suffix.
        assertEquals("THROW/3/0-0", Debugger.get("fp.throw").toString());

        String log = LogCapture.capture(() -> {
            // With THROW/3, fires 1 and 4 throw and fires 2 and 3 return false, as the log markers
            // [#1/3] and [#4/3] confirm.
            assertThrows(RuntimeException.class, DebuggerTest::callService);
            assertFalse(callService());
            assertFalse(callService());
            assertThrows(RuntimeException.class, DebuggerTest::callService);
        });
        assertTrue(log.contains("*** FP (fp.throw) hit in: callService() [#1/3], throw exception"), log);
        assertTrue(log.contains("[#4/3]"), log);
    }

    @Test
    void sleepsAndEnables() {
        Debugger.set("fp.sleep", "SLEEP/1/1");
        // The kind is given in lower case, so parsing ignores case; the first fire returns true
        // and the second false.
        Debugger.set("fp.noex", new Debugger.Action("sleep_noex/2/0"));
        // Text after ENABLED is not validated.
        Debugger.set("fp.on", "ENABLED/ignored");

        long start = System.nanoTime();
        assertTrue(Debugger.fire("fp.sleep"));
        // SLEEP/1/1 holds the caller for at least one second.
        assertTrue(System.nanoTime() - start >= 1_000_000_000L);
        assertTrue(Debugger.fire("fp.noex"));
        assertFalse(Debugger.fire("fp.noex"));
        assertTrue(Debugger.fire("fp.on"));
        // A name that was never set returns false instead of throwing.
        assertFalse(Debugger.fire("fp.unset"));

        assertEquals(List.of("fp.noex", "fp.on", "fp.sleep"), Debugger.getSortedKeys());
        Debugger.remove("fp.on");
        assertNull(Debugger.get("fp.on"));
        assertEquals(2, Debugger.getAll().size());
    }

    @Test
    void interruptedSleeps() {
        Debugger.set("fp.sleep", "SLEEP/0/5");
        Debugger.set("fp.noex", "SLEEP_NOEX/0/0");
        // The interrupt flag is set first: SLEEP turns it into OperationInterruptedException,
        // while SLEEP_NOEX swallows it and returns true.
        Thread.currentThread().interrupt();
        assertThrows(OperationInterruptedException.class, () -> Debugger.fire("fp.sleep"));
        Thread.currentThread().interrupt();
        assertTrue(Debugger.fire("fp.noex"));
    }

    @Test
    void rejectsBadDefinitions() {
        // The cases are empty, an unknown kind, a missing count, a negative count, one number for
        // SLEEP, and a non-numeric value.
        for (String def : new String[]{"", "BOGUS/1", "THROW", "THROW/-1", "SLEEP/1", "SLEEP/1/x"}) {
            assertThrows(IllegalArgumentException.class, () -> new Debugger.Action(def), def);
        }
    }
}
