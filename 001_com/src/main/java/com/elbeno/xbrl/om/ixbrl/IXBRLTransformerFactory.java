/*
 * JAXP factory that hands out IXBRLTransformer instances bound to an Inline XBRL 1.0 or 1.1
 * processor. The version defaults to 1.1 and can be changed through two complementary boolean
 * features, through the same names used as attributes, or through a version attribute taking "1.0"
 * or "1.1". Other attribute names are stored as properties for the empty DTS container built when
 * no container was given through setContainer. Each newTransformer call, including those made
 * through Templates, builds the processor at that moment from the current settings.
 */
package com.elbeno.xbrl.om.ixbrl;

import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.errors.XBRLInitializationException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.rs.lic.LicenseVerificationException;

import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXSource;

/**
 * A TransformerFactory that creates IXBRLTransformer objects for the
 * configured Inline XBRL specification version.
 *
 */
public class IXBRLTransformerFactory extends TransformerFactory {
    public final static String SPECIFICATION_VERSION_1_1_FEATURE = "http://reportingstandard.com/ixbrlprocessor/version/1.1";
    public final static String SPECIFICATION_VERSION_1_0_FEATURE = "http://reportingstandard.com/ixbrlprocessor/version/1.0";
    public final static String SPECIFICATION_VERSION_ATTRIBUTE   = "http://reportingstandard.com/ixbrlprocessor/version";

    /**
     * V1 is the 1.0 specification, as the feature and attribute mappings below show.
     */
    public enum Version { V1, V1_1 };
    private ErrorListener errorListener;
    private URIResolver   uResolver;
    private Version version = Version.V1_1;
    /**
     * Filled by copying in the constructor and by setAttribute for unknown names. It is read only
     * when no reference container is set.
     */
    private Properties props = new Properties();
    private DTSContainer referenceContainer;

    public IXBRLTransformerFactory() {

    }

    public IXBRLTransformerFactory(Properties props) {
    	this.props.putAll(props);
    }

    @Override
    public Transformer newTransformer(Source source)
            throws TransformerConfigurationException {

        // Ignore the source in this new transformer factory
        return newTransformer();
    }

    @Override
    public Transformer newTransformer()
            throws TransformerConfigurationException {
        try {
            DTSContainer dts_container;
            // A container given through setContainer is reused by every transformer. Otherwise
            // each call makes a fresh empty container from props, so properties added after
            // setContainer have no effect.
            if (this.referenceContainer != null) {
                dts_container = this.referenceContainer;
            }
            else {
                dts_container = DTSContainer.newEmptyContainer(props);
            }

            IXBRLProcessorBase proc;
            if (version == Version.V1) {
                // create returns any processor already registered for the container, so
                // transformers that share a reference container may share one processor.
                proc = IXBRLProcessor.create(dts_container);
            }
            else if (version == Version.V1_1) {
                proc = IXBRL1_1Processor.create(dts_container);
            }
            else {
                throw new TransformerConfigurationException("IXBRL Processor version not recognized");
            }

            // Creation of the transformer
            return new IXBRLTransformer(proc);
        }
        catch (LicenseVerificationException | XBRLValidationException |
        		XBRLInitializationException e) {
            // License, validation and initialization failures all surface as
            // TransformerConfigurationException.
            throw new TransformerConfigurationException(e);
        }
    }

    @Override
    public Templates newTemplates(Source source)
            throws TransformerConfigurationException {

        // Ignore the source in this new transformer factory
        return new Templates() {
            @Override
            public Transformer newTransformer() throws TransformerConfigurationException {
                return IXBRLTransformerFactory.this.newTransformer(source);
            }
            @Override
            public Properties getOutputProperties() {
                return null;
            }
        };
    }

    @Override
    public Source getAssociatedStylesheet(Source xmlSource, String media, String title,
            String charset) throws TransformerConfigurationException {

        return null;
    }

    @Override
    public void setURIResolver(URIResolver resolver) {
        this.uResolver = resolver;
    }

    @Override
    public URIResolver getURIResolver() {
        return uResolver;
    }

    @Override
    public void setFeature(String name, boolean value) throws TransformerConfigurationException {
    	// Setting either feature to false selects the other version. Only one of the two names can
    	// match, and unknown names are ignored without error.
    	if (SPECIFICATION_VERSION_1_1_FEATURE.equals(name)) {
            version = value ? Version.V1_1 : Version.V1;
    	}
    	if (SPECIFICATION_VERSION_1_0_FEATURE.equals(name)) {
    		version = value ? Version.V1 : Version.V1_1;
    	}
    }

    @Override
    public boolean getFeature(String name) {
    	// Reports SAXSource support, so JAXP callers may pass SAX sources. Any name not listed
    	// here returns false.
    	if (SAXSource.FEATURE.equals(name)) {
    		return true;
    	}

    	if (SPECIFICATION_VERSION_1_1_FEATURE.equals(name)) {
            return version == Version.V1_1;
    	}
    	if (SPECIFICATION_VERSION_1_0_FEATURE.equals(name)) {
    		return version == Version.V1;
    	}

        return false;
    }

    @Override
    public void setAttribute(String name, Object value) {
    	if (SPECIFICATION_VERSION_1_1_FEATURE.equals(name)) {
    		// parseBoolean treats anything but a case-insensitive "true" as false. A value of
    		// "yes" for the 1.1 feature therefore selects version 1.0.
    		version = Boolean.parseBoolean(value.toString()) ? Version.V1_1 : Version.V1;
    	}
    	else if (SPECIFICATION_VERSION_1_0_FEATURE.equals(name)) {
    		version = Boolean.parseBoolean(value.toString()) ? Version.V1 : Version.V1_1;
    	}
    	else if (SPECIFICATION_VERSION_ATTRIBUTE.equals(name)) {
    		// Values other than exactly "1.0" or "1.1" leave the version unchanged and are not
    		// stored as properties.
    		if ("1.0".equals(value.toString())) {
    			version = Version.V1;
    		}
    		else if ("1.1".equals(value.toString())) {
    			version = Version.V1_1;
    		}
    	}
    	else {
    		// Unknown names become string properties for the next empty container this factory
    		// creates.
    		props.setProperty(name, value.toString());
    	}
    }

    @Override
    public Object getAttribute(String name) {
    	if (SPECIFICATION_VERSION_1_1_FEATURE.equals(name)) {
    		return version == Version.V1_1;
    	}
    	if (SPECIFICATION_VERSION_1_0_FEATURE.equals(name)) {
    		return version == Version.V1;
    	}
    	if (SPECIFICATION_VERSION_ATTRIBUTE.equals(name)) {
    		// With only two versions, anything that is not V1 is reported as "1.1".
    		return version == Version.V1 ? "1.0" : "1.1";
    	}

    	// Returns null for property names never set.
    	return props.getProperty(name);
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;

    }

    @Override
    public ErrorListener getErrorListener() {
        return errorListener;
    }

    /**
     * Passing null restores the creation of a fresh empty container for each transformer.
     */
    public void setContainer(DTSContainer dtsContainer) {
        this.referenceContainer = dtsContainer;
    }
}
