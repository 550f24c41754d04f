package valrorel.eft.support;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs one of the program's mains in its own JVM, in an eftlink root that the test makes, as a
 * user would start it from that root.
 */
public class ServerProcess implements AutoCloseable {

    private final Process process;
    private final Path log;

    private ServerProcess(final Process process, final Path log) {
        this.process = process;
        this.log = log;
    }

    /** A port on 127.0.0.1 that is free now. */
    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /** A new eftlink root holding an EftlinkConfig.properties with these lines. */
    public static Path newRoot(final String... configLines) throws IOException {
        final Path root = Files.createTempDirectory("eftlink");
        writeConfig(root, configLines);
        return root;
    }

    public static void writeConfig(final Path folder, final String... configLines) throws IOException {
        Files.createDirectories(folder);
        Files.write(folder.resolve("EftlinkConfig.properties"), Arrays.asList(configLines), StandardCharsets.ISO_8859_1);
    }

    /** Starts mainClass with its working directory and eftlink root at root. */
    public static ServerProcess start(final Path root, final String mainClass, final String... args) throws IOException {
        return startWith(root, System.getProperty("java.class.path"), mainClass, args);
    }

    /** Starts mainClass from the class path, e.g. a built eftlink.jar. */
    public static ServerProcess startWith(final Path root, final String classPath, final String mainClass,
            final String... args) throws IOException {
        final List<String> command = new ArrayList<>();
        command.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        command.add("-Deftlink.root=" + root);
        command.add("-cp");
        command.add(classPath);
        command.add(mainClass);
        command.addAll(Arrays.asList(args));
        final Path log = root.resolve("process.out");
        final Process process = new ProcessBuilder(command).directory(root.toFile())
                .redirectErrorStream(true).redirectOutput(log.toFile()).start();
        return new ServerProcess(process, log);
    }

    /** Waits until something listens on the port of 127.0.0.1. */
    public ServerProcess awaitPort(final int port) throws Exception {
        final long end = System.currentTimeMillis() + 30000;
        while (System.currentTimeMillis() < end) {
            if (!process.isAlive()) {
                throw new IllegalStateException("process ended: " + output());
            }
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", port), 500);
                return this;
            } catch (IOException notYet) {
                Thread.sleep(200);
            }
        }
        throw new IllegalStateException("nothing listens on " + port + ": " + output());
    }

    /** Waits for the process to end and gives its exit code. */
    public int waitFor(final long seconds) throws InterruptedException {
        if (!process.waitFor(seconds, TimeUnit.SECONDS)) {
            throw new IllegalStateException("process still running after " + seconds + "s");
        }
        return process.exitValue();
    }

    /** Types the lines on the process's standard input. */
    public void input(final String... lines) throws IOException {
        for (final String line : lines) {
            process.getOutputStream().write((line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8));
        }
        process.getOutputStream().flush();
    }

    public boolean isAlive() {
        return process.isAlive();
    }

    /** What the process printed so far. */
    public String output() throws IOException {
        return Files.exists(log) ? new String(Files.readAllBytes(log), StandardCharsets.UTF_8) : "";
    }

    @Override
    public void close() throws InterruptedException {
        process.descendants().forEach(ProcessHandle::destroyForcibly);
        process.destroyForcibly();
        process.waitFor(10, TimeUnit.SECONDS);
    }
}
