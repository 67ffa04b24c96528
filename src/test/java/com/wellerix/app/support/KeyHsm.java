package com.wellerix.app.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Runs "keyhsm ARGS" as its users do: a JVM of its own, started in a working directory, answered at
 * its prompts.
 */
public class KeyHsm implements AutoCloseable {
    /** The install directory the program names for its status file and the Google credential file. */
    public static final Path INSTALL_DIRECTORY = Path.of("/usr/share/keytrustee-server-keyhsm");

    private static final long TIMEOUT_MILLIS = 90_000;

    private final Process process;
    private final StringBuffer output = new StringBuffer();
    private int expectedUpTo = 0;

    private KeyHsm(Process process) {
        this.process = process;
        final Thread reader = new Thread(() -> copyOutput(process.getInputStream()));
        reader.setDaemon(true);
        reader.start();
    }

    public static KeyHsm start(Path workingDirectory, String... args) throws IOException {
        return start(workingDirectory, true, new String[0], args);
    }

    /**
     * @param withStandIns whether the stand-in jar is on the class path, as a vendor jar would be
     * @param jvmOptions   further JVM options, such as system properties
     */
    public static KeyHsm start(Path workingDirectory, boolean withStandIns, String[] jvmOptions, String... args)
            throws IOException {
        final List<String> command = new ArrayList<>(Arrays.asList(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "--add-exports", "java.base/com.sun.crypto.provider=ALL-UNNAMED",
                "--add-exports", "java.base/sun.security.rsa=ALL-UNNAMED",
                "--add-exports", "java.base/sun.reflect.generics.reflectiveObjects=ALL-UNNAMED"));
        command.addAll(Arrays.asList(jvmOptions));
        command.add("-cp");
        command.add(Arrays.stream(System.getProperty("surefire.test.class.path").split(java.io.File.pathSeparator))
                .filter(entry -> withStandIns || !entry.contains("keyhsm-stubs"))
                .collect(Collectors.joining(java.io.File.pathSeparator)));
        command.add("com.wellerix.app.run.Program");
        command.addAll(Arrays.asList(args));

        return new KeyHsm(new ProcessBuilder(command).directory(workingDirectory.toFile())
                .redirectErrorStream(true).start());
    }

    /** Starts "keyhsm setup HSM" and answers the general questions: the default address and the port. */
    public static KeyHsm setup(Path workingDirectory, String hsm, int port, String... jvmOptions) throws Exception {
        return start(workingDirectory, true, jvmOptions, "setup", hsm)
                .answer("listener IP address", "")
                .answer("listener PORT number", String.valueOf(port));
    }

    /** Runs a command to its end and returns its output. */
    public static KeyHsm run(Path workingDirectory, String... args) throws Exception {
        final KeyHsm keyHsm = start(workingDirectory, args);
        keyHsm.exitCode();
        return keyHsm;
    }

    /** Waits until the output, after what was expected before, holds the text. */
    public KeyHsm expect(String text) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + TIMEOUT_MILLIS;
        while (System.currentTimeMillis() < deadline) {
            final int found = output.indexOf(text, expectedUpTo);
            if (found >= 0) {
                expectedUpTo = found + text.length();
                return this;
            }
            if (!process.isAlive() && output.indexOf(text, expectedUpTo) < 0) {
                Thread.sleep(200);
                if (output.indexOf(text, expectedUpTo) < 0) {
                    throw new AssertionError("Ended without printing '" + text + "':\n" + output);
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("Timed out waiting for '" + text + "':\n" + output);
    }

    /** Types one line at the prompt. */
    public KeyHsm type(String line) throws IOException {
        final OutputStream input = process.getOutputStream();
        input.write((line + "\n").getBytes(StandardCharsets.UTF_8));
        input.flush();
        return this;
    }

    /** Answers a prompt once it is shown. */
    public KeyHsm answer(String prompt, String line) throws Exception {
        return expect(prompt).type(line);
    }

    public int exitCode() throws InterruptedException {
        if (!process.waitFor(TIMEOUT_MILLIS, TimeUnit.MILLISECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("Still running:\n" + output);
        }
        Thread.sleep(200);
        return process.exitValue();
    }

    public String output() {
        return output.toString();
    }

    @Override
    public void close() {
        process.destroyForcibly();
    }

    private void copyOutput(InputStream stream) {
        final byte[] buffer = new byte[4096];
        try {
            int read;
            while ((read = stream.read(buffer)) > 0) {
                output.append(new String(buffer, 0, read, StandardCharsets.UTF_8));
            }
        } catch (IOException ex) {
            // the process has ended
        }
    }
}
