/*
 * Checks how custom pointcuts go from a properties file, named by a system property, to pointcut
 * settings, monitors and the records of the default custom action. One case runs the agent over
 * the demo app through AgentRun and reads its logs and standard output. The other cases build
 * PointcutConfig objects from attribute maps, or read files through CustomPointcutConfiguration.
 * The cases share the system properties, which restore resets after each one, and the monitor case
 * also uses the shared CUSTOM configuration.
 */
package oracle.apmaas.agent.instrumentation.custom;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.APMInstrumentationSupport;
import oracle.apmaas.agent.instrumentation.AgentRun;
import oracle.apmaas.agent.instrumentation.custom.CustomPointcutConfiguration.PointcutConfig;
import oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.DiagnosticMonitor;

/** Custom pointcuts, from the file to the default custom action's records. */
public class CustomPointcutsTest {

    private static final String CUSTOM_POINTCUTS = "oracle.apmaas.agent.custom.pointcuts";
    /**
     * Captured when the class loads, so that restore can put back the agent home that one case
     * points elsewhere.
     */
    private static final String HOME = System.getProperty("oracle.apmaas.agent.home");

    /**
     * Clears every property a case may set, so each case starts from the defaults whatever ran
     * before it.
     */
    @After
    public void restore() {
        System.clearProperty(CUSTOM_POINTCUTS);
        System.clearProperty(CUSTOM_POINTCUTS + ".ignore.default.exclude.pattern");
        System.setProperty("oracle.apmaas.agent.home", HOME);
        System.clearProperty("oracle.apmaas.agent.configDir");
    }

    @Test
    public void customPointcutsRecordTheSelectedCalls() throws Exception {
        AgentRun run = new AgentRun();
        // The file holds two valid pointcuts, one with subclass matching that excludes its own
        // base class. It also holds a pointcut with a class but no method, and an entry keyed by
        // an action class that carries a raw expression.
        String out = run.property(CUSTOM_POINTCUTS, run.file("custom-pointcuts.properties",
                "pointcut-order.class=demoapp.Shop",
                "pointcut-order.method=order",
                "pointcut-price.class=demoapp.Shop$Base",
                "pointcut-price.method=price",
                "pointcut-price.allowSubclass=true",
                "pointcut-price.exclude=demoapp.Shop$Base",
                "pointcut-broken.class=demoapp.Shop",
                "demoactions.RecordingAction=execution( * demoapp.Shop total(...) )")).run();
        String operations = run.log("AgentOperations.log");

        // A matched call is logged as an INBOUND CUSTOM operation under its class and method, and
        // a call that throws is also logged with fault=true and the exception.
        assertTrue(operations, operations.contains("INBOUND genre=CUSTOM operation=demoapp.Shop.order duration="));
        assertTrue(operations, operations.contains("fault=true error=java.lang.IllegalArgumentException: negative count"));
        // allowSubclass lets the subclass Special's price match, while the exclude pattern keeps
        // the base class's own price out.
        assertTrue(operations, operations.contains("operation=demoapp.Shop$Special.price"));
        assertFalse(operations, operations.contains("operation=demoapp.Shop$Base.price"));
        // The entry keyed by the action class runs RecordingAction on total, and that action
        // prints its pre line to standard output.
        assertTrue(out, out.contains("pre demoapp.Shop.total"));
        // The pointcut without a method is logged as skipped, and the other pointcuts still work.
        assertTrue(run.log("AgentErrors.log").contains("Invalid pointcut skipped [name=pointcut-broken]"));
    }

    /**
     * Pairs the arguments as key, value, key, value: ("class","A","method","m") gives {class=A,
     * method=m}. An odd count fails at i + 1.
     */
    private static PointcutConfig attributes(String... keysAndValues) {
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            attributes.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        // PointcutConfig is an inner class, so it is made through the shared CUSTOM instance,
        // always under the name pointcut-test.
        return CustomPointcutConfiguration.CUSTOM.new PointcutConfig("pointcut-test", attributes);
    }

    @Test
    public void expressionIsBuiltFromTheAttributes() {
        PointcutConfig config = attributes("class", "com.A", "method", "run", "paramsTypes", "int,java.lang.String",
                "allowSubclass", "true", "include", "com.*", "exclude", " com.B , com.C");
        // allowSubclass puts '+' before the class, and paramsTypes fills the parentheses of the
        // expression.
        assertEquals("execution( * +com.A run(int,java.lang.String) )", config.pointcutExp);
        // With no advice attribute the advice is 3, the same value an unknown advice word gives
        // below.
        assertEquals(3, config.advice);
        assertEquals(PointcutConfig.DEFAULT_CUSTOM_ACTION_CLASS, config.actionClassName);
        assertArrayEquals(new String[] {"com.*"}, config.inclusionPatterns);
        // exclude is split at commas and each part trimmed; sets are compared because the order is
        // not fixed.
        assertEquals(new HashSet<String>(Arrays.asList("com.B", "com.C")), new HashSet<String>(Arrays.asList(config.exclusionPatterns)));
        assertEquals("execution( * * *(...) )", attributes("expression", "execution( * * *(...) )").pointcutExp);
    }

