/*
 * Takes a catalog entry to set up its display, then receives progress percentages or an error.
 */
package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.om.resolvers.RSRemoteCatalogResolver;

import java.io.Closeable;

public interface InstallCallBack extends Closeable {


    void congifureGUI(RSRemoteCatalogResolver.StaticCatalogEntry catalog);

    void setProgress(int progressInPercent);

    void setError(Throwable error);

    /**
     * Redeclared without IOException, so try-with-resources on it needs no catch.
     */
    @Override
    void close();
}
