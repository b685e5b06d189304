/*
 * Package-private bag of fact search filters: explicit and typed dimension members, dimensions to
 * omit, concept, period, entity, unit, segment and scenario content, a facts list and a context.
 */
package com.elbeno.xbrl.om.table.layout;

import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLEntity;
import com.elbeno.xbrl.om.instance.XBRLFactsList;
import com.elbeno.xbrl.om.instance.XBRLPeriod;
import com.elbeno.xbrl.om.instance.XBRLUnit;
import com.elbeno.xbrl.om.xdt.DimensionAndFragmentMemberPair;
import com.elbeno.xbrl.om.xdt.DimensionAndMemberQNamesPair;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmValue;

class SearchCriteria {
  /**
   * Explicit dimension filters keyed by dimension QName, so at most one member pair is kept per
   * dimension.
   */
  Map<QName,DimensionAndMemberQNamesPair> vExpDims = null;
  List<DimensionAndFragmentMemberPair> vTypedDim = null;
  /**
   * The only collection created up front, so callers can add omitted dimensions without a null
   * check; the other fields start as null.
   */
  List<QName> vOmitDim = new LinkedList<QName>();
  QName concept = null;
  XBRLPeriod p = null;
  XBRLEntity e = null;
  XBRLUnit u = null;
  XdmValue segment = null;
  XdmValue scenario = null;
  XBRLFactsList location = null;
  XBRLContext context = null;
}
