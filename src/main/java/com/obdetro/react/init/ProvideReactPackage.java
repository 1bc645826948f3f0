/*
 * Marker annotation with no members and the default class-file retention.
 */
package com.obdetro.react.init;

public @interface ProvideReactPackage {
}
