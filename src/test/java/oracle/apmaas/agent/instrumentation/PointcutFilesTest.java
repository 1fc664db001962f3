/*
 * Builds a single agent run in @BeforeClass with two pointcut files: apm-wldf.properties in the
 * agent's own config directory and the file named by oracle.apmaas.agent.pointcuts. Each test only
 * reads the shared output and logs. Between them, the two files cover a before advice, keys merged
 * with OR, a key refused for having another advice, an exclude line, ignored actions and a
 * malformed pointcut. The last test uses a run of its own with the config file deleted, so the
 * pointcuts come from the application's META-INF.
 */
package oracle.apmaas.agent.instrumentation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.BeforeClass;
import org.junit.Test;

/** The production pointcuts file and the one named by oracle.apmaas.agent.pointcuts, read together. */
public class PointcutFilesTest {

    /**
     * Set once in runWithBothFiles and shared by every test, so no test may change them.
     */
    private static AgentRun run;
    private static String out;

    @BeforeClass
    public static void runWithBothFiles() throws Exception {
        run = new AgentRun();
        File config = new File(run.ownHome(), "config");
        // Gives CountingAction a before advice on order, RecordingAction a pointcut on
        // Shop$Base.price, an exclude line for Shop$Special, and an ignorePointcuts entry with
        // demoactions.Ignored beside it.
        run.file("apmagent/config/apm-wldf.properties",
                "demoactions.CountingAction=before:execution( * demoapp.Shop order(...) )",
                "demoactions.RecordingAction=execution( * +demoapp.Shop$Base price(...) )",
                "exclude=demoapp.Shop$Special",
                "demoactions.Ignored=execution( * demoapp.Shop checkout(...) )",
                "ignorePointcuts-demoactions.Ign=demoapp/Shop.class");
        // Confirms that the path written under apmagent/config is the agent home's own config
        // directory.
        assertTrue(new File(config, "apm-wldf.properties").isFile());
        // CountingAction appears again with an after advice and is refused; RecordingAction's
        // total pointcut is merged with the price one; FailingAction's expression is left
        // unclosed.
        out = run.property("oracle.apmaas.agent.pointcuts", run.file("pointcuts.properties",
                "demoactions.CountingAction=after:execution( * demoapp.Shop checkout(...) )",
                "demoactions.RecordingAction=execution( * demoapp.Shop total(...) )",
                "demoactions.FailingAction=execution( * demoapp.Shop broken")).run();
    }

    @Test
    public void beforeAdviceRunsTheStatelessActionOnEntry() {
        // A before advice runs on entry, so the action sees neither a return value nor a
        // throwable.
        assertTrue(out, out.contains("process demoapp.Shop.order ret=null th=null"));
    }

    @Test
    public void sameKeyInTwoFilesIsMergedWithOr() {
        assertTrue(out, out.contains("pre demoapp.Shop$Base.price"));
        assertTrue(out, out.contains("pre demoapp.Shop.total"));
    }

    @Test
    public void sameKeyWithAnotherAdviceIsRefused() throws Exception {
        assertFalse(out, out.contains("process demoapp.Shop.checkout"));
        assertTrue(run.log("AgentStartup.log").contains("Attempting to merge pointcut expressions with different advices"));
    }

    @Test
    public void excludeLeavesTheClassesOfItsFileAlone() {
        assertFalse(out, out.contains("pre demoapp.Shop$Special.price"));
    }

    @Test
    public void ignoredActionsAreNotWoven() throws Exception {
        assertFalse(out, out.contains("pre demoapp.Shop.checkout"));
        assertFalse(run.log("AgentWldf.log").contains("demoactions.Ignored"));
    }

    @Test
    public void malformedPointcutIsDroppedAlone() throws Exception {
        assertTrue(run.log("AgentErrors.log").contains("and the action was: demoactions.FailingAction"));
        // The application still prints its result, so only the malformed pointcut is dropped and
        // the rest are kept.
        assertTrue(out, out.contains("result apple x2"));
    }

    @Test
    public void pointcutsComeFromTheJarsWhenTheConfigHasNone() throws Exception {
        AgentRun jars = new AgentRun();
        // With the config file deleted, the only pointcuts come from the file placed under
        // app/META-INF.
        assertTrue(new File(jars.ownHome(), "config/apm-wldf.properties").delete());
        jars.file("app/META-INF/apm-wldf.properties", "demoactions.RecordingAction=execution( * demoapp.Shop total(...) )");
        String result = jars.run();
        assertTrue(result, result.contains("pre demoapp.Shop.total this=none args=[3, 4]"));
    }
}
