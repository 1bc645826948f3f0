/*
 * Type annotation, kept only in class files, that describes a method signature. returnType
 * defaults to void.class, and paramTypeNames lists parameter types as strings in the format
 * documented below, with an empty array by default.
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
public @interface ProvideMethod {
    Class returnType() default void.class;

    /**
     * 例：基础类型，使用对应的类型字符串
     * int/long/float/double/byte/boolean/short/char
     * <p>
     * 例：类如com.example.Test
     * 类型字符串写法：Lcom.example.Test
     * <p>
     * 例：数组不论维度都是如下写法：com.test.Test[]
     * 就只末尾加一个中括号
     * 例：多有字符串：java.lang.String[]
     * 原方法类型：String[][][]
     *
     * @return
     */
    String[] paramTypeNames() default {};
}
