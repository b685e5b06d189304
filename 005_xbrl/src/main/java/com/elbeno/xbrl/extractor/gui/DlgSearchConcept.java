/*
 * A modal Swing dialog for choosing one non-abstract XBRL concept from the database, either by
 * typing a pattern or by dropping a concept onto the search field. The text field, the three
 * position radio buttons and the search button all call updateCombo. It builds a LIKE pattern from
 * the text, queries through the dataAccess session, sorts the results by name, optionally filters
 * them by namespace prefix, and refills the combo box model. A drop goes through
 * ReceiveConceptsTransferHandler instead: it looks the concept up by qualified name and leaves it
 * as the only combo entry. It hands every other transfer to the field's original handler. After
 * the dialog closes, the caller reads getStatus and getConcept.
 */
package com.elbeno.xbrl.extractor.gui;

import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.pojo.Namespace;
import com.elbeno.xbrl.pojo.XBRLConcept;
import com.rs.xbrl.common.gui.dnd.XBRLConceptQName;
import com.rs.xbrl.common.gui.dnd.XBRLConceptRemoteDataFlavor;

import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.TransferHandler;

import org.hibernate.HibernateException;
import org.hibernate.Session;

public class DlgSearchConcept extends JDialog {

	private static final long serialVersionUID = 8077623992983893455L;
	
	/**
	 * Result codes that getStatus reports to the caller.
	 */
	public static int OK = 0;
	public static int CANCEL = -1;
	/**
	 * Starts as CANCEL and only the OK button's listener sets OK, so closing the window any other
	 * way reports CANCEL.
	 */
	private int status = CANCEL;
	private JLabel lblTypeStringTo;
	private JTextField txtSearch;
	private JComboBox<XBRLConceptWrapper> cmbConcepts;
	private JLabel lblSelectOneOf;
	private JPanel panel;
	private JButton btnOk;
	private JButton btnCancel;
	private JRadioButton rdbtnContains;
	private JPanel panelPosition;
	private JRadioButton rdbtnStarts;
	private JRadioButton rdbtnEnds;
	
	/*
	 * Mutual Exclusion for Radio buttons
	 */
	private final ButtonGroup positionGroup = new ButtonGroup();
	private JPanel searchPanel;
	private JButton btnSearch;
	
	
	/**
	 * Supplies the Hibernate session used by searching, prefix lookup and drop handling; only the
	 * two-argument constructor sets it.
	 */
	private DatabaseExtractor.DataAccess dataAccess;
	
	/**
	 * The search field's standard text handler, used for everything other than concept drops.
	 */
	private TransferHandler textTransferHandler;

	/**
	 * Create the dialog.
	 */
	public DlgSearchConcept() {
	    this.initialize();

	}
	
	/**
	 * Creates a modal dialog positioned relative to its owner.
	 */
	public DlgSearchConcept(Window owner, DatabaseExtractor.DataAccess dataAccess){
		// Application modality makes setVisible(true) block the caller until one of the buttons
		// disposes the dialog, after which status and the selected concept can be read.
		super(owner, Dialog.ModalityType.APPLICATION_MODAL );
		this.dataAccess= dataAccess;
		this.initialize();
		this.setLocation(ExceptionDialog.relativePosition(owner));
	}

