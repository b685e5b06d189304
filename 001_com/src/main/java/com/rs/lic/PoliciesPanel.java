/*
 * Shows two rows, each a check box beside a read-only, transparent HTML pane holding localized
 * policy text, and opens links clicked in those panes in the system browser. An internal button
 * that is never displayed keeps a toggle model whose selected state is true only while both boxes
 * are checked, so it acts as the combined "all policies accepted" flag. Each box's item listener
 * recomputes that flag from its own new state and the other box. Callers watch the flag through
 * addItemListener, which forwards to the internal button, so they get an event only when the
 * combined state flips.
 */
package com.rs.lic;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URISyntaxException;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

public class PoliciesPanel extends JPanel {


	private static final long serialVersionUID = 8963385179822981021L;
	/**
	 * Used only to position the error dialog when a link cannot be opened; the no-argument
	 * constructor leaves it null.
	 */
	private JDialog parentDialog;

	public PoliciesPanel() {
		this(null);
	}

	public PoliciesPanel(JDialog parentDialog) {
		super();
		this.parentDialog = parentDialog;
		// A fully transparent colour together with setOpaque(false) lets the host dialog's
		// background show through; the same pair is applied to every sub-panel and editor pane.
		Color transparent = new Color(0, 0, 0, 0);
		setBackground(transparent);
		setOpaque(false);
		// The button must exist before initialize runs, because both check box listeners write to
		// it; a toggle model is needed because the plain button has no model and so could not hold
		// a selected state.
		btn = new InternalButton();
		btn.setModel(new JToggleButton.ToggleButtonModel());
		btn.setSelected(false);
		initialize();
	}


	private JPanel pnlPolicy1;
	private JPanel pnlPolicy2;
	private JCheckBox chkLicense = null;


	private JCheckBox chkAcceptData = null;

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		GridBagLayout gridBagLayout = new GridBagLayout();
		// One column stretched to the full width and two content rows; the trailing MIN_VALUE
		// weight entries are the usual GridBagLayout sentinels.
		gridBagLayout.columnWidths = new int[] {0, 0};
		gridBagLayout.rowHeights = new int[] {0, 0, 0};
		gridBagLayout.columnWeights = new double[] {1.0, Double.MIN_VALUE};
		gridBagLayout.rowWeights = new double[] {0.0, 0.0, Double.MIN_VALUE};
		this.setLayout(gridBagLayout);

		GridBagConstraints gridBagConstraints = new GridBagConstraints();
		gridBagConstraints.insets = new Insets(0, 0, 5, 0);
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = 0;
		this.add(getPnlPolicy1(), gridBagConstraints);

		GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
		gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints2.gridx = 0;
		gridBagConstraints2.gridy = 1;
		this.add(getPnlPolicy2(), gridBagConstraints2);
	}

	/**
	 * This method initializes pnlPolicy1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlPolicy1() {
		if (pnlPolicy1 == null) {
			GridBagConstraints gridBagConstraintsP1 = new GridBagConstraints();
			gridBagConstraintsP1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraintsP1.insets = new Insets(0, 5, 0, 0);
			gridBagConstraintsP1.weightx = 1.0;
			String string = Messages.getString("LICENSE_REQUEST_LINK_TO_LICENSE_TERMS");
			JEditorPane jEditorPane = new JEditorPane("text/html", string);
			jEditorPane.setEditable(false);
			jEditorPane.setOpaque(false);
			Color transparent = new Color(0, 0, 0, 0);
			jEditorPane.setBackground(transparent);
			jEditorPane.addHyperlinkListener(hyperLinkListenerToBrowser);

			GridBagConstraints clGridBag = new GridBagConstraints();
			// -1 is GridBagConstraints.RELATIVE, so the check box takes the first cell and the
			// editor pane, whose constraints also default to RELATIVE, goes to its right.
			clGridBag.gridx = -1;
			clGridBag.insets = new Insets(0, 3, 0, 0);
			clGridBag.gridy = -1;
			pnlPolicy1 = new JPanel();
			pnlPolicy1.setLayout(new GridBagLayout());
			pnlPolicy1.setBackground(transparent);
			pnlPolicy1.setOpaque(false);
			pnlPolicy1.add(getChkLicense(), clGridBag);
			pnlPolicy1.add(jEditorPane, gridBagConstraintsP1);
		}
		return pnlPolicy1;
	}

	/**
	 * This method initializes chkLicense
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getChkLicense() {
		if (chkLicense == null) {
			chkLicense = new JCheckBox();
			chkLicense.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Example: with data already accepted, checking this box makes the expression
					// true; unchecking either box makes it false, because the event is then
					// DESELECTED or the other box is clear.
					btn.setSelected(e.getStateChange() == ItemEvent.SELECTED && getChkAcceptData().isSelected());
				}
			});
		}
		return chkLicense;
	}

	/**
	 * This method initializes pnlPolicy2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getPnlPolicy2() {
		if (pnlPolicy2 == null) {
			GridBagConstraints gridBagConstraintsP2 = new GridBagConstraints();
			gridBagConstraintsP2.gridx = 1;
			gridBagConstraintsP2.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraintsP2.weightx = 1.0;
			gridBagConstraintsP2.gridy = 13;
			gridBagConstraintsP2.ipadx = 0;
			gridBagConstraintsP2.insets = new Insets(3, 0, 3, 0);
			GridBagConstraints adGridBag = new GridBagConstraints();
			adGridBag.insets = new Insets(0, 3, 0, 0);
			String string = Messages.getString("LICENSE_REQUEST_ACCEPT_REQUEST_DATA");
			JEditorPane jEditorPane = new JEditorPane("text/html", string);
			jEditorPane.setOpaque(false);
			Color transparent = new Color(0, 0, 0, 0);
			jEditorPane.setBackground(transparent);
			jEditorPane.setEditable(false);
			jEditorPane.addHyperlinkListener(hyperLinkListenerToBrowser);
			String text = Messages.getString("LICENSE_REQUEST_ACCEPT_REQUEST_DATA");
			JLabel policies2 = new JLabel();
			policies2.setText(text);
			pnlPolicy2 = new JPanel();
			pnlPolicy2.setLayout(new GridBagLayout());
			pnlPolicy2.setBackground(transparent);
			pnlPolicy2.setOpaque(false);
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.insets = new Insets(0, 5, 0, 0);
			gridBagConstraints.weightx = 1.0;
			// adGridBag keeps the default RELATIVE cell, so the box sits left of the text pane, as
			// in the first row.
			pnlPolicy2.add(getChkAcceptData(), adGridBag);
			pnlPolicy2.add(jEditorPane, gridBagConstraints);
		}
		return pnlPolicy2;
	}

	/**
	 * This method initializes chkAcceptData
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getChkAcceptData() {
		if (chkAcceptData == null) {
			chkAcceptData = new JCheckBox();
			chkAcceptData.addItemListener(new ItemListener() {
				@Override
				public void itemStateChanged(ItemEvent e) {
					// Mirror of the license box listener; both read the other box through its lazy
					// getter, so evaluation order between them does not matter.
					btn.setSelected(e.getStateChange() == ItemEvent.SELECTED && getChkLicense().isSelected());
				}
			});
		}
		return chkAcceptData;
	}
	/**
	 * Field initializers run before the constructor body, so this listener is already set when
	 * initialize attaches it to both editor panes.
	 */
	private transient HyperlinkListener hyperLinkListenerToBrowser = new HyperlinkListener() {

		@Override
		public void hyperlinkUpdate(HyperlinkEvent e) {
			// Only clicks count; ENTERED and EXITED hover events are ignored.
			if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType())) {
				if (Desktop.isDesktopSupported()) {
					if (Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
						try {
							Desktop.getDesktop().browse(e.getURL().toURI());
						} catch (URISyntaxException | IOException e1) {
							// toURI can throw URISyntaxException and browse can throw IOException;
							// either is shown to the user relative to the parent dialog.
							ExceptionDialog.showMessage(e1, ExceptionDialog.relativePosition(parentDialog));
						}
					} else {
						// Without desktop browse support the click only produces an audible beep.
						Toolkit.getDefaultToolkit().beep();
					}
				} else {
					Toolkit.getDefaultToolkit().beep();
				}
			}
		}
	};


	/**
	 * Listeners get ItemEvents whose source is the internal button, not this panel, and only when
	 * the combined accepted state actually changes.
	 */
	public void addItemListener(ItemListener lis) {
		btn.addItemListener(lis);
	}

	public void removeItemListener(ItemListener lis) {
		btn.removeItemListener(lis);
	}
	private InternalButton btn;


	/**
	 * An empty subclass, since AbstractButton itself cannot be instantiated.
	 */
	private class InternalButton extends  AbstractButton {
		private static final long serialVersionUID = 5627997503838196892L;
		
	}
}
