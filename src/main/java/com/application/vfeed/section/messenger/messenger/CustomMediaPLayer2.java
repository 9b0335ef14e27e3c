/*
 * Empty deprecated class with no fields or methods, holding no behavior.
 */
package com.application.vfeed.section.messenger.messenger;

@Deprecated
public class CustomMediaPLayer2 {
}
