/*
 * Package-private single-method interface for a no-argument, no-result callback.
 */
package de.veldaren.bleane.services;

interface Callback {
    void callback();
}
