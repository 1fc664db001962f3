/*
 * Starts the demo application in a separate JVM with the agent given as -javaagent, then checks
 * its console output and log files. The pointcuts in ACTION are put in a file, and the
 * oracle.apmaas.agent.pointcuts property names that file. The first test checks that the recording
 * action sees real receivers, arguments, return values and throwables, and that every log file is
 * created. The second test turns the CUSTOM entry point off and checks that the application still
 * runs while the action does not.
 */
package oracle.apmaas.agent.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Starting with the JVM (-javaagent): weaving, actions with the real values, the logs, the gate. */
public class AgentStartTest {

    /**
     * One action key with two execution pointcuts joined by OR: the instance method order and the
     * static method total, so both kinds of join point are covered.
     */
    private static final String ACTION = "demoactions.RecordingAction=execution( * demoapp.Shop order(...) ) OR execution( * demoapp.Shop total(...) )";

    @Test
    public void startsWeavesAndRunsTheActionWithTheRealValues() throws Exception {
        AgentRun run = new AgentRun();
        String out = run.property("oracle.apmaas.agent.pointcuts", run.file("pointcuts.properties", ACTION)).run();

        // Splitting on \R accepts any line break, and index 0 requires the agent's banner to come
        // before anything the application prints.
        assertEquals("APM agent - preprocessing initialized", out.split("\\R")[0]);
        // order runs twice: with ("apple", 2) it returns "apple x2", and with a negative count it
        // throws, so its post line has ret=null and the exception as th.
        assertTrue(out, out.contains("pre demoapp.Shop.order this=demoapp.Shop args=[apple, 2]"));
        assertTrue(out, out.contains("post demoapp.Shop.order ret=apple x2 th=null"));
        assertTrue(out, out.contains("post demoapp.Shop.order ret=null th=java.lang.IllegalArgumentException: negative count"));
        assertTrue(out, out.contains("caught java.lang.IllegalArgumentException: negative count"));
        // total is static, so the action reports this=none instead of a receiver.
        assertTrue(out, out.contains("pre demoapp.Shop.total this=none args=[3, 4]"));
        assertTrue(out, out.contains("post demoapp.Shop.total ret=12 th=null"));
        // the handler caught inside order is reported to catchThrowable
        assertTrue(out, out.contains("latest caught java.lang.NumberFormatException"));
        assertFalse(out, out.contains("Handler initialization failed"));
        assertFalse(out, out.contains("no AgentStartup instance found"));

        // These three logs hold startup, status and weaving messages; the woven method is named by
        // its JVM descriptor, (String, int) returning String.
        assertTrue(run.log("AgentStartup.log").contains("Using Aspect.Filters from"));
        assertTrue(run.log("AgentStatus.log").contains("APM agent started [type=premain]"));
        assertTrue(run.log("AgentWldf.log").contains("woven demoapp.Shop.order(Ljava/lang/String;I)Ljava/lang/String;"));
        // The remaining logs only have to exist, because a clean run may leave them empty.
        for (String log : new String[] {"Agent.log", "AgentErrors.log", "AgentOperations.log"}) {
            assertTrue(log, new java.io.File(run.logs, log).isFile());
        }
    }

    @Test
    public void disabledEntryPointSkipsTheAction() throws Exception {
        AgentRun run = new AgentRun();
        String out = run.property("oracle.apmaas.agent.pointcuts", run.file("pointcuts.properties", ACTION))
                .property("oracle.apmaas.agent.entryPoint.CUSTOM.enabled", "false")
                .property("oracle.apmaas.agent.wldf.dumpInfo", "true").run();

        // The method's own result still appears, which shows the disabled probe only skips the
        // action and not the call.
        assertTrue(out, out.contains("result apple x2"));
        assertFalse(out, out.contains("pre demoapp.Shop.order"));
        assertFalse(out, out.contains("post demoapp.Shop.order"));
        assertTrue(run.log("AgentStartup.log").contains("probe disabled, action skipped"));
    }
}
