/*
 * Edits one assignment in a dialog: its node name, its erratum, technical and business flags, and
 * its description text, each seeded from the assignment held by the given tree node. Every widget
 * is built lazily by a getter that creates it on the first call and returns the cached one
 * afterwards, so the content panel built in initialize fixes the layout order. Ok copies the
 * widget values back into the assignment. It then either appends the node under the root of the
 * parent's assignments tree and registers the assignment with the parent's versioning processor,
 * or reloads the node. Cancel only closes the dialog.
 */
package com.elbeno.xbrl;

import java.awt.ComponentOrientation;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

public class AssignmentFrame extends JFrame {

	private static final long serialVersionUID = 254094467908308981L;
	private JPanel jPanel = null;
	private JPanel jTextPane = null;
	private JPanel jButtonsPane = null;
	private JLabel jTextLabel = null;

	private JCheckBox jBusinessCheckBox = null;
	private JCheckBox jTechnicalCheckBox = null;
	private JCheckBox jErratumCheckBox = null;

	private JButton jCancelButton = null;
	private JButton jOkButton = null;
	private JPanel jPanel1 = null;
	private CompareDTS parent = null;
	private JPanel jNodeNamePanel = null;
	private JLabel jNodeTextLabel = null;
	private JTextField jTextFieldNodeName = null;
	private JScrollPane jScrollPane = null;
	private JTextPane jAssignmentTextField = null;

	/**
	 * Either MODE_NEW or MODE_UPDATE; any other value gives the "Edit assignment" title and an Ok
	 * that updates the assignment but touches neither the tree nor the versioning processor.
	 */
	private int mode;
	/**
	 * Node whose assignment the widgets read when they are built and write on Ok; in new mode it
	 * is also the node inserted into the tree.
	 */
	private AssignmentTreeNode atn;

	public static final int MODE_NEW = 0;
	public static final int MODE_UPDATE = 1;

