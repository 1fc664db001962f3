/*
 * Tests GlobalDefinitions' property lookup and DirectoryLocation's paths. Lookup goes in this
 * order: the simulator context if one is set, then a registered provider, then system properties,
 * then AgentStartup.properties, where @NAME@ placeholders resolve against the environment. The
 * typed getters fall back to the default on bad input, and DynamicPropertyInt only picks up a
 * change when it is signalled. The tests change JVM-wide state: system properties, the provider,
 * the simulator context and the cached startup file. restore puts all of these back after each
 * test so the tests stay independent.
 */
package oracle.apmaas.agent.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.definition.DynamicPropertyInt;
import oracle.apmaas.agent.instrumentation.definition.IPropertyProvider;
import oracle.apmaas.agent.instrumentation.simulator.IJVMContext;
import oracle.apmaas.agent.instrumentation.util.OSContainerUtil;

/** The property chain and the agent's directories. */
public class PropertiesAndLocationsTest {

    private static final String NAME = "oracle.apmaas.agent.test.value";
    /**
     * Captured at class load, so restore can bring back the logDir the test JVM started with after
     * a test has cleared it.
     */
    private static final String LOG_DIR = System.getProperty("oracle.apmaas.agent.logDir");

    @After
    public void restore() throws Exception {
        System.clearProperty(NAME);
        System.clearProperty("oracle.apmaas.agent.configDir");
        System.setProperty("oracle.apmaas.agent.logDir", LOG_DIR);
        GlobalDefinitions.registerPropertyProvider(null);
        GlobalDefinitions.removeSimulatorContext();
        // A null argument only clears the cache, so the next read takes the file from whichever
        // configDir is then set.
        startupProperties(null);
    }

