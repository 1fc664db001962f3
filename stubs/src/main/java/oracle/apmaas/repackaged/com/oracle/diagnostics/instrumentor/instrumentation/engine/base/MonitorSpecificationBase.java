/*
 * Stand-in for the repackaged bytecode-instrumentation engine the agent drives (no registry serves
 * it): written from the agent's calls, with only the members the agent uses.
 */
package oracle.apmaas.repackaged.com.oracle.diagnostics.instrumentor.instrumentation.engine.base;

/**
 * One monitor to weave: its type (handed to the support class), its advice (1 before, 2 after,
 * 3 around), the methods its expression selects, whether the call's arguments and return value
 * are captured, and the class patterns it is limited to.
 */
public class MonitorSpecificationBase {

    final String type;
    final int advice;
    final PointcutExpression expression;
    final boolean argumentsCaptured;
    final boolean returnCaptured;
    private final String[] includes;
    private final String[] excludes;

    public MonitorSpecificationBase(String type, int advice, PointcutExpression expression,
                                    boolean argumentsCaptured, boolean returnCaptured,
                                    String[] includes, String[] excludes) {
        if (type == null || expression == null || advice < InstrumentationEngineConstants.ADVICE_BEFORE || advice > InstrumentationEngineConstants.ADVICE_AROUND) {
            throw new IllegalArgumentException("Invalid monitor specification [type=" + type + "][advice=" + advice + "]");
        }
        this.type = type;
        this.advice = advice;
        this.expression = expression;
        this.argumentsCaptured = argumentsCaptured;
        this.returnCaptured = returnCaptured;
        this.includes = includes;
        this.excludes = excludes;
    }

    boolean appliesTo(String className) {
        return ClassTypes.isAllowed(className, includes, excludes);
    }

    @Override
    public String toString() {
        return type + " [advice=" + advice + "][" + expression + "]";
    }
}
