package com.application.vfeed.section.messenger.messenger;

/**
 * Told by SlideMenuActivity while its drawer moves: close() at offset 0, open() otherwise.
 */
public interface SlideMenuListener {
    void open();

    void close();
}
