/*
 * Answers whether a fact's context gives an explicit dimension a given member, using two lookup
 * maps filled once from the instance. On the first cacheGet after construction or clear,
 * readInstance scans every context and records each explicit member under its context id and
 * dimension QName. It then records the default member of each explicit dimension that the
 * container's dimension processor reports. Lookups try the context map first, then the defaults,
 * then ask the container's processor. A null result means the answer could not be decided here.
 */
package com.elbeno.xbrl.om.formula.util;

import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.formula.FContext;
import com.elbeno.xbrl.om.instance.XBRLContext;
import com.elbeno.xbrl.om.instance.XBRLFactItem;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.xdt.XDTDimension;
import com.elbeno.xbrl.om.xdt.XDTProcessor;
import com.elbeno.xbrl.util.GeneralIterable;
import com.elbeno.xbrl.util.XMLTools;
import com.rs.lic.LicenseVerificationException;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.QNameValue;

public class FactHasExplicitDimensionValueCache {
    /**
     * Identifies one dimension within one context, by context id and javax QName; equals and
     * hashCode compare both fields and treat null as equal to null.
     */
    private static class CacheKey{
        private String contextId;
        private QName dim;

        CacheKey(XBRLFactItem factItem, QNameValue dimension){
            // The Saxon QNameValue is converted to a javax QName so keys built from a fact match
            // the keys readInstance builds from context data.
            this(factItem.getContext().getId(), XMLTools.javaxQName(dimension));
        }

        CacheKey(String contextId, QName dim){
            this.contextId = contextId;
            this.dim = dim;
        }

        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((dim == null) ? 0 : dim.hashCode());
            result = prime * result + ((contextId == null) ? 0 : contextId.hashCode());
            return result;
        }

        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (!(obj instanceof CacheKey))
                return false;
            CacheKey other = (CacheKey) obj;

            if (dim == null) {
                if (other.dim != null)
                    return false;
            } else if (!dim.equals(other.dim))
                return false;
            if (contextId == null) {
                if (other.contextId != null)
                    return false;
            } else if (!contextId.equals(other.contextId))
                return false;
            return true;
        }
    }

    /**
     * Default member of each explicit dimension that declares one, keyed by the dimension item's
     * QName.
     */
    private Map<QName, QName> dimensionsAndDefauls = new HashMap<>();
    private Map<CacheKey, QName> explicitDimensionValueByContextAndDimension = new HashMap<>();
    private XBRLInstance theInstance = null;
    /**
     * True until the instance has been scanned; clear sets it back so the next cacheGet rescans.
     */
    private boolean readInstance = true;

    public FactHasExplicitDimensionValueCache(XBRLInstance theInstance){
        clear();
        this.theInstance = theInstance;
    }


    private void readInstance(){
        // The flag drops before the scan starts, so an exception thrown part way leaves whatever
        // was already stored and is not retried by later calls.
        readInstance = false;
        for(XBRLContext context : GeneralIterable.asIterator(theInstance.getInstanceRootNode().getContexts())){
            FContext fcontext = new FContext(null, context);
            for(QName dimension : fcontext.getDimensions()){
                XMLFragment explicitMember =fcontext.getDimension(dimension);
                // Only members whose node is the explicit-member container are stored, so other
                // dimension content in the context is skipped.
                if(XDTProcessor.explicitMemberContainerQName.equals(explicitMember.getNodeName())){
                    CacheKey key = new CacheKey(context.getId(), dimension);
                    explicitDimensionValueByContextAndDimension.put(key, explicitMember.getQNameValue());
                }
            }
        }
        // A license or validation failure stops only the defaults pass; members already recorded
        // from contexts stay in place.
        try{
            for(XDTDimension dimension : GeneralIterable.asIterator(XDTProcessor.create(theInstance.getContainer()).getDimensions()) ){
                // dimension type 1: explicit dimension
                if( dimension.getDimensionType() == 1 ){
                    QName def = dimension.getDefault();
                    if(def != null){
                        dimensionsAndDefauls.put(dimension.getItem().getQName(), def);
                    }
                }
            }
        }catch( LicenseVerificationException lvx ){
        }catch( XBRLValidationException xvx ){
        }
    }

    public void clear(){
        synchronized (this) {
            dimensionsAndDefauls.clear();
            explicitDimensionValueByContextAndDimension.clear();
            readInstance = true;
        }
    }


    /**
     * Returns TRUE or FALSE, or null when undecided. If context c1 gives dimension d member m,
     * asking (c1, d, m) gives TRUE and (c1, d, n) gives FALSE. If c1 has no d but d defaults to
     * m0, asking m0 gives TRUE.
     */
    public BooleanValue cacheGet(XBRLFactItem factItem, QNameValue dim, QName memberValue){
        synchronized (this) {
            if(readInstance){
                readInstance();
            }
        }
        CacheKey key = new CacheKey(factItem, dim);
        QName cachedMemberValue = explicitDimensionValueByContextAndDimension.get(key);
        if( cachedMemberValue == null ){
            QName dimQ = XMLTools.javaxQName(dim);
            cachedMemberValue = dimensionsAndDefauls.get(dimQ);
            if( cachedMemberValue != null ){
                return BooleanValue.get( cachedMemberValue.equals(memberValue) );
            }
            // With no member and no default: an explicit dimension (type 1) known to the processor
            // gives FALSE; an unknown dimension, another type or no processor gives null.
            XDTProcessor proc = (XDTProcessor) factItem.getContainer().getProcessor("XBRLDimensions");
            if( proc != null ){
                XDTDimension dimension = proc.getDimension(dimQ);
                if( dimension == null ){
                    return null;
                }else if( dimension.getDimensionType() == 1 ){
                    return BooleanValue.FALSE;
                }
            }
            return null;
        }else{
            return BooleanValue.get( cachedMemberValue.equals(memberValue) );
        }
    }

}
