package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.util.ProxyConfigurationManager;

import java.net.Authenticator;

/**
 * An application window with proxy settings: the stored settings, the dialog that edits them and
 * the authenticator that answers password requests.
 */
public interface HasProxyGUI {
	Authenticator getAuthenticator();

	DlgProxySettings getDlgProxySettings();

	ProxyConfigurationManager getProxyConfigurationManager();
}