	/**
	 * This method initializes
	 * 
	 */
	public AssignmentFrame(AssignmentTreeNode atn, CompareDTS parent, int mode) {
		super();
		this.parent = parent;
		this.atn = atn;
		this.mode = mode;
		// The fields must be set before initialize, because building the widgets reads atn and the
		// title reads mode.
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 */
	private void initialize() {
		this.setSize(new Dimension(440, 242));
		this.setContentPane(getJPanel());
		this.setTitle(mode == MODE_NEW ? "Add assignment" : "Edit assignment");
	}

	/**
	 * This method initializes jPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			// The nested getJPanel call returns the panel just assigned instead of recursing
			// again, because the field is already non-null at this point.
			jPanel.setLayout(new BoxLayout(getJPanel(), BoxLayout.Y_AXIS));
			jPanel.setComponentOrientation(ComponentOrientation.UNKNOWN);
			// All widgets are created here, inside initialize, so the Ok listener can read the
			// check box and text fields directly rather than through their getters.
			jPanel.add(getJNodeNamePanel(), null);
			jPanel.add(getCategoriesJPanel(), null);
			jPanel.add(getJTextPane(), null);
			jPanel.add(getJButtonsPane(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes jTextPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJTextPane() {
		if (jTextPane == null) {
			jTextPane = new JPanel();
			jTextPane.setLayout(new FlowLayout());
			jTextPane.add(getJLabel(), null);
			jTextPane.add(getJScrollPane(), null);
		}
		return jTextPane;
	}

	/**
	 * This method initializes jButtonsPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJButtonsPane() {
		if (jButtonsPane == null) {
			FlowLayout flowLayout = new FlowLayout();
			flowLayout.setHgap(5);
			flowLayout.setVgap(5);
			jButtonsPane = new JPanel();
			jButtonsPane.setLayout(flowLayout);
			jButtonsPane.add(getJOkButton(), null);
			jButtonsPane.add(getJCancelButton(), null);
		}
		return jButtonsPane;
	}

	/**
	 * This method initializes jLabel
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabel() {
		if (jTextLabel == null) {
			jTextLabel = new JLabel();
			jTextLabel.setText("Assignment Description:");
			jTextLabel.setVerticalAlignment(SwingConstants.TOP);
			// A 100-pixel height, the same as the scroll pane beside it, together with top
			// alignment puts the caption level with the top of the text area.
			jTextLabel.setPreferredSize(new Dimension(115, 100));
		}
		return jTextLabel;
	}

	/**
	 * This method initializes jBusinessCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJBusinessCheckBox() {
		if (jBusinessCheckBox == null) {
			jBusinessCheckBox = new JCheckBox();
			jBusinessCheckBox.setText("Business");
			jBusinessCheckBox.setSelected(this.atn.getAssignment()
					.isBusiness());
		}
		return jBusinessCheckBox;
	}

	/**
	 * This method initializes jCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJTechnicalCheckBox() {
		if (jTechnicalCheckBox == null) {
			jTechnicalCheckBox = new JCheckBox();
			jTechnicalCheckBox.setText("Technical");
			jTechnicalCheckBox
					.setSelected(this.atn.getAssignment().isTechnical());
		}
		return jTechnicalCheckBox;
	}

	/**
	 * This method initializes jCheckBox
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJErratumCheckBox() {
		if (jErratumCheckBox == null) {
			jErratumCheckBox = new JCheckBox();
			jErratumCheckBox.setText("Errata correction");
			jErratumCheckBox.setSelected(this.atn.getAssignment().isErratum());
		}
		return jErratumCheckBox;
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJCancelButton() {
		if (jCancelButton == null) {
			jCancelButton = new JButton();
			jCancelButton.setText("Cancel");
			jCancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AssignmentFrame.this.dispose();
				}
			});
		}
		return jCancelButton;
	}

	/**
	 * This method initializes jButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJOkButton() {
		if (jOkButton == null) {
			jOkButton = new JButton();
			jOkButton.setText("    Ok    ");
			// Starts disabled when the existing node name is empty or only whitespace; for example
			// "  " trims to length 0.
			jOkButton.setEnabled(this.getJTextFieldNodeName().getText().trim()
					.length() > 0);
			jOkButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					AssignmentFrame.this.atn.getAssignment()
							.setBusiness(
									AssignmentFrame.this.jBusinessCheckBox
											.isSelected());
					AssignmentFrame.this.atn.getAssignment().setTechnical(
							AssignmentFrame.this.jTechnicalCheckBox.isSelected());
					AssignmentFrame.this.atn.getAssignment().setErratum(
							AssignmentFrame.this.jErratumCheckBox.isSelected());
					// Old entries are cleared first, so the whole pane content, newlines included,
					// becomes the assignment's only text entry.
					AssignmentFrame.this.atn.getAssignment().removeAllTexts();
					AssignmentFrame.this.atn.getAssignment().addText(
							AssignmentFrame.this.jAssignmentTextField.getText());
					AssignmentFrame.this.atn.getAssignment().setNodeName(
							AssignmentFrame.this.jTextFieldNodeName.getText());

					TreeModel tm = AssignmentFrame.this.parent
							.getJAssignmentsTree().getModel();
					// The tree changes only when the parent's tree uses AssignmentTreeModel;
					// otherwise the assignment is still updated but the tree is left as it is.
					if (tm instanceof AssignmentTreeModel) {
						AssignmentTreeModel atm = (AssignmentTreeModel) tm;
						if (mode == MODE_NEW) {
							Object o = atm.getRoot();
							if (o instanceof DefaultMutableTreeNode) {
								DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) o;
								// Appending at the root's child count puts the new node last, and
								// insertNodeInto fires the insert event so the tree shows it; the
								// root's insert also sets the node's parent.
								atm.insertNodeInto(
										AssignmentFrame.this.atn,
										dmtn,
										dmtn.getChildCount());
								AssignmentFrame.this.parent
										.getVersioningProcessor()
										.addAssignment(
												AssignmentFrame.this.atn
														.getAssignment());
							}
						} else if (mode == MODE_UPDATE) {
							// Makes the tree re-read the edited node's text and children.
							atm.reload(AssignmentFrame.this.atn);
						}
					}

					AssignmentFrame.this.dispose();
				}
			});
		}
		return jOkButton;
	}

	/**
	 * This method initializes jPanel1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getCategoriesJPanel() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setLayout(new FlowLayout());
			jPanel1.add(getJErratumCheckBox(), null);
			jPanel1.add(getJTechnicalCheckBox(), null);
			jPanel1.add(getJBusinessCheckBox(), null);
		}
		return jPanel1;
	}

	/**
	 * This method initializes jNodeNamePanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJNodeNamePanel() {
		if (jNodeNamePanel == null) {
			jNodeTextLabel = new JLabel();
			jNodeTextLabel.setText("Assignment node text:");
			jNodeNamePanel = new JPanel();
			jNodeNamePanel.setLayout(new FlowLayout());
			jNodeNamePanel.add(jNodeTextLabel, null);
			jNodeNamePanel.add(getJTextFieldNodeName(), null);
		}
		return jNodeNamePanel;
	}

	/**
	 * This method initializes jTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextFieldNodeName() {
		if (jTextFieldNodeName == null) {
			jTextFieldNodeName = new JTextField();
			jTextFieldNodeName.setText(this.atn.getAssignment().getNodeName());
			jTextFieldNodeName.setPreferredSize(new Dimension(300, 20));
			jTextFieldNodeName.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					// Re-evaluated after each key release so that Ok follows the name field;
					// getJOkButton returns the button that is already built.
					AssignmentFrame.this.getJOkButton().setEnabled(
							AssignmentFrame.this.jTextFieldNodeName.getText()
									.trim().length() > 0);
				}
			});
		}
		return jTextFieldNodeName;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setPreferredSize(new Dimension(300, 100));
			jScrollPane.setViewportView(getJAssignmentTextField());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes jAssignmentTextField
	 * 
	 * @return javax.swing.JTextPane
	 */
	private JTextPane getJAssignmentTextField() {
		if (jAssignmentTextField == null) {
			jAssignmentTextField = new JTextPane();
			StringBuffer sb = new StringBuffer();
			// Each text entry becomes one line, and the final trim drops the trailing newline, so
			// entries "a" and "b" show as "a\nb".
			Iterator i = this.atn.getAssignment().getText();
			while (i.hasNext()) {
				sb.append((String) i.next());
				sb.append("\n");
			}
			jAssignmentTextField.setText(sb.toString().trim());
		}
		return jAssignmentTextField;
	}

}
