package oracle.apmaas.agent.instrumentation.metrics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the metric class be found and described by reflection.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface InternalInstrumentationMetricObject {

    /**
     * Set the name of the object.
     *
     * @return The name of the object. Defaults to an empty string.
     */
    String name() default "";

    /**
     * Set the type of the object.
     *
     * @return The type of the object. Defaults to an empty string.
     */
    String type() default "";

    /**
     * Set the subtype of the object.
     *
     * @return The subtype of the object. Defaults to an empty string.
     */
    String subtype() default "";

    /**
     * Set the description for the object.
     *
     * @return The description of the object. Defaults to an empty string.
     */
    String description() default "";


}
