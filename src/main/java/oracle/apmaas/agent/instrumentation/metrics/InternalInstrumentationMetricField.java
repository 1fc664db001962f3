/*
 * Marks a field or method as a metric with a name and optional flags. The flags all default to
 * false. RUNTIME retention lets reflection read them.
 */
package oracle.apmaas.agent.instrumentation.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({
    ElementType.METHOD, ElementType.FIELD
})
public @interface InternalInstrumentationMetricField {

    String name();

    String description() default "";

    boolean aggregate() default false;

    boolean min() default false;

    boolean max() default false;

    boolean rate() default false;

}
