package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.XMLFragment;

import java.util.Map;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 * Builds a message from two tokens followed by extra XML fragments. toString puts the text for
 * token1, the text for token2 and then each fragment on its own line.
 */
public class XDTValidationDimensionsMessage {
	private String token1;
	private String token2;
	private Vector<XMLFragment>extradata;
	
	public XDTValidationDimensionsMessage(String token1, String token2, Map<QName, XMLFragment> mExtradata) {
		this.token1 = token1;
		this.token2 = token2;
		// The map's values are copied into a new Vector when the message is built, in the map's
		// iteration order, so later changes to the map are not reflected; a null map throws here.
		extradata = new Vector<XMLFragment>(mExtradata.values());
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		buf.append(Messages.getString(token1));
		buf.append("\n");
		buf.append(Messages.getString(token2));
		for (XMLFragment val : extradata) {
			buf.append("\n");
			buf.append(val.toString());
		}
		return buf.toString();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((extradata == null) ? 0 : extradata.hashCode());
		result = prime * result + ((token1 == null) ? 0 : token1.hashCode());
		result = prime * result + ((token2 == null) ? 0 : token2.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(obj instanceof XDTValidationDimensionsMessage))
			return false;
		XDTValidationDimensionsMessage other = (XDTValidationDimensionsMessage) obj;
		if (extradata == null) {
			if (other.extradata != null)
				return false;
		} else if (!extradata.equals(other.extradata))
			return false;
		if (token1 == null) {
			if (other.token1 != null)
				return false;
		} else if (!token1.equals(other.token1))
			return false;
		if (token2 == null) {
			if (other.token2 != null)
				return false;
		} else if (!token2.equals(other.token2))
			return false;
		return true;
	}
}
