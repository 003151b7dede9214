/*
 * Callback pair announcing when a refresh starts and when it finishes.
 */
package com.belnera.fragments.listeners;

public interface RefreshListener {
    void onRefreshBegins();
    void onRefreshEnds();
}
