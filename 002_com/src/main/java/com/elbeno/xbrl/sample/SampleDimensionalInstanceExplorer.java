/*
 * Loads an XBRL instance, validates it with the core and dimensions processors, and uses
 * `DimensionalInstanceExplorer` to find facts by combinations of dimension members. Anonymous
 * implementations give the explorer fixed answers: year-boundary months, the selected primary
 * item, the selected role and a default unit. A static listener is registered before the instance
 * is handed over. It prints each event and keeps the first dimension of each of four kinds in a
 * local holder. Right after `setInstance` those stored dimensions supply three fixed members, and
 * a loop varies one member of the fourth dimension and asks the explorer for the matching fact.
 */
package com.elbeno.xbrl.sample;

import com.elbeno.xbrl.dts.CompanyKey;
import com.elbeno.xbrl.dts.DDimension;
import com.elbeno.xbrl.dts.DefaultUnitProviderInterface;
import com.elbeno.xbrl.dts.Dimension;
import com.elbeno.xbrl.dts.DimensionalInstanceExplorer;
import com.elbeno.xbrl.dts.HasAccessSelectedRole;
import com.elbeno.xbrl.dts.HasDimensionsTableHeaderItem;
import com.elbeno.xbrl.dts.IdentifierDimension;
import com.elbeno.xbrl.dts.InstanceExplorerEvent;
import com.elbeno.xbrl.dts.InstanceExplorerListener;
import com.elbeno.xbrl.dts.LangsProvider;
import com.elbeno.xbrl.dts.LangsProviderInstance;
import com.elbeno.xbrl.dts.Member;
import com.elbeno.xbrl.dts.PeriodDimensionInstant;
import com.elbeno.xbrl.dts.XDimension;
import com.elbeno.xbrl.gui.interfaces.HasBoySupport;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.taxonomy.XBRLItem;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.om.xdt.XDTInfosetConsumer;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.rs.lic.LicenseVerificationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Properties;

import javax.xml.namespace.QName;

public class SampleDimensionalInstanceExplorer {

