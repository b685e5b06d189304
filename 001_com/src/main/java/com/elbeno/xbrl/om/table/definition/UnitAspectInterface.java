package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.table.errors.XTValidationException;
import com.elbeno.xbrl.om.table.structural.Aspect;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;

/**
 * @category TABLE
 */
public interface UnitAspectInterface extends Aspect<XBRLUnit>
	
	{
    /**
     * Recebe a instancia da tabela que esta resolvendo o conceito
     */
	XBRLUnit getUnit(XBRLStructuralTable table) throws XTValidationException ;

	/**
	 * Implementations drop any cached unit so that the next getUnit evaluates again.
	 */
	@Override
	void resetNode();
	
	}
