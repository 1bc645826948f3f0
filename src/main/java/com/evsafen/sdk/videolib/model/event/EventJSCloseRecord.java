/*
 * Has no fields, so an instance carries nothing beyond its own type.
 */
package com.evsafen.sdk.videolib.model.event;

public class EventJSCloseRecord {
}
