package com.elbeno.xbrl.gui.jarsearch;

import com.elbeno.xbrl.util.JarAndClasses;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * Modal dialog to pick jar files and, in each jar, the classes that can be assigned to
 * getClassToSearch() (concrete public classes only). The result is a table keyed by the jar's URL
 * text; each value lists the chosen class names. getStatus() is OK (0) when the user accepted
 * and CANCEL otherwise.
 */
public class DlgSearchJarAndClass extends JDialog {

	private static final long serialVersionUID = -3402883627418822193L;

	public static final int OK = 0;

	public static final int CANCEL = 1;

	private int status = CANCEL;

	private Hashtable<String, JarAndClasses> externalJars = new Hashtable<String, JarAndClasses>();

	private DefaultListModel<String> jarsModel = new DefaultListModel<String>();

	private JList<String> jarsList = new JList<String>(jarsModel);

	private DefaultListModel<String> classesModel = new DefaultListModel<String>();

	private JList<String> classesList = new JList<String>(classesModel);

	/**
	 * Set while the class list is filled, so the selection it restores is not written back.
	 */
	private boolean fillingClasses = false;

	public DlgSearchJarAndClass(Window owner) {
		super(owner, ModalityType.APPLICATION_MODAL);
		setTitle(getDialogTitle());
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		initialize();
		setSize(640, 400);
		setLocationRelativeTo(owner);
	}

	/**
	 * Title of the dialog; subclasses name what is searched for.
	 */
	public String getDialogTitle() {
		return "Select jar files and classes";
	}

	/**
	 * The class or interface the offered classes must be assignable to.
	 */
	public Class<?> getClassToSearch() {
		return Object.class;
	}

	/**
	 * OK (0) if the user accepted the dialog, CANCEL otherwise.
	 */
	public int getStatus() {
		return status;
	}

	/**
	 * The jars and classes chosen, keyed by the jar's URL text.
	 */
	public Hashtable<String, JarAndClasses> getExternalJars() {
		return externalJars;
	}

	/**
	 * The jars and classes to start from. The dialog works on copies, so the caller's table is left
	 * unchanged if the user cancels.
	 */
	public void setExternalJars(Hashtable<String, JarAndClasses> jars) {
		externalJars = new Hashtable<String, JarAndClasses>();
		if (jars != null) {
			for (Map.Entry<String, JarAndClasses> entry : jars.entrySet()) {
				externalJars.put(entry.getKey(), entry.getValue().clone());
			}
		}
		jarsModel.clear();
		List<String> keys = new ArrayList<String>(externalJars.keySet());
		Collections.sort(keys);
		for (String key : keys) {
			jarsModel.addElement(key);
		}
		classesModel.clear();
		if (!jarsModel.isEmpty()) {
			jarsList.setSelectedIndex(0);
		}
	}

	@Override
	public void setVisible(boolean visible) {
		if (visible) {
			status = CANCEL;
		}
		super.setVisible(visible);
	}

