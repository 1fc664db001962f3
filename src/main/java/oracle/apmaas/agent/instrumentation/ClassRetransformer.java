package oracle.apmaas.agent.instrumentation;

import java.lang.instrument.Instrumentation;
import java.util.ArrayList;

public class ClassRetransformer {
    private static ClassRetransformer instance = new ClassRetransformer();
    private WldfFilterPreProcessor primaryTransformer = null;
    private Instrumentation instrumentation;

    private ClassRetransformer() {
    }

    public static ClassRetransformer getInstance() {
        return instance;
    }

    public void retransformAll() {
        startRetransformationThread();
    }

    /**
     * Retransformation runs on a separate daemon thread, so the caller of agentmain is not blocked
     * and the JVM can exit while it is still running.
     */
    private void startRetransformationThread() {
        // Retransformation runs on a separate daemon thread so that
        // the caller of agentmain is not blocked
        Thread retransformationThread = new Thread() {
            public void run() {
                retransformAllInternal();
            }
        };
        retransformationThread.setName("APM agent retransformation thread");
        retransformationThread.setContextClassLoader(ClassLoader.getSystemClassLoader());
        retransformationThread.setDaemon(true);
        retransformationThread.start();
    }

    /**
     * If the JVM does not support retransformation, this does nothing. instrumentation must have
     * been set before the call.
     */
    private void retransformAllInternal() {
        try {
            // Check to ensure that the JVM supports this retransform
            if (instrumentation.isRetransformClassesSupported()) {
                Class<?>[] allClasses = instrumentation.getAllLoadedClasses();
                System.out.println("APM agent - Starting class retransformation...");

                // 1st phase: filter out unmodifiable and core classes
                ArrayList<Class<?>> firstPhaseClassesList = new ArrayList<Class<?>>(allClasses.length);
                for (Class<?> c : allClasses) {
                    // The same bypass rules as the transformer apply, so no classes are
                    // retransformed that would be skipped anyway.
                    if (instrumentation.isModifiableClass(c) // unmodifiable classes can only result in UnmodifiableClassExceptions in retransformClasses
                            && !AbstractFilterPreProcessor.extOrBoot(c.getClassLoader())
                            && AbstractFilterPreProcessor.shallPreProcess(c.getName()))
                    {
                        firstPhaseClassesList.add(c);
                    }
                }
                // 2nd phase: Of the remaining classes, get only the ones that will actually be instrumented
                ArrayList<Class<?>> filteredClassesList = new ArrayList<Class<?>>(firstPhaseClassesList.size());
                for (Class<?> c : firstPhaseClassesList) {
                    // primaryTransformer is null after an unload, so this call throws there; the
                    // outer catch then ends the whole run.
                    if (wouldClassBeInstrumented(c)){
                        filteredClassesList.add(c);
                    }
                }

                // Re-transform the filtered classes one at a time
                Class<?>[] oneClassArray = new Class[1];
                for(Class<?> c : filteredClassesList) {
                    oneClassArray[0]= c;
                    try {
                        instrumentation.retransformClasses(oneClassArray);
                    } catch (Exception e) {
                        // Continue with the next class
                        e.printStackTrace();
                    }
                }

                System.out.println("APM agent - Class re-transformation completed.");
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
    }

    public Instrumentation getInstrumentation() {
        return instrumentation;
    }

    public void setInstrumentation(Instrumentation instrumentation) {
        this.instrumentation = instrumentation;
    }

    public void setPrimaryTransformer(WldfFilterPreProcessor primaryTransformer) {
        this.primaryTransformer = primaryTransformer;
    }

    private boolean wouldClassBeInstrumented(Class clazz){
        return primaryTransformer.wouldClassBeInstrumented(clazz);
    }
}
