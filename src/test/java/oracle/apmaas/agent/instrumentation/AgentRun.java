package oracle.apmaas.agent.instrumentation;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * Runs a test application in a JVM of its own, as a user runs it: the application classes
 * (demoapp) on the class path, the test actions (demoactions) in the directory named by
 * oracle.apmaas.agent.actions, and the agent from the install tree, or from a copy of it that the
 * test may change.
 */
public class AgentRun {

    /**
     * apmagent.home must be set; a null name makes new File throw when the class initializes.
     */
    static final File INSTALL_TREE = new File(System.getProperty("apmagent.home"));
    /**
     * Relative to the test's working directory.
     */
    private static final Path TEST_CLASSES = new File("target/test-classes").toPath();

    public final File dir;
    public final File logs;
    private File home = INSTALL_TREE;
    private final List<String> options = new ArrayList<String>();
    private String classPath;

    public AgentRun() throws IOException {
        // A fresh directory for each run; it is not deleted here.
        dir = Files.createTempDirectory("agent-run").toFile();
        logs = new File(dir, "logs");
        copy(TEST_CLASSES.resolve("demoapp"), new File(dir, "app/demoapp").toPath());
        copy(TEST_CLASSES.resolve("demoactions"), new File(dir, "actions/demoactions").toPath());
        option("-Doracle.apmaas.agent.logDir=" + logs);
        option("-Doracle.apmaas.agent.actions=" + new File(dir, "actions"));
        classPath = new File(dir, "app").getPath();
    }

    static void copy(Path from, Path to) throws IOException {
        try (Stream<Path> files = Files.walk(from)) {
            // Files.walk lists a directory before its contents, so each target directory exists
            // before its files are copied.
            for (Path file : (Iterable<Path>) files::iterator) {
                Path target = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(file, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    /** Runs the agent from a copy of the install tree, whose config the test may change. */
    public File ownHome() throws IOException {
        // Compared by identity: the first call copies the tree and later calls reuse the copy.
        if (home == INSTALL_TREE) {
            home = new File(dir, "apmagent");
            copy(INSTALL_TREE.toPath(), home.toPath());
        }
        return home;
    }

    public AgentRun option(String option) {
        options.add(option);
        return this;
    }

    /** Adds an entry to the application's class path. */
    public AgentRun classPath(String entry) {
        // Appended after the app directory, so the application's own classes come first.
        classPath += File.pathSeparator + entry;
        return this;
    }

    public AgentRun property(String name, String value) {
        return option("-D" + name + "=" + value);
    }

    /** Writes a file of the given lines under the run's directory and returns its path. */
    public String file(String name, String... lines) throws IOException {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        return file.getPath();
    }

    public String agentJar() {
        return new File(home, "lib/system/ApmInstrumentation.jar").getPath();
    }

    public List<String> command(String... mainAndArgs) {
        List<String> command = new ArrayList<String>();
        command.add(new File(System.getProperty("java.home"), "bin/java").getPath());
        // The agent and all options come before -cp and the main class, since the JVM reads
        // options only up to the main class name.
        command.add("-javaagent:" + agentJar());
        command.addAll(options);
        command.add("-cp");
        command.add(classPath);
        command.addAll(Arrays.asList(mainAndArgs));
        return command;
    }

    /** Runs demoapp.Shop (or the given main class and arguments) and returns all it printed. */
    public String run(String... mainAndArgs) throws Exception {
        // Defaults to demoapp.Shop. It runs in the run directory, and stderr is merged so the
        // returned text includes stack traces.
        Process process = new ProcessBuilder(command(mainAndArgs.length == 0 ? new String[] {"demoapp.Shop"} : mainAndArgs))
                .directory(dir).redirectErrorStream(true).start();
        // Output is read before waiting, so a full pipe cannot stall the child. The read ends only
        // when the output stream closes.
        byte[] out = readAll(process);
        if (!process.waitFor(120, TimeUnit.SECONDS)) {
            process.destroyForcibly();
            throw new AssertionError("The application did not end: " + new String(out, StandardCharsets.UTF_8));
        }
        return new String(out, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(Process process) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = process.getInputStream().read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** The content of a log file of the run, or "" when it was not written. */
    public String log(String name) throws IOException {
        File file = new File(logs, name);
        // An empty string for a missing file, so contains checks fail the assertion instead of
        // throwing.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }
}
