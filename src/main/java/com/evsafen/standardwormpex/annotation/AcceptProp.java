/*
 * Field or method annotation, kept only in class files, that names a property to receive; a
 * defaultValue equal to the NOTHING_DEFAULT_VALUE sentinel means no default was given.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface AcceptProp {
    String NOTHING_DEFAULT_VALUE = "#*AcceptPropNothingDefaultValue#*";

    String name() default "";

    String defaultValue() default NOTHING_DEFAULT_VALUE;
}
