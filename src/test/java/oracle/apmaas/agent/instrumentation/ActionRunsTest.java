/*
 * Runs demoapp.Shop once in an agent JVM with four pointcuts and checks the printed output and log
 * files for each case. Further tests start their own runs with extra properties. One test drives
 * an action directly inside this JVM to check that the application loader can be collected.
 */
package oracle.apmaas.agent.instrumentation;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;

import demoapp.Shop;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.LocalHolder;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.MonitorLocalHolder;

/** How the support class runs the actions of the woven methods. */
public class ActionRunsTest {

    /**
     * Each entry maps an action name, or excludeFlowWithin, to a pointcut: checkout and pack
     * become excluded flows, RecordingAction wraps order, CountingAction runs after total, and
     * FailingAction wraps Base.price.
     */
    private static final String[] POINTCUTS = {
        "excludeFlowWithin=execution( * demoapp.Shop checkout(...) ) OR execution( * demoapp.Shop pack(...) )",
        "demoactions.RecordingAction=execution( * demoapp.Shop order(...) )",
        "demoactions.CountingAction=after:execution( * demoapp.Shop total(...) )",
        "demoactions.FailingAction=execution( * demoapp.Shop$Base price(...) )"};

    /**
     * Shared by the tests of this class: the process runs once in runTheShop, and the tests all
     * read its output and logs.
     */
    private static AgentRun run;
    private static String out;

    @BeforeClass
    public static void runTheShop() throws Exception {
        run = new AgentRun();
        out = run.property("oracle.apmaas.agent.pointcuts", run.file("pointcuts.properties", POINTCUTS)).run();
    }

    @Test
    public void actionsAreLoadedFromTheActionsDirectory() throws Exception {
        assertTrue(out, out.contains("pre demoapp.Shop.order this=demoapp.Shop args=[apple, 2]"));
        // The expected directory is the one AgentRun passes through oracle.apmaas.agent.actions.
        assertTrue(run.log("AgentStartup.log").contains("WLDF custom actions located at " + run.dir + "/actions"));
    }

    @Test
    public void afterAdviceRunsTheStatelessActionWithTheReturnValue() {
        // total(3, 4L) returns 12 and throws nothing, so the line shows ret=12 and th=null.
        assertTrue(out, out.contains("process demoapp.Shop.total ret=12 th=null"));
    }

    @Test
    public void noActionRunsWithinAnExcludedFlow() {
        assertTrue(out, out.contains("result basket x1"));
        // The result of checkout shows the method ran, while no pre line appears for its nested
        // order call.
        assertFalse(out, out.contains("args=[basket, 1]"));
    }

    @Test
    public void threadMadeWithinAnExcludedFlowRunsActions() {
        // order runs on the courier thread after pack has returned, so the exclusion of pack does
        // not cover it.
        assertTrue(out, out.contains("pre demoapp.Shop.order this=demoapp.Shop args=[parcel, 1]"));
    }

    @Test
    public void actionLoaderLetsTheApplicationLoaderBeCollected() throws Throwable {
        // The loader is made and used only inside runActionFor, so once that method returns, this
        // test holds the loader only through the weak reference.
        WeakReference<ClassLoader> application = runActionFor(new URLClassLoader(new URL[0]));
        // Up to 50 collections, 20 ms apart, give the collector about one second.
        for (int i = 0; i < 50 && application.get() != null; i++) {
            System.gc();
            Thread.sleep(20);
        }
        assertNull(application.get());
    }

    private static WeakReference<ClassLoader> runActionFor(ClassLoader loader) throws Throwable {
        LocalHolder holder = new LocalHolder();
        holder.jp = APMInstrumentationSupport.createJoinPoint(loader, "Shop.java", "demoapp/Shop", "order",
                "(Ljava/lang/String;I)Ljava/lang/String;", 1, "", "", "", null, false);
        // One monitor slot, holding the RecordingAction monitor for this loader.
        holder.monitorHolder = new MonitorLocalHolder[] {new MonitorLocalHolder()};
        holder.monitorHolder[0].monitor = APMInstrumentationSupport.getMonitor(loader, "demoapp.Shop", "demoactions.RecordingAction");
        // The receiver comes first, then the two arguments of order("apple", 2).
        holder.args = new Object[] {new Shop(), "apple", 2};
        WovenCall.around(holder, "apple x2", null);
        return new WeakReference<ClassLoader>(loader);
    }

    @Test
    public void failingActionIsLoggedCountedAndNeverReachesTheApplication() throws Exception {
        // The Base and Special prices still print, so the exception from FailingAction stayed out
        // of the application, and both printed counters read 1.
        assertTrue(out, out.contains("result 10 15"));
        assertTrue(out, out.contains("failures observation=1 application=1"));
        assertTrue(run.log("AgentErrors.log").contains("Action [demoactions.FailingAction] failed for monitor [demoactions.FailingAction]"));
    }

    @Test
    public void unitTestModeLetsActionFailuresThrough() throws Exception {
        AgentRun unitTest = new AgentRun();
        String failed = unitTest.property("oracle.apmaas.agent.pointcuts", unitTest.file("pointcuts.properties", POINTCUTS))
                .property("oracle.apmaas.agent.unitTest", "true").run();
        // In unit-test mode the action's exception shows in the output, and the run ends before
        // the price line.
        assertTrue(failed, failed.contains("java.lang.IllegalStateException: action failure"));
        assertFalse(failed, failed.contains("result 10 15"));
    }

    @Test
    public void threadClassLoaderLoadsTheActionsWhenAsked() throws Exception {
        AgentRun threadLoader = new AgentRun();
        // The actions directory and the runtime jar go on the application class path, so the
        // thread's context loader can load the actions.
        String result = threadLoader.property("oracle.apmaas.agent.pointcuts", threadLoader.file("pointcuts.properties", POINTCUTS))
                .property("oracle.apmaas.agent.classloader.useThreadCL", "true")
                .property("oracle.apmaas.agent.wldf.dumpInfo", "true")
                .classPath(new java.io.File(threadLoader.dir, "actions").getPath())
                .classPath(new java.io.File(AgentRun.INSTALL_TREE, "lib/agent/ApmAgentRuntime.jar").getPath()).run();
        assertTrue(result, result.contains("pre demoapp.Shop.order this=demoapp.Shop args=[apple, 2]"));
        // The startup log names the application loader that was used.
        assertTrue(threadLoader.log("AgentStartup.log").contains("using (just created) WLDF loader jdk.internal.loader.ClassLoaders$AppClassLoader"));
        assertTrue(run.log("AgentStartup.log").contains("WLDF actions located at"));
    }

    @Test
    public void missingActionClassIsReportedAndTheMethodStillRuns() throws Exception {
        AgentRun missing = new AgentRun();
        String result = missing.property("oracle.apmaas.agent.pointcuts", missing.file("pointcuts.properties",
                "demoactions.NoSuchAction=execution( * demoapp.Shop total(...) )")).run();
        // total still returns 12 although its action class cannot be loaded.
        assertTrue(result, result.contains("result 12"));
        assertTrue(missing.log("AgentErrors.log").contains("Failed to initialize action for monitor [demoactions.NoSuchAction]"));
    }
}
