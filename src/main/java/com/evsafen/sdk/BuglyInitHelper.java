/*
 * Declares an empty class with no fields, methods or setup.
 */
package com.evsafen.sdk;

public class BuglyInitHelper {
}
