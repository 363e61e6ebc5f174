/*
 * Launches StationServer as a separate java process once per JVM and waits up to about 30 seconds
 * for port 443 to accept connections. It also exposes the process output file, which ExtrasTest
 * reads to assert on what the server printed. The server's key store is the file named by this
 * JVM's trustStore property.
 */
package net.quaratia;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts stubs/StationServer.java with stubs/songs.txt and the key store that this JVM trusts (the
 * build's target/station.p12) once for the whole test run; what it prints goes to
 * target/station-server.log.
 */
final class StationStub {
    static final Path LOG = Path.of("target", "station-server.log");

    static synchronized void start() throws Exception {
        // A JVM-wide flag: Robolectric may load this class more than once.
        if (System.getProperty("quaratia.stub.started") != null)
            return;
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        Process server = new ProcessBuilder(java, "stubs/StationServer.java", "stubs/songs.txt",
                System.getProperty("javax.net.ssl.trustStore"))
                .redirectErrorStream(true).redirectOutput(LOG.toFile()).start();
        // The server process is destroyed when the test JVM exits.
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Up to 300 tries 100 ms apart, about 30 s in all; the check after the loop decides.
        for (int i = 0; i < 300 && !listening(443); i++)
            Thread.sleep(100);
        if (!listening(443))
            throw new IllegalStateException("station stand-in did not start: " + Files.readString(LOG));
        System.setProperty("quaratia.stub.started", "true");
    }

    static String log() throws Exception {
        return Files.readString(LOG);
    }

    private static boolean listening(int port) {
        try (Socket socket = new Socket("127.0.0.1", port)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
