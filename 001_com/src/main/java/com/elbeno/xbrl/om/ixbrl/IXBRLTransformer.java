/*
 * Adapts an Inline XBRL processor to the JAXP Transformer API. transform asks the processor to
 * extract the XBRL instance from the source, picks a stream or writer from the StreamResult, and
 * serializes each target's instance with a Saxon serializer taken from the processor's container.
 * When the StreamResult carries neither a stream nor a writer, a file is opened from its system
 * identifier. That file is closed in the finally block whatever the outcome.
 */
package com.elbeno.xbrl.om.ixbrl;

import com.elbeno.xbrl.om.XMLDocumentURI;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.om.errors.DTSDiscoveryException;
import com.elbeno.xbrl.om.errors.XBRLValidationException;
import com.elbeno.xbrl.om.instance.XBRLInstance;
import com.elbeno.xbrl.om.xhtml.elements.ToolsElem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.s9api.SaxonApiException;
import net.sf.saxon.s9api.Serializer;
import net.sf.saxon.s9api.XdmNode;

/**
 * Transformer that extracts the XBRL instances from an Inline XBRL document
 * using the given iXBRL processor and serializes them to a stream. When the
 * document defines more than one target, each instance is wrapped in an
 * "output" element.
 */
public class IXBRLTransformer extends Transformer {
    private ErrorListener errorListener;
    private URIResolver uResolver;
    private IIXBRLProcessor iProcessor;

    public IXBRLTransformer(IIXBRLProcessor iProcessor) {
        this.iProcessor = iProcessor;
    }

    @Override
    public void transform(Source xmlSource, Result outputTarget)
            throws TransformerException {
        // Extraction runs before the result is inspected. Its discovery and validation exceptions
        // are wrapped in TransformerException by the catch at the end.
        XMLDocumentURI xdu;
        // Holds only a stream this method opened itself, so the finally block never closes a
        // stream or writer supplied by the caller.
        OutputStream fileStream = null;
        try {
            xdu = iProcessor.getXBRLInstanceSource(xmlSource);
            if (!(outputTarget instanceof StreamResult)) {
                // What needs to be done to support the rest of formats to write info?
                return;
            }

            // Extract the OutputStream from target fot StreamResult
            StreamResult streamResult = (StreamResult) outputTarget;
            OutputStream ostr = streamResult.getOutputStream();
            // The system identifier is used only when the StreamResult has neither a stream nor a
            // writer. It must be an absolute file URI, because File(URI) rejects other forms with
            // IllegalArgumentException, which openFileStream wraps.
            if (ostr == null && streamResult.getWriter() == null) {
                fileStream = openFileStream(streamResult.getSystemId());
                ostr = fileStream;
            }

            if (xdu != null) {
                // Serialize to the OutputStream
                Serializer serializer = iProcessor.getContainer().getConfiguration().newSerializer();
                serializer.setOutputProperty(Serializer.Property.INDENT, "yes");
                serializer.setOutputProperty(Serializer.Property.METHOD, "xml");
                serializer.setOutputProperty(Serializer.Property.ENCODING, "UTF-8");
                serializer.setOutputProperty(Serializer.Property.OMIT_XML_DECLARATION, "yes");
                serializer.setOutputProperty(Serializer.Property.SAXON_INDENT_SPACES, "2");
                serializer.setOutputProperty(Serializer.Property.SAXON_SUPPRESS_INDENTATION, ToolsElem
                        .getSupressIndentationValue());
                // A stream, whether the caller's or the one just opened, takes priority over the
                // writer.
                if (ostr != null) {
                    serializer.setOutputStream(ostr);
                } else {
                    serializer.setOutputWriter(streamResult.getWriter());
                }

                // Obtain the targets defined in the document
                String[] targets = iProcessor.getTargets();
                // A single target is written as the bare instance document. Otherwise each
                // instance root is wrapped in its own output element. For targets "" and "seg",
                // the output is an output element with default="yes" followed by one with
                // target="seg". An empty target array falls into the loop and writes nothing.
                if (targets.length == 1) {
                    // Get instance for this target
                    XBRLInstance xbrl_i = iProcessor.getInstance(targets[0]);
                    serializer.serializeNode(xbrl_i.getDocument());
                } else {
                    // Loop for serialization for each of them
                    for (String tgt : targets) {
                        // Get instance for this target
                        XBRLInstance xbrlI = iProcessor.getInstance(tgt);
                        // The wrapper is built in the instance's own container and takes the
                        // instance root as its only child.
                        XMLFragment newRoot = new XMLFragment(xbrlI.getContainer());
                        newRoot.setNodeName(new QName("", "output"));
                        newRoot.addChild(xbrlI.getDocumentRootNode());
                        // Set default attribute if the target is empty...
                        if (tgt.isEmpty()) {
                            newRoot.addAttribute("default", "yes");
                        } else {
                            newRoot.addAttribute("target", tgt);
                        }
                        serializer.serializeNode(new XdmNode(newRoot));
                    }
                }
            } else {
                // A null instance source is reported in-band: the literal text goes to the output,
                // as UTF-8 bytes on a stream, and no exception is thrown.
                try {
                    if (ostr != null) {
                        ostr.write("Invalid Input".getBytes("UTF-8"));
                    } else {
                        streamResult.getWriter().write("Invalid Input");
                    }
                } catch (IOException e) {
                    throw new TransformerException(e);
                }
            }
        } catch (DTSDiscoveryException | SaxonApiException | XBRLValidationException e) {
            throw new TransformerException(e);
        } finally {
            if (fileStream != null) {
                closeFileStream(fileStream);
            }
        }
    }

    /**
     * The system identifier is converted to a file through a URI. A malformed, relative or
     * non-file URI raises IllegalArgumentException, which is wrapped like I/O errors so callers
     * see only TransformerException.
     */
    private static OutputStream openFileStream(String systemId) throws TransformerException {
        try {
            return new FileOutputStream(new File(URI.create(systemId)));
        } catch (IOException | IllegalArgumentException e) {
            throw new TransformerException(e);
        }
    }

    /**
     * A close failure is wrapped as well. Because this runs in the finally block, its exception
     * replaces any one already propagating from transform.
     */
    private static void closeFileStream(OutputStream stream) throws TransformerException {
        try {
            stream.close();
        } catch (IOException e) {
            throw new TransformerException(e);
        }
    }

    @Override
    public void setParameter(String name, Object value) {
        System.out.println("setParameter(String name, Object value)");
    }

    @Override
    public Object getParameter(String name) {
        System.out.println("getParameter(String name)");
        return null;
    }

    @Override
    public void clearParameters() {
        System.out.println("clearParameters()");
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
    public void setOutputProperties(Properties oformat) {
        System.out.println("setOutputProperties(Properties oformat)");
    }

    @Override
    public Properties getOutputProperties() {
        System.out.println("getOutputProperties()");
        return null;
    }

    @Override
    public void setOutputProperty(String name, String value)
            throws IllegalArgumentException {
        System.out.println("setOutputProperty(String name, String value)");
    }

    @Override
    public String getOutputProperty(String name)
            throws IllegalArgumentException {
        System.out.println("getOutputProperty(String name)");
        return null;
    }

    @Override
    public void setErrorListener(ErrorListener listener) {
        this.errorListener = listener;

    }

    @Override
    public ErrorListener getErrorListener() {
        return errorListener;
    }
}
