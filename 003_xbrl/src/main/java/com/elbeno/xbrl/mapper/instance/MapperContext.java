/*
 * Concrete MapperContextBase whose constructors all pass straight to the base class.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapperBase;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.instance.XBRLContext;

public class MapperContext extends MapperContextBase
{
	private static final long serialVersionUID = -9218279078830547221L;

	public MapperContext(DTSContainer dtsContainer, MapperBase mapperBase)
	{
		super(dtsContainer, mapperBase);
	}

	public MapperContext(XBRLContext fcontext, MapperBase mapperBase)
	{
		super(fcontext, mapperBase);
	}

	public MapperContext(MapperContext dfr)
	{
		super(dfr);
	}

	private MapperContext(DTSContainer dtsContainer, MapperContext dfr)
	{
		super(dtsContainer, dfr);
	}

	/**
	 * Copies through the copy constructor instead of Object.clone, and narrows the return type.
	 */
	@Override
	public MapperContext clone()
	{
		return new MapperContext(this);
	}

	/**
	 * Copies this context into the given DTS container through the private constructor.
	 */
	public MapperContext clone(DTSContainer container)
	{
		return new MapperContext(container, this);
	}
}