    @Test
    public void adviceComesFromTheAdviceAttributeOrTheExpressionPrefix() {
        // BEFORE gives 1 and after gives 2, so case does not matter, and any other word falls back
        // to 3.
        assertEquals(1, attributes("class", "A", "method", "m", "advice", "BEFORE").advice);
        assertEquals(2, attributes("class", "A", "method", "m", "advice", "after").advice);
        assertEquals(3, attributes("class", "A", "method", "m", "advice", "sometimes").advice);
        // The "after:" prefix sets the advice to 2 and is stripped from the expression, and
        // actionClass replaces the default action.
        PointcutConfig config = attributes("expression", "after:execution( * A m(...) )", "actionClass", "com.MyAction");
        assertEquals(2, config.advice);
        assertEquals("execution( * A m(...) )", config.pointcutExp);
        assertEquals("com.MyAction", config.actionClassName);
    }

    @Test
    public void pointcutWithoutClassOrMethodIsRefused() {
        // A class without a method makes the constructor throw IllegalArgumentException.
        try {
            attributes("class", "com.A");
            fail("a pointcut without method");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void patternsAreMergedWithTheBase() {
        String[] base = {"a.*"};
        // With nothing to add, the very same base array comes back, not a copy.
        assertTrue(base == WldfPatternHelper.buildPattern(base, ""));
        // Extra patterns are split at commas, trimmed and blanks dropped, and duplicates of the
        // base are merged: {a.*} with " b.* , a.*," gives {a.*, b.*}.
        assertEquals(new HashSet<String>(Arrays.asList("a.*", "b.*")),
                new HashSet<String>(Arrays.asList(WldfPatternHelper.buildPattern(base, " b.* , a.*,"))));
    }

    @Test
    public void fileIsReadWithGlobalPatternsAndRefusesBadKeys() throws Exception {
        AgentRun files = new AgentRun();
        // The file holds a global exclude, a valid pointcut with an extra label attribute, and
        // pointcut-b, whose method key has an extra segment. It also holds an ignorePointcuts
        // entry and an entry keyed by an action class.
        System.setProperty(CUSTOM_POINTCUTS, files.file("c.properties",
                "exclude=com.x.*",
                "pointcut-a.class=com.A",
                "pointcut-a.method=run",
                "pointcut-a.label=shop",
                "pointcut-b.class=com.B",
                "pointcut-b.x.method=run",
                "ignorePointcuts-com.ignored=java/lang/Object.class",
                "com.ignored.Action=execution( * com.A run(...) )"));
        CustomPointcutConfiguration config = new CustomPointcutConfiguration(CustomPointcutConfiguration.TYPE.CUSTOM);
        // Only one result comes back from several candidate entries.
        assertEquals(1, config.readPointcutProperties().length);
        // The global exclude holds the file's pattern plus the agent's own package pattern.
        assertTrue(Arrays.asList(config.globalExclude).containsAll(Arrays.asList("com.x.*", "oracle.apmaas.agent.*")));
        // Attributes the code does not use, such as label, are still kept for the pointcut.
        assertEquals("shop", config.getPointcutAttributes("pointcut-a").get("label"));
        // The malformed method key leaves pointcut-b with no method, so it gets no config.
        assertNull(config.getPointcutConfig("pointcut-b"));

        // Rereading with this flag set drops the agent's default pattern, so each read computes
        // globalExclude again.
        System.setProperty(CUSTOM_POINTCUTS + ".ignore.default.exclude.pattern", "true");
        config.readPointcutProperties();
        assertArrayEquals(new String[] {"com.x.*"}, config.globalExclude);
    }

    @Test
    public void unreadableNamedFileGivesNoMonitors() {
        System.setProperty(CUSTOM_POINTCUTS, "/no/such/custom-pointcuts.properties");
        // A named file that cannot be read gives null, not an empty array.
        assertNull(new CustomPointcutConfiguration(CustomPointcutConfiguration.TYPE.CUSTOM).readPointcutProperties());
    }

    @Test
    public void defaultFileIsReadFromTheConfigDirWhenTheRootConfigIsAPlainFile() throws Exception {
        AgentRun files = new AgentRun();
        // home/config is a plain file, so the default file is looked up in configDir instead.
        files.file("home/config", "not a directory");
        files.file("conf/custom-pointcuts.properties", "pointcut-m.class=com.A", "pointcut-m.method=run");
        System.setProperty("oracle.apmaas.agent.home", new File(files.dir, "home").getPath());
        System.setProperty("oracle.apmaas.agent.configDir", new File(files.dir, "conf").getPath());
        assertEquals(1, new CustomPointcutConfiguration(CustomPointcutConfiguration.TYPE.CUSTOM).readPointcutProperties().length);
    }

    @Test
    public void monitorOfAPointcutRunsItsActionClass() throws Exception {
        AgentRun files = new AgentRun();
        System.setProperty(CUSTOM_POINTCUTS, files.file("c.properties", "pointcut-m.class=com.A", "pointcut-m.method=run",
                "pointcut-m.actionClass=com.MyAction"));
        // This read on the shared instance must come before getMonitor, which finds the monitor by
        // pointcut name.
        CustomPointcutConfiguration.CUSTOM.readPointcutProperties();
        DiagnosticMonitor monitor = APMInstrumentationSupport.getMonitor(Object.class, "pointcut-m");
        assertEquals("com.MyAction", monitor.getType());
        // getAttribute is not on the DiagnosticMonitor interface, so it is called through
        // reflection. setAccessible lets the call through when the monitor's class is not public.
        java.lang.reflect.Method getAttribute = monitor.getClass().getMethod("getAttribute", String.class);
        getAttribute.setAccessible(true);
        assertEquals("run", getAttribute.invoke(monitor, "method"));
    }
}
