package com.elbeno.xbrl.gui.basic;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

/**
 * Dialog to show messages and exception stacktrace in an uniform way
 */
public class ExceptionDialog extends JDialog {
  private static final Logger log = Logger.getLogger(ExceptionDialog.class);
  private static final long serialVersionUID = -8678359651606923865L;
  private JButton btnMore = null;
  private JButton btnOk = null;
  private JTextPane txtMessage = null;
  private JScrollPane jspMessage = null;
  private JTextPane txtDetailMessage = null;
  private JScrollPane jspDetailMessage = null;
  private Throwable exception;
  private boolean details = false;
  private JPanel jContentPane = null;
  private JPanel jPanel = null;
  private JLabel iconLabel = null;

  /**
   * Constructor
   * 
   * @param e Exception to show
   */
  private ExceptionDialog(Throwable e) {
    // No owner and always modal, so the caller's thread stays in setVisible until the dialog is
    // closed.
    this((Frame) null, true, e);
  }

  /**
   * Construtor.
   *
   * @param owner the {@code Frame} from which the dialog is displayed
   * @param modal specifies whether dialog blocks user input to other top-level
   *              windows when shown. If {@code true}, the modality type property is set to
   *              {@code DEFAULT_MODALITY_TYPE} otherwise the dialog is modeless
   * @param exception Exception to show
   */
  private ExceptionDialog(Frame owner, boolean modal, Throwable exception) {
    super(owner, modal);
    this.exception = exception;
    initialize();
  }

  /**
   * Construtor.
   *
   * @param owner the Dialog from which the dialog is displayed
   * @param modal specifies whether dialog blocks user input to other top-level
   *              windows when shown. If {@code true}, the modality type property is set to
   *              {@code DEFAULT_MODALITY_TYPE} otherwise the dialog is modeless
   * @param exception Exception to show
   */
  private ExceptionDialog(Dialog owner, boolean modal, Throwable exception) {
    super(owner, modal);
    this.exception = exception;
    initialize();
  }

  /**
   * Constructor.
   * 
   * @param owner the Window from which the dialog is displayed. or null if
   *          this object has no owner
   * @param modal true indicates it's a modal Dialog. False it's not.
   * @param exception Exception to show
   */
  private ExceptionDialog(Window owner, boolean modal, Throwable exception) {
    // super(owner) makes the dialog modeless, so modality comes only from the setModal call that
    // follows.
    super(owner);
    this.exception = exception;
    setModal(modal);
    initialize();
  }

  /**
   * This method initializes this dialog
   * 
   */
  private void initialize() {
    // Base size without details. The More button adds 256 pixels of height, giving 400x406 while
    // the stack trace is shown.
    this.setSize(new Dimension(400, 150));
    this.setTitle(Messages.getString("ExceptionDialog.this.title")); //$NON-NLS-1$
    this.setContentPane(getJContentPane());
    this.setDefaultCloseOperation(DISPOSE_ON_CLOSE);
  }

  /**
   * Shows the proper message in a float window regardless of the thread type
   * 
   * @param throwable Exception to show
   */
  public static void showMessage(final Throwable throwable) {
    // Built directly on the event thread. Elsewhere, invokeAndWait keeps the calling thread
    // blocked until the modal dialog is closed.
    if (SwingUtilities.isEventDispatchThread()) {
      new ExceptionDialog(throwable).setVisible(true);
    } else {
      try {
        SwingUtilities.invokeAndWait(new Runnable() {
          @Override
          public void run() {
            new ExceptionDialog(throwable).setVisible(true);
          }

        });
      } catch (InvocationTargetException e) {
        // The throwable the dialog was meant to show is logged first, then the wrapping exception.
        log.error("Important message to show is this one. The next is the AWT exception raised trying to show the error dialog", throwable); //$NON-NLS-1$
        log.error(e); //Nothing else to do at this point...
      } catch (InterruptedException e) {
        log.error("Important message to show is this one. The next is the AWT exception raised trying to show the error dialog", throwable); //$NON-NLS-1$
        log.error(e);
      }
    }
  }


