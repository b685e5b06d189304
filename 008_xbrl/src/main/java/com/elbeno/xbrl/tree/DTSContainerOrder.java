/*
 * Labels a node "Order: " followed by the order as Double text, so 1 shows as 1.0.
 */
package com.elbeno.xbrl.tree;

public class DTSContainerOrder extends DTSContainerSimple {
	private static final long serialVersionUID = -929879324084724147L;

	public DTSContainerOrder(String link, Double order) {
		super("Order: ", link);
		label+=order;
	}
}
