/*
 * Builds a dialog whose label shows the report's toString as HTML and whose read-only monospaced
 * text area lists the error and inconsistency messages. setReport can refill both later.
 */
package com.elbeno.xbrl.uitools;

import com.elbeno.xbrl.gui.interfaces.DlgValidationErrorsInterface;
import com.elbeno.xbrl.om.XBRLValidationReport;
import com.elbeno.xbrl.om.errors.XBRLInconsistency;
import com.elbeno.xbrl.om.errors.XBRLValidationException;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Shows the result of a validation: the summary of the report, then one line per error and one
 * per inconsistency.
 */
public class DlgValidationErrors extends JDialog implements DlgValidationErrorsInterface {

	private static final long serialVersionUID = 5436190254927212347L;
	private JLabel jLabelMessage = null;
	private JTextArea jTextAreaDetails = null;

	public DlgValidationErrors(Frame owner, XBRLValidationReport report) {
		// Passing false makes the dialog non-modal, so the caller is not blocked while it is open.
		super(owner, "Validation results", false);
		jLabelMessage = new JLabel();
		jLabelMessage.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
		jTextAreaDetails = new JTextArea();
		jTextAreaDetails.setEditable(false);
		jTextAreaDetails.setLineWrap(true);
		jTextAreaDetails.setWrapStyleWord(true);
		jTextAreaDetails.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
		JButton jButtonClose = new JButton("Close");
		jButtonClose.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(jButtonClose);
		JPanel content = new JPanel(new BorderLayout());
		content.add(jLabelMessage, BorderLayout.NORTH);
		content.add(new JScrollPane(jTextAreaDetails), BorderLayout.CENTER);
		content.add(buttons, BorderLayout.SOUTH);
		setContentPane(content);
		setSize(640, 400);
		setLocationRelativeTo(owner);
		// Called last, so the label and text area exist before they are filled.
		setReport(report);
	}

	public void setMessage(String msg) {
		jLabelMessage.setText(msg);
	}

	/**
	 * Fills the dialog from the report. A null report counts as an empty one.
	 */
	public void setReport(XBRLValidationReport r) {
		StringBuilder sb = new StringBuilder();
		if (r == null) {
			// A null report shows this message and leaves the details area empty.
			setMessage("No errors found");
		} else {
			// Escaping & first keeps the later &lt; from being escaped again. For example, a<b, a
			// line break, then c becomes a&lt;b<br>c, so the report text is not read as markup.
			setMessage("<html>" + r.toString().replace("&", "&amp;").replace("<", "&lt;").replace("\n", "<br>") + "</html>");
			for (Iterator<XBRLValidationException> i = r.getExceptions(); i.hasNext();) {
				XBRLValidationException e = i.next();
				// Errors come before inconsistencies, each message on its own line.
				sb.append("Error: ").append(e.getMessage()).append('\n');
			}
			for (Iterator<XBRLInconsistency> i = r.getInconsistencies(); i.hasNext();) {
				XBRLInconsistency inc = i.next();
				sb.append("Inconsistency: ").append(inc.getMessage()).append('\n');
			}
		}
		jTextAreaDetails.setText(sb.toString());
		// Puts the caret at the start, so the scroll view opens at the first line rather than at
		// the end of the new text.
		jTextAreaDetails.setCaretPosition(0);
	}
}
