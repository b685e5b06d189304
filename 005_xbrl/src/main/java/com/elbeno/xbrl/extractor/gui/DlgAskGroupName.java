/*
 * Modal dialog that asks the user for one group name and reports whether it was confirmed. The
 * caller builds it, may seed the text through setGroupName, shows it, and after it closes reads
 * getStatus and getGroupName. A document listener on the text field keeps the OK button enabled
 * only while the trimmed text is non-blank. The OK and Cancel handlers record the status before
 * disposing the window. Components are built lazily by their getters, so each getter returns the
 * same instance on every call.
 */
package com.elbeno.xbrl.extractor.gui;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;

import java.awt.Dialog;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class DlgAskGroupName extends JDialog {
    private static final long serialVersionUID = -2748500710475039162L;
    /**
     * OK status: the user confirmed the group name
     */
    public static final int OK = 0;
    /**
     * CANCEL status: the user aborted the dialog
     */
    public static final int CANCEL = -1;

    // contains the status of the dialog
    private int status = CANCEL;

    /**
     * lblGroupName
     */
    private JLabel lblGroupName;
    /**
     * txtGroupName
     */
    private JTextField txtGroupName;
    /**
     * panel
     */
    private JPanel panel;
    /**
     * btnOk
     */
    private JButton btnOk;
    /**
     * btnCancel
     */
    private JButton btnCancel;

    /**
     * Constructor
     */
    public DlgAskGroupName(Window parent) {
        // APPLICATION_MODAL makes setVisible(true) block the caller until one of the buttons
        // disposes the dialog, so the status is settled when it is read afterwards.
        super(parent, Dialog.ModalityType.APPLICATION_MODAL);
        initialize();

        // The location comes from the shared helper, relative to the parent, the same way the
        // other dialogs of this package are placed.
        Point p = ExceptionDialog.relativePosition(parent);
        this.setLocation(p);
    }

    /**
     * init component of the window
     */
    private void initialize() {
        // Two rows: the label and the field sit on row 0, and column 1 takes the spare width so
        // the field stretches. The button panel spans both columns on row 1. The trailing
        // MIN_VALUE weights pad the arrays for an unused extra column and row.
        this.setSize(317, 116);
        this.setTitle(Messages.getString("DlgAskGroupName.WindowTitle.text")); //$NON-NLS-1$
        GridBagLayout gridBagLayout = new GridBagLayout();
        gridBagLayout.columnWidths = new int[] { 0, 0, 0 };
        gridBagLayout.rowHeights = new int[] { 0, 0, 0 };
        gridBagLayout.columnWeights = new double[] { 0.0, 1.0, Double.MIN_VALUE };
        gridBagLayout.rowWeights = new double[] { 1.0, 1.0, Double.MIN_VALUE };
        getContentPane().setLayout(gridBagLayout);
        GridBagConstraints gbc_lblGroupName = new GridBagConstraints();
        gbc_lblGroupName.anchor = GridBagConstraints.EAST;
        gbc_lblGroupName.insets = new Insets(5, 5, 5, 5);
        gbc_lblGroupName.gridx = 0;
        gbc_lblGroupName.gridy = 0;
        getContentPane().add(getLblGroupName(), gbc_lblGroupName);
        GridBagConstraints gbc_txtGroupName = new GridBagConstraints();
        gbc_txtGroupName.insets = new Insets(5, 0, 5, 5);
        gbc_txtGroupName.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtGroupName.gridx = 1;
        gbc_txtGroupName.gridy = 0;
        getContentPane().add(getTxtGroupName(), gbc_txtGroupName);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.gridwidth = 2;
        gbc_panel.insets = new Insets(0, 0, 0, 5);
        gbc_panel.fill = GridBagConstraints.BOTH;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 1;
        getContentPane().add(getPanel(), gbc_panel);

        // default behavior when pressing "enter"
        this.getRootPane().setDefaultButton(this.getBtnOk());
    }

    /**
     * getLblGroupName
     */
    private JLabel getLblGroupName() {
        if (lblGroupName == null) {
            lblGroupName = new JLabel(Messages.getString("DlgAskGroupName.LblGroupName.text")); //$NON-NLS-1$
        }
        return lblGroupName;
    }

    /**
     * txtGroupName
     */
    private JTextField getTxtGroupName() {
        if (txtGroupName == null) {
            txtGroupName = new JTextField();
            // Pressing Enter in the field runs this listener, which only moves focus to OK. The
            // name is then confirmed by a further Enter or a click, and only once OK is enabled.
            txtGroupName.addActionListener(new ActionListener() {

                @Override
                public void actionPerformed(ActionEvent event) {
                    getBtnOk().requestFocusInWindow();
                }
            });
            txtGroupName.addFocusListener(new FocusAdapter() {

                @Override
                public void focusGained(FocusEvent event) {
                    // Text beginning with '*' is wiped as soon as the field gains focus, so the
                    // user types a fresh name. The resulting removal also disables OK through
                    // chkOkButton.
                    if (getTxtGroupName().getText().startsWith("*")) {
                        getTxtGroupName().setText("");
                    }
                }

            });
            txtGroupName.setColumns(10);
            // All three document events recheck the button, so typing, deleting and setGroupName
            // all keep OK in step with the text.
            txtGroupName.getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    chkOkButton();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    chkOkButton();

                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    chkOkButton();
                }
            });
        }
        return txtGroupName;
    }

    /**
     * OK is enabled only when the text holds something besides whitespace: "  " trims to empty and
     * disables it, while " A " trims to "A" and enables it.
     */
    private void chkOkButton() {
        getBtnOk().setEnabled(!getTxtGroupName().getText().trim().isEmpty());
    }

    /**
     * getPanel
     */
    private JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel();
            panel.add(getBtnOk());
            panel.add(getBtnCancel());
        }
        return panel;
    }

    /**
     * btnOk
     */
    private JButton getBtnOk() {
        if (btnOk == null) {
            btnOk = new JButton(Messages.getString("DlgAskGroupName.BtnOk.text")); //$NON-NLS-1$
            // Starts disabled because the field starts empty; the document listener turns it on
            // once non-blank text appears.
            btnOk.setEnabled(false);
            btnOk.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The status is set before dispose, so the caller, released when the modal
                    // dialog closes, reads OK.
                    status = OK;
                    DlgAskGroupName.this.dispose();
                }
            });
            // Copies Cancel's preferred size so both buttons have the same width; calling
            // getBtnCancel here builds Cancel first if it does not exist yet.
            btnOk.setPreferredSize(getBtnCancel().getPreferredSize());
        }
        return btnOk;
    }

    /**
     * btnCancel
     */
    private JButton getBtnCancel() {
        if (btnCancel == null) {
            btnCancel = new JButton(Messages.getString("DlgAskGroupName.BtnCancel.text")); //$NON-NLS-1$
            btnCancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Closing the window any other way also leaves the status at its initial
                    // CANCEL.
                    status = CANCEL;
                    DlgAskGroupName.this.dispose();
                }
            });
        }
        return btnCancel;
    }

    /**
     * Set the text field's content
     * 
     * @param name
     *            the name of group to set
     */
    public void setGroupName(String name) {
        // Goes through the document, so the OK button state follows the given name. A name
        // beginning with '*' is cleared when the field gains focus.
        getTxtGroupName().setText(name);
    }

    /**
     * Get the text field's content
     * 
     * @return Returns the name entered by the user.
     */
    public String getGroupName() {
        // Returned as typed, without trimming, so surrounding spaces reach the caller.
        return getTxtGroupName().getText();
    }

    /**
     * @return Returns status.
     */
    public int getStatus() {
        return status;
    }

}
