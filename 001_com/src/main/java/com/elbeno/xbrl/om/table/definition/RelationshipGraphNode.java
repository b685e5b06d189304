package com.elbeno.xbrl.om.table.definition;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.exLinks.PresentationLinkbase;
import com.elbeno.xbrl.om.exLinks.XBRLRelationship;
import com.elbeno.xbrl.om.taxonomy.XMLElementDefinition;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Vector;

import javax.xml.namespace.QName;

/**
 *  Guarda uma relacao entre conceitos por qualquer linkbase
 */
public class RelationshipGraphNode<Z extends RelationshipGraphNode.Node<Z>>
	{
	/**
	 * Nos na arvore sem pai
	 */	
	private ArrayList<Z> rootNodes = new ArrayList<Z>();
    
    // a partir de um root constroi a arvore
    public RelationshipGraphNode(Collection<GraphNodeBuildingParameters<Z>> params)
        {
        // Index of the current parameter set, starting at 0. Every node created from a set gets
        // this index.
        int relSetNumber = 0;
        
        // Maps each fragment to the node built for it in the current set. A fresh map is made for
        // each set unless the set has no relationships and bIncudeSelf is true.
        HashMap<XMLFragment, Z> labelTo = null;
        for (GraphNodeBuildingParameters<Z> param : params)
            {
        	// Nao tem links -- aresta -- deste root
            if (param.rels.size() == 0 && param.bIncudeSelf)
                {
                // o root nao constroi se null
                if (param.concept != null)
                    {
                    // A set with no relationships contributes only its concept, as a lone root,
                    // and only when the concept is not null.
                    Z root = param.createNode(param.concept,relSetNumber, null, null);
                    rootNodes.add(root);
                    }
                }
            else
                {
                labelTo = new HashMap<XMLFragment, Z>();
                }

            for (XBRLRelationship rel : param.rels)
                {
                XMLFragment from = rel.getFrom();
                
                // vejo se ja criei o pai na arvore do from
                boolean foundParent = true;
                // The lookup relies on XMLFragment equality. Relationships are handled in list
                // order, so a parent is found only if an earlier relationship in the same set
                // created it, either as a from or as a to.
                Z parentNode = labelTo.get(from);
                if (parentNode == null)
                    {
                    foundParent = false;
                    
                    // nao achou o pai no map e tem que gerar ele mesmo, new root node
                    if (param.bIncludeFrom && param.bIncudeSelf)
                        {
                        // The from node is created only when both bIncludeFrom and bIncudeSelf are
                        // set. It then becomes a root and uses bParentUsable.
                        parentNode = param.createNode(from, relSetNumber, null, null);
                        rootNodes.add(parentNode);
                		labelTo.put(from, parentNode);
                        }
                    }                

                // cria o filho
                XMLFragment to = rel.getTo();
                String preferredLabelVale = rel.getAttributeValue(PresentationLinkbase.preferredLabel);
                String locName = null;
                
                if(preferredLabelVale != null)
                	{
                	// Only the period start and period end label roles set locName; any other role
                	// leaves it null. The role itself is always passed on.
                	if("http://www.xbrl.org/2003/role/periodStartLabel".equals(preferredLabelVale))
                    	{
                    	locName = "table.periodStart";
                    	}
                	if("http://www.xbrl.org/2003/role/periodEndLabel".equals(preferredLabelVale))
                    	{
                    	locName = "table.periodEnd";
                    	}
                	}
                // The child's usable flag comes from the relationship, not from bParentUsable.
                Z childNode = param.createNode(to, relSetNumber, XDTProcessor.getUsable(rel), locName, preferredLabelVale);
                
                
                // pai nao eh root adiciona como root a arvore
                if (!param.bIncudeSelf && foundParent == false || !param.bIncludeFrom)
                    {
                    rootNodes.add(childNode);
                    }

                // adiciona o filho a lista de parametrizados
        		labelTo.put(to, childNode);
                
                // baseia-se no um mesmo root para alimentar a mesma arvore
                if (parentNode != null && param.bIncludeChildren)
			        {
			        parentNode.addChildren(childNode);
			        }
                }

            relSetNumber = relSetNumber + 1;
            }
        }

	/**
	 * @return Nos na arvore sem pai
	 */
	public ArrayList<Z> getRootNodes()
		{
		return rootNodes;
		}

	/**
	 * Remove os nos n da arvore
	 * 
	 * @param nodes
	 */
	public void removeNodes(ArrayList<Z> nodes)
		{
		// For each element, it is removed from the roots and then the whole list is stripped from
		// every remaining tree. The traversal repeats once per element.
		for (Z element : nodes)
			{
			if (rootNodes.contains(element))
				{
				rootNodes.remove(element);
				}
			for (Z root : rootNodes)
				{
				removeNodesFromNode(root, nodes);
				}
			}
		}

	/**
	 * Remove a lista de nodes da arvore recursivamente
	 * 
	 * @param root
	 * @param nodes
	 */
	private void removeNodesFromNode(Z root, ArrayList<Z> nodes)
		{
		// removeAll uses Node.equals, so any node with the same fragment is removed, whatever set
		// it came from.
		root.children.removeAll(nodes);
		
		for (Z child : root.children)
			{
			removeNodesFromNode(child, nodes);
			}
		}    
    
	/**
	 * Um arco para pode ter no 1..*<tt>from-to</tt>
	 */
	public static class GraphNodeBuildingParameters<Z extends Node<Z>>
		{
		// Root que ira criar os pais -- concept do qual esta ligado
        private XMLElementDefinition concept;

       // filhos
        private ArrayList<XBRLRelationship> rels;
        
        // inclui o root
        private boolean bIncudeSelf;

        // cria relacionar o root a cada um dos filhos mas nao cria esses nos
        private boolean bIncludeFrom;

        // cria relacionamento
        private boolean bIncludeChildren;

        // cria os nodes
        private RelationshipGraphNode.NodeFactory<Z> nf;

        // A propriedade usable
        private boolean bParentUsable;

        
        
		public GraphNodeBuildingParameters (XMLElementDefinition concept, ArrayList<XBRLRelationship> rels, boolean bIncudeSelf, 
			boolean bIncludeFrom, boolean bIncludeChildren, NodeFactory<Z> nf, boolean bParentUsable)
			{
			super();
			
	        this. concept = concept;
	        this.rels = rels;
	        
	        // inclui o root
	        this.bIncudeSelf = bIncudeSelf;

	        // cria relacionar o root a cada um dos filhos mas nao cria esses nos
	        this.bIncludeFrom = bIncludeFrom;

	        // incluit os filhos recursivamente
	        this.bIncludeChildren = bIncludeChildren;

	        // cria os nodes
	        this.nf = nf;        
	        
	        // A propriedade usable
	        this.bParentUsable = bParentUsable;
			}
		
		// usa o ParentUsable
		Z createNode(XMLFragment item, int relSetNumber, String locName, String preferredLabel)
			{
			// Uses the set's bParentUsable as the usable flag.
			return nf.createNode(item, relSetNumber, bParentUsable, locName, preferredLabel);
			}
		
		Z createNode(XMLFragment item, int relSetNumber, boolean bUsable, String locName, String preferredLabel)
			{
			return nf.createNode(item, relSetNumber, bUsable, locName, preferredLabel);
			}
		}
		
    /**
     *  Cria os nos arvore especializados por exLink
     */
    public static abstract class NodeFactory<T extends Node<T>>
	    {
	    /**
	     * Builds the concrete node type for one fragment. relSetNumber is the index of the
	     * parameter set that produced it.
	     */
	    public abstract T createNode(XMLFragment item, int relSetNumber, boolean bUsable, String locName, String preferredLabel);
	    }
	        

    /**
     *  Guarda uma relacao presentation
     */
    public static abstract class Node<T extends Node<?>>
        {
        /**
         * <li> <tt>0</tt> .. n : Cada zero indica um root separado de uma arvore root-from de conceitos .. 
         * que estao grupados como filhos do Neg0, links de preasantaation independente de ancestralidade ou 
         * parentisco nao podem ser distinguidos (propositalmente)  </li>
         */
        protected int mIndex;

        /**
         * Item arvore na arvore do relationship
         */
        protected XMLFragment node;
        
        /**
         * Filhos
         */
        protected Vector<T> children = new Vector<T>();

        public abstract boolean isAbstract();
        
        public abstract QName getNodeName();
        
        protected Node(XMLFragment item, int relSetNumber)
            {
            super();
            
            mIndex = relSetNumber;
            node = item;
            }

        /**
         * 
         * @param child
         */
        protected void addChildren(T child)
            {
            children.add(child);
            }
        
        protected Collection<T> getChildren()
            {
            return children;
            }
        
        @Override
        public int hashCode() 
        	{
        	// Hash and equality use only the fragment. mIndex and children are ignored, so nodes
        	// from different sets that have the same fragment are equal.
        	final int prime = 31;
        	int result = 1;
        	result = prime * result + ((node == null) ? 0 : node.hashCode());
        	return result;
        	}

        @Override
    	public boolean equals(Object obj) 
        	{
        	if (this == obj)
        		{
        		return true;
        		}
        	if (obj == null)
        		{
        		return false;
        		}
        	if (!(obj instanceof RelationshipGraphNode.Node<?>))
        		{
        		return false;
        		}
        	RelationshipGraphNode.Node<?> other = (RelationshipGraphNode.Node<?>) obj;
        	if (node == null) 
        		{
        		if (other.node != null)
        			{
        			return false;
        			}
        		} 
        	else if (!node.equals(other.node))
        		{
        		return false;
        		}
        	return true;
        	}

        @Override
        public String toString()
            {
            return XMLTools.qnameToString2(this.getNodeName());
            }
        }
}
