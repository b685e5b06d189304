/*
 * Draws one stored query as a single row: its number at the left, its text in the centre, and at
 * the right a save-state icon and a result label. Clicking the icon flips bSaved through setSaved.
 * That fires a "SAVED" property change, and a listener on the panel swaps the icon. The result has
 * no field of its own: setResult writes the enum name and a colour into the result label, and
 * getResult reads the state back from that colour. The two icons are loaded once, for all panels,
 * from classpath resources.
 */
package com.elbeno.xbrl.retrieve.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.BevelBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.border.SoftBevelBorder;

public class StoredQueryPanel extends JPanel
{
    private static final long serialVersionUID = 6553735780154449675L;
    private JLabel lblNumber;
    private JLabel lblResult;
    private JLabel text;
    private JLabel lblSaveIcon;
    private JPanel pnlRight;
    /**
     * Holds the saved state. Change it only through setSaved so that the property change fires and
     * the icon follows.
     */
    private boolean bSaved = false;
    
    /**
     * The three colours also store the result state, since getResult compares the label's
     * background with them. They must stay different from each other.
     */
    public static final Color ErrorColor = new Color(240, 128, 128);
    public static final Color OKColor = new Color(144, 238, 144);
    public static final Color UndefinedColor = new Color(220, 220, 220);
    
    
    /**
     * Property name shared by setSaved's firePropertyChange and the icon listener.
     */
    private static final String SAVED = "SAVED";
    private static Icon savedIcon = null;
    private static Icon notSavedIcon = null;
    /**
     * Runs once when the class loads. It resolves both images from the root of the thread's
     * context class loader, so every panel shares the same two Icon objects.
     */
    static
    {
        URL imageURL = Thread.currentThread().getContextClassLoader().getResource("clip-saved.png");
        savedIcon = new ImageIcon(imageURL);
        imageURL = Thread.currentThread().getContextClassLoader().getResource("clip-not-saved.png");
        notSavedIcon = new ImageIcon(imageURL);
    }
    
    

    public StoredQueryPanel()
    {
        super();
        initialize();
    }
    
    static Icon getSavedIcon(boolean saved)
    {
        return saved?savedIcon:notSavedIcon;
    }
    
    private void initialize()
    {
        setBorder(new MatteBorder(1, 0, 0, 0, new Color(211, 211, 211)));
        setPreferredSize(new Dimension(200, 21));
        setMinimumSize(new Dimension(70, 21));
        setLayout(new BorderLayout(0, 0));
        this.add(getLblNumber(),BorderLayout.WEST);
        this.add(getPnlRight(),BorderLayout.EAST);
        this.add(getTextField(),BorderLayout.CENTER);
     }

    /**
     * One GridBag row: the save icon in column 0, the result label in column 1.
     */
    private JPanel getPnlRight()
    {
        if (pnlRight == null)
        {
            pnlRight = new JPanel();
            GridBagLayout gblPnlRight = new GridBagLayout();
            gblPnlRight.rowWeights = new double[]{0.0};
            pnlRight.setLayout(gblPnlRight);
            GridBagConstraints gbc_lblSaveIcon = new GridBagConstraints();
            gbc_lblSaveIcon.fill = GridBagConstraints.BOTH;
            gbc_lblSaveIcon.gridx = 0;
            gbc_lblSaveIcon.gridy = 0;
            pnlRight.add(getLblSaveIcon(), gbc_lblSaveIcon);
            GridBagConstraints gbc_lblResult = new GridBagConstraints();
            gbc_lblResult.fill = GridBagConstraints.VERTICAL;
            gbc_lblResult.gridx = 1;
            gbc_lblResult.gridy = 0;
            pnlRight.add(getLblResult(), gbc_lblResult);
        }
        return pnlRight;
    }

    private JLabel getLblSaveIcon()
    {
        if (lblSaveIcon == null)
        {
            lblSaveIcon = new JLabel();
            lblSaveIcon.setBackground(Color.WHITE);
            // Opaque is needed for the white background to be painted.
            lblSaveIcon.setOpaque(true);
            lblSaveIcon.setFocusable(false);
            lblSaveIcon.setIcon(getSavedIcon(bSaved));
            
            // The listener is registered on the panel, not the label, and only once because the
            // label is created once. It reads bSaved, which setSaved has already updated when the
            // event fires.
            addPropertyChangeListener(SAVED,new PropertyChangeListener(){
                @Override
                public void propertyChange(PropertyChangeEvent evt)
                {
                    lblSaveIcon.setIcon(getSavedIcon(bSaved));
                }} );
            
            // A click toggles the state through setSaved, which also updates the icon through the
            // listener above.
            lblSaveIcon.addMouseListener(new MouseAdapter(){

                @Override
                public void mouseClicked(MouseEvent e)
                {
                    setSaved(!bSaved);
                    
                }} );
            
        }
        return lblSaveIcon;
    }

