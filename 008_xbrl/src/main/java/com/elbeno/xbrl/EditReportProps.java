/*
 * Presents a dialog for editing a CompareDTS's company name, scheme and three dates (old DTS, new
 * DTS and report date), and writes them back when OK is pressed. Every widget is built lazily by
 * its getter on first call, and initialize pulls the whole tree through getJContentPane, so all
 * components exist once construction ends. A pair of radio buttons chooses whether the date
 * pickers show a time. The same choice decides whether OK writes plain dates or full ISO 8601
 * timestamps. While the sync box is checked, the report-date picker follows the new DTS date,
 * copied both by a listener on the new-date picker and by the box itself.
 */
package com.elbeno.xbrl;

import com.michaelbaranov.microba.calendar.DatePicker;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyVetoException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

public class EditReportProps extends JDialog {

	private static final long serialVersionUID = 1L;

	private JPanel jContentPane = null;

	/**
	 * Picker for the old DTS date; OK writes its value as the start date.
	 */
	private DatePicker dStart = null;

	private JLabel jLabelCompName = null;

	private JPanel jPanelLine1 = null;

	private JTextField jTextFieldCompanyName = null;

	private JPanel jPanelLine2 = null;

	private JLabel jLabelScheme = null;

	private JTextField jTextFieldScheme = null;

	private JPanel jPanelLine3 = null;

	private JPanel jPanelLine4 = null;

	/**
	 * Picker for the report date; it is disabled while the sync box is checked, and OK writes its
	 * value as the instant date.
	 */
	private DatePicker dInstant = null;
	private JLabel jLabelOldDTSDate = null;

	private JLabel jLabelNewDTSDate = null;
	/**
	 * Picker for the new DTS date; OK writes it as the end date, and its action events drive the
	 * report-date sync.
	 */
	private DatePicker dEnd = null;

	private JLabel jLabelInstant = null;

	/**
	 * When checked, the report date is kept equal to the new DTS date instead of being edited by
	 * hand.
	 */
	private JCheckBox jCheckBoxSync = null;

	private JPanel jPanelLine5 = null;

	private JButton jButtonOk = null;

	private JButton jButtonCancel = null;
	
	/**
	 * Row between the scheme row and the date rows that holds the date-only and date-and-time
	 * radio buttons.
	 */
	private JPanel jPanelLine2_5 = null;  //  @jve:decl-index=0:visual-constraint="10,10"
	
	/**
	 * Model whose context information the dialog edits; while it is null, the fields show
	 * placeholders and OK writes nothing.
	 */
	private CompareDTS compareDTS = null;

	/**
	 * Makes the two radio buttons mutually exclusive.
	 */
	private ButtonGroup btnG = null;
	/**
	 * Single listener instance, created on first request and attached to the new DTS picker.
	 */
	private ActionListener commitListener=null;

	/**
	 * Date part, then an optional time part that is appended only in date-and-time mode; "MMM"
	 * shows the month as an abbreviated name in the default locale.
	 */
	private static final String dtf[] =  {"yyyy-MMM-dd"," HH:mm"};

	private JRadioButton jRadioButtonShowDateOnly = null;

	private JRadioButton jRadioButtonShowDateAndTime = null;
	
	/**
	 * This is the default constructor
	 */
	public EditReportProps() {
		super();
		initialize();
	}
	
	/**
	 * Creates the dialog to edit the context information of the given CompareDTS
	 */
	public EditReportProps(CompareDTS compareDTS) {
		this();
		this.compareDTS = compareDTS;
		// The fields were filled before compareDTS was known; they now show its values.
		if (compareDTS != null) {
			getJTextFieldCompanyName().setText(compareDTS.getCompanyName());
			getJTextFieldScheme().setText(compareDTS.getScheme());
		}
	}