  /**
   * Shows the proper message in a float window regardless of the thread type
   * 
   * @param e Exception to show
   * @param p Position to show the dialog
   */
  public static void showMessage(Throwable e, Point p) {
    // -1 matches no case in setIcon, so no icon is shown.
    showMessage(e, p, -1);
  }

  /**
   * Shows the proper message in a float window regardless of the thread type
   * 
   * @param ex Exception to show
   * @param p Position to show the dialog
   * @param icon icon type (0 error, 1 information, 2 warning, 3 question) or -1 if you want no icon showed
   */
  public static void showMessage(final Throwable ex, final Point p, final int icon) {
    Runnable runnable = new Runnable() {
      @Override
      public void run() {
        // Location and icon must be set before setVisible. A modal setVisible does not return
        // until the dialog closes.
        ExceptionDialog dialog = new ExceptionDialog(ex);
        dialog.setLocation(p);
        setIcon(icon, dialog);
        dialog.setVisible(true);
      }
    };
    if (SwingUtilities.isEventDispatchThread()) {
      runnable.run();
    } else {
      try {
        SwingUtilities.invokeAndWait(runnable);
      } catch (InvocationTargetException e) {
        // The original throwable is logged first, so its message is kept even when the dialog
        // cannot be shown.
        log.error("Important message to show is this one. The next is the AWT exception raised trying to show the error dialog", ex); //$NON-NLS-1$
        e.printStackTrace();
      } catch (InterruptedException e) {
        log.error("Important message to show is this one. The next is the AWT exception raised trying to show the error dialog", ex); //$NON-NLS-1$
        e.printStackTrace();
      }
    }
  }

  /**
   * Returns a position slightly shifted from the component's location.
   * 
   * @param c the component which dialog is shown
   * @return the component location moved by 20,20, or 0,0 if c is null
   */
  public static Point relativePosition(Component c) {
    // A null component yields (0,0) after the shift. A component at (100,50) yields (120,70).
    Point p;
    if (c == null) {
      p = new Point(-20, -20);
    } else {
      p = c.getLocation();
    }
    //Newly shown dialogs "hide" the parent a bit :/  
    p.x = p.x + 20; //Avoid total hiding 
    p.y = p.y + 20; //Make "title" visible
    return p;
  }

  /**
  * Returns the location of the child so it takes place inside the parent centered
  * 
  * @param parent the parent of the window
  * @param child the window to center in parent  
  * @return point of the upper left corner of child that centers it over its parent
  */
  public static Point centeredIn(Window parent, Dimension child) {
    // Only the parent's size is used, so the point is not offset by the parent's location. The
    // parent must not be null.
    return centeredIn(parent.getSize(), child);
  }

  /**
  * Moves window to be centered within another. If father is null then it's centered in screen
  * 
  * @param window window to move
  * @param father window container.   
  */
  public static void centerWithin(Window window, Window father) {
    Dimension screenSize;
    Point origin = new Point(0, 0);
    // A missing or hidden father falls back to the full screen size.
    if (father == null || !father.isVisible()) {
      screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    } else {
      screenSize = father.getSize();
      origin = father.getLocation();
    }
    // The result is measured from the father's location, or from (0,0) for the screen.
    Point centered = centeredIn(screenSize, window.getSize());
    window.setLocation(origin.x + centered.x, origin.y + centered.y);
  }

  /**
  * Returns the location of the child so it takes place inside the parent centered
  */
  public static Point centeredIn(Dimension parent, Dimension child) {
    // Example: parent 1920x1080 and child 400x150 give (760,465). A child larger than its parent
    // gives negative coordinates.
    return new Point((parent.width - child.width) / 2, (parent.height - child.height) / 2);
  }

