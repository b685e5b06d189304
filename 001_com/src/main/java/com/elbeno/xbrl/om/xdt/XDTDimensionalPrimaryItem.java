package com.elbeno.xbrl.om.xdt;

import com.elbeno.xbrl.om.exLinks.DTSBase;
import com.elbeno.xbrl.om.taxonomy.XBRLRoleType;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.namespace.QName;

public class XDTDimensionalPrimaryItem {

	private Set<XDTValidCombinationSet> scenarioCombinations;
	private Set<XDTValidCombinationSet> segmentCombinations;
	private XDTPrimaryItem pri;
	// Dimensiones usadas agrupadas por rol
	private Map<XBRLRoleType,Set<XDTDimensionUse>> dimensionUsesByRole;
	
	/**
	 * 
	 * Dentro de cada base se intersectan las combinaciones de sus hipercubos;
	 * los resultados de las distintas bases se unen.
	 * 
	 */
	public XDTDimensionalPrimaryItem(XDTPrimaryItem pri) {
		
		scenarioCombinations = new LinkedHashSet<XDTValidCombinationSet>();
		segmentCombinations = new LinkedHashSet<XDTValidCombinationSet>();
		dimensionUsesByRole = new LinkedHashMap<XBRLRoleType, Set<XDTDimensionUse>>();
		
		this.pri = pri;

		// These locals shadow the fields and hold one base's result; the this-qualified fields
		// collect the union over all bases.
		Set<XDTValidCombinationSet> segmentCombinations;
		Set<XDTValidCombinationSet> scenarioCombinations;
		Iterator<DTSBase> iBases = pri.getBases();
		Iterator<XDTHypercubeUse> iHypercubes;
		DTSBase dtsBase;
		XDTHypercubeUse hypercube;
		XDTDimensionUse use;
		Collection<XDTValidCombinationSet> combination;
		
		Set<XDTDimensionUse> dims;
		
		while (iBases.hasNext()) {

			dtsBase = iBases.next();
			segmentCombinations = new LinkedHashSet<XDTValidCombinationSet>();
			// Each base starts from a single OPEN set, and its hypercubes are intersected into it.
			// A base with no hypercubes contributes OPEN.
			segmentCombinations.add(XDTValidCombinationSet.OPEN);
			scenarioCombinations = new LinkedHashSet<XDTValidCombinationSet>();
			scenarioCombinations.add(XDTValidCombinationSet.OPEN);

			// Para cada validación de hipercubo ..
			iHypercubes = pri.getHypercubes(dtsBase);

			while (iHypercubes.hasNext()) {

				hypercube = iHypercubes.next();

				// Keyed by the base's role. Because this is a Set, equal dimension uses from
				// several hypercubes are kept only once.
				dims = dimensionUsesByRole.get(dtsBase.getRole());
				if (dims == null) {
					dims = new LinkedHashSet<XDTDimensionUse>();
					dimensionUsesByRole.put(dtsBase.getRole(), dims);
					
				}

				// Guardar las dimensiones usadas.
				for(Iterator<XDTDimensionUse> iter = GeneralIterable.asIterator(hypercube.getDimensions()).iterator(); iter.hasNext();) {
					use = iter.next();
					dims.add(use);
				}

				// Determinar el conjunto de combinaciones válidas para el hipercubo.
				combination = getCombinations(hypercube);

				// Determinar oversized
				if (combination.size() == 1) {
					if (combination.iterator().next().isOversized()) {
						XDTValidCombinationSet cs = combination.iterator().next();
						this.scenarioCombinations.clear();
						this.scenarioCombinations.add(cs);
						this.segmentCombinations.clear();
						this.segmentCombinations.add(cs);
						return;
					}
				}

				// Integrar las combinaciones obtenidas en una sola colección.
				switch (hypercube.getContextElement()) {
				case 4: 
					scenarioCombinations = XDTInfosetConsumer.intersection(scenarioCombinations, combination);
					break;
				case 3: 
					segmentCombinations = XDTInfosetConsumer.intersection(segmentCombinations, combination);
					break;
				}
			}
			
			this.scenarioCombinations = XDTInfosetConsumer.union(this.scenarioCombinations, scenarioCombinations);
			this.segmentCombinations = XDTInfosetConsumer.union(this.segmentCombinations, segmentCombinations);
		}
		
		// Guarantees at least one set, so callers never get an empty collection.
		if (this.scenarioCombinations.size() == 0) {
			this.scenarioCombinations.add(XDTValidCombinationSet.OPEN);
		} 
		if (this.segmentCombinations.size() == 0) {
			this.segmentCombinations.add(XDTValidCombinationSet.OPEN);
		}
	}
	
