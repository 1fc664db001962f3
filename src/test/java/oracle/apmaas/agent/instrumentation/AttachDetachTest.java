/*
 * Starts demoapp.Loop without the agent and then loads the agent into the running process through
 * the Attach API. The number of lines in AgentOperations.log that name an operation is used to
 * tell whether weaving is active. The steps must run in order: wait until the loop runs unwoven,
 * attach with load=true, check that a class loaded later is also woven, check that a second
 * load=true is refused, and then load=false. After that the count must stop growing while the
 * process stays alive. A stop file ends the loop in every case.
 */
package oracle.apmaas.agent.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.sun.tools.attach.VirtualMachine;

/** Attaching the agent to a running JVM and detaching it again, without restarting it. */
public class AttachDetachTest {

    /**
     * Connects to the process by its pid and passes the agent options as newline-separated
     * key=value pairs: load, and agentConfigHome set to run.dir/apmagent. The finally block closes
     * the attach connection even when loadAgent throws; closing it does not unload the agent,
     * which is done by load=false.
     */
    private static void agentmain(Process process, AgentRun run, String load) throws Exception {
        VirtualMachine vm = VirtualMachine.attach(String.valueOf(process.pid()));
        try {
            vm.loadAgent(run.agentJar(), "load=" + load + "\nagentConfigHome=" + new File(run.dir, "apmagent"));
        } finally {
            vm.detach();
        }
    }

    private static int ticks(File operations) throws Exception {
        return calls(operations, "operation=demoapp.Loop.tick");
    }

    /**
     * Counts the lines that contain the operation text, and gives 0 while the log file does not
     * exist yet, so polling can start before the agent has written anything.
     */
    private static int calls(File operations, String operation) throws Exception {
        int calls = 0;
        if (operations.exists()) {
            for (String line : Files.readAllLines(operations.toPath(), StandardCharsets.UTF_8)) {
                calls += line.contains(operation) ? 1 : 0;
            }
        }
        return calls;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void attachWeavesTheRunningApplicationAndDetachRestoresIt() throws Exception {
        AgentRun run = new AgentRun();
        File stop = new File(run.dir, "stop");
        File out = new File(run.dir, "out.txt");
        // Loop$Late.work is targeted as well, so that a class loaded after the attach can be
        // checked.
        List<String> command = run.property("oracle.apmaas.agent.pointcuts", run.file("pointcuts.properties",
                "oracle.apmaas.agent.probe.custom.action.CustomAction=execution( * demoapp.Loop tick(...) ) OR execution( * demoapp.Loop$Late work(...) )"))
                .command("demoapp.Loop", stop.getPath());
        // The agent options are removed so the JVM starts unwoven; with no logDir override, the
        // logs are expected under apmagent/logs of the agentConfigHome passed on attach.
        command.removeIf(option -> option.startsWith("-javaagent:") || option.startsWith("-Doracle.apmaas.agent.logDir="));
        // Standard error is merged into out.txt, so read(out) also sees messages the agent writes
        // to stderr.
        Process process = new ProcessBuilder(command).directory(run.dir).redirectOutput(out).redirectErrorStream(true).start();
        File logs = new File(run.dir, "apmagent/logs");
        File operations = new File(logs, "AgentOperations.log");
        try {
            // Waits up to 100 × 100 ms = 10 s for the loop to report it is running, then 500 ms
            // more, so some ticks happen before the attach and none of them may be logged.
            for (int i = 0; i < 100 && !read(out).contains("running"); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(500);
            assertEquals(0, ticks(operations));

            agentmain(process, run, "true");
            // Up to 10 s for at least three logged ticks after the first attach.
            for (int i = 0; i < 100 && ticks(operations) < 3; i++) {
                Thread.sleep(100);
            }
            assertTrue(read(out), ticks(operations) >= 3);
            // Attaching alone must create the startup properties file and read the WLDF pointcuts
            // file relative to the working directory.
            assertTrue(new File(run.dir, "apmagent/config/AgentStartup.properties").isFile());
            assertTrue(read(new File(logs, "AgentStartup.log")).contains("Loading WLDF property file: ./apmagent/config/apm-wldf.properties"));
            // a class loaded while attached is woven as it loads
            new File(stop.getPath() + ".late").createNewFile();
            // Waits up to 10 s for the first logged call to Loop$Late.work.
            for (int i = 0; i < 100 && calls(operations, "operation=demoapp.Loop$Late.work") == 0; i++) {
                Thread.sleep(100);
            }
            assertTrue(calls(operations, "operation=demoapp.Loop$Late.work") > 0);

            // A second load=true while the agent is attached must be refused with the
            // multiple-agent message, not woven twice.
            agentmain(process, run, "true");
            assertTrue(read(out), read(out).contains("Multiple -javaagent...instrumentation.jar args"));

            agentmain(process, run, "false");
            // Waits until the marker has appeared at least twice, which is when the split gives
            // three or more pieces.
            for (int i = 0; i < 100 && read(out).split("re-transformation completed").length < 3; i++) {
                Thread.sleep(100);
            }
            // After a settling second, the tick count is taken and must not change over the next
            // second, although the loop keeps running.
            Thread.sleep(1000);
            int afterDetach = ticks(operations);
            Thread.sleep(1000);
            assertEquals(afterDetach, ticks(operations));
            assertTrue(read(new File(logs, "AgentStatus.log")).contains("APM agent shut down"));
            assertTrue(process.isAlive());
        } finally {
            // The stop file ends the loop; the wait is capped at 30 s, and the process must then
            // have exited.
            stop.createNewFile();
            process.waitFor(30, TimeUnit.SECONDS);
        }
        assertFalse(process.isAlive());
    }
}