  /**
  * Moves the window to be centered in the screen it is on
  * 
  * @param win the window to center
  */
  public static void centeredInScreen(Window win) {
    // The point is measured from the chosen screen's bounds.
    int screenID = getScreenID(win);
    Rectangle bounds = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[screenID - 1].getDefaultConfiguration().getBounds();
    Point centered = centeredIn(getScreenDimension(screenID), win.getSize());
    win.setLocation(bounds.x + centered.x, bounds.y + centered.y);
  }

  /**
   * Gets the screen which the window location belongs to.
   * <p>
   * There can be more than a screen that includes the point (i.e. the point is between screens)
   * Also, ther may be a strange screen configuration that this method doesn't consider correct
   *
   * @param win Window we want to confirm is on which screen
   * @return The screen which will show the dialog, from user's point view (begins in 1 not in 0)
   * @throws HeadlessException if isHeadless() returns true
   */
  private static int getScreenID(Window win) {
    // Falls back to screen 1 when no screen contains the window's location.
    int ret = 1;
    GraphicsDevice[] screenList = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices();
    for (int s = 0; s < screenList.length; s++) {
      // No break here, so when the point lies on several screens the last matching one wins.
      if (screenList[s].getDefaultConfiguration().getBounds().contains(win.getLocation())) {
        ret = s + 1;
      }
    }
    return ret;
  }

  /**
  * Get display size from screen id. screen must be 1..n.
  * 
  * @param screenID Id of the screen. If <=0 returns an empty dimension.
  * @return Screen'd dimension ( 0,0 if id <=0)
  */
  public static Dimension getScreenDimension(int screenID) {
    Dimension dim = new Dimension(0, 0);
    if (screenID > 0) {
      // IDs are 1-based. An ID above the device count throws ArrayIndexOutOfBoundsException. The
      // size comes from the display mode.
      DisplayMode mode = GraphicsEnvironment.getLocalGraphicsEnvironment().getScreenDevices()[screenID - 1].getDisplayMode();
      dim.setSize(mode.getWidth(), mode.getHeight());
    }
    return dim;
  }

  /**
  * This method initializes iconLabel    
  *    
  * @return javax.swing.JLabel  
  */
  private JLabel getIconLabel() {
    if (iconLabel == null) {
      iconLabel = new JLabel();
      iconLabel.setText(""); //$NON-NLS-1$
      // Stays hidden unless setIcon is given 0 to 3.
      iconLabel.setVisible(false);
    }
    return iconLabel;
  }