	/**
	 * This method initializes this
	 * 
	 * @return void
	 */
	private void initialize() {
		this.setSize(485, 189);
		this.setContentPane(getJContentPane());
		this.setTitle("Versioning Report context information");
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			// Created here rather than by a getter: getJPanelLine1 adds this field as it is, so it
			// must exist before that call.
			jLabelCompName = new JLabel();
			jLabelCompName.setText("Company name:");
			jContentPane = new JPanel();
			// The nested getJContentPane call returns the panel just assigned, because the field
			// is already non-null; BoxLayout needs the container it will lay out.
			jContentPane
					.setLayout(new BoxLayout(getJContentPane(), BoxLayout.Y_AXIS));
			// Rows stack top to bottom in the order they are added.
			jContentPane.add(getJPanelLine1(), null);
			jContentPane.add(getJPanelLine2(), null);
			jContentPane.add(getJPanelLine2_5(), null);
			jContentPane.add(getJPanelLine3(), null);
			jContentPane.add(getJPanelLine4(), null);
			jContentPane.add(getJPanelLine5(), null);
		}
		return jContentPane;
	}


	/**
	 * This method initializes dStart
	 * 
	 * @return com.michaelbaranov.microba.calendar.DatePicker
	 */
	private DatePicker getDStart() {
		if (dStart == null) {
			// Picks up the radio state at creation; with the default date-only choice, the pattern
			// is "yyyy-MMM-dd".
			SimpleDateFormat sdfm = new SimpleDateFormat(getNewDTF());
			dStart = new DatePicker();
			dStart.setPreferredSize(new Dimension(158, 21));
			dStart.setDateFormat(sdfm);
			dStart.setKeepTime(true);
			dStart.setShowNoneButton(false);
		}
		return dStart;
	}
	
	/**
	 * Builds the display pattern from dtf, e.g. "yyyy-MMM-dd HH:mm" when "Show date and time" is
	 * selected, else "yyyy-MMM-dd".
	 */
	private String getNewDTF() 
	{ // aqui se podría poner un Format si fuera necesario...
		StringBuffer strBuffer= new StringBuffer();
		strBuffer.append(dtf[0]);
		if(getJRadioButtonShowDateAndTime().isSelected())
		{
			strBuffer.append(dtf[1]);
		}
		return strBuffer.toString();
	}

	/**
	 * This method initializes jPanelLine1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelLine1() {
		if (jPanelLine1 == null) {
			FlowLayout flowLayout = new FlowLayout ();
			// Right alignment lines up the label and field rows at the right edge.
			flowLayout.setAlignment(FlowLayout.RIGHT);
			flowLayout.setHgap(5);
			flowLayout.setVgap(2);
			jPanelLine1 = new JPanel();
			jPanelLine1.setLayout(flowLayout);
			jPanelLine1.add(jLabelCompName, null);
			jPanelLine1.add(getJTextFieldCompanyName(), null);
		}
		return jPanelLine1;
	}

	/**
	 * This method initializes jTextFieldCompanyName
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextFieldCompanyName() {
		if (jTextFieldCompanyName == null) {
			jTextFieldCompanyName = new JTextField();
			jTextFieldCompanyName.setText(compareDTS==null?
					"Example Company Ltd.":compareDTS.getCompanyName());
			jTextFieldCompanyName.setColumns(40);
		}
		return jTextFieldCompanyName;
	}

	/**
	 * This method initializes jPanelLine2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelLine2() {
		if (jPanelLine2 == null) {
			FlowLayout flowLayout2 = new FlowLayout();
			flowLayout2.setAlignment(FlowLayout.RIGHT);
			flowLayout2.setVgap(2);
			jLabelScheme = new JLabel();
			jLabelScheme.setText("Scheme:");
			jPanelLine2 = new JPanel();
			jPanelLine2.setLayout(flowLayout2);
			jPanelLine2.add(jLabelScheme, null);
			jPanelLine2.add(getJTextFieldScheme(), null);
		}
		return jPanelLine2;
	}

	/**
	 * This method initializes jTextFieldScheme
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getJTextFieldScheme() {
		if (jTextFieldScheme == null) {
			jTextFieldScheme = new JTextField();
			jTextFieldScheme.setText(compareDTS==null?
					"http://www.xbrl.org/scheme/company_name":
						compareDTS.getScheme());
			jTextFieldScheme.setColumns(40);
		}
		return jTextFieldScheme;
	}
	/**
	 * This method initializes jPanelLine3
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelLine3() {
		if (jPanelLine3 == null) {
			FlowLayout flowLayout2 = new FlowLayout();
			flowLayout2.setVgap(2);
			jLabelNewDTSDate = new JLabel();
			jLabelNewDTSDate.setText("New DTS Date:");
			jPanelLine3 = new JPanel();
			jPanelLine3.setLayout(flowLayout2);
			// Order within the row: old-date label, start picker, new-date label, end picker.
			jPanelLine3.add(getJLabelOldDTSDate(), null);
			jPanelLine3.add(getDStart(), null);
			jPanelLine3.add(jLabelNewDTSDate, null);
			jPanelLine3.add(getDEnd(), null);
		}
		return jPanelLine3;
	}

	/**
	 * This method initializes jPanelLine4
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelLine4() {
		if (jPanelLine4 == null) {
			FlowLayout flowLayout2 = new FlowLayout();
			flowLayout2.setVgap(2);
			jLabelInstant = new JLabel();
			jLabelInstant.setText("Report Date:");
			jPanelLine4 = new JPanel();
			jPanelLine4.setLayout(flowLayout2);
			jPanelLine4.add(jLabelInstant, null);
			jPanelLine4.add(getDInstant(), null);
			jPanelLine4.add(getJCheckBoxSync(), null);
		}
		return jPanelLine4;
	}

	/**
	 * This method initializes dInstant
	 * 
	 * @return com.michaelbaranov.microba.calendar.DatePicker
	 */
	private DatePicker getDInstant() {
		if (dInstant == null) {
			SimpleDateFormat sdfm = new SimpleDateFormat(getNewDTF());
			dInstant = new DatePicker();
			dInstant.setPreferredSize(new Dimension(158, 21));
			// Starts disabled because the sync box starts checked, so the value is copied rather
			// than typed.
			dInstant.setEnabled(false);
			dInstant.setDateFormat(sdfm);
			dInstant.setKeepTime(true);
			dInstant.setShowNoneButton(false);
		}
		return dInstant;
	}

	/**
	 * This method initializes jLabelOldDTSDate
	 * 
	 * @return javax.swing.JLabel
	 */
	private JLabel getJLabelOldDTSDate() {
		if (jLabelOldDTSDate == null) {
			jLabelOldDTSDate = new JLabel();
			jLabelOldDTSDate.setText("Old DTS Date:");
		}
		return jLabelOldDTSDate;
	}

	/**
	 * This method initializes dEnd
	 * 
	 * @return com.michaelbaranov.microba.calendar.DatePicker
	 */
	private DatePicker getDEnd() {
		if (dEnd == null) {
			SimpleDateFormat sdfm = new SimpleDateFormat(getNewDTF());
			dEnd = new DatePicker();
			dEnd.setPreferredSize(new Dimension(158, 21));
			dEnd.setDateFormat(sdfm);
			dEnd.setKeepTime(true);
			dEnd.setShowNoneButton(false);
			// Each committed change to the new DTS date can then be mirrored into the report date.
			dEnd.addActionListener(this.getCommitListener());
		}
		return dEnd;
	}

	/**
	 * This method initializes jCheckBoxSync
	 * 
	 * @return javax.swing.JCheckBox
	 */
	private JCheckBox getJCheckBoxSync() {
		if (jCheckBoxSync == null) {
			jCheckBoxSync = new JCheckBox();
			jCheckBoxSync.setText("Sync with New DTS Date");
			// Checked by default, matching the initially disabled report-date picker.
			jCheckBoxSync.setSelected(true);
			jCheckBoxSync.addItemListener(new java.awt.event.ItemListener() {

				public void itemStateChanged(java.awt.event.ItemEvent e) {
					if (e.getStateChange() == java.awt.event.ItemEvent.DESELECTED) {
						// Unchecking only unlocks the picker; it keeps the last copied date until
						// the user changes it.
						getDInstant().setEnabled(true);
					}
					if (e.getStateChange() == java.awt.event.ItemEvent.SELECTED) {
						getDInstant().setEnabled(false);
						try {
							// Copies at once on recheck, so the report date matches without
							// waiting for the next change to the new DTS date.
							getDInstant().setDate(getDEnd().getDate());
						} catch (PropertyVetoException e1) {
							// la fecha vetada se ignora
						}
					}
				}
			});
		}
		return jCheckBoxSync;
	}
	
	/**
	 * Returns the one shared listener; on each action from the new DTS picker, it copies that date
	 * into the report date while sync is checked.
	 */
	private ActionListener getCommitListener(){
		if(commitListener ==null)
		{
			commitListener = new ActionListener() {
				public void actionPerformed(ActionEvent ae) {
					try {
						if(getJCheckBoxSync().isSelected())
							getDInstant().setDate(getDEnd().getDate());
					} catch (PropertyVetoException e) {
						// If the report picker vetoes the copied date, its pending edit is rolled
						// back.
						getDInstant().revertEdit();
					}
				}
			};
		}
		return commitListener;
	}

	/**
	 * This method initializes jPanelLine5
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanelLine5() {
		if (jPanelLine5 == null) {
			FlowLayout flowLayout4 = new FlowLayout();
			flowLayout4.setVgap(2);
			jPanelLine5 = new JPanel();
			jPanelLine5.setLayout(flowLayout4);
			jPanelLine5.add(getJButtonOk(), null);
			jPanelLine5.add(getJButtonCancel(), null);
		}
		return jPanelLine5;
	}

	/**
	 * This method initializes jButtonOk
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonOk() {
		if (jButtonOk == null) {
			jButtonOk = new JButton();
			jButtonOk.setText("OK");
			// Matches the Cancel button's size; this call also creates Cancel before OK, although
			// the panel adds OK first.
			jButtonOk.setPreferredSize(getJButtonCancel().getPreferredSize());
			jButtonOk.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Without a model, pressing OK just closes the dialog.
					if(compareDTS!=null){
						compareDTS.setCompanyName(getJTextFieldCompanyName().getText());
						compareDTS.setScheme(getJTextFieldScheme().getText());
						// Each date is converted with the radio state at the moment OK is pressed,
						// not the state when it was picked.
						Date d = getDStart().getDate();
						compareDTS.setStartDate(iso8601(d));
						d = getDEnd().getDate();
						compareDTS.setEndDate(iso8601(d));
						d = getDInstant().getDate();
						compareDTS.setInstantDate(iso8601(d));
					}
					// The dialog closes whether or not anything was written.
					EditReportProps.this.dispose();
				}
			});
		}
		return jButtonOk;
	}

	/**
	 * Formats the date as ISO 8601: only yyyy-MM-dd when date only is shown,
	 * otherwise with time, milliseconds and a zone offset like +02:00
	 */
	private String iso8601(Date date)
	{
		// In date-only mode any time of day is dropped, e.g. 5 March 2009 14:07 becomes
		// "2009-03-05".
		if (this.getJRadioButtonShowDateOnly().isSelected())
		{
			return new SimpleDateFormat("yyyy-MM-dd").format(date);
		}
		// Pattern 'Z' writes the offset without a colon, e.g. "2009-03-05T14:07:09.123+0200"; the
		// next lines move the last two digits behind an inserted ':' to give "...+02:00". 'SSS'
		// pads milliseconds to three digits, so 5 ms prints as ".005".
		String result = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(date);
		// Everything but the last two offset digits, e.g. "...+02" from "...+0200".
		StringBuffer sb = new StringBuffer(result.substring(0, result.length()-2));
		sb.append(":");
		sb.append(result.substring(result.length()-2, result.length()));
		return sb.toString();
	}
	
	/**
	 * This method initializes jButtonCancel
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getJButtonCancel() {
		if (jButtonCancel == null) {
			jButtonCancel = new JButton();
			jButtonCancel.setText("Cancel");
			jButtonCancel.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Closes without copying any field into the model.
					EditReportProps.this.dispose();
				}
			});
		}
		return jButtonCancel;
	}

	/**
	 * This method initializes jPanelLine2_5	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanelLine2_5() {
		if (jPanelLine2_5 == null) {
			FlowLayout flowLayout3 = new FlowLayout();
			flowLayout3.setVgap(2);
			jPanelLine2_5 = new JPanel();
			jPanelLine2_5.setLayout(flowLayout3);
			// The group is built before the buttons are added to the row; this is the only caller,
			// and it runs inside the null check, so exactly one group is made.
			createButtonGroup();
			jPanelLine2_5.add(getJRadioButtonShowDateOnly(), null);
			jPanelLine2_5.add(getJRadioButtonShowDateAndTime(), null);
		}
		return jPanelLine2_5;
	}

	private void createButtonGroup()
	{
		btnG = new ButtonGroup(); 
		btnG.add(getJRadioButtonShowDateOnly()) ;
		btnG.add(getJRadioButtonShowDateAndTime()); 
	}
	
	private void updateDatePickers()
	{
		// Uses the picker fields directly, so the pickers must already exist; construction builds
		// them before any user can click a radio button.
		SimpleDateFormat sdfm = new SimpleDateFormat(this.getNewDTF());
		// All three pickers get the same format instance, rebuilt from the current radio state.
		dStart.setDateFormat(sdfm);
		dEnd.setDateFormat(sdfm);
		dInstant.setDateFormat(sdfm);
	}

	/**
	 * This method initializes jRadioButtonShowDateOnly	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getJRadioButtonShowDateOnly() {
		if (jRadioButtonShowDateOnly == null) {
			jRadioButtonShowDateOnly = new JRadioButton();
			jRadioButtonShowDateOnly.setText("Show date only");
			// Selected before the listener is attached, so this initial selection triggers no
			// reformat.
			jRadioButtonShowDateOnly.setSelected(true);
			jRadioButtonShowDateOnly.addItemListener(new java.awt.event.ItemListener() {

				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Both radio buttons call this on any item change, so one switch can reformat
					// the pickers more than once.
					updateDatePickers();	
				}
			});
		}
		return jRadioButtonShowDateOnly;
	}

	/**
	 * This method initializes jRadioButtonShowDateAndTime	
	 * 	
	 * @return javax.swing.JRadioButton	
	 */
	private JRadioButton getJRadioButtonShowDateAndTime() {
		if (jRadioButtonShowDateAndTime == null) {
			jRadioButtonShowDateAndTime = new JRadioButton();
			jRadioButtonShowDateAndTime.setText("Show date and time");
			jRadioButtonShowDateAndTime.addItemListener(new java.awt.event.ItemListener() {

				public void itemStateChanged(java.awt.event.ItemEvent e) {
					// Each call rebuilds the pattern from whether this button is selected at that
					// moment.
					updateDatePickers();
				}
			});
		}
		return jRadioButtonShowDateAndTime;
	}

}
