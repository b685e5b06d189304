package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.errors.Branch;
import com.elbeno.xbrl.om.errors.MessageTree;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Collects the validation sections for one fact in insertion order and exposes them as a
 * MessageTree; toString separates sections with a blank line.
 */
public class XDTValidationFactHistory implements MessageTree {
	private List<Branch> vSections = new LinkedList<Branch>();
	
	public void addELRorNothingSection(XDTValidationELRorNothing val) {
		vSections.add(val);
	}

	@Override
	public Iterator<Branch> iterator() {
		return vSections.iterator();
	}
	
	public String toString() {
		StringBuilder buf = new StringBuilder();
		for (Branch s : this) {
			buf.append(s.toString());
			buf.append("\n\n");
		}
		// Trimming removes the blank line after the last section.
		return buf.toString().trim();
	}
}