  /**
   * This method initializes jContentPane
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJContentPane() {
    if (jContentPane == null) {
      // Row 0 holds the icon in column 0 and the message in column 1. Row 1 holds the buttons
      // across both columns. Row 2 holds the details across both columns.
      GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
      gridBagConstraints3.gridx = 0;
      gridBagConstraints3.insets = new Insets(5, 5, 5, 0);
      gridBagConstraints3.gridy = 0;
      GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
      gridBagConstraints2.gridx = 0;
      gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
      gridBagConstraints2.ipadx = 0;
      gridBagConstraints2.gridwidth = 2;
      gridBagConstraints2.gridy = 1;
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.gridwidth = 2;
      gridBagConstraints1.gridy = 2;
      gridBagConstraints1.fill = GridBagConstraints.BOTH;
      gridBagConstraints1.insets = new Insets(5, 5, 5, 5);
      gridBagConstraints1.weightx = 1.0D;
      // Details get 0.8 of the extra height and the message 0.2, so the stack trace takes most of
      // the added 256 pixels.
      gridBagConstraints1.weighty = 0.8D;
      gridBagConstraints1.ipadx = 0;
      gridBagConstraints1.gridx = 0;
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.gridy = 0;
      gridBagConstraints.fill = GridBagConstraints.BOTH;
      gridBagConstraints.insets = new Insets(5, 5, 5, 5);
      gridBagConstraints.weightx = 1.0D;
      gridBagConstraints.weighty = 0.2D;
      gridBagConstraints.gridx = 1;
      jContentPane = new JPanel();
      jContentPane.setLayout(new GridBagLayout());
      jContentPane.add(getJspMessage(), gridBagConstraints);
      jContentPane.add(getJPanel(), gridBagConstraints2);
      jContentPane.add(getJspDetailMessage(), gridBagConstraints1);
      jContentPane.add(getIconLabel(), gridBagConstraints3);
    }
    return jContentPane;
  }

  /**
   * This method initializes btnMore
   * 
   * @return javax.swing.JButton
   */
  private JButton getBtnMore() {
    if (btnMore == null) {
      btnMore = new JButton();
      btnMore.setText(Messages.getString("ExceptionDialog.btnMore.text")); //$NON-NLS-1$
      btnMore.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Height changes by the same 256 each way, so two clicks return to the previous height
          // even if the user resized in between.
          details = !details;
          if (details) {
            setSize(new Dimension(getWidth(), getHeight() + 256));
            getJspDetailMessage().setVisible(true);
            getBtnMore().setText(Messages.getString("ExceptionDialog.btnMore.hideText")); //$NON-NLS-1$
          } else {
            setSize(new Dimension(getWidth(), getHeight() - 256));
            getJspDetailMessage().setVisible(false);
            getBtnMore().setText(Messages.getString("ExceptionDialog.btnMore.text")); //$NON-NLS-1$
          }
        }
      });
    }
    return btnMore;
  }

  /**
   * This method initializes btnOk
   * 
   * @return javax.swing.JButton
   */
  private JButton getBtnOk() {
    if (btnOk == null) {
      btnOk = new JButton();
      btnOk.setText(Messages.getString("ExceptionDialog.btnOk.text")); //$NON-NLS-1$
      //Making the buttons allocate the same size looks better
      btnOk.setPreferredSize(getBtnMore().getPreferredSize());
      btnOk.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Same result as DISPOSE_ON_CLOSE when the window's close button is used.
          dispose(); //Close the window, not hide it (optimize resources)
        }
      });
    }
    return btnOk;
  }

  /**
   * This method initializes jspMessage
   * 
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getJspMessage() {
    if (jspMessage == null) {
      jspMessage = new JScrollPane();
      jspMessage.setViewportView(getTxtMessage());
    }
    return jspMessage;
  }

  /**
   * This method initializes jspDetailMessage
   * 
   * @return javax.swing.JScrollPane
   */
  private JScrollPane getJspDetailMessage() {
    if (jspDetailMessage == null) {
      jspDetailMessage = new JScrollPane();
      // Hidden until More is pressed. The dialog grows by 256 at the same time.
      jspDetailMessage.setVisible(false);
      jspDetailMessage.setViewportView(getTxtDetailMessage());
    }
    return jspDetailMessage;
  }

  /**
   * This method initializes txtDetailMessage
   * 
   * @return javax.swing.JTextPane
   */
  private JTextPane getTxtDetailMessage() {
    if (txtDetailMessage == null) {
      txtDetailMessage = new JTextPane();
      txtDetailMessage.setEditable(false);
      // A null exception fails here twice, first in printStackTrace and then in getMessage. Every
      // constructor therefore needs a non-null throwable.
      String tmp = null;
      StringWriter s = new StringWriter();
      PrintWriter prt = new PrintWriter(s, true);
      try {
        exception.printStackTrace(prt);
        tmp = s.getBuffer().toString();
      } catch (Exception e) {
        // Used only if printing the stack trace throws.
        tmp = exception.getMessage();
      }
      txtDetailMessage.setText(tmp);
    }
    return txtDetailMessage;
  }

  /**
   * This method initializes txtMessage
   * 
   * @return javax.swing.JTextPane
   */
  private JTextPane getTxtMessage() {
    if (txtMessage == null) {
      txtMessage = new JTextPane();
      // Two localized lines, then one line per message in the cause chain.
      txtMessage.setText(Messages.getString("ExceptionDialog.this.message1") + " \n" + Messages.getString("ExceptionDialog.this.message2") + " : \n" + prepareMessage(exception)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
      txtMessage.setEditable(false);
      txtMessage.setBackground(SystemColor.text);
      txtMessage.setFont(new Font("Dialog", Font.PLAIN, 12)); //$NON-NLS-1$
    }
    return txtMessage;
  }

  private String prepareMessage(Throwable t) {
    StringBuilder sb = new StringBuilder();
    recurseAddMessage(sb, t);
    return sb.toString();
  }

  /**
   * A null message is appended as the text "null". A null t adds nothing.
   */
  private void recurseAddMessage(StringBuilder sb, Throwable t) {
    if (t != null) {
      sb.append(t.getMessage());
      // Only a cause that is the same object as t ends the walk early.
      if (t.getCause() != null && t.getCause() != t) {
        sb.append("\n");
        recurseAddMessage(sb, t.getCause());
      }
    }
  }

  /**
   * This method initializes jPanel
   * 
   * @return javax.swing.JPanel
   */
  private JPanel getJPanel() {
    if (jPanel == null) {
      GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
      gridBagConstraints1.insets = new Insets(0, 5, 0, 0);
      GridBagConstraints gridBagConstraints = new GridBagConstraints();
      gridBagConstraints.insets = new Insets(0, 0, 0, 5);
      jPanel = new JPanel();
      jPanel.setLayout(new GridBagLayout());
      jPanel.add(getBtnMore(), gridBagConstraints);
      jPanel.add(getBtnOk(), gridBagConstraints1);
    }
    return jPanel;
  }

  /**
   * Shows the proper message in a dialog
   * 
   * @param parent Parent of the dialog, will set dialog position respect to this
   * @param e Exception to show
   * @param title Title of the dialog
   * @param imageType Icon to show: 0 error, 1 information, 2 warning, 3 question; any other value shows no icon
   */
  public static void showMessage(Component parent, Throwable e, String title, int imageType) {
    ExceptionDialog dialog = null;
    // Frame and Dialog are tested before Window because both are Windows.
    if (parent instanceof Frame) {
      dialog = new ExceptionDialog((Frame) parent, true, e);
    } else if (parent instanceof Dialog) {
      dialog = new ExceptionDialog((Dialog) parent, true, e);
    } else if (parent instanceof Window) {
      dialog = new ExceptionDialog((Window) parent, true, e);
    } else {
      //TODO: not sure it will be shown over parent!!!! check
      dialog = new ExceptionDialog(e);
    }
    // For a component that is not a window, getLocation is relative to its container, not the
    // screen.
    dialog.setLocation(relativePosition(parent));
    dialog.setTitle(title);
    setIcon(imageType, dialog);
    dialog.setVisible(true);
  }

  /**
   * Sets proper icon
   * 
   * @param imageType icon type (0 error, 1 information, 2 warning, 3 question) or -1 if you want no icon showed
   * @param dialog Dialog to set the icon
   */
  private static void setIcon(int imageType, ExceptionDialog dialog) {
    // Values other than 0 to 3 leave the icon label hidden.
    switch (imageType) {
      case 0:
        dialog.getIconLabel().setIcon(UIManager.getIcon("OptionPane.errorIcon")); //$NON-NLS-1$
        dialog.getIconLabel().setVisible(true);
        break;
      case 1:
        dialog.getIconLabel().setIcon(UIManager.getIcon("OptionPane.informationIcon")); //$NON-NLS-1$
        dialog.getIconLabel().setVisible(true);
        break;
      case 2:
        dialog.getIconLabel().setIcon(UIManager.getIcon("OptionPane.warningIcon")); //$NON-NLS-1$
        dialog.getIconLabel().setVisible(true);
        break;
      case 3:
        dialog.getIconLabel().setIcon(UIManager.getIcon("OptionPane.questionIcon")); //$NON-NLS-1$
        dialog.getIconLabel().setVisible(true);
        break;
    }
  }
}