	private void initialize() {
		jarsList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		jarsList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting()) {
					fillClasses();
				}
			}
		});
		classesList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
		classesList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && !fillingClasses) {
					storeSelectedClasses();
				}
			}
		});

		JPanel jarsPanel = new JPanel(new BorderLayout());
		jarsPanel.setBorder(BorderFactory.createTitledBorder("Jar files"));
		jarsPanel.add(new JScrollPane(jarsList), BorderLayout.CENTER);
		JPanel jarButtons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JButton btnAdd = new JButton("Add...");
		btnAdd.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				addJars();
			}
		});
		JButton btnRemove = new JButton("Remove");
		btnRemove.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String jar = jarsList.getSelectedValue();
				if (jar != null) {
					externalJars.remove(jar);
					jarsModel.removeElement(jar);
					classesModel.clear();
				}
			}
		});
		jarButtons.add(btnAdd);
		jarButtons.add(btnRemove);
		jarsPanel.add(jarButtons, BorderLayout.SOUTH);

		JPanel classesPanel = new JPanel(new BorderLayout());
		classesPanel.setBorder(BorderFactory.createTitledBorder("Classes (" + getClassToSearch().getName() + ")"));
		classesPanel.add(new JScrollPane(classesList), BorderLayout.CENTER);

		JPanel lists = new JPanel(new GridLayout(1, 2));
		lists.add(jarsPanel);
		lists.add(classesPanel);

		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton btnOk = new JButton("OK");
		btnOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				status = OK;
				dispose();
			}
		});
		JButton btnCancel = new JButton("Cancel");
		btnCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				status = CANCEL;
				dispose();
			}
		});
		buttons.add(btnOk);
		buttons.add(btnCancel);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(lists, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(btnOk);
	}

	private void addJars() {
		JFileChooser chooser = new JFileChooser();
		chooser.setMultiSelectionEnabled(true);
		chooser.setFileFilter(new FileNameExtensionFilter("Java archives (*.jar)", "jar"));
		if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		String last = null;
		for (File file : chooser.getSelectedFiles()) {
			try {
				URL url = file.toURI().toURL();
				String key = url.toString();
				if (!externalJars.containsKey(key)) {
					externalJars.put(key, new JarAndClasses(url));
					jarsModel.addElement(key);
				}
				last = key;
			} catch (MalformedURLException e) {
				JOptionPane.showMessageDialog(this, e.getMessage(), getDialogTitle(), JOptionPane.ERROR_MESSAGE);
			}
		}
		if (last != null) {
			jarsList.setSelectedValue(last, true);
		}
	}

	/**
	 * Lists the classes of the selected jar that fit getClassToSearch() and selects those already
	 * chosen.
	 */
	private void fillClasses() {
		fillingClasses = true;
		try {
			classesModel.clear();
			String jar = jarsList.getSelectedValue();
			if (jar == null) {
				return;
			}
			JarAndClasses chosen = externalJars.get(jar);
			List<String> found = findClasses(chosen.getJarUrl());
			for (String name : chosen) {
				if (!found.contains(name)) {
					found.add(name);
				}
			}
			Collections.sort(found);
			List<Integer> selected = new ArrayList<Integer>();
			for (String name : found) {
				classesModel.addElement(name);
				if (chosen.contains(name)) {
					selected.add(classesModel.size() - 1);
				}
			}
			int[] indices = new int[selected.size()];
			for (int i = 0; i < indices.length; i++) {
				indices[i] = selected.get(i);
			}
			classesList.setSelectedIndices(indices);
		} finally {
			fillingClasses = false;
		}
	}

	private void storeSelectedClasses() {
		String jar = jarsList.getSelectedValue();
		if (jar == null) {
			return;
		}
		JarAndClasses chosen = externalJars.get(jar);
		chosen.clear();
		chosen.addAll(classesList.getSelectedValuesList());
	}

	/**
	 * Names of the public, concrete classes in the jar that can be assigned to getClassToSearch().
	 * Classes that cannot be loaded (missing dependencies) are left out.
	 */
	private List<String> findClasses(URL jarUrl) {
		List<String> result = new ArrayList<String>();
		Class<?> target = getClassToSearch();
		File file;
		try {
			file = new File(jarUrl.toURI());
		} catch (Exception e) {
			return result;
		}
		URLClassLoader loader = new URLClassLoader(new URL[] { jarUrl }, Thread.currentThread().getContextClassLoader());
		try (JarFile jarFile = new JarFile(file)) {
			Enumeration<JarEntry> entries = jarFile.entries();
			while (entries.hasMoreElements()) {
				String name = entries.nextElement().getName();
				if (!name.endsWith(".class") || name.indexOf('$') >= 0 || name.endsWith("module-info.class")) {
					continue;
				}
				String className = name.substring(0, name.length() - ".class".length()).replace('/', '.');
				try {
					Class<?> c = Class.forName(className, false, loader);
					int modifiers = c.getModifiers();
					if (target.isAssignableFrom(c) && Modifier.isPublic(modifiers) && !Modifier.isAbstract(modifiers) && !c.isInterface()) {
						result.add(className);
					}
				} catch (ClassNotFoundException e) {
					// not loadable from this jar
				} catch (LinkageError e) {
					// a dependency of the class is missing
				}
			}
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), getDialogTitle(), JOptionPane.ERROR_MESSAGE);
		}
		// Only the names are kept; the application loads the classes later with its own loader.
		try {
			loader.close();
		} catch (IOException e) {
			// nothing to release
		}
		return result;
	}
}