	public static void main(String[] args) {
		try
		{
			// With no argument, a default instance file name is used.
			if (args.length == 0)
			{
				args = new String[1];
				args[0] = "GPB_NewDate.xbrl";
			}
			Properties props = new Properties();
			// The processors run in the listed order; the name `XBRLDimensions` is how the
			// processor is fetched later.
			props.setProperty("http://www.reportingstandard.com/properties/processors-sequence", "XBRL21Core,XBRLDimensions");
			DTSContainer dts = DTSContainer.newEmptyContainer( props );
			// The cast assumes the loaded document is an instance; any other document type throws
			// `ClassCastException`.
			XBRLInstance instance= ( XBRLInstance ) dts.load(  new File(args[0]).toURI() );
			dts.validate();
			System.out.println("Instalce loaded");
			
			LangsProvider lp = LangsProviderInstance.getLangsProviderInstance();
			// The returned months never change: `setEoyMonth` discards its argument, and
			// `askUserNewEoyMonth` returns the same fixed value without asking.
			HasBoySupport hb = new HasBoySupport(){
				
				public int askUserNewEoyMonth() {
					return 11;
				}

				public int getEoyMonth() {
					return 11;
				}

				public void setEoyMonth(int newEoyMonth) {
				}

				public int getBoyMonth() {
					return 0;
				}
				
			};
			
			// The concept and role are held in final locals so the anonymous providers below can
			// capture and return them.
			final XBRLItem primaryItem = (XBRLItem)dts.getConcept(new QName("http://www.xbrl.in/rbi/gpb/2009-02-06","ForeignCurrencyMaturityMismatch"));
			HasDimensionsTableHeaderItem hdth = new HasDimensionsTableHeaderItem(){

				public XBRLItem getSelectedPrimaryItem() {
					return primaryItem;
				} 
				
			};
			// The first role type with this URI becomes the selected role.
			final XBRLRoleType role = dts.getRoleType("http://www.xbrl.in/rbi/gpb/2009-02-06/role/GapsPositionandBalances").get(0);
			HasAccessSelectedRole hdsr = new HasAccessSelectedRole(){
				public XBRLRoleType getSelectedRole() {
					return role;				
				}
			};
			final QName defaultUnit = new QName("http://www.xbrl.org/2003/iso4217","INR"); 
			
			DefaultUnitProviderInterface unitProvider = new DefaultUnitProviderInterface(){
				public QName getDefaultUnit() {
					return defaultUnit;
				}
			};
			
			// The holder's fields stay null until dimension events fill them; a field is only set
			// while it is still null, so the first dimension of each kind wins.
			class ClassDataCollected
			{
				DDimension dim1;
				XDimension dim2;
				IdentifierDimension dim3;
				PeriodDimensionInstant dim4; 
			}
			final ClassDataCollected data = new ClassDataCollected();

			DimensionalInstanceExplorer.addInstanceExplorerListener(new InstanceExplorerListener(){
				
				public void instanceEvent(InstanceExplorerEvent e) {
					System.out.println("InstanceExplorerEvent event received: "+ e.getEvent() );
					// Events are matched by numeric code, and only the listed codes print an extra
					// message. Code 300 carries a `CompanyKey` and code 500 carries a `Dimension`.
					if (e.getEvent() == 600)
					{
						System.out.println("Start collecting data from instance" );
					}
					else if( e.getEvent() == 300 )
					{
						CompanyKey ck = (CompanyKey)e.getObject();
						System.out.println( "Comany added " + ck.getScheme() + " " +ck.getIdentifier());
					}
					else if( e.getEvent() == 100 )
					{
						System.out.println( "Data column "+e.getObject().toString() );
					}
					else if( e.getEvent() == 602 )
					{
						System.out.println("Start processing facts in the report" );
					}
					else if( e.getEvent() == 500 )
					{
						
						Dimension<?> dim = (Dimension<?>)e.getObject();
						System.out.println("There is a new dimension discovered: Type: " + dim.getClass().getCanonicalName());
						// Keep the first dimension of each kind for the fact lookup below
						if (data.dim1 == null && dim instanceof DDimension)
							data.dim1 = (DDimension)dim;
						else if (data.dim2 == null && dim instanceof XDimension )
							data. dim2 = (XDimension)dim;
						else if (data.dim3 == null && dim instanceof IdentifierDimension )
							data.dim3 = (IdentifierDimension)dim;
						else if (data.dim4 == null && dim instanceof PeriodDimensionInstant )
							data.dim4 = (PeriodDimensionInstant )dim;  
					}
					else if( e.getEvent() == 503 )
					{
						System.out.println("There is a new dimension member discovered: " +e.getObject().toString());
					}
					else if( e.getEvent() == 603 )
					{
						System.out.println("End of processing facts" );
					}
					else if( e.getEvent() == 601 )
					{
						System.out.println("End of processing instance" );
					}
					
				}
				
			});
			
			// The explorer is built from the five providers above and only then given the XDT
			// processor and the instance.
			DimensionalInstanceExplorer di = new DimensionalInstanceExplorer(lp, hb, hdth, hdsr, unitProvider);
			// Attach the XDT processor and its infoset consumer to the explorer
			XDTProcessor xdt = (XDTProcessor)dts.getProcessor("XBRLDimensions");
			XDTInfosetConsumer xdtInfo = new XDTInfosetConsumer(xdt);
			di.setXDTProcessors(xdt, xdtInfo);
			di.setInstance(instance);

			// These lines require that events fired up to `setInstance` delivered all four
			// dimension kinds. Each holder field supplies the first element of its domain or
			// member set.
			ArrayList<Member<?>> allMembers = new ArrayList<Member<?>>();
			allMembers.add( data.dim1.getDomain().iterator().next());
			allMembers.add( data.dim3.getDomain().iterator().next());
			allMembers.add( data.dim4.getDomain().iterator().next());
			Member<?> firstNode =  data.dim2.getMembers().iterator().next();
			
			
			// Each pass adds the current XDimension member to the three fixed
			// members. It then asks the explorer for the fact matching that combination.
			for ( Member<?> everyColumn : GeneralIterable.asIterator(firstNode.getDomain().iterator()) )
			{
				Member<?> one = data.dim2.getMemberFromString("in-rbi-rep:TwoMonths");
				// Each pass adds one member and later removes it, so the list grows from 3 to 4
				// for `findFact` and returns to the same 3 fixed members.
				allMembers.add(  everyColumn);
				XBRLFactItem item = di.findFact(allMembers);
				System.out.println("The selected fact for member "+everyColumn+" is: "+item.toString());
				allMembers.remove(everyColumn);
			} 
			
		} catch (LicenseVerificationException e) {
			// Each listed exception only has its stack trace printed.
			e.printStackTrace();
		} catch (DTSDiscoveryException e) {
			e.printStackTrace();
		} catch (XBRLInitializationException e1) {
			e1.printStackTrace();
		}
	}

}
