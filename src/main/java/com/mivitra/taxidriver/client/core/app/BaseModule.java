package com.mivitra.taxidriver.client.core.app;

/**
 * Marks the objects that take part in the app's Dagger graph.
 */
public interface BaseModule {
}
