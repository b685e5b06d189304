/*
 * Base Swing table model that owns one Hibernate session, opened when the model is built, and
 * wraps its transaction calls. With flush mode COMMIT, changes go to the database only when commit
 * is called.
 */
package com.elbeno.xbrl.maintenance.gui;

import com.elbeno.xbrl.manage.DbUtil;

import javax.swing.table.DefaultTableModel;

import org.hibernate.FlushMode;
import org.hibernate.Session;

public abstract class XBRLDatabaseTableModel extends DefaultTableModel
{
    private static final long serialVersionUID = 414413023996179086L;
    protected Session session;
    
    protected XBRLDatabaseTableModel(DbUtil util)
    {
        session = util.getSessionFactory(null).openSession();
        session.setFlushMode(FlushMode.COMMIT);
    }
    
    public abstract void refresh();
    
    public void commit()
    {
        session.getTransaction().commit();
        session.flush();
    }
    
    public void beginTransaction()
    {
        session.beginTransaction();
    }
    
    public void rollback()
    {
        session.getTransaction().rollback();
    }

}
