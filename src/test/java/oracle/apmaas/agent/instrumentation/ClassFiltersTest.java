/*
 * Checks AspectFilterParser, which reads the filter file named by the AP_NANO_CLASS_FILTERS system
 * property, given as a path or a URL, and answers isAllowed for class names in slash or dot form.
 * The first test runs the whole agent with a filter file; the others build a parser in this JVM. A
 * parser reads its file while it is constructed, so the property must be set before new
 * AspectFilterParser(). The tests change JVM-wide properties, so restore clears the filter
 * property and points the agent home back at AgentRun.INSTALL_TREE after each test.
 */
package oracle.apmaas.agent.instrumentation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

/** The class filters that decide which classes reach the weaver. */
public class ClassFiltersTest {

    @After
    public void restore() {
        System.clearProperty(AspectFilterParser.AP_NANO_CLASS_FILTERS);
        System.setProperty("oracle.apmaas.agent.home", AgentRun.INSTALL_TREE.getPath());
    }

    @Test
    public void filteredClassesAreNotWoven() throws Exception {
        AgentRun run = new AgentRun();
        // EXCLUDE demoapp. followed by INCLUDE demoapp.Shop$: Shop$Base matches the longer include
        // and is woven, while Shop is excluded, so its order is not woven although a pointcut
        // names it.
        String out = run.property("oracle.apmaas.agent.pointcuts", run.file("pointcuts.properties",
                        "demoactions.RecordingAction=execution( * demoapp.Shop order(...) ) OR execution( * demoapp.Shop$Base price(...) )"))
                .property(AspectFilterParser.AP_NANO_CLASS_FILTERS, run.file("my.filters", "EXCLUDE", "demoapp.", "INCLUDE", "demoapp.Shop$"))
                .run();
        assertTrue(out, out.contains("pre demoapp.Shop$Base.price"));
        assertFalse(out, out.contains("pre demoapp.Shop.order"));
        // The filter source is reported as a file: URL under the run directory.
        assertTrue(run.log("AgentStartup.log").contains("Using Aspect.Filters from file:" + run.dir));
    }

    /**
     * Joins the lines with \n into a new temp file, points the property at it, and builds the
     * parser, which reads the file at once.
     */
    private static AspectFilterParser parser(String... lines) throws IOException {
        File file = File.createTempFile("aspect", ".filters");
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.UTF_8));
        System.setProperty(AspectFilterParser.AP_NANO_CLASS_FILTERS, file.getPath());
        return new AspectFilterParser();
    }

    @Test
    public void includeOverridesExcludeAndEofEndsTheFile() throws Exception {
        // The first entry comes before any section heading and is ignored, and "#" lines are
        // comments. INCLUDE com.a.b. overrides EXCLUDE com.a. for the deeper package, and EOF ends
        // reading, so the later EXCLUDE com.c. never applies.
        AspectFilterParser filter = parser("com.lost.before.any.section", "# comment", "EXCLUDE", "com.a.", "INCLUDE", "com.a.b.", "EOF",
                "EXCLUDE", "com.c.");
        assertFalse(filter.isAllowed("com/a/X"));
        assertTrue(filter.isAllowed("com/a/b/X"));
        // The dotted form of a class name is accepted as well as the slash form.
        assertTrue(filter.isAllowed("com.a.b.X"));
        assertTrue(filter.isAllowed("com/c/X"));
        assertTrue(filter.isAllowed("com/lost/before/any/section/X"));
    }

    @Test
    public void includeOnlyAllowsOnlyItsEntriesAndTheMustIncludes() throws Exception {
        // Under INCLUDE_ONLY, only the listed prefixes pass, and the later EXCLUDE of com.a.b.
        // does not remove com/a/b/X. A com/ibm/mq class passes without being listed, as one of the
        // must-include classes.
        AspectFilterParser filter = parser("INCLUDE_ONLY", "com.a.", "EXCLUDE", "com.a.b.");
        assertTrue(filter.isAllowed("com/a/b/X"));
        assertFalse(filter.isAllowed("com/z/X"));
        assertTrue(filter.isAllowed("com/ibm/mq/MQException"));
    }

    @Test
    public void filtersAreReadFromAUrlAndCustomFiltersFromTheConfigDirectory() throws Exception {
        // A temporary agent home is built with config/CustomAspect.filters, and the main filters
        // are given as a file: URI; filterUrl keeps its external form, and the excludes of both
        // files apply.
        File home = Files.createTempDirectory("home").toFile();
        File config = new File(home, "config");
        config.mkdirs();
        Files.write(new File(config, "CustomAspect.filters").toPath(), "EXCLUDE\ncom.custom.\n".getBytes(StandardCharsets.UTF_8));
        File filters = new File(home, "url.filters");
        Files.write(filters.toPath(), "EXCLUDE\ncom.url.\n".getBytes(StandardCharsets.UTF_8));
        System.setProperty("oracle.apmaas.agent.home", home.getPath());
        System.setProperty(AspectFilterParser.AP_NANO_CLASS_FILTERS, filters.toURI().toString());

        AspectFilterParser filter = new AspectFilterParser();
        assertEquals(filters.toURI().toURL().toExternalForm(), filter.filterUrl);
        assertFalse(filter.isAllowed("com/url/X"));
        assertFalse(filter.isAllowed("com/custom/X"));
        assertTrue(filter.isAllowed("com/other/X"));
    }

    @Test
    public void missingFiltersFailTheParser() {
        // A path to a file that does not exist must make the constructor throw IOException;
        // returning normally fails the test.
        System.setProperty(AspectFilterParser.AP_NANO_CLASS_FILTERS, "/no/such/Aspect.filters");
        try {
            new AspectFilterParser();
            fail("a parser without filters");
        } catch (IOException expected) {
        }
    }
}
