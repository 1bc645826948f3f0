/*
 * Marks plugin methods with the pipe-separated JavaScript handler names they serve; runtime
 * retention lets PluginInfoUtil read it by reflection.
 */
package com.obdetro.react.views.hywebview.plugin;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(value = {ElementType.METHOD})
public @interface PluginAnnotation {
    /**
     * 对应 h5 名称 注意是 | 分开
     */
    String name() default "";
}
