/*
 * Field or method annotation, kept in class files but not at runtime, that picks an automatically
 * supplied property from AutoProp, whose entries record the Java type each property carries.
 */
package com.evsafen.standardwormpex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 接收AutoProp注入
 */
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.METHOD, ElementType.FIELD})
public @interface AcceptAutoProp {
    AutoProp name();

    enum AutoProp {
        /**
         * Declares its value as a String.
         */
        VARIANT_NAME(String.class),
        ;

        private final Class propType;

        AutoProp(Class propType) {
            this.propType = propType;
        }

        public Class getPropType() {
            return propType;
        }
    }
}
