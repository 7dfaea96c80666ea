package com.dranetra;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

/**
 * Starts the stand-in web service (scanapp.ScanAppServer, stubs/) for tests: one fresh server
 * process with an empty state directory per {@link #start()}, on port {@code stub.port} (default
 * 18765), the port NetworkClient's hosts point at in the test run. The process is stopped by the
 * next start(), by {@link #stop()}, or when the JVM exits.
 */
public final class ServerSupport {

    private static final int PORT = Integer.getInteger("stub.port", 18765);
    private static Process process;
    private static File stateDir;

    static {
        Runtime.getRuntime().addShutdownHook(new Thread(ServerSupport::stop));
    }

    private ServerSupport() {
    }

    /**
     * Stops any running server, starts a new one with a new temporary state directory, waits until
     * it accepts connections and returns that directory (outbox/, received/, images/, state.json;
     * the server's output goes to server.log in it).
     */
    public static synchronized File start() throws IOException, InterruptedException {
        stop();
        waitForPort(false);
        stateDir = Files.createTempDirectory("scanapp-stub").toFile();
        // Under surefire java.class.path may be a manifest-only booter jar; "java -cp" follows its
        // Class-Path entries, so the server gets the test class path either way.
        process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "scanapp.ScanAppServer",
                String.valueOf(PORT), stateDir.getPath())
                .redirectErrorStream(true)
                .redirectOutput(new File(stateDir, "server.log"))
                .start();
        waitForPort(true);
        return stateDir;
    }

    /** The state directory of the server last started, or null. */
    public static synchronized File stateDir() {
        return stateDir;
    }

    /** Stops the server if one is running. */
    public static synchronized void stop() {
        if (process == null) return;
        process.destroy();
        try {
            if (!process.waitFor(5, TimeUnit.SECONDS)) process.destroyForcibly().waitFor();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        process = null;
    }

    /** Waits (up to 20 s) until the port accepts connections (open) or refuses them (!open). */
    private static void waitForPort(boolean open) throws IOException, InterruptedException {
        for (long end = System.currentTimeMillis() + 20_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            if (open && !process.isAlive()) break;
            try (Socket s = new Socket()) {
                s.connect(new InetSocketAddress("127.0.0.1", PORT), 500);
                if (open) return;
            } catch (IOException refused) {
                if (!open) return;
            }
        }
        String log = stateDir == null ? "" : "; log: " + Files.readString(new File(stateDir, "server.log").toPath());
        throw new IOException("stand-in server port " + PORT + (open ? " did not open" : " stays busy") + log);
    }
}
