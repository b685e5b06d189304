/*
 * Labels a node with a balance type, mapping credit, debit and no balance to "Balance: Credit",
 * "Balance: Debit" and "Balance: Undefined".
 */
package com.elbeno.xbrl.tree;

import com.elbeno.xbrl.om.taxonomy.XBRLItem;

public class DTSContainerBalance extends DTSContainerSimple {
	private static final long serialVersionUID = 1539989962635622799L;
	public DTSContainerBalance(String link, XBRLItem.BalanceType balance) {
		super("Balance: ", link);
		switch (balance) {
		case CREDIT: label+="Credit";break;
		case DEBIT: label+="Debit";break;
		case NO_BALANCE: label+="Undefined";break;
		}
	}
}
