/*
 * Shows a modal dialog where the user types a license code into a masked field, then closes it
 * with OK, Cancel or a switch to installing from a file. Each widget is built lazily by its
 * getter, and initialize stacks the label, the field and the button panel in one grid column.
 * Typed keys are upper-cased and filtered, and a document listener enables OK only once fourteen
 * code characters are present. Each button sets status and then disposes the dialog. Because the
 * dialog is modal, the caller reads getStatus and getCode after setVisible returns.
 */
package com.rs.lic;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.text.ParseException;
import java.util.Arrays;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.MaskFormatter;

public class DlgLicenseCode extends JDialog {
    private static final long serialVersionUID = -7174959131923862364L;

    public enum Status {

        OK,
        CANCEL,
        SWITCH_TO_FILE
    }

    private javax.swing.JLabel lblEntercode;
    private javax.swing.JTextField txtActivationcode;
    private javax.swing.JPanel panel;
    private javax.swing.JButton btnOK;
    private javax.swing.JButton btnCancel;
    private java.awt.Component horizontalGlue;
    /**
     * Defaults to CANCEL because only the buttons set a status, so closing the window another way
     * reports a cancel.
     */
    private Status status = Status.CANCEL;
    private JButton btnInstallFromFile;

    public DlgLicenseCode(Dialog owner) {
        // Passing true makes the dialog modal, so showing it blocks the caller until one of the
        // buttons calls dispose.
        super(owner, true);

        getContentPane().setBackground(Color.WHITE);

        initialize();
        setLocation(ExceptionDialog.relativePosition(owner));
    }

    private void initialize() {
        setSize(362, 125);
        setTitle(Messages.getString("INSTALL_LICENSE_TITLE"));
        GridBagLayout gridBagLayout = new GridBagLayout();
        // The single column gets weight 1 so the rows stretch with the dialog width.
        gridBagLayout.columnWeights = new double[] { 1.0 };
        getContentPane().setLayout(gridBagLayout);
        GridBagConstraints gbc_lblEntercode = new GridBagConstraints();
        gbc_lblEntercode.insets = new Insets(5, 5, 5, 5);
        gbc_lblEntercode.gridx = 0;
        gbc_lblEntercode.gridy = 0;
        getContentPane().add(getLblEntercode(), gbc_lblEntercode);
        GridBagConstraints gbc_txtActivationcode = new GridBagConstraints();
        gbc_txtActivationcode.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtActivationcode.weightx = 1.0;
        // Side insets of 105 pixels keep the stretched field narrow and centered within the
        // 362-pixel dialog.
        gbc_txtActivationcode.insets = new Insets(0, 105, 5, 105);
        gbc_txtActivationcode.gridx = 0;
        gbc_txtActivationcode.gridy = 1;
        getContentPane().add(getTxtActivationcode(), gbc_txtActivationcode);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        gbc_panel.insets = new Insets(0, 5, 5, 5);
        gbc_panel.fill = GridBagConstraints.HORIZONTAL;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 2;
        getContentPane().add(getPanel(), gbc_panel);
    }

    /**
     * Only meaningful after the dialog has closed; before any button is pressed it is still
     * CANCEL.
     */
    public Status getStatus() {
        return status;
    }

    private javax.swing.JLabel getLblEntercode() {
        if (lblEntercode == null) {
            lblEntercode = new javax.swing.JLabel(Messages.getString("INSTALL_LICENSE_ENTER_LICENSE_CODE"));
            lblEntercode.setToolTipText(Messages.getString("DlgLicenseCode.lblEntercode.toolTipText"));
        }
        return lblEntercode;
    }

    private javax.swing.JTextField getTxtActivationcode() {
        if (txtActivationcode == null) {
            // If the mask fails to parse, the exception is ignored and formatter stays null.
            MaskFormatter formatter = null;
            try {
                // Each '*' is one code character, giving 2+4+4+4 = 14 editable slots between the
                // literal dashes; empty slots show the '_' placeholder.
                formatter = new MaskFormatter("**-****-****-****");
                formatter.setPlaceholderCharacter('_');
                formatter.setValidCharacters("123456789ABCDEFGHJKLMNOPQRSTUWXYZ");
            } catch (java.text.ParseException exc) {
            }

            txtActivationcode = new JFormattedTextField(formatter);
            txtActivationcode.setFont(new Font("Courier New", Font.BOLD, 14));
            txtActivationcode.setColumns(17);
            // Runs before the character reaches the field: lowercase input is replaced by its
            // uppercase form, and any character not in the list is dropped.
            txtActivationcode.addKeyListener(new KeyAdapter() {
                // sorted, as required by the binary search below
                private char[] chars = new char[] { '1', '2', '3', '5', '6', '7', '8', '9', 'A', 'B', 'C',
                        'D', 'E', 'F', 'G', 'H', 'J', 'K', 'L', 'M', 'N', 'O', 'P', 'Q', 'R', 'S',
                        'T', 'U', 'W', 'X', 'Y', 'Z', };

                public void keyTyped(KeyEvent e) {
                    char c = e.getKeyChar();
                    char upperCase = Character.toUpperCase(c);
                    if (c != upperCase) {
                        e.setKeyChar(upperCase);
                    }
                    // A negative result means the character was not found, and consuming the event
                    // discards the keystroke.
                    if (Arrays.binarySearch(chars, upperCase) < 0) {
                        e.consume();
                    }
                }

            });
            // Rechecks after every insert, removal or attribute change, so OK follows the field
            // content as it is typed or deleted.
            txtActivationcode.getDocument().addDocumentListener(new DocumentListener() {

                @Override
                public void insertUpdate(DocumentEvent e) {
                    checkOkButton();
                }

                @Override
                public void removeUpdate(DocumentEvent e) {
                    checkOkButton();
                }

                @Override
                public void changedUpdate(DocumentEvent e) {
                    checkOkButton();
                }

                private void checkOkButton() {
                    // Removing placeholders and dashes leaves only the typed characters:
                    // "AB-CD__-____-____" becomes "ABCD" (length 4, OK disabled), while
                    // "AB-CDEF-GHJK-LMNP" becomes 14 characters and enables OK.
                    getBtnOK().setEnabled(
                            txtActivationcode.getText().replaceAll("[_-]", "").length() == 14);
                }
            });
        }
        return txtActivationcode;
    }

