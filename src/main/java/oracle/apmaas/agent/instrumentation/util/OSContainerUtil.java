package oracle.apmaas.agent.instrumentation.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Detects and caches the container type and id that the process runs in, or accepts values set
 * explicitly.
 */
public class OSContainerUtil {

    private static String osContainerType = null;

    private static String osContainerId = null;

    private static String osContainerShortId = null;

    // Indicates that result is fully calculated and cached, no need for recalculation
    private static volatile boolean resultIsCached = false;

    /**
     * Matches a /proc/self/cgroup line whose path holds "/docker-" or "/docker/" followed by at
     * least 12 hex digits, optionally ending in ".scope".
     */
    private static final String _CGROUP_MATCHER_PATTERN = "(?m)^\\d+:[\\w,?]+:(?:/[\\w.]+)?(/docker[-/](?<containerId>\\p{XDigit}{12,}))+(?:\\.scope)?$";

    /**
     * Sets OS container type and id to be returned from consequtive calls of
     *  {@link #getOSContainerType()}, {@link #getOSContainerId()} and {@link #getOSContainerShortId()}.
     * The values are cached, so no detection is performed afterwards.
     *
     * @param type - string which represents OS container type or null to
     *  indicate that container is not located.
     * @param id - string which represents OS container id or null to
     *  indicate that container is not located.
     */
    public static void setOSContainerTypeAndId(final String type, final String id) {
        synchronized (OSContainerUtil.class) {
            osContainerType = type;
            osContainerId = id;
            // The short id is the first 12 characters, for example a 64-character id gives its
            // first 12.
            osContainerShortId = id == null ? null : computeShortId(id);
            // Marks the result as final so later getters skip reading the cgroup file, even when
            // null values were set.
            resultIsCached = true;
        }
    }

    /**
     * Tries to locate metadata about OS container. If possible, these data are
     * read directly from corresponding files, however, this method ovetrides
     * results which are read from these files if 
     * {@link #setOSContainerTypeAndId(String, String)} was used before calling
     * it.
     *
     * @return - String which represents type of OS container or null. Since
     * caching is used this method is cheap to call many times.
     */
    public static String getOSContainerType() {
        // Detection runs on first use, so these getters may return null until a matching cgroup
        // line is found.
        detectContainerWithCache();
        return osContainerType;
    }

    /**
     * Tries to locate metadata about OS container. If possible, these data are
     * read directly from corresponding files, however, this method ovetrides
     * results which are read from these files if 
     * {@link #setOSContainerTypeAndId(String, String)} was used before calling
     * it.
     *
     * @return - String which represents id of OS container or null. Since
     * caching is used this method is cheap to call many times.
     */
    public static String getOSContainerId() {
        detectContainerWithCache();
        return osContainerId;
    }

    /**
     * Tries to locate metadata about OS container. If possible, these data are
     * read directly from corresponding files, however, this method ovetrides
     * results which are read from these files if 
     * {@link #setOSContainerTypeAndId(String, String)} was used before calling
     * it.
     *
     * @return - String which represents short id of OS container or null. Since
     * caching is used this method is cheap to call many times.
     */
    public static String getOSContainerShortId() {
        detectContainerWithCache();
        return osContainerShortId;
    }

    private static boolean errorReported = false;

    protected static Matcher getMatcherIfFound(String cgroupLine) {
        try {
            // The pattern is compiled again on each call, once per line read.
            Pattern p = Pattern.compile(_CGROUP_MATCHER_PATTERN);
            Matcher m = p.matcher(cgroupLine);
            if (!m.find()) {
                return null;
            }
            return m;
        } catch (Exception e) {
            // The failure is printed only once per class load to avoid flooding stderr.
            if (!errorReported) {
                System.err.println("Failed to get matcher due to " + e.getMessage());
                errorReported = true;
            }
            return null;
        }
    }

    protected static String extractContainerId(Matcher m) {
        // Returns the last capture group, which is the containerId group in the pattern above.
        return m.group(m.groupCount());
    }

    private static void detectContainerWithCache() {
        // Checked first without the lock for speed, then again under the lock so only one thread
        // reads the file.
        if (resultIsCached) {
            return;
        }
        synchronized (OSContainerUtil.class) {
            if (resultIsCached) {
                return;
            }
            String cgroupFilePath = "/proc/self/cgroup";
            // The file is closed when the read ends; any failure, such as the file not existing
            // outside Linux, is swallowed.
            try (InputStream cgroupIS = new FileInputStream(cgroupFilePath)) {
                InputStreamReader cgroupISR = new InputStreamReader(cgroupIS);
                BufferedReader cgroupBR = new BufferedReader(cgroupISR);
                String cgroupLine;
                Matcher m;
                while ( (cgroupLine = cgroupBR.readLine()) != null) {
                    if (null != (m = getMatcherIfFound(cgroupLine))) {
                        String containerId = extractContainerId(m);
                        osContainerId = containerId;
                        osContainerType = "docker";
                        osContainerShortId = computeShortId(osContainerId);
                        // Caching happens only on a match; with no match every later getter call
                        // reads the file again.
                        resultIsCached = true;
                        break;
                    }
                }
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Ids of 12 characters or fewer are returned unchanged.
     */
    private static String computeShortId(String fullId) {
        String shortId;
        if (fullId.length() > 12) {
            shortId = fullId.substring(0, 12);
        } else {
            shortId = fullId;
        }
        return shortId;
    }

}