    private JLabel getLblNumber()
    {
        if (lblNumber == null)
        {
            // Fixed at 30 by 14 pixels in all three sizes; setNumber replaces the text.
            lblNumber = new JLabel("999");
            lblNumber.setFocusable(false);
            lblNumber.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
            lblNumber.setFont(new Font("SansSerif", Font.BOLD, 12));
            lblNumber.setBackground(new Color(211, 211, 211));
            lblNumber.setOpaque(true);
            lblNumber.setHorizontalAlignment(SwingConstants.CENTER);
            lblNumber.setMaximumSize(new Dimension(30, 14));
            lblNumber.setPreferredSize(new Dimension(30, 14));
            lblNumber.setMinimumSize(new Dimension(30, 14));
            
        }
        return lblNumber;
    }
    
    private JLabel getLblResult()
    {
        if (lblResult == null)
        {
            // Starts with ERROR text and ErrorColor, so getResult reports ERROR until setResult is
            // called.
            lblResult = new JLabel("ERROR");
            lblResult.setFocusable(false);
            lblResult.setBorder(new SoftBevelBorder(BevelBorder.RAISED, null, null, null, null));
            lblResult.setOpaque(true);
            lblResult.setBackground(ErrorColor);
            lblResult.setHorizontalAlignment(SwingConstants.CENTER);
            lblResult.setPreferredSize(new Dimension(50, 20));
        }
        return lblResult;
    }
    
    /**
     * The query text is a non-editable JLabel. Its padding is 2 pixels left and right, and setText
     * and getText go through it.
     */
    private JLabel getTextField()
    {
        if (text == null)
        {
            text = new JLabel();
            text.setOpaque(true);
            text.setBackground(Color.WHITE);
            text.setPreferredSize(new Dimension(12, 20));
            text.setMinimumSize(new Dimension(12, 20));
            text.setText("from QNames");
            text.setBorder(new EmptyBorder(0, 2, 0, 2));
            text.setMaximumSize(new Dimension(Integer.MAX_VALUE,20));
        }
        return text;
    }
    
    public void setText(String s)
    {
        getTextField().setText(s);
    }
    
    
    public boolean getSaved()
    {
        return bSaved;
    }

    /**
     * Fires only when the value changes. bSaved is assigned before the event, so the old value is
     * !bSaved. Example: with bSaved false, setSaved(true) sets it true and fires false to true,
     * and the icon becomes the saved one.
     */
    public void setSaved(boolean saved)
    {
        if (saved!=bSaved)
        {
            bSaved = saved;
            this.firePropertyChange(SAVED, !bSaved, bSaved);
        }
        
    }

    /**
     * The label text is the enum constant's name, such as "OK", and the switch sets the matching
     * colour that getResult later reads back.
     */
    public void setResult(QueryResult result)
    {
        getLblResult().setText(result.toString());
        switch (result)
        {
            case UNDEFINED:
                getLblResult().setBackground(UndefinedColor);
                break;
            case ERROR:
                getLblResult().setBackground(ErrorColor);
                break;
            case OK:
                getLblResult().setBackground(OKColor);
                break;
                default:
        }
        
    }
    
    public String getText()
    {
        return getTextField().getText();
    }

    /**
     * Derives the result from the label's background. Any colour other than ErrorColor or OKColor,
     * including UndefinedColor, gives UNDEFINED.
     */
    public QueryResult getResult()
    {
        if (getLblResult().getBackground().equals(ErrorColor))
            return QueryResult.ERROR;
        if (getLblResult().getBackground().equals(OKColor))
            return QueryResult.OK;
            
        return QueryResult.UNDEFINED;
    }

    /**
     * Shows the number as plain decimal text in the fixed-width left label.
     */
    public void setNumber(int number)
    {
        getLblNumber().setText(Integer.toString(number));
        
    }
    
    
}
