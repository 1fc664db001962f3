/*
 * Measures how long class weaving takes, per package prefix and per class, and writes the results
 * as a report. Collection is on only when the dumpWeaveTime property is set. registerWeaveTime
 * splits each dotted class name into prefixes and records the time in one bounded MetricsByName
 * table per depth, and it also adds to run-wide totals. Its first call builds those tables and
 * starts a daemon thread that polls every ten seconds and logs progress. That thread writes sorted
 * tables to a CSV file and turns collection off after a long idle period. All shared state is read
 * and changed under the WeaveProcessingMetrics class lock.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;

public class WeaveProcessingMetrics {
    /**
     * The report goes to the agent log directory, and each dump replaces the whole file with the
     * current snapshot because the stream is opened without append.
     */
    private static final String csvFileLocation = Trace.getLogBaseDir() + File.separator
            + "WeaveTimeMetrics.csv";

    /**
     * Snapshot row used only for sorting and printing: it copies one live WeaveMetrics and carries
     * its name, so a dump never reorders or changes the concurrent map entries.
     */
    static class WeaveMetricsSorted extends WeaveMetrics implements Comparable<WeaveMetricsSorted> {
        String name;

        WeaveMetricsSorted(String nameValue, WeaveMetrics wm) {
            // The false flag leaves the weaved fields at zero, and the next lines overwrite count
            // and both weaved fields with the source values, so the copy matches the source.
            super(wm.totalTime, false);
            this.count = wm.count;
            name = nameValue;
            this.weavedCount = wm.weavedCount;
            this.totalWeavedTime = wm.totalWeavedTime;
        }

        /**
         * Subtracting this row's total from the other's puts larger totals first: for this=500 and
         * bm=200 the result is -300, so the 500 ms row sorts ahead.
         */
        public int compareTo(WeaveMetricsSorted bm) {
            return ((int) (bm.totalTime - totalTime));
        }

        /**
         * Equality follows the ordering, so two rows with the same total time are equal even when
         * their names differ.
         */
        public boolean equals(Object o) {
            if ((o != null) && (o instanceof WeaveMetricsSorted)) {
                WeaveMetricsSorted wms = (WeaveMetricsSorted) o;
                return compareTo(wms) == 0;
            }
            return (false);
        }

        /**
         * Splits milliseconds into minute, second and millisecond parts, each prefixed by a space:
         * 125500 gives " 2m 5s 500ms". The thresholds are strict, so exactly 1000 stays " 1000ms"
         * and exactly 60000 gives " 60s".
         */
        static String friendlyTimeFormat(long totalTime) {
            String ret = "";
            long tt = totalTime;
            if (tt > 60000) {
                int min = (int) (tt / 60000);
                ret += " " + min + "m";
                tt -= min * 60000L;
            }
            if (tt > 1000) {
                int sec = (int) (tt / 1000);
                ret += " " + sec + "s";
                tt -= sec * 1000;
            }
            // Milliseconds are left out when the remainder is zero unless the input itself was
            // zero, so 2000 prints " 2s" while 0 prints " 0ms".
            if ((tt != 0) || (totalTime == 0)) {
                ret += " " + tt + "ms";
            }
            return ret;
        }

        /**
         * Produces one CSV row in the column order of the header written by MetricsByName.dump,
         * and a missing name is replaced by a dash before printing.
         */
        @Override
        public String toString() {
            if (name == null) {
                name = "-";
            }
            String ret = name;
            ret += ", " + totalTime;
            ret += "," + friendlyTimeFormat(totalTime);
            ret += ", " + count;
            // Averages use integer division, so 250 ms over 3 inspections prints 83ms, and a zero
            // count prints 0 ms instead of dividing.
            if (count > 0) {
                ret += ", " + (totalTime / count) + "ms";
            } else {
                ret += ", 0 ms";
            }
            ret += ", " + totalWeavedTime + "ms";
            ret += ", " + weavedCount;
            if (weavedCount > 0) {
                ret += ", " + (totalWeavedTime / weavedCount) + "ms";
            } else {
                ret += ", 0 ms";
            }

            return ret;
        }
    }

    /**
     * Running totals for one name: how many times it was inspected and how long that took, plus
     * the count and time of the inspections that actually wove code.
     */
    static class WeaveMetrics {
        int count;
        int weavedCount;
        long totalTime;
        long totalWeavedTime;

        /**
         * Every instance starts as one inspection, and the weaved fields start from the same time
         * only when that first inspection wove.
         */
        WeaveMetrics(long initialTime, boolean weaved) {
            totalTime = initialTime;
            count = 1;
            if (weaved) {
                this.weavedCount = 1;
                this.totalWeavedTime = totalTime;
            } else {
                weavedCount = 0;
                totalWeavedTime = 0;
            }
        }
    }

    /**
     * Bounded table of names at one package depth. It keeps at most MAX_ENTRIES names and tracks
     * minTime, the smallest known total, to decide whether a new name may enter once the table is
     * full.
     */
    static class MetricsByName {
        ConcurrentHashMap<String, WeaveMetrics> entries;
        /**
         * Zero means the minimum is unknown, so register treats any positive newcomer as a
         * candidate and rescans the table.
         */
        long minTime = 0;
        /**
         * Run-wide totals shared by all depth tables: registerWeaveTime adds to them once per
         * class, and the reporting thread reads them, both under the WeaveProcessingMetrics class
         * lock.
         */
        static long totalTime;
        static int totalClasses;
        static int totalWeavedClasses;
        static int totalWeavedTime;

        MetricsByName() {
            // MAX_ENTRIES serves both as the initial capacity and, in register, as the cap on
            // distinct names.
            entries = new ConcurrentHashMap<String, WeaveMetrics>(MAX_ENTRIES);
        }

        public int size() {
            return entries.size();
        }

        public void register(String name, long time, boolean weaved) {
            WeaveMetrics metrics = entries.get(name);
            if (metrics == null) {
                // insert first
                if (entries.size() < MAX_ENTRIES) {
                    // Below the cap a new name is always admitted, and minTime drops to its time
                    // if that is smaller or the minimum is still unknown.
                    entries.put(name, new WeaveMetrics(time, weaved));
                    if ((time < minTime) || (minTime == 0)) {
                        minTime = time;
                    }
                } else {
                    // At the cap a new name is dropped unless its single time beats the known
                    // minimum, so short one-off names do not push out heavier ones.
                    if (time > minTime) {
                        // replace the first entry with a smaller time - time is already known to exceed minTime
                        String toReplace = null;
                        Set<Map.Entry<String, WeaveMetrics>> content = entries.entrySet();
                        for (Map.Entry<String, WeaveMetrics> entry : content) {
                            metrics = entry.getValue();
                            // The first entry found with a smaller total is chosen for eviction,
                            // and every other entry seen in the scan can only lower minTime, never
                            // raise it.
                            if ((metrics.totalTime < time) && (toReplace == null)) {
                                toReplace = entry.getKey();
                            } else if ((metrics.totalTime < minTime) || (minTime == 0)) {
                                minTime = metrics.totalTime;
                            }
                        }
                        // If no entry had a smaller total, the table is left as it was and the new
                        // name's time is not recorded.
                        if (toReplace != null) {
                            entries.remove(toReplace);
                            entries.put(name, new WeaveMetrics(time, weaved));
                            if (time < minTime) {
                                minTime = time;
                            }
                        }
                    }
                }
            } else {
                // update
                metrics.count++;
                if (weaved) {
                    metrics.weavedCount++;
                    metrics.totalWeavedTime += time;
                }
                // Growing the entry that held the minimum makes minTime stale, so it is reset to
                // unknown and rebuilt by the next insertion or eviction scan.
                if (minTime == metrics.totalTime) {
                    minTime = 0;
                }
                metrics.totalTime += time;
            }
        }

        /**
         * Returns the header line followed by one indented row per entry, largest total first, or
         * an empty string when the table is empty.
         */
        public String dump() {
            StringBuilder sb = new StringBuilder();
            if (entries.size() > 0) {
                sb.append(
                        "###  name, time (ms), friendlyTime, inspectedCount, inspectedAverageTime (ms), weavedTime (ms), weavedCount, averageWeavedTime (ms)\n");
                // Entries are copied into snapshot rows so the sort works on a fixed list while
                // the map itself stays unordered.
                List<WeaveMetricsSorted> list = new ArrayList<WeaveProcessingMetrics.WeaveMetricsSorted>();
                Set<Map.Entry<String, WeaveMetrics>> content = entries.entrySet();
                for (Map.Entry<String, WeaveMetrics> entry : content) {
                    WeaveMetrics wm = entry.getValue();
                    list.add(new WeaveMetricsSorted(entry.getKey(), wm));
                }
                Collections.sort(list);
                for (WeaveMetrics bm : list) {
                    sb.append("  ");
                    sb.append(bm.toString());
                    sb.append("\n");
                }
            }
            return sb.toString();
        }
    }

    /**
     * One MetricsByName per depth: index 0 holds prefixes like "a", index 1 holds "a.b", and a
     * class name sits one index past its package. The list is null before initialization and after
     * collection is turned off.
     */
    private static List<MetricsByName> _weaveClassEntries = null;
    /**
     * Caps both the number of depth tables and the number of name segments counted, so deeper
     * prefixes and their class entries are not recorded.
     */
    private static final int MAX_LEVELS = 20;
    private static final int MAX_ENTRIES = 100;

    /**
     * Records one class inspection and returns whether collection is still on. For "a.b.C" it
     * registers "a" at depth 0, "a.b" at depth 1 and "a.b.C.class" at depth 2, then stops at the
     * last dot. A name without a dot only adds to the run totals, and any exception turns
     * collection off.
     */
    public static synchronized boolean registerWeaveTime(String className, long weaveTime, boolean weaved) {
        if (_weaveTimeMetricsEnabled) {
            // The first call with collection on creates the depth tables and starts the reporting
            // thread, and because the task stays set after a later shutdown, this never runs
            // twice.
            if (m_weaveTimeMetricsTask == null) {
                initializeWeaveTimeMetrics();
            }
            try {
                // Loop over the segments of the name, add an entry for the parent packages
                int depth = 0;
                MetricsByName ce;
                // Index of the last package separator
                int lastIndex = className.lastIndexOf('.');
                // Only dots advance depth, so depth counts the package segments seen so far.
                for (int ii = 0; ((ii < className.length()) && (depth < MAX_LEVELS)); ii++) {
                    if (className.charAt(ii) == '.') {
                        String name = className.substring(0, ii);
                        // Package prefixes are aggregated per depth: all classes sharing
                        // the same prefix at a given depth are combined into one entry
                        ce = _weaveClassEntries.get(depth);
                        if (ce != null)
                            ce.register(name, weaveTime, weaved);

                        // Always add the last entry in package as the class name
                        if ((lastIndex == ii) && ((depth + 1) < MAX_LEVELS)) {
                            // Last package segment that has been registered so far, now add an
                            // entry at the depth level+1 to store the class name
                            ce = _weaveClassEntries.get(depth + 1);
                            if (ce != null)
                                ce.register(className + ".class", weaveTime, weaved);
                            // The class entry is the last one for this name, since no dot follows
                            // lastIndex.
                            break;
                        }
                        depth++;
                    }
                }
                // Run totals are counted once per class, not once per depth, so they can differ
                // from the sum of any one table.
                MetricsByName.totalTime += weaveTime;
                MetricsByName.totalClasses++;
                if (weaved) {
                    MetricsByName.totalWeavedClasses++;
                    MetricsByName.totalWeavedTime += weaveTime;
                }
            } catch (Exception ee) {
                logger.log(Level.INFO,
                        "Weave time metrics logging failed with an exception - this tracing facility has been automatically disabled",
                        ee);
                // Clearing the tables together with the flag makes later calls return false at
                // once without touching the null list.
                _weaveTimeMetricsEnabled = false;
                _weaveClassEntries = null;
            }
        }
        return (_weaveTimeMetricsEnabled);
    }

    /**
     * Collection is on only when GlobalDefinitions returns a non-null value for the dumpWeaveTime
     * property, and the value itself is not read.
     */
    private static boolean _weaveTimeMetricsEnabled = GlobalDefinitions
            .getProperty("oracle.apmaas.agent.wldf.dumpWeaveTime") != null;
    /**
     * Non-null once the reporting thread has been started, which is what stops initialization from
     * running again.
     */
    private static WeaveTimeReportingRunnable m_weaveTimeMetricsTask = null;
    public static Logger logger = Trace.getBootstrapLogger();

    /**
     * Builds MAX_LEVELS empty tables before starting the thread, so registerWeaveTime can look up
     * any depth below MAX_LEVELS. The daemon flag keeps the reporter from holding the JVM open.
     */
    synchronized public static void initializeWeaveTimeMetrics() {
        if (_weaveTimeMetricsEnabled && (m_weaveTimeMetricsTask == null)) {
            _weaveClassEntries = new ArrayList<MetricsByName>();
            for (int ii = 0; ii < MAX_LEVELS; ii++)
                _weaveClassEntries.add(new MetricsByName());

            m_weaveTimeMetricsTask = new WeaveTimeReportingRunnable();
            Thread reportingThread = new Thread(m_weaveTimeMetricsTask,
                    "ObserverWeaveTimeReportingThread");
            reportingThread.setDaemon(true);
            reportingThread.start();
        }
    }

    /**
     * Background poller: every weaveTimeCheckRate ms it checks whether new classes were counted,
     * logs progress, writes interim reports, and shuts collection down after a long idle stretch.
     */
    private static class WeaveTimeReportingRunnable implements Runnable {
        private Logger logger = Trace.getBootstrapLogger();
        /**
         * Class count seen at the previous poll, and a different value means weaving went on in
         * between.
         */
        int lastTotalClasses = 0;

        public WeaveTimeReportingRunnable() {
        }

        /**
         * Idle span in ms, five minutes, after which the final report is written and collection
         * stops.
         */
        private int weaveTimePoolEndWait = 300000;
        /**
         * Poll interval in ms, and the loop counts below rely on ten seconds: six polls make a
         * minute and sixty make ten minutes.
         */
        private int weaveTimeCheckRate = 10000;
        private final static String DELIMITER = "##################################################\n";

        @Override
        public void run() {
            // idle counts back-to-back polls without new classes, while loop counts every poll
            // since start.
            int idle = 0;
            int loop = 0;

            logger.log(Level.INFO, "Starting weave time reporting thread");

            try {
                while (true) {
                    Thread.sleep(weaveTimeCheckRate);
                    loop++;
                    // Progress is detected only by a change in the inspected-class count since the
                    // previous poll. The shared state is read and cleared under the lock that
                    // registerWeaveTime holds.
                    synchronized (WeaveProcessingMetrics.class) {
                        if (MetricsByName.totalClasses != lastTotalClasses) {
                            lastTotalClasses = MetricsByName.totalClasses;
                            idle = 0;
                        } else {
                            idle++;
                        }
                    }
                    if (idle == 0) {
                        // While active, progress is logged on the first poll and then every sixth
                        // poll, about once a minute.
                        if ((loop % 6 == 0) || (loop == 1))
                            logger.log(Level.INFO, "Weaving in progress: "
                                    + MetricsByName.totalClasses + " for "
                                    + MetricsByName.totalWeavedClasses + " weaved");
                    }
                    // One interim report per quiet stretch, because idle passes 6 only once before
                    // it resets or the thread ends.
                    if (idle == 6) {
                        logger.log(Level.INFO,
                                "No weaving seen in the last minute: "
                                        + MetricsByName.totalClasses + " for "
                                        + MetricsByName.totalWeavedClasses
                                        + " - waiting few more minutes for final report.");
                        dumpActivity();
                    }

                    // Timeout reached after weaveTimePoolEndWait without weaving activity
                    if (idle * weaveTimeCheckRate > weaveTimePoolEndWait) {
                        // With a 10 s poll and a 300000 ms limit this branch is reached at idle
                        // 31, about 310 seconds without new classes, and 300000 / 60000 prints 5
                        // minutes.
                        logger.log(Level.INFO, "No weaving activity seen in the last "
                                + weaveTimePoolEndWait / 60000 + " minutes.");
                        if (dumpActivity())
                            logger.log(Level.INFO, "Final report written to disk as csv file.");
                        logger.log(Level.INFO, "Weaving reporting activity is now stopped.");
                        // Disable future...
                        synchronized (WeaveProcessingMetrics.class) {
                            // Turning collection off under the class lock makes registerWeaveTime
                            // stop recording and return false on its next call.
                            _weaveTimeMetricsEnabled = false;
                            _weaveClassEntries = null;
                        }
                        // No need to continue this thread...done
                        return;
                    }

                    // Done every 10mn
                    if ((loop % 60) == 0) {
                        // loop % 60 fires every ten minutes whatever the activity, so long weaving
                        // runs still get periodic reports.
                        logger.log(Level.INFO,
                                "Weaving activity still in progress after 10mn, reporting last activity...");
                        dumpActivity();
                    }
                }
            } catch (Exception ee) {
                // Any failure, including an interrupted sleep, turns collection off in the same
                // way as the idle timeout.
                logger.log(Level.INFO,
                        "Weave time metrics logging thread failed with an exception - this tracing facility has been automatically disabled",
                        ee);
                synchronized (WeaveProcessingMetrics.class) {
                    _weaveTimeMetricsEnabled = false;
                    _weaveClassEntries = null;
                }
            }
        }

        // Returns false if the file was not written
        private boolean dumpActivity() {
            // Writes the totals and every non-empty depth table to the CSV file, replacing earlier
            // reports, and on failure logs the whole report instead and returns false.
            StringBuilder output = new StringBuilder(DELIMITER);
            // The text is built under the class lock so totals and tables come from one moment,
            // while the file write happens after the lock is released so registerWeaveTime never
            // waits on I/O.
            synchronized (WeaveProcessingMetrics.class) {
                output.append("# Total inspected classes: ")
                        .append(MetricsByName.totalClasses)
                        .append("\n")
                        .append("# total time spent (all inspected classes): ")
                        .append(WeaveMetricsSorted
                                .friendlyTimeFormat(MetricsByName.totalTime)).append("\n")
                        .append("# total weaved classes: ")
                        .append(MetricsByName.totalWeavedClasses)
                        .append("\n")
                        .append("# total time weaved (only weaved classes) ")
                        .append(WeaveMetricsSorted
                                .friendlyTimeFormat(MetricsByName.totalWeavedTime))
                        .append("\n");
                for (MetricsByName entry : _weaveClassEntries) {
                    if (entry.size() > 0)
                        output.append(entry.dump());
                }
            }
            output.append(DELIMITER);

            try (FileOutputStream fos = new FileOutputStream(csvFileLocation)) {
                fos.write(output.toString().getBytes("UTF-8"));
                return true;
            } catch (Exception e) {
                logger.log(Level.INFO,
                        "Failed writing weave time metrics to file: " + e.getMessage());
                logger.log(Level.INFO,
                        "Writing weave time metrics logs to preprocessor log file instead.");
                logger.log(Level.INFO, output.toString());
                return false;
            }

        }
    }
}
