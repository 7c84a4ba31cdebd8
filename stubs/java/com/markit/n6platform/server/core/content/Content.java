// Stand-in for the server platform's content framework (see README, "Stand-ins").
package com.markit.n6platform.server.core.content;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a content type; members name the getter properties that make up one entry.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Content {
    String contentType();

    String[] members();

    String category() default "";

    String menuText() default "";

    boolean menuDefault() default false;
}
