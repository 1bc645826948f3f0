/*
 * Type annotation, kept only in class files, whose fieldType has no default, so every use must
 * name a class.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * class提供字段或方法的Annotation
 * <p>
 */
@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ProvideField {
    Class fieldType();
}
