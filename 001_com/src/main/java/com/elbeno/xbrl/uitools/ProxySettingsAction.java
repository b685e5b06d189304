package com.elbeno.xbrl.uitools;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.AbstractAction;

/**
 * Menu action "Proxy settings...": shows the application's DlgProxySettings and, when the user
 * accepts, tells the application's listeners of the property "ProxySettings".
 */
public class ProxySettingsAction extends AbstractAction {

	private static final long serialVersionUID = -1447426282102662913L;
	private final HasProxyGUI app;

	public ProxySettingsAction(HasProxyGUI app) {
		super("Proxy settings...");
		this.app = app;
	}

	public void actionPerformed(ActionEvent e) {
		DlgProxySettings dlg = app.getDlgProxySettings();
		dlg.setVisible(true);
		if (dlg.getStatus() == 1 && app instanceof Component) {
			Component c = (Component) app;
			PropertyChangeEvent evt = new PropertyChangeEvent(c, "ProxySettings", null, app.getProxyConfigurationManager().getProxyProperties());
			for (PropertyChangeListener l : c.getPropertyChangeListeners("ProxySettings")) {
				l.propertyChange(evt);
			}
		}
	}
}