	/**
	 * Lays the content out in five rows over two columns: prompt label, search panel, list label
	 * beside the position radios, concept combo, and OK/Cancel panel. Column 0 has weight 1, so it
	 * takes all extra width.
	 */
	private void initialize() {
		setSize(410, 190);
		setTitle(Messages.getString("DlgSearchConcept.WindowTitle.text")); //$NON-NLS-1$
		GridBagLayout gridBagLayout = new GridBagLayout();
		gridBagLayout.columnWeights = new double[]{1.0, 0.0};
		getContentPane().setLayout(gridBagLayout);
		GridBagConstraints gbc_lblTypeStringTo = new GridBagConstraints();
		gbc_lblTypeStringTo.gridwidth = 2;
		gbc_lblTypeStringTo.insets = new Insets(5, 5, 5, 0);
		gbc_lblTypeStringTo.anchor = GridBagConstraints.WEST;
		gbc_lblTypeStringTo.gridx = 0;
		gbc_lblTypeStringTo.gridy = 0;
		getContentPane().add(getLblTypeStringTo(), gbc_lblTypeStringTo);
		GridBagConstraints gbc_txtSearch = new GridBagConstraints();
		gbc_txtSearch.fill = GridBagConstraints.BOTH;
		gbc_txtSearch.gridwidth = 2;
		gbc_txtSearch.insets = new Insets(0, 5, 5, 5);
		gbc_txtSearch.gridx = 0;
		gbc_txtSearch.gridy = 1;
		getContentPane().add(getSearchPanel(), gbc_txtSearch);
		GridBagConstraints gbc_lblSelectOneOf = new GridBagConstraints();
		gbc_lblSelectOneOf.anchor = GridBagConstraints.WEST;
		gbc_lblSelectOneOf.insets = new Insets(0, 5, 5, 5);
		gbc_lblSelectOneOf.gridx = 0;
		gbc_lblSelectOneOf.gridy = 2;
		getContentPane().add(getLblSelectOneOf(), gbc_lblSelectOneOf);
		
		GridBagConstraints gbc_panelPosition = new GridBagConstraints();
		gbc_panelPosition.fill = GridBagConstraints.BOTH;
		gbc_panelPosition.insets = new Insets(0, 0, 5, 0);
		gbc_panelPosition.gridx = 1;
		gbc_panelPosition.gridy = 2;
		// The radio panel shares row 2 with the list label, sitting in column 1.
		getContentPane().add(getPanelPosition(), gbc_panelPosition);
		
		GridBagConstraints gbc_cmbConcepts = new GridBagConstraints();
		gbc_cmbConcepts.gridwidth = 2;
		gbc_cmbConcepts.insets = new Insets(0, 5, 5, 0);
		gbc_cmbConcepts.fill = GridBagConstraints.HORIZONTAL;
		gbc_cmbConcepts.gridx = 0;
		gbc_cmbConcepts.gridy = 3;
		getContentPane().add(getCmbConcepts(), gbc_cmbConcepts);
		GridBagConstraints gbc_panel = new GridBagConstraints();
		gbc_panel.gridwidth = 2;
		gbc_panel.insets = new Insets(0, 5, 0, 0);
		gbc_panel.fill = GridBagConstraints.BOTH;
		gbc_panel.gridx = 0;
		gbc_panel.gridy = 4;
		getContentPane().add(getPanel(), gbc_panel);

	}
	
	
	private JLabel getLblTypeStringTo() {
		if (lblTypeStringTo == null) {
			lblTypeStringTo = new JLabel(Messages.getString("DlgSearchConcept.JLblTypeStringTo.text")); //$NON-NLS-1$
		}
		return lblTypeStringTo;
	}
	
	private JTextField getTxtSearch() {
		if (txtSearch == null) {
			txtSearch = new JTextField();
			txtSearch.addKeyListener( new KeyAdapter(){
				@Override
				public void keyReleased(KeyEvent e) {
					// Key char 10 is the newline that Enter produces; either key reruns the search
					// with the current text and radio choice.
					if ( e.getKeyChar() == 10 || e.getKeyChar() == '\t'/* ENTER or TAB */ ){
						updateCombo();
					}
				}
			});
			txtSearch.setColumns(10);
			// adds the dnd interface
			textTransferHandler = txtSearch.getTransferHandler();
			txtSearch.setTransferHandler(new ReceiveConceptsTransferHandler() );
		}
		return txtSearch;
	}
	
	/**
	 * Splits the text at its first colon into a prefix and a local-name part, then queries and
	 * fills the combo. "us-gaap:Assets" with Contains gives prefix "us-gaap" and pattern
	 * "%Assets%". With no colon, i is -1, so the prefix stays empty and substring(0) keeps the
	 * whole text. ":Cash" gives i = 0, which also leaves the prefix empty, and with Starts the
	 * pattern is "Cash%".
	 */
	private void updateCombo(){
		String txt = getTxtSearch().getText();
		int i = txt.indexOf(':');
		String s = "";
		if ( i >= 1){
			s = txt.substring(0, i);
		}
		// Contains wraps both sides, Ends adds only a leading %, Starts only a trailing one; the
		// button group keeps exactly one selected.
		boolean wildcardLeft = getRdbtnContains().isSelected() || getRdbtnEnds().isSelected();
		boolean wildcardRight= getRdbtnContains().isSelected() || getRdbtnStarts().isSelected();
		
		StringBuilder sb = new StringBuilder();
		if ( wildcardLeft){ sb.append('%');}
		sb.append(txt.substring(i+1));
		if (wildcardRight) {sb.append('%');}
		txt = sb.toString();
		// LIKE semantics mean any % or _ the user types also act as wildcards. Abstract concepts
		// are excluded here just as they are in drop handling.
		List<XBRLConcept> concepts = dataAccess.getSession().createQuery("from XBRLConcept where _abstract = false and conceptname like :pattern" ) //$NON-NLS-1$
				.setParameter("pattern", txt) //$NON-NLS-1$
				.list();
		//sort by name, nothing fancy
		Collections.sort(concepts, new Comparator<XBRLConcept>(){
 			@Override
			public int compare(XBRLConcept o1, XBRLConcept o2) {
				String s1 = o1.getConceptName();
				String s2 = o2.getConceptName();
				return s1.compareTo(s2);
			}
		});
		//filter by Prefix
		if ( ! s.isEmpty() ){
			List<XBRLConcept> filtered = new ArrayList<XBRLConcept>();
			for ( XBRLConcept c : concepts){
				String op = obtainPrefix(c);
				if ( s.equals(op) ){
					filtered.add(c);
				}
			}
			concepts = filtered;
		}
		// The cast holds because getCmbConcepts installs a ConceptsComboBoxModel.
		ConceptsComboBoxModel model = (ConceptsComboBoxModel) getCmbConcepts().getModel();
		model.setConcepts(concepts);
		
	}
	
