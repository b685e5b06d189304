/*
 * Declares access to the dimension names of a dimension group member.
 */
package com.elbeno.xbrl.dts;

import java.util.Collection;

import javax.xml.namespace.QName;

public interface GroupOfDimensionsMember {

    Collection<? extends QName> getDimensions();
}
