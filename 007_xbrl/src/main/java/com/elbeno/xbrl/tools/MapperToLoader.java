/*
 * Builds a Swing window that collects a mapper template file, an output loader file, transformer
 * and driver configuration files and a driver class name, then passes them to
 * LoaderEngine.createLoaderFromMapper. Each component is made by its own getter on first call, and
 * initialize places every one on a three-column grid. The four browse buttons fill their text
 * fields from file choosers that start in a folder read from LastDirectoryManager and store the
 * chosen file's folder back under a key. Editing the loader field moves the transformer and driver
 * file names into the loader file's folder. OK converts the paths to file URIs and starts a new
 * thread around the engine call, and Cancel disposes the window.
 */
package com.elbeno.xbrl.tools;

import com.elbeno.xbrl.dataloader.LoaderEngine;
import com.elbeno.xbrl.gui.basic.BackgroundProcessWithGui;
import com.elbeno.xbrl.gui.basic.ExceptionDialog;
import com.elbeno.xbrl.mapper.MapConfigurationFileException;
import com.elbeno.xbrl.util.LastDirectoryManager;
import com.elbeno.xbrl.util.RSStaticAndUser;
import com.elbeno.xbrl.util.XBRLFileViewClass;
import com.elbeno.xbrl.util.XMLTools;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * An interface for the mapper to Loader files
 */
public class MapperToLoader extends javax.swing.JFrame {

    private static final long serialVersionUID = -5628064519877827635L;
    /**
     * Each component field stays null until its getter runs; the getter creates, configures and
     * caches it, so later calls return the same object. Listeners read fields such as
     * txtMapperConfFile directly, which relies on initialize having already called every getter.
     */
    private JLabel lblTemplateFilexbrlt;
    private JTextField txtMapperConfFile;
    private JButton btnSearchMapperConfFile;
    private JLabel lblrequiredOutputLoader;
    private JTextField txtLoaderConfFile;
    private JButton btnSearchLoaderConfFile;
    private JLabel lblrequiredOutput;
    private JTextField txtDriverClassName;
    private JLabel lblNewLabel;
    private JLabel lblNewLabel_1;
    private JTextField txtTransformerConfFile;
    private JTextField txtDriverConfFile;
    private JButton btnSearchTransformerConfFile;
    private JButton btnSearchDriverConfFile;
    private JPanel panel;
    private JButton btnOk;
    private JButton btnCancel;

    /**
     * Create the application.
     */
    public MapperToLoader() {
        // initialize builds and lays out all components before the constructor returns, so every
        // getter has run once and every field is set before the frame can be shown.
        initialize();
    }


