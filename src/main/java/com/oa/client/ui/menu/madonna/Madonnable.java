package com.oa.client.ui.menu.madonna;

/**
 * Marks the fragments that draw a page as a card of the "madonna" menu.
 */
public interface Madonnable {
}
