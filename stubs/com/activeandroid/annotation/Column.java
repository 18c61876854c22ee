// Stand-in for the ActiveAndroid @Column annotation, written for this app: marks a Model field
// stored in its table, under the given column name (the field name when empty).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Only name is declared here; ActiveAndroid's Column also has attributes such as length, notNull
 * and unique.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    String name() default "";
}
