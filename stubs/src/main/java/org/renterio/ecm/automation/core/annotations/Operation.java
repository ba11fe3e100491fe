/* Stand-in for the platform's automation annotation. */
package org.renterio.ecm.automation.core.annotations;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface Operation {

    String id();

    String category() default "";

    String label() default "";

    String description() default "";
}
