/*
 * Holds dimension member elements alongside other content, with the abstract getContainerQName
 * supplying the node name for new instances and feeding the hash. Content is read, added, replaced
 * or cleared through thin wrappers over the element list. arrangeContent rewrites the children: it
 * drops explicit members set to their dimension's default, orders the remaining dimension members
 * by dimension QName, and puts non-dimensional nodes after them. equals compares children pairwise
 * in order with s_equal2, while hashCode sums child hashes, so equal containers hash alike. An
 * empty container hashes to 0 and returns no document.
 */
package com.elbeno.xbrl.om.instance;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.XMLTools;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.TreeMap;

import javax.xml.namespace.QName;

import net.sf.saxon.s9api.XdmNode;
import net.sf.saxon.tree.linked.NodeImpl;

public abstract class XBRLDimensionsContainer extends XMLFragment implements Cloneable {

    private static final long serialVersionUID = 7100651300478859435L;

    abstract QName getContainerQName();

    protected XBRLDimensionsContainer(XMLFragment node) {
        super(node);
    }
    
    protected XBRLDimensionsContainer(DTSContainer container) {
        super(container);
        setNodeName(getContainerQName());
    }

    protected XBRLDimensionsContainer(DTSContainer container, XBRLDimensionsContainer source) {
        super(container, source);
    }

    public Iterator<XMLFragment> getContent() {
    	return getElements();
    }
    
    public void addContent(XMLFragment xmlfragment) {
        // Explicit members are recognised here by local name alone and get a fixed type annotation
        // before being appended.
        if (XDTProcessor.explicitMemberContainerQName.getLocalPart().equals(xmlfragment.getNodeName().getLocalPart())) {
            // los miembros explícitos reciben una anotación de tipo fija
            xmlfragment.setTypeAnnotation(530);
        }
        addChild(xmlfragment);
    }

    public void resetContent() {
    	resetElements();
    }
    
    public void setContent(Collection<XMLFragment> newContent) {
		setElements(newContent.iterator());
    }

    /**
     * - Removes all explicit members whose value is the default member of their dimension
     * - Orders the dimensions by QName and places the non dimensional content after them
     */
    public void arrangeContent() {

        // Keyed by dimension QName, so two members for the same dimension collapse to the last one
        // seen.
        TreeMap<QName, XMLFragment> dims = new TreeMap<QName, XMLFragment>(XMLTools.QNameComparatorINSTANCE);
        Collection<XMLFragment> noDims = new LinkedList<XMLFragment>();

        Iterator<XMLFragment> iter = getElements(); //obtengo todo se lo ordenamos
        // When no processor is registered under "XBRLDimensions", no explicit member is dropped as
        // a default.
        XDTProcessor process = (XDTProcessor) getContainer().getProcessor("XBRLDimensions");
        while (iter.hasNext()) {
            XMLFragment node = iter.next();

            boolean isExplicit = XDTProcessor.explicitMemberContainerQName.equals(node.getNodeName());
            if ((isExplicit) || (XDTProcessor.typedMemberContainerQName.equals(node.getNodeName()))) {
                QName dimQName = node.getAttributeQNameValue(XDTProcessor.dimensionQName);

                boolean bLeave = false;
                // Only explicit members can be dropped, and only when their QName value equals the
                // dimension's default. Typed members and members of unknown dimensions are always
                // kept.
                if (isExplicit) {
                    XDTDimension dim = null;
                    if (process != null)
                        dim = process.getDimension(dimQName);
                    bLeave = (dim == null) ? false : node.getQNameValue().equals(dim.getDefault());
                }
                if (!bLeave)
                    dims.put(dimQName, node);
            } else {
                noDims.add(node);
            }
        }

        XMLFragment[] dimsNodes = new XMLFragment[dims.size()];
        XMLFragment[] noDimsNodes = new XMLFragment[noDims.size()];
        dims.values().toArray(dimsNodes);
        noDims.toArray(noDimsNodes);
        // intento hacerlo con métodos de NodeImpl
        setChildren(null);
        insertChildrenAt(dimsNodes, 0, true);
        insertChildrenAt(noDimsNodes, dimsNodes.length, true);
        // hay que llamar a reindex, en el addChild lo hace pero a mano no le llamamos
        for (int i = 0; i < dimsNodes.length + noDimsNodes.length; i++) {
            NodeImpl nodeImpl = getNthChild(i);
            if (nodeImpl instanceof XMLFragment) {
                ((XMLFragment) nodeImpl).reindex(i);
            }
        }
    }

    @Override
    public boolean equals(Object compScen) {
        if (this == compScen)
            return true;

        if (!(compScen instanceof XBRLDimensionsContainer))
            return false;
        XBRLDimensionsContainer compWith = (XBRLDimensionsContainer) compScen;
        // Element counts are compared first and then children pairwise in order. The same members
        // in a different order are unequal unless both containers were arranged.
        if (getNumberOfElements() != compWith.getNumberOfElements())
            return false;

        Iterator<?> iter1 = this.getElements();
        Iterator<?> iter2 = compWith.getElements();

        while (iter1.hasNext() && iter2.hasNext()) {
            XMLFragment node1 = (XMLFragment) iter1.next();
            XMLFragment node2 = (XMLFragment) iter2.next();
            if (!node1.s_equal2(node2))
                return false;
        }
        return true;
    }

    @Override
    public synchronized int hashCode() {
        if (cachedHash != null)
            return cachedHash;

        int hash;
        if (isEmpty()) {
            hash = 0;
            cachedHash = hash;
            bChangeHashEnabled = true;
        } else {
            // Only the outermost call, the one that set bCalculatingHash, clears it again.
            boolean bTopLevelHash = !bCalculatingHash;
            if (!bCalculatingHash)
                bCalculatingHash = true;

            int result = 1;

            // The hash is 31 * (31 + name hash) plus the sum of the non-comment child hashes.
            // Because the sum ignores order, reordered children hash alike.
            result = 31 * result + getContainerQName().hashCode();
            int content = getContentHashCode();

            result = 31 * result + content;

            hash = result;
            cachedHash = hash;
            bChangeHashEnabled = true;

            if (bTopLevelHash)
                bCalculatingHash = false;
        }
        return hash;
    }

    private int getContentHashCode() {
        int result = 0;
        XMLFragment child = getFirstChildNoComment();

        while (child != null) {
            result += child.hashCode();
            child = child.getNextSiblingNoComment();
        }

        return result;
    }

    @Override
    public boolean isEmpty() {
        return getNumberOfElements() == 0;
    }

	@Override
	public XdmNode getDocument() {
		// A container with no elements returns null instead of a document.
		if( getNumberOfElements() > 0)
			return super.getDocument();
		else 
			return null;
	}
    
}
