/*
 * Adds a taxonomy id to the database table model: refresh(Long) stores the id, then calls the
 * subclass's refresh(), which queries by it.
 */
package com.elbeno.xbrl.maintenance.gui;

import com.elbeno.xbrl.manage.DbUtil;

public abstract class TaxonomyXBRLDatabaseTableModel extends XBRLDatabaseTableModel
{

    protected Long taxonomyId = null;
    private static final long serialVersionUID = -1205368580247657451L;
    
    protected TaxonomyXBRLDatabaseTableModel(DbUtil util)
    {
        super(util);
    }
    
    public void refresh(Long taxonomyId)
    {
        this.taxonomyId = taxonomyId;
        this.refresh();
    }

}
