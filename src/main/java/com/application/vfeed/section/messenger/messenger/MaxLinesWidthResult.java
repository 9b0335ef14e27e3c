/*
 * Callback interface whose one method reports a float size change.
 */
package com.application.vfeed.section.messenger.messenger;

public interface MaxLinesWidthResult {
    void onChange(float size);
}