	/**
	 * True only when every set for the target carries the dimension. An OPEN set, an unknown
	 * target or no sets at all give false.
	 */
	public boolean isRequiredDimension(QName qn, int target) {
		
		Collection<XDTValidCombinationSet> combinations = null;
		
		if (target == 4) {
			combinations = this.getScenarioCombinations();
		} else if (target == 3) {
			combinations = this.getSegmentCombinations();
		}
		
		if (combinations == null) {
			return false;
		}

		boolean bit1 = true;
		boolean found = false;

		Iterator<XDTValidCombinationSet> iCombinations = combinations.iterator();
		XDTValidCombinationSet combinationSet;
		Iterator<XDTCombinationItemHead> iColdsets;
		XDTCombinationItemHead coldset;

		while (iCombinations.hasNext()) {

			combinationSet = iCombinations.next();

			// Si hay un hipercubo abierto se interpreta que no todas las combinaciones
			// contienen los conceptos de dimensión
			if (combinationSet.isOpen()) {
				bit1 = false;
				break;
			}
				
			iColdsets = combinationSet.iterator();
			found = false;
			
			while(iColdsets.hasNext()) {

				coldset = iColdsets.next();
				if (coldset.getDimensionName().equals(qn)) {
					found = true;
					break;
				}
			}
			
			bit1 = bit1 & found;

			// Se interrumpe la comprobación en el momento que una validación no contiene
			// el concepto de dimensión
			if (!bit1) {
				break;
			}
		}

		// Covers the loop never running: found stays false, so an empty collection does not count
		// as requiring the dimension.
		if (bit1) {
			bit1 = bit1 & found;
		}
		
		return bit1;
	}
	
