/*
 * Represents a mapper "typedMember" element that ties a dimension QName to a part id. The
 * constructor has the keys register the dimension, stores the returned part id, then appends the
 * node to the given key; the getters read both attributes back.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import javax.xml.namespace.QName;

public class MapperTypedMember extends XMLFragment {
    private static final long serialVersionUID = 5233287543625796364L;

    public static final QName mapperTypedMemberQName = new QName(MapNamespaceResolver.mapperNs4, "typedMember");

    /**
     * Defined in no namespace, so getPartId reads a plain, unprefixed attribute.
     */
    public static final QName partIdQName = new QName("", "partId");

    /**
     * Constructor that create an empty node
     * 
     * @param container
     */
    public MapperTypedMember(DTSContainer container) {
        super(container);
    }

    /**
     * Both attributes are set before addChild, so the node already carries its dimension and part
     * id when it joins the key. Each construction calls registerDimensionPartKey once.
     */
    public MapperTypedMember(MapperKey mapperKey, MapperKeys keys, QName dimension) {
        super(mapperKey.getContainer(), mapperTypedMemberQName);
        this.addAttribute(XDTProcessor.dimensionQName, dimension);
        String partId=keys.registerDimensionPartKey(dimension);
        this.addAttribute(partIdQName, partId);
        mapperKey.addChild(this);
    }

    public String getPartId() {
    	return getAttributeValue(partIdQName);
    }

    public QName getDimension() {
    	return getAttributeQNameValue(XDTProcessor.dimensionQName);
    }
    
    public static MapperTypedMember make(MapperKey mapperKey, MapperKeys keys, QName dimension) {
        return new MapperTypedMember(mapperKey, keys, dimension);
    }

}
