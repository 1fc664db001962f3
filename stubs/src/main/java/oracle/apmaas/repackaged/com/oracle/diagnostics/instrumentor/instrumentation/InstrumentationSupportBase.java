/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the support class that woven code calls. A woven method asks getLocalHolder for a holder
 * on each call; on its first call there is none yet, so it makes its join point and monitors
 * through the support class and hands them to createLocalHolder, which keeps them for every later
 * call of that method.
 */
public class InstrumentationSupportBase {

    private static final ConcurrentHashMap<Integer, Site> SITES = new ConcurrentHashMap<Integer, Site>();

    private static final class Site {
        final JoinPoint jp;
        final DiagnosticMonitor[] monitors;

        Site(JoinPoint jp, DiagnosticMonitor[] monitors) {
            this.jp = jp;
            this.monitors = monitors;
        }
    }

    /** Returns a fresh holder for the woven method, or null before its first call set it up. */
    public static LocalHolder getLocalHolder(int siteId) {
        Site site = SITES.get(siteId);
        return site == null ? null : newLocalHolder(site);
    }

    /** Keeps the join point and monitors of a woven method (the first ones win a race). */
    public static LocalHolder createLocalHolder(int siteId, JoinPoint jp, DiagnosticMonitor[] monitors) {
        Site site = SITES.putIfAbsent(siteId, new Site(jp, monitors));
        return newLocalHolder(site == null ? SITES.get(siteId) : site);
    }

    private static LocalHolder newLocalHolder(Site site) {
        LocalHolder holder = new LocalHolder();
        holder.jp = site.jp;
        holder.monitorHolder = new MonitorLocalHolder[site.monitors.length];
        for (int i = 0; i < site.monitors.length; i++) {
            holder.monitorHolder[i] = new MonitorLocalHolder();
            holder.monitorHolder[i].monitor = site.monitors[i];
        }
        return holder;
    }

    /**
     * Fills the current monitor holder with the monitor's actions and one new state per around
     * action.
     */
    public static void applyActionStates(LocalHolder holder) {
        MonitorLocalHolder monHolder = holder.monitorHolder[holder.monitorIndex];
        DiagnosticAction[] actions = monHolder.monitor instanceof DelegatingMonitor
            ? ((DelegatingMonitor) monHolder.monitor).getActions() : new DiagnosticAction[0];
        DiagnosticActionState[] states = new DiagnosticActionState[actions.length];
        for (int i = 0; i < actions.length; i++) {
            if (actions[i] instanceof AroundDiagnosticAction) {
                states[i] = ((AroundDiagnosticAction) actions[i]).createState();
            }
        }
        monHolder.actions = actions;
        monHolder.states = states;
    }
}
