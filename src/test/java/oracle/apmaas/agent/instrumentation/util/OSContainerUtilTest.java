/*
 * Checks that container ids are read from the two docker cgroup line forms, and that repeated
 * container lookups leave no file descriptors open.
 */
package oracle.apmaas.agent.instrumentation.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;

/** The container id read from a cgroup line. */
public class OSContainerUtilTest {

    @Test
    public void containerIdIsReadFromADockerCgroupLine() {
        String id = "4f1c2a7b9d3e8f60a1b2c3d4e5f60718293a4b5c6d7e8f9011223344556677aa";
        assertEquals(id, OSContainerUtil.extractContainerId(OSContainerUtil.getMatcherIfFound("12:memory:/docker/" + id)));
        assertEquals(id, OSContainerUtil.extractContainerId(
                OSContainerUtil.getMatcherIfFound("4:pids:/system.slice/docker-" + id + ".scope")));
        assertNull(OSContainerUtil.getMatcherIfFound("12:memory:/user.slice"));
        // An id too short for the pattern gives no match.
        assertNull(OSContainerUtil.getMatcherIfFound("12:memory:/docker/abc"));
    }

    @Test
    public void containerLookupLeavesNoFileOpen() {
        int open = new File("/proc/self/fd").list().length;
        for (int i = 0; i < 50; i++) {
            OSContainerUtil.getOSContainerType();
        }
        // Fifty lookups may add fewer than ten descriptors, which leaves slack for files the JVM
        // opens meanwhile.
        assertTrue(new File("/proc/self/fd").list().length < open + 10);
    }
}
