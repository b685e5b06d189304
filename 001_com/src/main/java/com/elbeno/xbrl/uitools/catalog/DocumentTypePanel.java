/*
 * Reacts only to selected-file changes of the chooser it listens to. A regular file gets the type
 * description from XBRLFileViewClass, and anything else blanks the label.
 */
package com.elbeno.xbrl.uitools.catalog;

import com.elbeno.xbrl.util.XBRLFileViewClass;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Accessory of a file chooser: shows what kind of XBRL document the selected file is. Register
 * it as a property change listener of the chooser.
 */
public class DocumentTypePanel extends JPanel implements PropertyChangeListener {

	private static final long serialVersionUID = 7404522617327911014L;
	/**
	 * A single space rather than empty text keeps the label's height while no type is shown.
	 */
	private final JLabel jLabelType = new JLabel(" ");
	private final XBRLFileViewClass fileView = new XBRLFileViewClass();

	public DocumentTypePanel() {
		super(new BorderLayout());
		setBorder(BorderFactory.createTitledBorder("Document type"));
		jLabelType.setVerticalAlignment(JLabel.TOP);
		add(jLabelType, BorderLayout.CENTER);
		setPreferredSize(new Dimension(180, 80));
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (!JFileChooser.SELECTED_FILE_CHANGED_PROPERTY.equals(evt.getPropertyName())) return;
		Object f = evt.getNewValue();
		// A folder, a cleared (null) selection or a file that does not exist all blank the label.
		if (f instanceof File && ((File) f).isFile()) {
			// The html wrapping lets a long description wrap inside the narrow panel instead of
			// being cut off.
			jLabelType.setText("<html>" + fileView.getTypeDescription((File) f) + "</html>");
		} else {
			jLabelType.setText(" ");
		}
	}
}