	private JComboBox<XBRLConceptWrapper>  getCmbConcepts() {
		if (cmbConcepts == null) {
			cmbConcepts = new JComboBox<XBRLConceptWrapper>();
			cmbConcepts.addActionListener( new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					// Clearing the model deselects and adding the first entry selects it, so OK
					// follows whether the last refill left anything in the list.
					getBtnOk().setEnabled(getCmbConcepts().getSelectedIndex() >= 0);
				}});
			cmbConcepts.setModel(new ConceptsComboBoxModel());
		}
		return cmbConcepts;

	}
	private JLabel getLblSelectOneOf() {
		if (lblSelectOneOf == null) {
			lblSelectOneOf = new JLabel(Messages.getString("DlgSearchConcept.JLblSelectOneOf.text")); //$NON-NLS-1$
		}
		return lblSelectOneOf;
	}
	private JPanel getPanel() {
		if (panel == null) {
			panel = new JPanel();
			panel.add(getBtnOk());
			panel.add(getBtnCancel());
		}
		return panel;
	}
	private JButton getBtnOk() {
		if (btnOk == null) {
			btnOk = new JButton(Messages.getString("DlgSearchConcept.BtnOk.text")); //$NON-NLS-1$
			// Stays disabled until the combo listener sees a selection.
			btnOk.setEnabled(false);
			btnOk.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					status = OK;
					dispose();					
				}
			});
			// Gives OK the same preferred size as Cancel so the two buttons match; this also
			// creates Cancel before the panel adds it.
			btnOk.setPreferredSize( getBtnCancel().getPreferredSize() );
		}
		return btnOk;
	}
	private JButton getBtnCancel() {
		if (btnCancel == null) {
			btnCancel = new JButton(Messages.getString("DlgSearchConcept.BtnCancel.text")); //$NON-NLS-1$
			btnCancel.addActionListener(new ActionListener(){
				@Override
				public void actionPerformed(ActionEvent e) {
					status = CANCEL;
					dispose();
				}
			});
		}
		return btnCancel;
	}
	
	/**
	 * Loads the search text and runs the search at once, so dataAccess must already be set.
	 */
	public void setText(String c){
		getTxtSearch().setText(c);
		updateCombo();
		
	}
	
	
	/**
	 * Replaces the combo contents with just this concept and leaves the search text unchanged; the
	 * single entry becomes the selection, which enables OK.
	 */
	public void setConcept(XBRLConcept c){
			List<XBRLConcept> lst = new ArrayList<XBRLConcept>();
			lst.add(c);
			ConceptsComboBoxModel model = (ConceptsComboBoxModel) getCmbConcepts().getModel();
			model.setConcepts(lst);		
	}
	
	
	public int getStatus() {
		return status;
	}

	/**
	 * Returns the concept selected
	 * @return the selected concept, or null if none is selected
	 */
	public XBRLConcept getConcept() {
		// Reads the combo selection, which is null when no search has found anything.
		XBRLConceptWrapper o = (XBRLConceptWrapper)getCmbConcepts().getSelectedItem();
		if ( o == null ) return null;
		return o.getConcept();
	}
	
	/**
	 * Finds Namespace rows with the concept's namespace URI and returns the first non-empty prefix
	 * among them. Falls back to "tx" when there is no row or no usable prefix. Each call is a
	 * fresh query.
	 */
	private String obtainPrefix(XBRLConcept c){
		String namespace = c.getParent().getNamespace().getNamespace();
		List<Namespace> q = dataAccess.getSession().createQuery("from Namespace where namespace = :ns") //$NON-NLS-1$
				.setParameter("ns", namespace) //$NON-NLS-1$
				.list();
		for ( Namespace ns : q){
			if (ns.getNamespace().equals(namespace)){
				if ( ns.getPrefix() != null && ns.getPrefix().isEmpty() == false){
					return ns.getPrefix();
				}
			}
		}
		return "tx";
	}
	
	public class ConceptsComboBoxModel extends DefaultComboBoxModel<XBRLConceptWrapper> {
		private static final long serialVersionUID = 7552384877209915711L;
		
		/**
		 * Clears the list, then appends in the given order; an empty list leaves the combo empty.
		 */
		public void setConcepts(List<XBRLConcept> concepts){
			removeAllElements();
			for(  XBRLConcept  concept : concepts){
				addElement( new XBRLConceptWrapper(concept) );
			}
		}
		
	}
	/**
	 * Wraps the concept to a proper toString implementation;
	 *
	 */
	public class XBRLConceptWrapper {
		private XBRLConcept concept;
		XBRLConceptWrapper(XBRLConcept concept){this.concept = concept;}
		public XBRLConcept getConcept(){ return this.concept;}
		/**
		 * Shows "prefix:name", the same form the search field accepts, so a displayed entry can be
		 * typed back in. Each call runs obtainPrefix's query.
		 */
		public String toString(){
			if ( this.concept == null ){
				return Messages.getString("DlgSearchConcept.noConceptset.text"); //$NON-NLS-1$
			}
			return obtainPrefix(concept)+":"+this.concept.getConceptName();
		}
	}
	private JRadioButton getRdbtnContains() {
		if (rdbtnContains == null) {
			rdbtnContains = new JRadioButton(Messages.getString("DlgSearchConcept.JRadioButtonOP1.text")); //$NON-NLS-1$
			rdbtnContains.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					updateCombo();					
				}} );
			// Adding each radio to positionGroup makes the three mutually exclusive.
			positionGroup.add(rdbtnContains);
			// Contains is the default, so the first search uses both wildcards.
			rdbtnContains.setSelected(true);
		}

		return rdbtnContains;
	}
	private JPanel getPanelPosition() {
		if (panelPosition == null) {
			panelPosition = new JPanel();
			panelPosition.setLayout( new FlowLayout(FlowLayout.CENTER, 5, 5) );
			panelPosition.add( getRdbtnStarts() );
			panelPosition.add( getRdbtnContains() );
			panelPosition.add( getRdbtnEnds() );
			
		}
		
		return panelPosition;
	}
	private JRadioButton getRdbtnStarts() {
		if (rdbtnStarts == null) {
			rdbtnStarts = new JRadioButton(Messages.getString("DlgSearchConcept.JRadioButtonOP2.text")); //$NON-NLS-1$
			rdbtnStarts.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					updateCombo();					
				}} );
			positionGroup.add(rdbtnStarts);
		}
		return rdbtnStarts;
	}
	private JRadioButton getRdbtnEnds() {
		if (rdbtnEnds == null) {
			rdbtnEnds = new JRadioButton(Messages.getString("DlgSearchConcept.JRadioButtonOP3.text")); //$NON-NLS-1$
			rdbtnEnds.addActionListener(new ActionListener(){
				@Override public void actionPerformed(ActionEvent e) {
					updateCombo();					
				}} );
			positionGroup.add(rdbtnEnds);
		}
		return rdbtnEnds;
	}
	/**
	 * The text field's column has weight 1 and stretches; the search button keeps its natural
	 * width.
	 */
	private JPanel getSearchPanel() {
		if (searchPanel == null) {
			searchPanel = new JPanel();
			GridBagLayout gbl_panel = new GridBagLayout();
			gbl_panel.columnWidths = new int[]{0, 0, 0};
			gbl_panel.rowHeights = new int[]{0, 0};
			gbl_panel.columnWeights = new double[]{1.0, 0.0, Double.MIN_VALUE};
			gbl_panel.rowWeights = new double[]{0.0, Double.MIN_VALUE};
			searchPanel.setLayout(gbl_panel);
			GridBagConstraints gbc_txtSearch = new GridBagConstraints();
			gbc_txtSearch.fill = GridBagConstraints.HORIZONTAL;
			gbc_txtSearch.insets = new Insets(0, 0, 0, 5);
			gbc_txtSearch.gridx = 0;
			gbc_txtSearch.gridy = 0;
			searchPanel.add(getTxtSearch(), gbc_txtSearch);
			GridBagConstraints gbc_btnSearch = new GridBagConstraints();
			gbc_btnSearch.gridx = 1;
			gbc_btnSearch.gridy = 0;
			searchPanel.add(getBtnSearch(), gbc_btnSearch);
		}
		return searchPanel;
	}
	private JButton getBtnSearch() {
		if (btnSearch == null) {
			btnSearch = new JButton( Messages.getString("DlgSearchConcept.BtnSearch.Text")); //$NON-NLS-1$
			btnSearch.addActionListener(new ActionListener() {
				@Override public void actionPerformed(ActionEvent e) {
					updateCombo();
				}});
			btnSearch.setToolTipText(Messages.getString("DlgSearchConcept.BtnSearch.ToolTipText")); //$NON-NLS-1$
		}
		return btnSearch;
	}
	
	/**
	 * Transfer handler that receives dropped concepts and looks them up
	 * in the database
	 */
	public class ReceiveConceptsTransferHandler extends TransferHandler {

		private static final long serialVersionUID = 4447421977634178079L;

		public ReceiveConceptsTransferHandler() {
			super();
		}

		@Override
		public boolean canImport(TransferSupport support) {
			// Concept qualified names are handled here; anything else goes to the standard text handler.
			if (!support.isDataFlavorSupported(XBRLConceptRemoteDataFlavor.Instance)) {
				return textTransferHandler != null && textTransferHandler.canImport(support);
			}
			return true;
		}

		@Override
		public int getSourceActions(JComponent c) {
			// Delegating keeps selecting and dragging or copying text out of the field working;
			// with no original handler, nothing can be exported.
			return textTransferHandler == null ? NONE : textTransferHandler.getSourceActions(c);
		}

		/**
		 * Keeps copy and cut working from the search field.
		 */
		@Override
		public void exportToClipboard(JComponent comp, Clipboard clip, int action) throws IllegalStateException {
			if (textTransferHandler != null) {
				textTransferHandler.exportToClipboard(comp, clip, action);
			}
		}

		@Override
		public boolean importData(TransferSupport support) {
			// Non-concept data, such as plain text, goes straight to the original handler.
			if (!support.isDataFlavorSupported(XBRLConceptRemoteDataFlavor.Instance)) {
				return textTransferHandler != null && textTransferHandler.importData(support);
			}
			if (!canImport(support)) {
				return false;
			}
			XBRLConceptQName cl = null;
			try {
				if (support.getTransferable().isDataFlavorSupported(XBRLConceptRemoteDataFlavor.Instance)){
					cl = (XBRLConceptQName) support.getTransferable().getTransferData(XBRLConceptRemoteDataFlavor.Instance);
				}
				// A transferable that yields no qualified name is refused.
				if ( cl == null) return false;
				// Fetch the concept
				XBRLConcept concept = null;
				Session sess = dataAccess.getSession();
				//transaction handling;
				boolean withErrors = false;
				// Commits when the lookup succeeded and rolls back when it threw. A failure during
				// commit or rollback is only shown to the user, and after a query error concept
				// stays null, so the drop is refused.
				sess.beginTransaction();
				try {
					// Matches both the local part and the namespace URI. setMaxResults(1) means
					// duplicate matches yield the first row rather than making uniqueResult throw.
					concept = (XBRLConcept)sess.createQuery("from XBRLConcept where conceptname = :n and parent.namespace.namespace = :s") //$NON-NLS-1$
							.setParameter("n", cl.getQname().getLocalPart())  //$NON-NLS-1$
							.setParameter("s", cl.getQname().getNamespaceURI()) //$NON-NLS-1$
							.setMaxResults(1)
							.uniqueResult();
				} catch (HibernateException e) {
					ExceptionDialog.showMessage(e);
					withErrors = true;
				} finally {
					try {
						if ( withErrors == false){
							sess.getTransaction().commit();
						} else {
							//rollback transaction
							sess.getTransaction().rollback();
						}
					} catch (HibernateException e) {
						ExceptionDialog.showMessage(e);
					}
				}
				// Abstract concepts are refused, in line with the search query's filter.
				if ( concept == null || concept.is_abstract() ){ return false;}
				// Writes the concept in prefix:name form, so pressing search afterwards finds it
				// again through the prefix filter.
				getTxtSearch().setText( obtainPrefix(concept) + ":" + concept.getConceptName()); //$NON-NLS-1$
				setConcept(concept);
				return true;
			} catch (IOException e) {
				e.printStackTrace();
			} catch (UnsupportedFlavorException e) {}
			return false;
		}
	}

}
