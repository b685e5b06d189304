/*
 * Returns the four user object classes FriendlyCompanyName, FriendlyTaxonomy, FriendlyConceptName
 * and LastTimeCompanyReport for the AbstractRegisterExtraClasses mechanism.
 */
package com.elbeno.xbrl.pojo.user;

import com.elbeno.xbrl.manage.AbstractRegisterExtraClasses;

public class RegisterUserObjects extends AbstractRegisterExtraClasses {
	public Class<?>[] getClasses() {
		return new Class<?>[] { FriendlyCompanyName.class, FriendlyTaxonomy.class, FriendlyConceptName.class, LastTimeCompanyReport.class };
	}
}
