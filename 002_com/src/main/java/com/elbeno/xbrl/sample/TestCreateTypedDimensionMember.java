/*
 * Builds a typed-dimension member fragment named ID with the string value ESf3 and passes it,
 * together with the dimension QName CF, to XDTProcessor.getTypedDimFragment against an empty
 * container; the returned value is discarded.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.xdt.XDTProcessor;

import javax.xml.namespace.QName;

import net.sf.saxon.value.StringValue;

public class TestCreateTypedDimensionMember {
  public static void main(String[] args) throws Exception {

    DTSContainer dts = DTSContainer.newEmptyContainer();

    String s2c_typ_NS =  "http://www.s2c.org/typed/Namespace";
    String s2c_dim_NS =  "http://www.s2c.org/dimension/Namespace";

    // The fragment is tied to the container, which must exist before the fragment is built.
    XMLFragment member = new XMLFragment(dts);
    member.setNodeName(
        new QName(
            s2c_typ_NS,
            "ID",
            "s2c_typ"));
    member.setValue(new StringValue("ESf3"));
    XDTProcessor.getTypedDimFragment(
        dts,
        new QName(
            s2c_dim_NS,
            "CF",
            "s2c_dim"),
        member);

  }
}