	/**
	 * 
	 * @param hypercube
	 * @return Collection
	 * 
	 * Genera el producto cartesiano de los dominios de las dimensiones del hipercubo.
	 * 
	 */
	private Collection<XDTValidCombinationSet> getCombinations(XDTHypercubeUse hypercube) {
		
		// The size is checked before building; for example, 3 usable members times 2 gives 6 sets.
		// Above MAXIMUM_COMBINATIONS, or on int overflow that shows up as a negative product, a
		// single oversized set is returned instead.
		int maxcombinations = 0;
		Iterator<XDTDimensionUse> id = hypercube.getDimensions();
		XDTDimensionUse dimension;
		Set<XDTValidCombinationSet> combination;
		List<XDTCombinationItemHead> domain;
		
		
		// Calcular el número de combinaciones para el hipercubo
		while (id.hasNext()) {
			// Obtener la dimensión con la que se obtendrá el producto.
			dimension = id.next();
			if (maxcombinations == 0) {
				// La primera
				maxcombinations = dimension.getNumberOfMembers();
			} else {
				// Factorizar
				maxcombinations = maxcombinations * dimension.getNumberOfMembers();
				if ((maxcombinations > XDTValidCombinationSet.MAXIMUM_COMBINATIONS) || (maxcombinations < 0)) {
					// Tamaño encontrado demasiado grande
					XDTValidCombinationSet cs = new XDTValidCombinationSet();
					cs.setOversized(maxcombinations);
					cs.setClosed(hypercube.getClosed());
					cs.setSign(hypercube.getArcroleType());
					Set<XDTValidCombinationSet> vdefSet = new LinkedHashSet<XDTValidCombinationSet>();
					vdefSet.add(cs);

					// Retornar una colección con "oversized" para que continue el proceso.
					return vdefSet;
				}
			}
		}
		// Si llega aquí, la combinación no es más grande que XDTValidCombinationSet.MAXIMUM_COMBINATIONS ni el contador se ha desbordado.
		
		// Generar las combinaciones
		combination = new LinkedHashSet<XDTValidCombinationSet>(maxcombinations);
		id = hypercube.getDimensions();
		boolean first = true;

		while (id.hasNext()) {
			
			dimension = id.next();
			domain = new LinkedList<XDTCombinationItemHead>();
			if (dimension.getDimension().getDimensionType() == 1) {
				// Recoger el dominio explícito de la dimensión.
				Iterator<QName> ix = dimension.getDomain();
				while (ix.hasNext()) {
					domain.add(new XDTCombinationItemExplicit(dimension, ix.next()));
				}
			} else if (dimension.getDimension().getDimensionType() == 2) {
				// El dominio de una dimensión tipada tiene un valor tipado.
				domain.add(new XDTCombinationItemImplicit(dimension, dimension.getDimension().getTypedElement()));
			}

			// The first dimension seeds one set per member; each later dimension clones every
			// existing set once per member.
			if (first) {
				first = false;
				// Para el primer caso.
				for(XDTCombinationItemHead cs : domain) {
					XDTValidCombinationSet aSet = null;
					switch (hypercube.getContextElement()) {
					case 4: 
						aSet = new XDTValidCombinationScenario(hypercube.getClosed(), hypercube.getArcroleType());
						break;
					case 3: 
						aSet = new XDTValidCombinationSegment(hypercube.getClosed(), hypercube.getArcroleType());
						break;
					}
					
					aSet.add(cs);
					combination.add(aSet);
				}
			} else {
				// Set con las combinaciones ampliadas con cada miembro de la dimensión
				Set<XDTValidCombinationSet> union = new LinkedHashSet<XDTValidCombinationSet>();
				Iterator<XDTCombinationItemHead> iset;
				Iterator<XDTValidCombinationSet> j = combination.iterator();
				XDTCombinationItemHead ci;
				XDTValidCombinationSet c, c2;
				while (j.hasNext()) {
					c = j.next();
					iset = domain.iterator();
					while(iset.hasNext()) {
						// Cloning leaves the existing set unchanged so it can be extended with
						// each member in turn.
						c2 = (XDTValidCombinationSet)c.clone();
						ci = iset.next();
						c2.add(ci);
						union.add(c2);
					}
				}
				// Sustituir la combinacion anterior.
				combination = union;
			}
		}
		
		
		// Si no se ha generado ninguna combinación, se crea un conjunto sin elementos
		if (combination.size() == 0) {
			XDTValidCombinationSet c = new XDTValidCombinationSet();
			c.setClosed(hypercube.getClosed());
			c.setSign(hypercube.getArcroleType());
			combination.add(c);
		}
		
		return combination;
	}
	
	public XDTPrimaryItem getPrimaryItem() {
		return pri;
	}
	
	public String toString() {
		StringBuilder b = new StringBuilder();
		b.append("Primary item: ");
		b.append(pri.getItem().getName());
		Iterator<XDTValidCombinationSet> iCombinations;
		iCombinations = scenarioCombinations.iterator();
		
		if (iCombinations.hasNext()) {
			b.append("\nScenario combinations:");
		}
		
		while(iCombinations.hasNext()) {
			b.append('\n');
			b.append(iCombinations.next().toString());
		}

		iCombinations = segmentCombinations.iterator();
		
		if (iCombinations.hasNext()) {
			b.append("\nSegment combinations:");
		}
		
		while(iCombinations.hasNext()) {
			b.append('\n');
			b.append(iCombinations.next().toString());
		}
		
		return b.toString();
	}
	
	public Collection<XDTValidCombinationSet> getScenarioCombinations() {
		return scenarioCombinations;
	}
	
	public Collection<XDTValidCombinationSet> getSegmentCombinations() {
		return segmentCombinations;
	}
	
	public Collection<XBRLRoleType> getRolesForDimensions() {

		return this.dimensionUsesByRole.keySet();
	}
	
	/**
	 * Obtener las dimensiones presentes en un rol.
	 * 
	 */
	public Collection<XDTDimensionUse> getDimensions(XBRLRoleType role) {

		return this.dimensionUsesByRole.get(role);
	}
	
	/**
	 * Drops all results; the object must not be used afterwards.
	 */
	public void clear() {
		if (dimensionUsesByRole != null) {
			dimensionUsesByRole.clear();
			dimensionUsesByRole = null;
		}
		if (scenarioCombinations != null) {
			scenarioCombinations.clear();
			scenarioCombinations = null;
		}
		if (segmentCombinations != null) {
			segmentCombinations.clear();
			segmentCombinations = null;
		}
		pri = null;
	}
}
