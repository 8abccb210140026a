/*
 * Starts the stand-in server (StandInServer) once per JVM, in a JVM of its own as a real server
 * would be, and points the app at it: the system property belnevio.url, which AppState reads, is
 * set to its address. The runs trust its certificate through javax.net.ssl.trustStore.
 */
package standin;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public final class StandIn {

    public static final File REQUESTS = new File("target/standin-requests.log");

    private StandIn() {
    }

    /** The server's address, https://127.0.0.1:PORT/, starting it on the first call. */
    public static synchronized String url() {
        String url = System.getProperty("belnevio.url");
        if (url != null) {
            return url;
        }
        try {
            int port;
            try (ServerSocket free = new ServerSocket(0)) {
                port = free.getLocalPort();
            }
            String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
            Files.deleteIfExists(REQUESTS.toPath());
            Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true",
                    "-cp", classPath, "standin.StandInServer", String.valueOf(port),
                    System.getProperty("standin.keystore", "target/standin-server.p12"), "stubs/server/data", REQUESTS.getPath())
                    .redirectErrorStream(true).redirectOutput(new File("target/standin-server.log")).start();
            Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
            for (int i = 0; ; i++) {
                try (Socket ignored = new Socket("127.0.0.1", port)) {
                    break;
                } catch (IOException notYet) {
                    if (i > 200 || !server.isAlive()) {
                        throw new IllegalStateException("the stand-in server did not start; see target/standin-server.log");
                    }
                    Thread.sleep(100);
                }
            }
            url = "https://127.0.0.1:" + port + "/";
            System.setProperty("belnevio.url", url);
            return url;
        } catch (IOException | InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The requests the server received, one line each: method, path and query, Authorization. */
    public static List<String> requests() {
        try {
            return REQUESTS.exists() ? Files.readAllLines(REQUESTS.toPath(), StandardCharsets.UTF_8) : new ArrayList<>();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
