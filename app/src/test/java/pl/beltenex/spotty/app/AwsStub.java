/*
 * Starts the AWS stub process for the tests through bash and stubs/aws/start, and reads the stub's
 * current state as JSON over HTTPS. The first start picks a free port, creates the run directory
 * and registers a shutdown hook. Each later start destroys the running process and reuses that
 * port, so endpoints the program has already read stay valid. Every start empties the action log,
 * removes the processed-instances cache and blocks in waitUntilUp until the stub answers.
 * waitUntilUp also copies the JVM options the stub writes into system properties, and state and
 * group need those properties before they can connect.
 */
package pl.beltenex.spotty.app;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

/**
 * Runs the AWS stand-in of stubs/aws for the tests: one port for the whole run (the SDK reads its
 * endpoints once), restarted on the state each test class chooses.
 */
public final class AwsStub {

    /**
     * ROOT is the parent of the working directory, so the tests must run from a module directory
     * one level below the project root. For example, from /proj/app, ROOT is /proj and RUN is
     * /proj/app/target/aws-stub.
     */
    private static final Path ROOT = Paths.get("").toAbsolutePath().getParent();
    private static final Path RUN = ROOT.resolve("app/target/aws-stub");
    public static final Path ACTION_LOG = RUN.resolve("action.log");
    /**
     * Deleted on every start so that on-demand instances processed under one test class do not
     * carry over to the next.
     */
    private static final Path PROCESSED_CACHE = RUN.resolve("processed-ondemands.cache");
    private static final ObjectMapper MAPPER = new ObjectMapper();

    /**
     * Set once on the first start and kept for the whole JVM; process stays null until that first
     * start.
     */
    private static int port;
    private static Process process;

    private AwsStub() {
    }

    /**
     * Starts the stand-in on a state file of the test resources and points the program at it.
     */
    public static synchronized void start(String stateResource) {
        try {
            // A restart waits up to 10 seconds for the old process to exit before a new one takes
            // the same port.
            if (process != null) {
                process.destroy();
                process.waitFor(10, TimeUnit.SECONDS);
            } else {
                port = freePort();
                Files.createDirectories(RUN);
                // Removes a jvm.options file left by an earlier run, so waitUntilUp cannot read
                // stale options before the new stub writes its own.
                Files.deleteIfExists(RUN.resolve("jvm.options"));
                // The hook reads the static field when the JVM exits, so it destroys whichever
                // process is current at that moment.
                Runtime.getRuntime().addShutdownHook(new Thread(() -> process.destroyForcibly()));
            }
            // Truncates the action log to zero bytes, giving each test class an empty log on top
            // of its new state.
            Files.write(ACTION_LOG, new byte[0]);
            Files.deleteIfExists(PROCESSED_CACHE);
            // The state file is resolved on the test classpath; a missing resource fails here and
            // is reported through the exception below.
            Path state = Paths.get(AwsStub.class.getResource("/" + stateResource).toURI());
            ProcessBuilder builder = new ProcessBuilder("bash", ROOT.resolve("stubs/aws/start").toString(),
                    state.toString(), "spotty-action-log", ACTION_LOG.toString())
                    .redirectErrorStream(true)
                    .redirectOutput(RUN.resolve("stub.log").toFile());
            builder.environment().put("AWS_STUB_PORT", String.valueOf(port));
            builder.environment().put("AWS_STUB_RUN_DIR", RUN.toString());
            process = builder.start();
            waitUntilUp();
        } catch (Exception e) {
            // Any failure, including the timeout in waitUntilUp, becomes one IllegalStateException
            // that points at the stub's own output file.
            throw new IllegalStateException("AWS stand-in did not start, see " + RUN.resolve("stub.log"), e);
        }
    }

    /**
     * Calls fail with UncheckedIOException until the stub is up and the trust store properties are
     * set; waitUntilUp relies on this to mean "not ready yet".
     */
    public static JsonNode state() {
        try (InputStream in = new URL("https://localhost:" + port + "/state").openStream()) {
            return MAPPER.readTree(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Does a linear search by name and returns null when no group matches, which tests use to
     * check that a group was deleted.
     */
    public static JsonNode group(String name) {
        for (JsonNode group : state().get("groups")) {
            if (group.get("name").asText().equals(name)) {
                return group;
            }
        }
        return null;
    }

    private static void waitUntilUp() throws Exception {
        Path options = RUN.resolve("jvm.options");
        // Makes 200 attempts 100 ms apart, so the stub gets about 20 seconds plus request time to
        // come up.
        for (int i = 0; i < 200; i++) {
            // Runs only while no trust store property is set, so options are applied once per JVM
            // and restarts skip this block.
            if (Files.exists(options) && System.getProperty("javax.net.ssl.trustStore") == null) {
                for (String line : Files.readAllLines(options)) {
                    // Drops a two-character prefix such as -D, then splits at the first "=" only,
                    // so "-Dk=a=b" gives key "k" and value "a=b".
                    String[] keyValue = line.substring(2).split("=", 2);
                    System.setProperty(keyValue[0], keyValue[1]);
                }
                // The %s is left in the template for the program to fill.
                System.setProperty("spotty.aws.pricing.url", "https://localhost:" + port + "/offers/v1.0/aws/AmazonEC2/current/%s/index.json");
                System.setProperty("spotty.logging.action.file", ACTION_LOG.toString());
                System.setProperty("spotty.processed.ondemands.cache.file", PROCESSED_CACHE.toString());
            }
            // Probes only after the trust store is configured, because the HTTPS call cannot
            // succeed before that.
            if (System.getProperty("javax.net.ssl.trustStore") != null) {
                try {
                    state();
                    return;
                } catch (UncheckedIOException notYet) {
                    // still starting
                }
            }
            Thread.sleep(100);
        }
        throw new IllegalStateException("timed out");
    }

    private static int freePort() throws IOException {
        // Binding port 0 makes the OS pick a free port; the socket then closes, so the port is
        // only known to be free at that moment.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }
}
