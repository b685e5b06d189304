/*
 * Dialog that edits the Action held by an ActionTreeNode, with a text field for the node name and
 * a text pane for the description, both prefilled from the action. initialize() builds the
 * components lazily through getJContentPane, which creates the name field first, then the text
 * pane, then the buttons. Ok copies both fields into the action. In MODE_NEW it then appends the
 * node under the root of the parent's actions tree and registers the action with the versioning
 * processor; in MODE_UPDATE it reloads that node. Cancel only disposes the frame.
 */
package com.elbeno.xbrl;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeModel;

public class ActionFrame extends JFrame {
	private static final long serialVersionUID = 1L;
	
	private JPanel jContentPane = null;

	private JPanel jTextPanel = null;

	private JPanel jButtonsPanel = null;

	private JButton jOkButton = null;

	private JButton jCancelButton = null;

	private JLabel jAddActionLabel = null;

	private CompareDTS parent = null;

	private JTextPane jTextPane = null;

	private JPanel jNodeNamePanel = null;

	private JLabel jNodeNameLabel = null;

	private JTextField jNodeTextField = null;
	
	/**
	 * Chooses the title and what Ok does to the tree; any value other than MODE_NEW gets the "Edit
	 * action" title.
	 */
	private int mode;
	public static final int MODE_NEW = 0;
	public static final int MODE_UPDATE = 1;
	
	private ActionTreeNode atn;
	private JScrollPane jScrollPane = null;

	/**
	 * The node must already hold an Action, because the field and pane getters read its name and
	 * texts while initialize() runs.
	 */
	public ActionFrame(ActionTreeNode atn, CompareDTS parent, int mode) {
		super();
		this.parent = parent;
		this.mode = mode;
		this.atn = atn;

		initialize();
	}

	private void initialize() {
		this.setSize(428, 207);
		this.setContentPane(getJContentPane());
		this.setTitle(mode == MODE_NEW?"Add action":"Edit action");
	}

	private JPanel getJContentPane() {
		if (jContentPane == null) {
			jContentPane = new JPanel();
			// The nested getJContentPane() call returns the panel just assigned, so it does not
			// recurse again.
			jContentPane.setLayout(new BoxLayout(getJContentPane(), BoxLayout.Y_AXIS));
			jContentPane.add(getJNodeNamePanel(), null);
			jContentPane.add(getJTextPanel(), null);
			jContentPane.add(getJButtonsPanel(), null);
		}
		return jContentPane;
	}

	private JPanel getJTextPanel() {
		if (jTextPanel == null) {

			jAddActionLabel = new JLabel();
			jAddActionLabel.setText("Action Description:");
			jAddActionLabel.setVerticalAlignment(SwingConstants.TOP);
			jAddActionLabel.setVerticalTextPosition(SwingConstants.CENTER);
			jAddActionLabel.setPreferredSize(new Dimension(90, 100));

			jTextPanel = new JPanel();
			jTextPanel.setLayout(new FlowLayout());
			jTextPanel.add(jAddActionLabel, null);
			jTextPanel.add(getJScrollPane(), null);
		}
		return jTextPanel;
	}

	private JPanel getJButtonsPanel() {
		if (jButtonsPanel == null) {
			jButtonsPanel = new JPanel();
			jButtonsPanel.setLayout(new FlowLayout());
			jButtonsPanel.add(getJOkButton(), null);
			jButtonsPanel.add(getJCancelButton(), null);
		}
		return jButtonsPanel;
	}

	private JButton getJOkButton() {
		if (jOkButton == null) {
			jOkButton = new JButton();
			jOkButton.setText("    Ok    ");
			// Ok starts disabled when the prefilled name is empty or only whitespace; the name
			// field's key listener keeps this state current as the user types.
			jOkButton.setEnabled(getJNodeTextField().getText().trim().length() > 0);
			jOkButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Reads the name field and text pane fields directly; getJContentPane has
					// created both before this button exists.
					atn.getAction().setNodeName(jNodeTextField.getText());
					// Clearing first replaces the whole description with one text entry, holding
					// the pane's content including its line breaks, instead of adding to the old
					// entries.
					atn.getAction().removeAllTexts();
					atn.getAction().addText(jTextPane.getText());
					
					// The tree is changed only when its model is an ActionsTreeModel; otherwise
					// just the Action is edited.
					TreeModel tm = parent.getJActionsTree().getModel();
					if(tm instanceof ActionsTreeModel){
						ActionsTreeModel atm = (ActionsTreeModel)tm;
						if(mode == MODE_NEW){
							Object root = atm.getRoot();
							if(root instanceof DefaultMutableTreeNode){
								DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)root;
								// Using the root's child count as the index appends the new action
								// after the existing ones.
								atm.insertNodeInto(atn, dmtn, dmtn.getChildCount());
								parent.getVersioningProcessor().addAction(atn.getAction());
							}
						}else if(mode == MODE_UPDATE){
							atm.reload(atn);
						}
					}

					dispose();
				}
			});
		}
		return jOkButton;
	}

	private JButton getJCancelButton() {
		if (jCancelButton == null) {
			jCancelButton = new JButton();
			jCancelButton.setText("Cancel");
			jCancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					dispose();
				}
			});
		}
		return jCancelButton;
	}

	private JTextPane getJTextPane() {
		if (jTextPane == null) {
			jTextPane = new JTextPane();
			jTextPane.setPreferredSize(new Dimension(300, 100));
			StringBuffer sb = new StringBuffer();
			// Texts are joined with newlines and trimmed, so the texts "a" and "b" show as "a\nb"
			// with no trailing newline. An action with no texts shows an empty pane.
			for (Iterator i = atn.getAction().getText(); i.hasNext();) {
				sb.append((String)i.next()).append("\n");
			}
			jTextPane.setText(sb.toString().trim());
		}
		return jTextPane;
	}

	private JPanel getJNodeNamePanel() {
		if (jNodeNamePanel == null) {

			jNodeNameLabel = new JLabel();
			jNodeNameLabel.setText("Action node text:");
			jNodeNameLabel.setHorizontalAlignment(SwingConstants.RIGHT);
			jNodeNameLabel.setPreferredSize(new Dimension(90, 14));

			jNodeNamePanel = new JPanel();
			jNodeNamePanel.setLayout(new FlowLayout());
			jNodeNamePanel.add(jNodeNameLabel, null);
			jNodeNamePanel.add(getJNodeTextField(), null);
		}
		return jNodeNamePanel;
	}

	private JTextField getJNodeTextField() {
		if (jNodeTextField == null) {

			jNodeTextField = new JTextField();

			jNodeTextField.setColumns(37);
			jNodeTextField.setPreferredSize(new Dimension(300, 20));
			jNodeTextField.setText(this.atn.getAction().getNodeName());
			// Runs on key release, after the typed character has reached the field, so the Ok
			// check sees the current text.
			jNodeTextField.addKeyListener(new KeyAdapter() {
				public void keyReleased(KeyEvent e) {
					getJOkButton().setEnabled(jNodeTextField.getText().trim().length() > 0);
				}
			});
		}
		return jNodeTextField;
	}

	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getJTextPane());
		}
		return jScrollPane;
	}
}
