/*
 * Type annotation, kept only in class files, that carries an inheritClass value defaulting to
 * Object.class.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ProvideClass {

    Class inheritClass() default Object.class;
}
