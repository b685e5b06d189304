package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.table.PackStringAndFragment;
import com.elbeno.xbrl.om.table.layout.CellHeader;
import com.elbeno.xbrl.om.table.structural.XBRLStructuralTable;
import com.elbeno.xbrl.om.xdt.DimensionAndFragmentMemberPair;

import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.xml.namespace.QName;

/**
 *  Dimensao tipada, nao possui membros intencionais
 */
public class TypedDimensionAspectNode extends DimensionAspectNode<XMLFragment> implements TypedDimensionsAspectInterface
	{
	/**
	 * O set de membros dos vetores
	 */
	private PackStringAndFragment[] members = null;
	
	/**
	 * @param parentNode a holder which has information about the container, optional.
	 */
	protected TypedDimensionAspectNode(XBRLAspectNode parentNode, QName dimensionName)
		{
		super(parentNode, dimensionName);
		}

	@Override
	@SuppressWarnings("unchecked")
	public void setValues(Set<?> values)
		{
	    // The TreeSet sorts the values and drops duplicates by PackStringAndFragment ordering.
	    SortedSet<PackStringAndFragment> codes = new TreeSet<>();

		if(values != null)
			{
			codes.addAll((Set<PackStringAndFragment>) values);    
			}

		// tamanho varia em funcao dos valores reportados e se a unreported tem que ser incluida
		this.members = new PackStringAndFragment[(values == null ? 0 : codes.size()) + (bIncludeUnreportedValue?1:0)];
		
		this.members = codes.toArray(members);
		}

	@Override
	public PackStringAndFragment[] getMember()
		{
		// Before setValues, returns an array of nulls of length 0 or 1.
		return this.members == null ? new PackStringAndFragment[this.getMembersCount()] :members;
		}
	
	@Override
	public int getMembersCount()
		{
		return this.members == null ? (this.bIncludeUnreportedValue?1:0) :  this.members.length;
		}

	@Override
    public DimensionAndFragmentMemberPair getMember(XBRLStructuralTable table, CellHeader[] vectorLists)
		{
		// The first non-null header that resolves to this aspect decides the result. Later headers
		// are ignored.
		for (int i = 0; i < vectorLists.length; i++)
			{
			CellHeader aux = vectorLists[i];
			
			if (aux != null )
				{
			    // refina a linha atual baseada na dimensao 
				aux = aux.findAspect(this, null);  

				if (aux != null)
					{
					// procura pelo indice de seleção da linha da tabela e traduz para o valor real do XBRL
					int idx = aux.getIndexNumber();

					if (idx < 0)
						{
						// TODO Validar isso aqui
						return null;
						}

					PackStringAndFragment[] s = this.getMember();
					if (idx >= s.length)
						{
						// Foi definido um indice de dimensao que nao existe
						return null;
						}
					
					// busca o item na lista de opcoes
					PackStringAndFragment pf = s[idx];
					// A null slot, such as the unreported entry, gives a pair with a null
					// fragment.
					XMLFragment fragment = pf == null ? null : pf.getFragment();
					
					return new DimensionAndFragmentMemberPair(getDimension(), fragment);
					}
				}
			}
		
		// tudo vazio
		return null;
		}

	/**
	 * Nothing is cached here, so there is nothing to reset.
	 */
	@Override
	public void resetNode()
		{
		}
	
	/**
	 * Rótulo do membro tipado selecionado pelo cabeçalho
	 */
	@Override
	public String getLabel(CellHeader cellHeader)
		{
		int idx = cellHeader.getIndexNumber();

		if (idx < 0)
			{
			return "Invalid index value " + idx;
			}

		PackStringAndFragment[] s = this.getMember();
		if (idx >= s.length)
			{
			return "Invalid index value " + idx;
			}
		
		// busca o item na lista de opcoes
		PackStringAndFragment pf = s[idx];
        // A null slot or fragment gives an empty label. A nil fragment gives the total label.
        if(pf == null)
        	{
        	return "";
        	}

		XMLFragment fragment = pf.getFragment();
		if(fragment == null)
			{
			return "";
			}
		
		if(fragment.isNil())
			{
			return Messages.getString("PackStringAndFragment.total");
			}

        return fragment.getStringValue();
		}

	@Override
	public void clear()
		{
		members = null;
		}
	}
