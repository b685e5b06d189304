package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.util.EmptyCollection;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

/**
 * Flattens a primary item's combinations into per-dimension lookups for display: dimensions, their
 * uses, possible explicit values and the container.
 */
public class XDTDimensionalPrimaryItemForGUIs extends XDTDimensionalPrimaryItem {
	
	private Set<QName> hsDimensions = new HashSet<QName>();
	
	// Contenedores para las dimensiones en un primaryItem
	private Map<QName,Collection<XDTDimensionUse>> hsDimensionUses = new HashMap<QName,Collection<XDTDimensionUse>>(); 
	private Map<QName,Integer> dimensionContainer = new HashMap<QName,Integer>();
	
	private Map<QName,Set<QName>> htValues = new HashMap<QName,Set<QName>>();

	/**
	 * Clase para obtener las dimensiones disponibles para un primaryItem con fines de interfaz gráfica
	 * @param dpp primaryItem al que se contabilizan las dimensiones 
	 */
	public XDTDimensionalPrimaryItemForGUIs(XDTDimensionalPrimaryItem dpp) {

		// The superclass recomputes combinations from the primary item, while the lookups below
		// come from the combinations of the given dpp.
		super(dpp.getPrimaryItem());
		
		// Scenario runs first, so a dimension found in both keeps container 4.
		processCombinations(dpp.getScenarioCombinations(), 4);
		processCombinations(dpp.getSegmentCombinations(), 3);
		
	}
	
	private void processCombinations(Collection<XDTValidCombinationSet> vc, int target) {

		Set<QName> values;
		QName qname;
		Collection<XDTDimensionUse> dimensionUses;
		XDTCombinationItemExplicit ce;
		
		// Inspeccionar los resultados de las combinaciones	
		for(XDTValidCombinationSet vc1 : vc) {
		
			// Only sets with sign 1 are read.
			if (vc1.getSign() != 1) {
				continue;
			}
			
			for(XDTCombinationItemHead ch : vc1) {
				
				qname = ch.getDimensionName();
				hsDimensions.add(qname);

				// Mapa con las dimensiones y sus dimensionUses
				dimensionUses = this.hsDimensionUses.get(qname);
				if (dimensionUses == null) {
					dimensionUses = new LinkedList<XDTDimensionUse>();
					hsDimensionUses.put(qname, dimensionUses);
				}

				// Added once for each combination that contains the dimension, so the list can
				// repeat the same use.
				dimensionUses.add(ch.getDimensionUse());
				
				if (ch instanceof XDTCombinationItemExplicit) {

					ce = (XDTCombinationItemExplicit)ch;
					
					if (dimensionContainer.get(qname) == null) {
						// Se conserva el primer contenedor encontrado (el escenario se procesa antes).
						dimensionContainer.put(qname, target);
					}
					
					// Relación de valores posibles para la dimensión
					values = htValues.get(qname);
					if (values == null) {
						values = new HashSet<QName>();
						htValues.put(qname, values);
					}
					values.add(ce.getValue());
				}
				if (ch instanceof XDTCombinationItemImplicit) {
					// Las dimensiones tipadas no tienen una relación de valores
				}
			}
		}	
		
		
	}
	
	public Collection<QName> getDimensions() {
		
		return hsDimensions;
	}

	/**
	 * Typed and unknown dimensions give an empty collection.
	 */
	public Collection<QName> getDomain(QName dimension) {
		
		Set<QName> values = htValues.get(dimension);
		if (values != null) {
			return values;
		}
		
		return EmptyCollection.newInstance();
	}
	
	public Integer getDimensionContainer(QName dimension) {
		
		// null for dimensions seen only as typed, or not seen at all.
		return dimensionContainer.get(dimension);
	}
	
	public boolean isRequiredDimension(QName dimension) {
		
		return isRequiredDimension(dimension, getDimensionContainer(dimension));
	}
	
	public Collection<XDTDimensionUse> getDimensionUses(QName dimension) {
		
		return hsDimensionUses.get(dimension);
	}
	
	/**
	 * Recuperar la dimensión a partir de su primer uso registrado
	 * @param dimension nombre de la dimensión
	 * @return la dimensión, o null si no tiene usos
	 */
	public XDTDimension getDimension(QName dimension) {
		
		Collection<XDTDimensionUse> col = getDimensionUses(dimension);
		
		if (col == null) {
			return null;
		}
		
		if (col.size() == 0) {
			return null;
		}
		
		return col.iterator().next().getDimension();
	}
}