    /**
     * Lays out a single row: install-from-file in column 0, glue in column 1 taking all spare
     * width, then OK in column 2 and Cancel in column 3, which pushes both to the right edge.
     */
    private JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel();
            panel.setBackground(Color.WHITE);
            GridBagLayout gbl_panel = new GridBagLayout();
            gbl_panel.columnWidths = new int[] { 0, 0, 0, 0, 0 };
            gbl_panel.rowHeights = new int[] { 0, 0 };
            gbl_panel.columnWeights = new double[] { 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE };
            gbl_panel.rowWeights = new double[] { 0.0, Double.MIN_VALUE };
            panel.setLayout(gbl_panel);
            GridBagConstraints gbc_btnInstallFromFile = new GridBagConstraints();
            gbc_btnInstallFromFile.insets = new Insets(0, 0, 0, 5);
            gbc_btnInstallFromFile.gridx = 0;
            gbc_btnInstallFromFile.gridy = 0;
            panel.add(getBtnInstallFromFile(), gbc_btnInstallFromFile);
            GridBagConstraints gbc_horizontalGlue = new GridBagConstraints();
            gbc_horizontalGlue.insets = new Insets(0, 0, 0, 5);
            gbc_horizontalGlue.weightx = 1.0;
            gbc_horizontalGlue.fill = GridBagConstraints.HORIZONTAL;
            gbc_horizontalGlue.gridx = 1;
            gbc_horizontalGlue.gridy = 0;
            panel.add(getHorizontalGlue(), gbc_horizontalGlue);
            GridBagConstraints gbc_btnCancel = new GridBagConstraints();
            gbc_btnCancel.insets = new Insets(0, 5, 0, 0);
            // The gridx values, not the order of the add calls, put Cancel after OK.
            gbc_btnCancel.gridx = 3;
            gbc_btnCancel.gridy = 0;
            panel.add(getBtnCancel(), gbc_btnCancel);
            GridBagConstraints gbc_btnOK = new GridBagConstraints();
            gbc_btnOK.insets = new Insets(0, 5, 0, 5);
            gbc_btnOK.gridx = 2;
            gbc_btnOK.gridy = 0;
            panel.add(getBtnOK(), gbc_btnOK);
        }
        return panel;
    }

    private javax.swing.JButton getBtnOK() {
        if (btnOK == null) {
            btnOK = new javax.swing.JButton(Messages.getString("DlgLicenseCode.btnNewButton.text")); //$NON-NLS-1$
            // Starts disabled; only the document listener's length check turns it on.
            btnOK.setEnabled(false);
            btnOK.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // The status is set before dispose so the caller sees OK once the modal call
                    // returns.
                    status = Status.OK;
                    dispose();
                }
            });
            // Clicking the button does not pull focus away from the code field.
            btnOK.setRequestFocusEnabled(false);
            // Copying Cancel's preferred size makes both buttons the same size; this creates the
            // Cancel button first if it does not exist yet.
            btnOK.setPreferredSize(getBtnCancel().getPreferredSize());
        }
        return btnOK;
    }

    private javax.swing.JButton getBtnCancel() {
        if (btnCancel == null) {
            btnCancel = new javax.swing.JButton(Messages.getString("DlgLicenseCode.btnCancel.text")); //$NON-NLS-1$
            btnCancel.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    status = Status.CANCEL;
                    dispose();
                }
            });
            btnCancel.setRequestFocusEnabled(false);
        }
        return btnCancel;
    }

    private Component getHorizontalGlue() {
        if (horizontalGlue == null) {
            horizontalGlue = Box.createHorizontalGlue();
        }
        return horizontalGlue;
    }

    /**
     * Returns the field text exactly as displayed, dashes and any '_' placeholders included, e.g.
     * "AB-CDEF-GHJK-LMNP"; callers must strip separators themselves.
     */
    public String getCode() {
        return getTxtActivationcode().getText();
    }

    private JButton getBtnInstallFromFile() {
        if (btnInstallFromFile == null) {
            btnInstallFromFile = new JButton(Messages.getString("DlgLicenseCode.btnInstallFromFile.text"));
            btnInstallFromFile.setToolTipText(Messages.getString("DlgLicenseCode.btnInstallFromFile.toolTipText"));
            btnInstallFromFile.addActionListener(new java.awt.event.ActionListener() {
                @Override
                public void actionPerformed(java.awt.event.ActionEvent e) {
                    // Tells the caller to drop this dialog and offer installing the license from a
                    // file instead.
                    status = Status.SWITCH_TO_FILE;
                    dispose();
                }
            });
        }
        return btnInstallFromFile;
    }
}
