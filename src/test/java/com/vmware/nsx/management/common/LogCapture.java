package com.vmware.nsx.management.common;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

/**
 * Test helper: what the SLF4J simple logger writes to System.err while a piece of code runs.
 */
public final class LogCapture {

    public interface Body {
        void run() throws Exception;
    }

    private LogCapture() {
    }

    public static String capture(Body body) throws Exception {
        PrintStream original = System.err;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setErr(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            body.run();
        } finally {
            System.setErr(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }
}
