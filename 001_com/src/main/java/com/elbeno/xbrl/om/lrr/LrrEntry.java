/*
 * Represents one role or arcrole record from the link role registry, built from its XML element by
 * LrrRegistry. The constructor reads child elements in the registry namespace, trims each text
 * value, and converts status, location and dates into typed values. Identity is the role URI
 * alone: equals and hashCode ignore every other field, including whether the record is a role or
 * an arcrole.
 */
package com.elbeno.xbrl.om.lrr;

import com.elbeno.xbrl.util.TimeUtils;

import java.net.URI;
import java.util.Date;
import java.util.List;
import java.util.Map;

import net.sf.saxon.s9api.Axis;
import net.sf.saxon.s9api.QName;
import net.sf.saxon.s9api.XdmNode;

public class LrrEntry 
{
	private String roleURI;
	private LrrRegistry.RoleType roleType;
	private LrrRegistry.Status status;
	private URI authoritativeLocation;
	private Date versionDate;
	private Map<String, String> requirementsByLanguage;
	private Map<String, String> definitionsByLanguage;
	private List<LrrAttribute> attributes;
	private String xbrlVersion;
	private Date minimumEditionDate;
	private boolean isImpactsTaxonomyValidation;
	private boolean isImpactsInstanceValidation;
	private String validation;
	private URI conformanceSuite;
	
	/**
	 * For each of roleURI, status, authoritativeHref, versionDate, versionOfXBRL and
	 * minimumEditionDate, only the first child element with that name in the registry namespace is
	 * read.
	 */
	LrrEntry(LrrRegistry.RoleType roleType, XdmNode modelElement)
	{
		// roleURI
		this.roleURI = 
			modelElement.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "roleURI")).next().getStringValue().trim();
		this.roleType = roleType;
		
		// status
		this.status = LrrRegistry.Status.parse(modelElement.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "status")).next().getStringValue().trim()); //$NON-NLS-1$
		
		// authoritativeLocation
		this.authoritativeLocation = URI.create(modelElement.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "authoritativeHref")).next().getStringValue().trim()); //$NON-NLS-1$
		
		// versionDate
		try
		{
		  // If parsing the date throws a runtime exception, the exception is printed and skipped,
		  // leaving versionDate null while the rest of the entry is still read.
		  String strDate = modelElement.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "versionDate")).next().getStringValue().trim(); //$NON-NLS-1$
	    this.versionDate = TimeUtils.parseIso8601Date(strDate);
		}
		catch(RuntimeException exPD)
		{
		  exPD.printStackTrace();
		}
		
		// xbrlVersion
		this.xbrlVersion = modelElement.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "versionOfXBRL")).next().getStringValue().trim(); //$NON-NLS-1$
		
		// minimum edition date
		try
		{
		  // Handled the same way as the version date: a parse failure leaves minimumEditionDate
		  // null.
		  String strDate = modelElement.axisIterator(Axis.CHILD,new QName(LrrRegistry.LRR_NS, "minimumEditionDate")).next().getStringValue().trim(); //$NON-NLS-1$
	    this.minimumEditionDate = TimeUtils.parseIso8601Date(strDate);
		}
		catch(RuntimeException exPD)
		{
		  exPD.printStackTrace();
		}
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only roleURI feeds the hash, which keeps it consistent with equals.
		result = prime * result + ((this.roleURI == null) ? 0 : this.roleURI.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (!(obj instanceof LrrEntry)) return false;
		LrrEntry other = (LrrEntry) obj;
		if (this.roleURI == null)
		{
			if (other.roleURI != null) return false;
		} else if (!this.roleURI.equals(other.roleURI)) return false;
		return true;
	}

	public String getRoleURI()
	{
		return this.roleURI;
	}

	public LrrRegistry.RoleType getRoleType()
	{
		return this.roleType;
	}

	public LrrRegistry.Status getStatus()
	{
		return this.status;
	}

	public URI getAuthoritativeLocation()
	{
		return this.authoritativeLocation;
	}

	public Date getVersionDate()
	{
		return this.versionDate;
	}

	public Map<String, String> getRequirementsByLanguage()
	{
		return this.requirementsByLanguage;
	}

	public Map<String, String> getDefinitionsByLanguage()
	{
		return this.definitionsByLanguage;
	}

	public List<LrrAttribute> getAttributes()
	{
		return this.attributes;
	}

	public String getXbrlVersion()
	{
		return this.xbrlVersion;
	}

	public Date getMinimumEditionDate()
	{
		return this.minimumEditionDate;
	}

	public boolean isImpactsTaxonomyValidation()
	{
		return this.isImpactsTaxonomyValidation;
	}

	public boolean isImpactsInstanceValidation()
	{
		return this.isImpactsInstanceValidation;
	}

	public String getValidation()
	{
		return this.validation;
	}

	public URI getConformanceSuite()
	{
		return this.conformanceSuite;
	}
	
}