    /** Drops the cached AgentStartup.properties, so the next read takes the file anew. */
    private static void startupProperties(String... lines) throws Exception {
        // With lines, they are written to AgentStartup.properties in a new temp directory, and
        // configDir is pointed there.
        if (lines != null) {
            File config = Files.createTempDirectory("config").toFile();
            Files.write(new File(config, "AgentStartup.properties").toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
            System.setProperty("oracle.apmaas.agent.configDir", config.getPath());
        }
        // The cache is a private static field, so reflection is the only way to null it and force
        // the file to be read again.
        Field cache = GlobalDefinitions.class.getDeclaredField("propertiesFromFile");
        cache.setAccessible(true);
        cache.set(null, null);
    }

    /**
     * Answers only for NAME, gives null for every other key, and never has a setting object.
     */
    private static IPropertyProvider provider(final String value) {
        return new IPropertyProvider() {
            public String getProperty(String key) {
                return NAME.equals(key) ? value : null;
            }

            public Object getPropertySetting(String key) {
                return null;
            }
        };
    }

    @Test
    public void propertiesAreTakenFromSystemThenFileThenEnvironmentAndTheProviderWins() throws Exception {
        // " from file " comes back trimmed as "from file", @PATH@ is replaced by the environment's
        // PATH, and a placeholder with no such variable gives null.
        startupProperties(NAME + "= from file ", "PATH=@PATH@", "oracle.apmaas.agent.test.placeholder=@NO_SUCH_VARIABLE@");
        assertEquals("from file", GlobalDefinitions.getProperty(NAME));
        assertEquals(System.getenv("PATH"), GlobalDefinitions.getProperty("PATH"));
        assertNull(GlobalDefinitions.getProperty("oracle.apmaas.agent.test.placeholder"));
        assertEquals(new File(System.getProperty("oracle.apmaas.agent.configDir"), "AgentStartup.properties").getPath(),
                GlobalDefinitions.getPathToStartupPropertyFile());

        // A system property overrides the file, and a registered provider overrides both.
        System.setProperty(NAME, "from system");
        assertEquals("from system", GlobalDefinitions.getProperty(NAME));
        GlobalDefinitions.registerPropertyProvider(provider("from provider"));
        assertEquals("from provider", GlobalDefinitions.getProperty(NAME));
    }

    @Test
    public void simulatorContextComesFirstAndKeepsItsOwnProvider() {
        final Map<String, Object> values = new HashMap<String, Object>();
        // A map stands in for the simulator context; references get a "ref:" prefix so they never
        // collide with string values of the same name.
        GlobalDefinitions.setSimulatorJVMContext(new IJVMContext() {
            public void setPropertyValue(String name, String value) {
                values.put(name, value);
            }

            public String getPropertyValue(String name) {
                return (String) values.get(name);
            }

            public void setPropertyReference(String name, Object value) {
                values.put("ref:" + name, value);
            }

            public Object getPropertyReference(String name) {
                return values.get("ref:" + name);
            }
        });
        System.setProperty(NAME, "from system");
        values.put(NAME, "from context");
        // The context's value beats the system property, and a provider registered while the
        // context is set wins over the context map. That provider goes away with
        // removeSimulatorContext, so the system value comes back.
        assertEquals("from context", GlobalDefinitions.getProperty(NAME));
        GlobalDefinitions.registerPropertyProvider(provider("from context provider"));
        assertEquals("from context provider", GlobalDefinitions.getProperty(NAME));
        GlobalDefinitions.removeSimulatorContext();
        assertEquals("from system", GlobalDefinitions.getProperty(NAME));
    }

    @Test
    public void typedGettersFallBackOnBadValues() {
        // " 7 " is trimmed to 7; "seven" is not a number, so the defaults 5 and 2.5 come back;
        // 40000 is above Short.MAX_VALUE (32767), so the default 3 comes back.
        System.setProperty(NAME, " 7 ");
        assertEquals(7, GlobalDefinitions.getInt(NAME, 5));
        assertEquals(7L, GlobalDefinitions.getLong(NAME, 5L));
        System.setProperty(NAME, "seven");
        assertEquals(5, GlobalDefinitions.getInt(NAME, 5));
        assertEquals(2.5, GlobalDefinitions.getDouble(NAME, 2.5), 0);
        System.setProperty(NAME, "40000");
        assertEquals((short) 3, GlobalDefinitions.getShort(NAME, (short) 3));
        // "yes" does not count as true and gives false rather than the default; only a missing
        // property gives the default.
        System.setProperty(NAME, "yes");
        assertFalse(GlobalDefinitions.getBoolean(NAME, true));
        System.clearProperty(NAME);
        assertTrue(GlobalDefinitions.getBoolean(NAME, true));
    }

    @Test
    public void dynamicPropertiesFollowSignalledChanges() {
        System.setProperty(NAME, "1");
        // The value is read at construction (1), does not follow the change to 2 until the change
        // is signalled, and becomes 0, not the default 9, once the property is cleared and the
        // change signalled.
        DynamicPropertyInt property = new DynamicPropertyInt(NAME, 9);
        assertEquals(1, property.value);
        System.setProperty(NAME, "2");
        assertEquals(1, property.value);
        GlobalDefinitions.signalPropertyValueChange(NAME);
        assertEquals(2, property.value);
        System.clearProperty(NAME);
        GlobalDefinitions.signalPropertyValueChange(NAME);
        assertEquals(0, property.value);
    }

    @Test
    public void directoriesAreFoundUnderTheAgentHome() throws Exception {
        File home = new File(System.getProperty("oracle.apmaas.agent.home"));
        // The lib and config directories sit under the agent home, and the logDir property decides
        // the log directory while it is set.
        assertEquals(home.getPath(), DirectoryLocation.getAgentInstallDirectory(null));
        assertEquals(new File(home, "lib").getPath(), DirectoryLocation.getAgentLibDirectory(null));
        assertEquals(new File(home, "config").getPath(), DirectoryLocation.getAgentRootConfigDirectory(null));
        assertEquals(LOG_DIR, DirectoryLocation.getAgentLogDirectory());

        // Without logDir, logs go to home/logs, plus a subdirectory named by the container's short
        // id when one is found, and the directory is created.
        System.clearProperty("oracle.apmaas.agent.logDir");
        String logs = new File(home, "logs").getPath();
        String container = OSContainerUtil.getOSContainerShortId();
        assertEquals(container == null ? logs : new File(logs, container).getPath(), DirectoryLocation.getAgentLogDirectory());
        assertTrue(new File(DirectoryLocation.getAgentLogDirectory()).isDirectory());
        // Without a home, the fallback is apmagent relative to the working directory.
        assertEquals("." + File.separator + "apmagent", DirectoryLocation.determineAgentHomeFallbackApproach(null));
    }
}
