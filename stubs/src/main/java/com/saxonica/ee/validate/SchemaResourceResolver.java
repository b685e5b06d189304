/*
 * Part of the stand-in for Saxon-EE's document validation (com.saxonica.ee.validate), written from the
 * project's callers: schema documents that Xerces-J asks for while validating (xsi:schemaLocation) are found
 * through the configuration's SchemaURIResolver, then its URIResolver, as when compiling schemas.
 */
package com.saxonica.ee.validate;

import java.io.InputStream;
import java.io.Reader;

import javax.xml.transform.Source;

import org.apache.xerces.xni.parser.XMLInputSource;
import org.w3c.dom.ls.LSInput;
import org.w3c.dom.ls.LSResourceResolver;

import com.saxonica.config.EnterpriseConfiguration;

import net.sf.saxon.lib.SchemaURIResolver;

/**
 * Resolves schema documents requested during validation.
 */
class SchemaResourceResolver implements LSResourceResolver {

	private final EnterpriseConfiguration config;

	SchemaResourceResolver(EnterpriseConfiguration config) {
		this.config = config;
	}

	@Override
	public LSInput resolveResource(String type, String namespaceURI, String publicId, String systemId, String baseURI) {
		try {
			Source found = null;
			SchemaURIResolver sr = config.getSchemaURIResolver();
			if (sr != null) {
				Source[] s = sr.resolve(namespaceURI == null ? "" : namespaceURI, baseURI,
						systemId == null ? new String[0] : new String[] { systemId });
				if (s != null && s.length > 0) {
					found = s[0];
				}
			}
			if (found == null && systemId != null && config.getURIResolver() != null) {
				found = config.getURIResolver().resolve(systemId, baseURI);
			}
			if (found == null) {
				return null;
			}
			final XMLInputSource in = config.newSchemaCompiler().toInputSource(found, baseURI);
			if (in.getSystemId() == null) {
				in.setSystemId(systemId);
			}
			return new Input(in, publicId);
		} catch (Exception e) {
			return null;
		}
	}

	private static final class Input implements LSInput {
		private final XMLInputSource in;
		private String publicId;

		Input(XMLInputSource in, String publicId) {
			this.in = in;
			this.publicId = publicId;
		}

		@Override
		public Reader getCharacterStream() {
			return in.getCharacterStream();
		}

		@Override
		public void setCharacterStream(Reader characterStream) {
			in.setCharacterStream(characterStream);
		}

		@Override
		public InputStream getByteStream() {
			return in.getByteStream();
		}

		@Override
		public void setByteStream(InputStream byteStream) {
			in.setByteStream(byteStream);
		}

		/**
		 * Unlike the DOM LSInput contract, where getStringData returns what setStringData stored,
		 * this always gives null and setStringData drops its value, so content comes only through
		 * the streams or the system ID.
		 */
		@Override
		public String getStringData() {
			return null;
		}

		@Override
		public void setStringData(String stringData) {
			// not used
		}

		@Override
		public String getSystemId() {
			return in.getSystemId();
		}

		@Override
		public void setSystemId(String systemId) {
			in.setSystemId(systemId);
		}

		@Override
		public String getPublicId() {
			return publicId;
		}

		@Override
		public void setPublicId(String publicId) {
			this.publicId = publicId;
		}

		@Override
		public String getBaseURI() {
			return in.getBaseSystemId();
		}

		@Override
		public void setBaseURI(String baseURI) {
			in.setBaseSystemId(baseURI);
		}

		@Override
		public String getEncoding() {
			return in.getEncoding();
		}

		@Override
		public void setEncoding(String encoding) {
			in.setEncoding(encoding);
		}

		/**
		 * LSInput keeps the certified-text flag it is given, but here getCertifiedText is always
		 * false and setCertifiedText ignores its argument.
		 */
		@Override
		public boolean getCertifiedText() {
			return false;
		}

		@Override
		public void setCertifiedText(boolean certifiedText) {
			// not used
		}
	}
}