    /**
     * Initialize the contents of the frame.
     */
    private void initialize() {
        // The maximum and minimum heights are both 240, so only the width can change, unbounded
        // above 700.
        setMaximumSize(new Dimension(Integer.MAX_VALUE, 240));
        // The starting size of 720 by 240 lies inside the minimum and maximum set around it.
        setSize(new Dimension(720, 240));
        setMinimumSize(new Dimension(700, 240));
        setTitle(Messages.getString("MapperToLoader.this.title")); //$NON-NLS-1$
        // DISPOSE_ON_CLOSE releases only this frame rather than exiting the JVM, which has the
        // same effect as the Cancel button.
        setDefaultCloseOperation(javax.swing.JFrame.DISPOSE_ON_CLOSE);
        GridBagLayout gridBagLayout = new GridBagLayout();
        // Column 0 holds labels, column 1 text fields and column 2 browse buttons; only column 1
        // has weight 1.0, so all extra width from widening the frame goes to the text fields. The
        // trailing Double.MIN_VALUE entries give the spare column and row a weight just above
        // zero.
        gridBagLayout.columnWidths = new int[] {0, 0, 0, 0};
        gridBagLayout.rowHeights = new int[] {0, 0, 0, 0, 0, 0, 0};
        gridBagLayout.columnWeights = new double[] {0.0, 1.0, 0.0, Double.MIN_VALUE};
        // All six real rows have weight 0.0, so no row is given extra height; with the height
        // fixed at 240 each row keeps its preferred height.
        gridBagLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0, 0.0, Double.MIN_VALUE};
        getContentPane().setLayout(gridBagLayout);
        GridBagConstraints gbc_lblTemplateFilexbrlt = new GridBagConstraints();
        // Only the first row uses a top inset of 5; later rows use 0 on top and 5 below, so the
        // gap between rows stays 5 pixels rather than 10.
        gbc_lblTemplateFilexbrlt.insets = new Insets(5, 5, 5, 5);
        gbc_lblTemplateFilexbrlt.anchor = GridBagConstraints.EAST;
        gbc_lblTemplateFilexbrlt.gridx = 0;
        gbc_lblTemplateFilexbrlt.gridy = 0;
        getContentPane().add(getLblTemplateFilexbrlt(), gbc_lblTemplateFilexbrlt);
        GridBagConstraints gbc_txtMapperConfFile = new GridBagConstraints();
        // Fields and buttons have a left inset of 0 because the component before them already
        // supplies a 5-pixel right inset.
        gbc_txtMapperConfFile.insets = new Insets(5, 0, 5, 5);
        // HORIZONTAL fill makes the text field stretch with column 1, while the button in column 2
        // keeps its preferred size.
        gbc_txtMapperConfFile.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtMapperConfFile.gridx = 1;
        gbc_txtMapperConfFile.gridy = 0;
        getContentPane().add(getTxtMapperConfFile(), gbc_txtMapperConfFile);
        GridBagConstraints gbc_btnSearchMapperConfFile = new GridBagConstraints();
        gbc_btnSearchMapperConfFile.insets = new Insets(5, 0, 5, 5);
        gbc_btnSearchMapperConfFile.gridx = 2;
        gbc_btnSearchMapperConfFile.gridy = 0;
        getContentPane().add(getBtnSearchMapperConfFile(), gbc_btnSearchMapperConfFile);
        GridBagConstraints gbc_lblrequiredOutputLoader = new GridBagConstraints();
        gbc_lblrequiredOutputLoader.anchor = GridBagConstraints.EAST;
        gbc_lblrequiredOutputLoader.insets = new Insets(0, 5, 5, 5);
        gbc_lblrequiredOutputLoader.gridx = 0;
        gbc_lblrequiredOutputLoader.gridy = 1;
        getContentPane().add(getLblrequiredOutputLoader(), gbc_lblrequiredOutputLoader);
        GridBagConstraints gbc_txtLoaderConfFile = new GridBagConstraints();
        gbc_txtLoaderConfFile.insets = new Insets(0, 0, 5, 5);
        gbc_txtLoaderConfFile.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtLoaderConfFile.gridx = 1;
        gbc_txtLoaderConfFile.gridy = 1;
        getContentPane().add(getTxtLoaderConfFile(), gbc_txtLoaderConfFile);
        GridBagConstraints gbc_btnSearchLoaderConfFile = new GridBagConstraints();
        gbc_btnSearchLoaderConfFile.insets = new Insets(0, 0, 5, 5);
        gbc_btnSearchLoaderConfFile.gridx = 2;
        gbc_btnSearchLoaderConfFile.gridy = 1;
        getContentPane().add(getBtnSearchLoaderConfFile(), gbc_btnSearchLoaderConfFile);
        GridBagConstraints gbc_lblNewLabel_1 = new GridBagConstraints();
        gbc_lblNewLabel_1.anchor = GridBagConstraints.EAST;
        gbc_lblNewLabel_1.insets = new Insets(0, 5, 5, 5);
        gbc_lblNewLabel_1.gridx = 0;
        gbc_lblNewLabel_1.gridy = 2;
        getContentPane().add(getLblNewLabel_1(), gbc_lblNewLabel_1);
        GridBagConstraints gbc_txtTransformerConfFile = new GridBagConstraints();
        gbc_txtTransformerConfFile.insets = new Insets(0, 0, 5, 5);
        gbc_txtTransformerConfFile.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtTransformerConfFile.gridx = 1;
        gbc_txtTransformerConfFile.gridy = 2;
        getContentPane().add(getTxtTransformerConfFile(), gbc_txtTransformerConfFile);
        GridBagConstraints gbc_btnSearchTransformerConfFile = new GridBagConstraints();
        gbc_btnSearchTransformerConfFile.insets = new Insets(0, 0, 5, 5);
        gbc_btnSearchTransformerConfFile.gridx = 2;
        gbc_btnSearchTransformerConfFile.gridy = 2;
        getContentPane().add(getBtnSearchTransformerConfFile(), gbc_btnSearchTransformerConfFile);
        GridBagConstraints gbc_lblrequiredOutput = new GridBagConstraints();
        gbc_lblrequiredOutput.anchor = GridBagConstraints.EAST;
        gbc_lblrequiredOutput.insets = new Insets(0, 5, 5, 5);
        gbc_lblrequiredOutput.gridx = 0;
        gbc_lblrequiredOutput.gridy = 3;
        getContentPane().add(getLblrequiredOutput(), gbc_lblrequiredOutput);
        GridBagConstraints gbc_txtDriverClassName = new GridBagConstraints();
        gbc_txtDriverClassName.insets = new Insets(0, 0, 5, 5);
        gbc_txtDriverClassName.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtDriverClassName.gridx = 1;
        gbc_txtDriverClassName.gridy = 3;
        getContentPane().add(getTxtDriverClassName(), gbc_txtDriverClassName);
        GridBagConstraints gbc_lblNewLabel = new GridBagConstraints();
        gbc_lblNewLabel.anchor = GridBagConstraints.EAST;
        // Row 4 holds the last label, field and button, so its bottom inset is 0; the button panel
        // below spaces itself through its own FlowLayout gaps.
        gbc_lblNewLabel.insets = new Insets(0, 5, 0, 5);
        gbc_lblNewLabel.gridx = 0;
        gbc_lblNewLabel.gridy = 4;
        getContentPane().add(getLblNewLabel(), gbc_lblNewLabel);
        GridBagConstraints gbc_txtDriverConfFile = new GridBagConstraints();
        gbc_txtDriverConfFile.insets = new Insets(0, 0, 0, 5);
        gbc_txtDriverConfFile.fill = GridBagConstraints.HORIZONTAL;
        gbc_txtDriverConfFile.gridx = 1;
        gbc_txtDriverConfFile.gridy = 4;
        getContentPane().add(getTxtDriverConfFile(), gbc_txtDriverConfFile);
        GridBagConstraints gbc_btnSearchDriverConfFile = new GridBagConstraints();
        gbc_btnSearchDriverConfFile.insets = new Insets(0, 0, 0, 5);
        gbc_btnSearchDriverConfFile.gridx = 2;
        gbc_btnSearchDriverConfFile.gridy = 4;
        getContentPane().add(getBtnSearchDriverConfFile(), gbc_btnSearchDriverConfFile);
        GridBagConstraints gbc_panel = new GridBagConstraints();
        // gridwidth 3 spans the label, field and button columns, so with HORIZONTAL fill the panel
        // is as wide as the grid and its trailing-aligned buttons sit at the right of the window.
        gbc_panel.gridwidth = 3;
        gbc_panel.fill = GridBagConstraints.HORIZONTAL;
        gbc_panel.gridx = 0;
        gbc_panel.gridy = 5;
        getContentPane().add(getPanel(), gbc_panel);
    }


    /**
     * Launch the tool window
     * @param args
     *            parameters
     */
    public static void main(final String[] args) {
        // The frame is built on the event dispatch thread through invokeLater, since Swing
        // components are meant to be created and shown on that thread.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                // RSStaticAndUser.setupGUI is called before the frame exists, so whatever it sets
                // up is in place when the components are made.
                RSStaticAndUser.setupGUI();
                MapperToLoader window = new MapperToLoader();
                window.setVisible(true);
            }
        });
    }


    /**
     * Template filename label
     * 
     * @return Label
     */
    private JLabel getLblTemplateFilexbrlt() {
        // The label is built on the first call only and reused afterwards.
        if (lblTemplateFilexbrlt == null) {
            lblTemplateFilexbrlt = new JLabel(Messages.getString("MapperToLoader.LblTemplateFilexbrlt.text")); //$NON-NLS-1$
        }
        return lblTemplateFilexbrlt;
    }


    /**
     * Mapper conf filename
     * 
     * @return Textfield
     */
    private JTextField getTxtMapperConfFile() {
        if (txtMapperConfFile == null) {
            txtMapperConfFile = new JTextField();
            // setColumns(10) only sets the preferred width; the HORIZONTAL fill in initialize
            // stretches the field to the width of column 1.
            txtMapperConfFile.setColumns(10);
            // The starting text comes from Messages under this key, and OK uses the field text
            // unchanged if the user never browses.
            txtMapperConfFile.setText(Messages.getString("MapperToLoader.txtMapperConfFile.text")); //$NON-NLS-1$
        }
        return txtMapperConfFile;
    }


    /**
     * Mapper conf file search button
     * 
     * @return JButton
     */
    private JButton getBtnSearchMapperConfFile() {
        if (btnSearchMapperConfFile == null) {
            btnSearchMapperConfFile = new JButton(Messages.getString("MapperToLoader.btnSearchMapperConfFile.text")); //$NON-NLS-1$
            btnSearchMapperConfFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Read initial folder
                    String directory = LastDirectoryManager.INSTANCE.getLastDirectory("LastDirectoryMapperToLoaderSource",
                            RSStaticAndUser.getMyXBRLDocumentsFolder());
                    // Chooser with specific filtering
                    JFileChooser chooser = new JFileChooser(directory);
                    // FILES_ONLY with multi-selection off means getSelectedFile below returns one
                    // file, not a folder. The folder it opens in was read under the source key,
                    // which only this button uses, keeping it apart from the three output
                    // choosers.
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setDialogType(JFileChooser.OPEN_DIALOG);
                    chooser.setDialogTitle("Select an existing template file (.xbrlt)");
                    chooser.setMultiSelectionEnabled(false);
                    // The .xbrlt filter is both added to the list and made current, so the dialog
                    // opens showing that filter while the user can still switch filters.
                    chooser.addChoosableFileFilter(XBRLFileViewClass.XBRLTFILEFILTER);
                    chooser.setFileFilter(XBRLFileViewClass.XBRLTFILEFILTER);
                    // getInstance is used because inside this anonymous listener `this` is the
                    // listener, not the frame; the frame is the dialog's parent and the base for
                    // its position.
                    chooser.setLocation(ExceptionDialog.relativePosition(getInstance()));
                    // showOpenDialog blocks until the dialog closes; only APPROVE_OPTION changes
                    // anything, so cancelling leaves both the field and the stored folder as they
                    // were.
                    int returnVal = chooser.showOpenDialog(getInstance());
                    // Update directory
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = chooser.getSelectedFile();
                        // getParent is null when the chosen path has no folder part; the guard
                        // then skips storing a folder but the field is still filled.
                        String shortname = file.getParent();
                        txtMapperConfFile.setText(file.toString());
                        if (shortname != null)
                            LastDirectoryManager.INSTANCE.setLastDirectory("LastDirectoryMapperToLoaderSource", shortname);
                    }
                }
            });
        }
        return btnSearchMapperConfFile;
    }


    /**
     * Output loader filename label
     * 
     * @return Label
     */
    private JLabel getLblrequiredOutputLoader() {
        if (lblrequiredOutputLoader == null) {
            lblrequiredOutputLoader = new JLabel(Messages.getString("MapperToLoader.lblrequiredOutputLoader.text")); //$NON-NLS-1$
        }
        return lblrequiredOutputLoader;
    }


    /**
     * Output main file name
     * 
     * @return Textfield
     */
    private JTextField getTxtLoaderConfFile() {
        if (txtLoaderConfFile == null) {
            txtLoaderConfFile = new JTextField();
            txtLoaderConfFile.setColumns(10);
            // The default text is set before the listener is attached, so it does not trigger the
            // rewrite of the transformer and driver fields.
            txtLoaderConfFile.setText(Messages.getString("MapperToLoader.txtLoaderConfFile.text")); //$NON-NLS-1$
            // The listener runs on every edit, including each keystroke and each setText from the
            // browse button, which replaces the content by a remove and an insert and so can call
            // it twice. Each call re-derives both output paths from the current loader text.
            txtLoaderConfFile.getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void insertUpdate(DocumentEvent e) {
                    mayChangeTransformer();
                }


                @Override
                public void removeUpdate(DocumentEvent e) {
                    mayChangeTransformer();
                }


                @Override
                public void changedUpdate(DocumentEvent e) {
                    // changedUpdate reports attribute changes; routing it to the same method keeps
                    // all three notifications alike.
                    mayChangeTransformer();
                }


                /**
                 * Move the transformer and driver files into the loader file's directory
                 */
                private void mayChangeTransformer() {
                    // Example: loader text /data/out/main.xbrle with transformer text
                    // conf/trans.xml and driver text driver.xml gives the folder /data/out, so the
                    // fields become /data/out/trans.xml and /data/out/driver.xml; only the last
                    // name of each path is kept.
                    String shortname = txtLoaderConfFile.getText();
                    try {
                        // getParentFile returns null when the text has no folder part, such as a
                        // bare main.xbrle; the NullPointerException on the next line is then
                        // caught by the outer catch and nothing changes.
                        File dir = (new File(shortname)).getParentFile();
                        // The rewrite happens only when the folder part is an existing directory,
                        // so text typed toward a folder that does not exist leaves the other
                        // fields alone, while each existing folder passed through during typing
                        // triggers a rewrite.
                        if (dir.isDirectory() && dir.exists()) {
                            // Update transformer file
                            try {
                                // The getter is used rather than the field so the transformer
                                // field exists even if this runs before initialize reaches row 2,
                                // since the loader field is created first.
                                String shortnameTransformer = getTxtTransformerConfFile().getText();
                                File tconf = new File(shortnameTransformer);
                                // File.getName keeps only the last element of the current text, so
                                // repeating the rewrite is stable: applying it to
                                // /data/out/trans.xml with folder /data/out yields the same text.
                                String shortnameTransformerFinal = dir.getPath() + File.separator + tconf.getName();
                                // Setting this field does not itself trigger a rewrite, since only
                                // the loader field carries this listener.
                                getTxtTransformerConfFile().setText(shortnameTransformerFinal);
                            } catch (Exception e1) {
                                // Each field is updated in its own try, so a failure on the
                                // transformer path still lets the driver path be updated.
                                XMLTools.noopExceptionIgnored(e1);
                            }
                            // Update driver file
                            try {
                                String shortnameDriver = getTxtDriverConfFile().getText();
                                File dconf = new File(shortnameDriver);
                                String shortnameDriverFinal = dir.getPath() + File.separator + dconf.getName();
                                getTxtDriverConfFile().setText(shortnameDriverFinal);
                            } catch (Exception e1) {
                                XMLTools.noopExceptionIgnored(e1);
                            }
                        }
                    } catch (Exception e1) {
                        // Any failure, including the null folder case, is passed to
                        // XMLTools.noopExceptionIgnored and the fields keep their text.
                        XMLTools.noopExceptionIgnored(e1);
                    }
                }
            });
        }
        return txtLoaderConfFile;
    }


    /**
     * Output loader file search button
     * 
     * @return JButton
     */
    private JButton getBtnSearchLoaderConfFile() {
        if (btnSearchLoaderConfFile == null) {
            btnSearchLoaderConfFile = new JButton(Messages.getString("MapperToLoader.btnSearchLoaderConfFile.text")); //$NON-NLS-1$
            btnSearchLoaderConfFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Read initial folder
                    String directory = LastDirectoryManager.INSTANCE.getLastDirectory("LastDirectoryMapperToLoaderTarget",
                            RSStaticAndUser.getMyXBRLDocumentsFolder());
                    // Chooser with specific filtering
                    JFileChooser chooser = new JFileChooser(directory);
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    // SAVE_DIALOG lets the user type a name for a file that need not exist yet, as
                    // this is an output file.
                    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
                    chooser.setDialogTitle("Output main loader file name (.xbrle)");
                    chooser.setMultiSelectionEnabled(false);
                    chooser.addChoosableFileFilter(XBRLFileViewClass.XBRLEFILEFILTER);
                    chooser.setFileFilter(XBRLFileViewClass.XBRLEFILEFILTER);
                    chooser.setLocation(ExceptionDialog.relativePosition(getInstance()));
                    // Accepting here sets the loader field's text, which through its document
                    // listener also moves the transformer and driver names into the chosen folder.
                    int returnVal = chooser.showSaveDialog(getInstance());
                    // Update directory
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = chooser.getSelectedFile();
                        String shortname = file.getParent();
                        txtLoaderConfFile.setText(file.toString());
                        // The target key is shared with the transformer and driver choosers, so a
                        // folder picked for any output becomes the starting folder of the other
                        // two.
                        if (shortname != null)
                            LastDirectoryManager.INSTANCE.setLastDirectory("LastDirectoryMapperToLoaderTarget", shortname);
                    }
                }
            });
        }
        return btnSearchLoaderConfFile;
    }


    /**
     * Driver parameters
     * 
     * @return Label
     */
    private JLabel getLblrequiredOutput() {
        if (lblrequiredOutput == null) {
            lblrequiredOutput = new JLabel(Messages.getString("MapperToLoader.lblrequiredOutput.text")); //$NON-NLS-1$
        }
        return lblrequiredOutput;
    }


    /**
     * Driver class name
     * 
     * @return Textfield
     */
    private JTextField getTxtDriverClassName() {
        if (txtDriverClassName == null) {
            txtDriverClassName = new JTextField();
            txtDriverClassName.setColumns(10);
            // The class name is handed to the engine as plain text, not turned into a URI like the
            // four file fields.
            txtDriverClassName.setText(Messages.getString("MapperToLoader.txtDriverClassName.text")); //$NON-NLS-1$
        }
        return txtDriverClassName;
    }


    /**
     * Output driver parameters filename
     * 
     * @return Label
     */
    private JLabel getLblNewLabel() {
        if (lblNewLabel == null) {
            lblNewLabel = new JLabel(Messages.getString("MapperToLoader.lblNewLabel.text")); //$NON-NLS-1$
        }
        return lblNewLabel;
    }


    /**
     * Transformer xbrl filename
     * 
     * @return Label
     */
    private JLabel getLblNewLabel_1() {
        if (lblNewLabel_1 == null) {
            lblNewLabel_1 = new JLabel(Messages.getString("MapperToLoader.lblNewLabel_1.text")); //$NON-NLS-1$
        }
        return lblNewLabel_1;
    }


    /**
     * Output transformer parameters filename
     * 
     * @return Textfield
     */
    private JTextField getTxtTransformerConfFile() {
        if (txtTransformerConfFile == null) {
            txtTransformerConfFile = new JTextField();
            txtTransformerConfFile.setColumns(10);
            // This text may later be rewritten by the loader field's listener, which keeps only
            // its file name and prefixes the loader file's folder.
            txtTransformerConfFile.setText(Messages.getString("MapperToLoader.txtTransformerConfFile.text")); //$NON-NLS-1$
        }
        return txtTransformerConfFile;
    }


    /**
     * Output driver parameters filename
     * 
     * @return Textfield
     */
    private JTextField getTxtDriverConfFile() {
        if (txtDriverConfFile == null) {
            txtDriverConfFile = new JTextField();
            txtDriverConfFile.setColumns(10);
            txtDriverConfFile.setText(Messages.getString("MapperToLoader.txtDriverConfFile.text")); //$NON-NLS-1$
        }
        return txtDriverConfFile;
    }


    /**
     * Transformer parameters file search button
     * 
     * @return JButton
     */
    private JButton getBtnSearchTransformerConfFile() {
        if (btnSearchTransformerConfFile == null) {
            btnSearchTransformerConfFile = new JButton(Messages.getString("MapperToLoader.btnSearchTransformerConfFile.text")); //$NON-NLS-1$
            btnSearchTransformerConfFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Read initial folder
                    String directory = LastDirectoryManager.INSTANCE.getLastDirectory("LastDirectoryMapperToLoaderTarget",
                            RSStaticAndUser.getMyXBRLDocumentsFolder());
                    // Chooser with specific filtering
                    JFileChooser chooser = new JFileChooser(directory);
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
                    chooser.setDialogTitle("Output transformer configuration file (.xml)");
                    chooser.setMultiSelectionEnabled(false);
                    // The same XMLFILEFILTER is used by the driver chooser, as both configuration
                    // outputs are .xml files.
                    chooser.addChoosableFileFilter(XBRLFileViewClass.XMLFILEFILTER);
                    chooser.setFileFilter(XBRLFileViewClass.XMLFILEFILTER);
                    chooser.setLocation(ExceptionDialog.relativePosition(getInstance()));
                    int returnVal = chooser.showSaveDialog(getInstance());
                    // Update directory
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = chooser.getSelectedFile();
                        String shortname = file.getParent();
                        // The full chosen path is stored, but a later edit of the loader field
                        // replaces its folder part again with the loader file's folder.
                        txtTransformerConfFile.setText(file.toString());
                        if (shortname != null)
                            LastDirectoryManager.INSTANCE.setLastDirectory("LastDirectoryMapperToLoaderTarget", shortname);
                    }
                }
            });
        }
        return btnSearchTransformerConfFile;
    }


    /**
     * Driver parameters file search button
     * 
     * @return JButton
     */
    private JButton getBtnSearchDriverConfFile() {
        if (btnSearchDriverConfFile == null) {
            btnSearchDriverConfFile = new JButton(Messages.getString("MapperToLoader.btnSearchDriverConfFile.text")); //$NON-NLS-1$
            btnSearchDriverConfFile.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Read initial folder
                    String directory = LastDirectoryManager.INSTANCE.getLastDirectory("LastDirectoryMapperToLoaderTarget",
                            RSStaticAndUser.getMyXBRLDocumentsFolder());
                    // Chooser with specific filtering
                    JFileChooser chooser = new JFileChooser(directory);
                    chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    chooser.setDialogType(JFileChooser.SAVE_DIALOG);
                    chooser.setDialogTitle("Output driver configuration file (.xml)");
                    chooser.setMultiSelectionEnabled(false);
                    chooser.addChoosableFileFilter(XBRLFileViewClass.XMLFILEFILTER);
                    chooser.setFileFilter(XBRLFileViewClass.XMLFILEFILTER);
                    chooser.setLocation(ExceptionDialog.relativePosition(getInstance()));
                    int returnVal = chooser.showSaveDialog(getInstance());
                    // Update directory
                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                        File file = chooser.getSelectedFile();
                        String shortname = file.getParent();
                        // As with the transformer field, a later edit of the loader field keeps
                        // this file name but swaps in the loader file's folder.
                        txtDriverConfFile.setText(file.toString());
                        if (shortname != null)
                            LastDirectoryManager.INSTANCE.setLastDirectory("LastDirectoryMapperToLoaderTarget", shortname);
                    }
                }
            });
        }
        return btnSearchDriverConfFile;
    }


    /**
     * Commit/cancel panel
     * 
     * @return Panel
     */
    private JPanel getPanel() {
        if (panel == null) {
            panel = new JPanel();
            // TRAILING alignment with 5-pixel gaps pushes the buttons to the right end; OK is
            // added first, so it sits to the left of Cancel.
            panel.setLayout(new FlowLayout(FlowLayout.TRAILING, 5, 5));
            panel.add(getBtnOk());
            panel.add(getBtnCancel());
        }
        return panel;
    }


    /**
     * GO button
     * 
     * @return JButton
     */
    private JButton getBtnOk() {
        if (btnOk == null) {
            btnOk = new JButton(Messages.getString("MapperToLoader.btnOk.text")); //$NON-NLS-1$
            // Run
            btnOk.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        // Read parameters
                        final String mapperTemplateFile = (new File(getTxtMapperConfFile().getText())).toURI().toString();

                        final String loaderTemplateFile = (new File(getTxtLoaderConfFile().getText())).toURI().toString();

                        final String transformerConfigFile = (new File(getTxtTransformerConfFile().getText())).toURI().toString();

                        // All values are read into final locals on the event thread before the
                        // worker starts, so the background task works on a fixed snapshot and
                        // later edits do not affect a run in progress.
                        final String driverClassName = getTxtDriverClassName().getText();

                        final String driverConfFile = (new File(getTxtDriverConfFile().getText())).toURI().toString();

                        // Create the loader files in a background thread
                        (new Thread(new BackgroundProcessWithGui(new BackgroundProcessWithGui.GUITask() {
                            // The three tasks are given to BackgroundProcessWithGui in this order:
                            // set the wait cursor on the frame, call the engine, restore the
                            // default cursor.
                            @Override
                            public void runInSwingThread() {
                                setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                            }
                        }, new BackgroundProcessWithGui.RunInThisThread() {
                            @Override
                            public void run() {
                                // Only MapConfigurationFileException is caught inside the worker
                                // and shown in a dialog placed relative to the frame; the outer
                                // catch cannot see failures here, since they happen on the new
                                // thread.
                                try {
                                    LoaderEngine.createLoaderFromMapper(mapperTemplateFile, loaderTemplateFile, transformerConfigFile,
                                            driverClassName, driverConfFile);
                                } catch (MapConfigurationFileException e) {
                                    ExceptionDialog.showMessage(e, ExceptionDialog.relativePosition(getInstance()));
                                }
                            }
                        }, new BackgroundProcessWithGui.GUITask() {
                            @Override
                            public void runInSwingThread() {
                                // The last task puts back the default cursor that the first task
                                // replaced.
                                setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
                            }
                        }))).start();
                    } catch (Exception e1) {
                        // Failures while reading the fields or building the URIs, before any
                        // thread starts, land here and are shown relative to the frame.
                        ExceptionDialog.showMessage(e1, ExceptionDialog.relativePosition(getInstance()));
                    }
                }
            });
        }
        return btnOk;
    }


    /**
     * The instance
     * 
     * @return Frame
     */
    private MapperToLoader getInstance() {
        // Anonymous listeners call this to reach the frame, because their own `this` is the
        // listener object.
        return this;
    }


    /**
     * Cancel button
     * 
     * @return JButton
     */
    private JButton getBtnCancel() {
        if (btnCancel == null) {
            // getBtnOk returns the existing OK button here, as getPanel adds it before Cancel;
            // copying its preferred size makes both buttons the same size whatever the length of
            // their labels.
            btnCancel = new JButton(Messages.getString("MapperToLoader.btnCancel.text")); //$NON-NLS-1$
            // dispose releases the frame, the same effect as closing the window under
            // DISPOSE_ON_CLOSE.
            btnCancel.addActionListener(new ActionListener() {
                @Override
                public void actionPerformed(ActionEvent e) {
                    // Close the window
                    dispose();
                }
            });
            // Align size with Ok
            btnCancel.setPreferredSize(getBtnOk().getPreferredSize());
        }
        return btnCancel;
    }
}
