/*
 * Callback receiving each OwlParsingEvent that an SWReader fires while parsing.
 */
package fr.unice.bioinfo.util;

import java.util.EventListener;

public interface OwlParsingListener extends EventListener {
    void owlParsingEventReceived(OwlParsingEvent e);
}
