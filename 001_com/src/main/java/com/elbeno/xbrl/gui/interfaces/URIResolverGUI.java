/*
 * Resolves a URI through the user interface, and getStatus reports one of four outcomes, such as
 * storing or retrying.
 */
package com.elbeno.xbrl.gui.interfaces;

import java.net.URI;

public interface URIResolverGUI {
    enum ResultValues {
        OK_STORE,
        OK_DO_NOT_STORE,
        CANCEL,
        RETRY
    }

    URI resolve(URI uri);

    ResultValues getStatus();
}
