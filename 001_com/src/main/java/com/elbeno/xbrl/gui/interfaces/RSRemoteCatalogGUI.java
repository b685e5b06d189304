package com.elbeno.xbrl.gui.interfaces;

import com.elbeno.xbrl.om.resolvers.RSRemoteCatalogResolver;

import java.net.URI;

/**
 * Every user-facing question here returns a Result, so callers branch on one enum.
 */
public interface RSRemoteCatalogGUI {
    Result tellUserToUpgrade(RSRemoteCatalogResolver.StaticCatalogEntry entry);

    Result askUserToDownloadPackage(RSRemoteCatalogResolver.StaticCatalogEntry pkg, URI catalogURI, boolean packageRemembered);

    Result requestRSTocreatePackage(URI uriToCreatePackageURL);

    InstallCallBack createInstallWindow();

    void removeInstallWindow();

    /**
     * the decision the user made.
     */
    enum Result{
        /** cancel */
        CANCEL,
        /** abort */
        ABORT,
        /** ignore package this session */
        OK_IGNORE_NEXT_THIS_SESSION,
        /** ignore package this session and remember "ignore" */
        OK_IGNORE_REMEMBER_DECISSION,
        /** install package */
        OK_INSTALL
    }
}
