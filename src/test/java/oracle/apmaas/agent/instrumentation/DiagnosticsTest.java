/*
 * Runs demoapp.Loop under the agent with four dump switches on, and waits for the weave-time
 * report before stopping the loop. After the process exits, it checks the class dumps taken before
 * and after weaving, and the preprocessing trace in AgentStartup.log.
 */
package oracle.apmaas.agent.instrumentation;

import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The diagnostics that the dump properties switch on. */
public class DiagnosticsTest {

    @Test
    public void dumpSwitchesWriteClassesInfoAndTheWeaveTimeReport() throws Exception {
        AgentRun run = new AgentRun();
        run.property("oracle.apmaas.agent.pointcuts", run.file("pointcuts.properties",
                        "demoactions.RecordingAction=execution( * demoapp.Loop tick(...) )"))
                .property("oracle.apmaas.agent.wldf.dumpClasses", "true")
                .property("oracle.apmaas.agent.wldf.dumpInfo", "true")
                .property("oracle.apmaas.agent.wldf.dumpPreprocessInfo", "true")
                .property("oracle.apmaas.agent.wldf.dumpWeaveTime", "true");
        File stop = new File(run.dir, "stop");
        Process process = new ProcessBuilder(run.command("demoapp.Loop", stop.getPath())).directory(run.dir)
                .redirectOutput(new File(run.dir, "out.txt")).redirectErrorStream(true).start();
        try {
            // the report is written once no class has been woven for a minute
            File report = new File(run.logs, "WeaveTimeMetrics.csv");
            // Polls once a second for up to 100 s, because the report only appears after a minute
            // without weaving.
            for (int i = 0; i < 100 && !report.exists(); i++) {
                Thread.sleep(1000);
            }
            assertTrue(report.exists());
            String csv = new String(Files.readAllBytes(report.toPath()), "UTF-8");
            // Only Loop matches the pointcut, so the report counts exactly one woven class.
            assertTrue(csv, csv.contains("# total weaved classes: 1"));
            assertTrue(csv, csv.contains("demoapp.Loop.class"));
        } finally {
            stop.createNewFile();
            process.waitFor(30, TimeUnit.SECONDS);
        }

        assertTrue(new File(run.logs, "dump/before/demoapp.Loop.class").isFile());
        // ISO-8859-1 maps each byte to one char, so a text search works on the binary class file;
        // the woven bytes must refer to the support class.
        String after = new String(Files.readAllBytes(new File(run.logs, "dump/after/demoapp.Loop.class").toPath()), "ISO-8859-1");
        assertTrue(after.contains("oracle/apmaas/agent/instrumentation/APMInstrumentationSupport"));
        String startup = run.log("AgentStartup.log");
        assertTrue(startup, startup.contains("Preprocessing demoapp/Loop Thread:main"));
        assertTrue(startup, startup.contains("APMInstrumentationSupport preProcess called for: calleeClass=demoapp.Loop ,calleeMethod=tick"));
        // The int argument of tick reaches preProcess boxed as an Integer.
        assertTrue(startup, startup.contains("preProcess - arg 0 type: java.lang.Integer"));
    }
}
