/*
 * Interns XML attributes for the nodes of a DTS so that each distinct attribute is stored once and
 * nodes hold only integer codes. getAttributeCollection and NodeAttributeList.addAttribute turn
 * attributes into Attribute keys and pass them to getOrCreateAttribute. That method returns an
 * existing code, or assigns the next one and records it in both maps. NodeAttributeList keeps only
 * the ordered codes for one node and answers every attribute query by resolving a code through
 * revAttributes. All map access holds LCK_db, while the code counter is guarded separately by the
 * outer instance's monitor.
 */
package com.elbeno.xbrl.om;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.CodedName;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeName;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.tree.util.AttributeCollectionImpl;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.z.IntHashMap;

/**
 * Shared store of attributes for the nodes of a DTS: identical attributes
 * (same name, type and value) are kept once and referenced by an integer code.
 */
public class XMLAttributesInDTS {

	/**
	 * Interning key: equality and hash use name, type and value only. Two attributes that differ
	 * only in their packed location/properties code are therefore the same entry, and they keep
	 * the code of whichever was stored first.
	 */
	private static class Attribute {

		private int name = -1;
		private String value = null;
		/**
		 * Packed value, with the location id in the upper 32 bits and the properties in the lower
		 * 32; getLocationId and getProperties unpack it.
		 */
		private long code = -1;
		private int type = -1;

		public Attribute(int name, String value, long code, int type) {
			this.name = name;
			this.value = value;
			this.code = code;
			this.type = type;
		}

		public int getName() {
			return name;
		}

		public String getValue() {
			return value;
		}

		public long getCode() {
			return code;
		}

		public int getType() {
			return type;
		}

		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			// Only the fields compared in equals feed the hash, which keeps the two consistent;
			// the intermediate results are masked to their low 20 bits.
			result = (prime * result + name) & 0xfffff;
			result = (prime * result + type) & 0xfffff;
			result = prime * result + ((value == null) ? 0 : value.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (!(obj instanceof Attribute))
				return false;
			Attribute other = (Attribute) obj;
			if (name != other.name)
				return false;
			if (type != other.type)
				return false;
			if (value == null) {
				if (other.value != null)
					return false;
			} else if (!value.equals(other.value))
				return false;
			return true;
		}

	}

	private final Configuration conf;
/////////////////////////////////////////////////////////////////////////
	private final Map<Attribute, Integer> attributesByCode = new HashMap<Attribute, Integer>();

	/**
	 * Inverse of attributesByCode: it maps each issued code back to its stored Attribute, and
	 * NodeAttributeList resolves its codes through it.
	 */
	private final IntHashMap<Attribute> revAttributes = new IntHashMap<Attribute>(
			8 * 1024, 0.75);
	/////////////////////////////////////////////////////////////////////////
	private int attributeCodeCount = 0;

	/**
	 * Guards both maps; every read or write of attributesByCode or revAttributes holds this lock.
	 */
	private Object LCK_db = new Object();
	

	public XMLAttributesInDTS(Configuration conf) {
		this.conf = conf;
		
	}

	/**
	 * Empties both maps but leaves attributeCodeCount unchanged, so codes issued afterwards
	 * continue from the old count. Codes still held by existing NodeAttributeList objects no
	 * longer resolve to a stored entry.
	 */
	public void clear() {
		synchronized (LCK_db) {
			attributesByCode.clear();
			revAttributes.clear();
		}
	}

	public AttributeCollection getAttributeCollection(
			AttributeCollectionImpl attributes) {

		NodeAttributeList l = new NodeAttributeList(conf);

		// Compaction runs before the index loop, and deleted slots are still skipped, so the
		// result holds only live attributes in their original order.
		attributes.compact();
		for (int i = 0; i < attributes.getLength(); i++) {
			if (attributes.isDeleted(i))
				continue;
			int name = attributes.getNameCode(i);
			String value = attributes.getValue(i);
			// location id in the upper 32 bits, properties in the lower ones
			long location = attributes.getLocationId(i);
			// Example: location 5 and properties 0x800 give 0x0000000500000800. A location of -1
			// is stored as 0, so getLocationId later reports 0 rather than -1.
			long code = (location != -1 ? location : 0L) << 32;
			code |= attributes.getProperties(i);
			// Only the type's fingerprint is kept; getTypeAnnotation maps it back through
			// conf.getSchemaType.
			int type = attributes.getTypeAnnotation(i).getFingerprint();
			
			l.l.add(getOrCreateAttribute(new Attribute(name, value, code, type)));
		}

		return l;

	}

	/**
	 * Lookup and insert happen under one lock, so two threads interning equal keys receive the
	 * same code. When the key is new, the object passed in becomes the stored entry.
	 */
	private int getOrCreateAttribute(Attribute key) {
		synchronized (LCK_db) {
			Integer code = attributesByCode.get(key);
			if (code == null) {
				code = getNewAttributeCode();

				attributesByCode.put(key, code);
				revAttributes.put(code, key);
			}
			return code;
		}

	}

	/**
	 * Returns the current count and then increments it in finally, so codes run 0, 1, 2 in order
	 * of first use; its only caller holds LCK_db.
	 */
	private synchronized int getNewAttributeCode() {
		
		try {
			return (attributeCodeCount);
		} finally {
			attributeCodeCount++;
		}

	}

	public NodeAttributeList getNewAttributeCollection() {

		return new NodeAttributeList(conf);

	}

	/**
	 * Per-node attribute list that holds only interned codes in order. As an inner class it reads
	 * the enclosing store's maps, lock and configuration.
	 */
	public class NodeAttributeList extends AttributeCollectionImpl implements
			AttributeCollection {

		private LinkedList<Integer> l = new LinkedList<Integer>();

		public NodeAttributeList(Configuration config) {
			super(config);

		}

		public int getLength() {
			
			return l.size();
		}

		/**
		 * Returns null for an index outside 0..size-1, and the getters below turn that into -1, 0
		 * or null.
		 */
		private Attribute getAttribute(int index) {
			
			if (index >= 0 && index < l.size()) {
				Integer i = l.get(index);
				
				synchronized (LCK_db) {
					return revAttributes.get(i);
				}
			} else {
				
				return null;
			}
		}

		public NodeName getNodeName(int index) {
			int code = getNameCode(index);
			if (code < 0)
				return null;
			return new CodedName(code, conf.getNamePool());
		}

		public int getNameCode(int index) {

			Attribute a = getAttribute(index);
			if (a == null)
				return -1;
			else
				return a.getName();
		}

		public SimpleType getTypeAnnotation(int index) {

			Attribute a = getAttribute(index);
			if (a == null){
				return null;
			}
			else{
				return (SimpleType) conf.getSchemaType(a.getType());
			}
		}

		public int getLocationId(int index) {
			Attribute a = getAttribute(index);
			if (a == null)
				return -1;
			// Shifts the packed code back down; for example, 0x0000000500000800 yields 5.
			int res = (int) (a.getCode() >> 32);
			return res;
		}

		public String getSystemId(int index) {
			// Cannot be implemented!
			throw new UnsupportedOperationException();
		}

		public int getLineNumber(int index) {

			return 0;
		}

		public int getProperties(int index) {
			Attribute a = getAttribute(index);
			if (a == null)
				return 0;
			// The cast keeps only the lower 32 bits, giving 0x800 for the example above.
			return (int) a.getCode();

		}

		public String getPrefix(int index) {
			NodeName nn = getNodeName(index);
			if (nn == null)
				return null;
			return nn.getPrefix();
		}

		public String getQName(int index) {
			StringBuilder sb = new StringBuilder();

			NodeName nn = getNodeName(index);
			if (nn == null)
				return null;

			String prefix = nn.getPrefix();
			// A blank prefix adds no colon, so an unprefixed attribute gives just its local name.
			if (prefix != null && !prefix.trim().isEmpty()) {
				sb.append(prefix);
				sb.append(':');
			}

			sb.append(nn.getLocalPart());

			return sb.toString();
		}

		public String getLocalName(int index) {
			NodeName nn = getNodeName(index);
			if (nn == null)
				return null;
			return nn.getLocalPart();
		}

		public String getURI(int index) {
			NodeName nn = getNodeName(index);
			if (nn == null)
				return null;
			return nn.getURI();
		}

		@Override
		public int getIndex(String URI, String local) {
			// Linear scan in list order: the first attribute whose URI and local name both match
			// wins, and -1 is returned if none does.
			for (int n = 0; n < l.size(); n++) {
				
				if (getURI(n).equals(URI)	&& getLocalName(n).equals(local)) {
					
					return n;
				}
			}
			
			return -1;
		}

		public int getIndexByFingerprint(int fingerprint) {
			// Resolves the fingerprint to a URI and local name through the configuration's name
			// pool, then searches by those.
			NamePool np = conf.getNamePool();
			String URI = np.getURI(fingerprint);
			String local = np.getLocalName(fingerprint);
			return getIndex(URI, local);
		}

		public String getValueByFingerprint(int fingerprint) {
			// When the attribute is absent the index is -1, which getValue turns into null.
			return getValue(getIndexByFingerprint(fingerprint));
		}

		public String getValue(String URI, String local) {
			int n = getIndex(URI, local);
			if (n < 0)
				return null;
			return getValue(n);
		}

		public String getValue(int index) {

			Attribute a = getAttribute(index);
			if (a == null)
				return null;
			return a.getValue();
		}

		public boolean isId(int index) {
			// 0x800: ID flag in the attribute properties
			return StandardNames.XML_ID_NAME.equals(getNodeName(index))
					|| (getProperties(index) & 0x800) != 0
					|| conf.getTypeHierarchy().isIdCode(getAttribute(index).getType());
		}

		public boolean isIdref(int index) {
			return conf.getTypeHierarchy().isIdrefsCode(getAttribute(index).getType());
		}

		@Override
		public boolean isDeleted(int index) {

			// The list only ever contains live codes, so no entry is reported as deleted.
			return false;
		}

		public int findByNodeName(NodeName name) {
			return getIndex(name.getURI(), name.getLocalPart());
		}

		public void addAttribute(NodeName name, SimpleType type,
				String stringValue, int locationId, int properties) {
			NamePool pool = conf.getNamePool();
			// Allocates the name code in the configuration's name pool, so a later CodedName built
			// from the same pool resolves it.
			int code = pool.allocate(name.getPrefix(), name.getURI(),
					name.getLocalPart());

			int typ = type.getFingerprint();

			long X = locationId;
			long Y = properties;
			// Uses the same packing as getAttributeCollection: locationId in the upper 32 bits and
			// properties in the lower 32.
			long code2 = (X << 32) | Y;

			int code3 = getOrCreateAttribute(new Attribute(code, stringValue,
					code2, typ));
			l.add(code3);

		}

		/**
		 * Interns a new entry that carries the new value and repoints only this slot. The old
		 * entry stays in the store, since other lists may share its code. The index must be in
		 * range.
		 */
		public void replaceAttribute(int index, String newValue) {

			Attribute a = getAttribute(index);
			Attribute b = new Attribute(a.getName(), newValue, a.getCode(),
					a.getType());
			int attr = getOrCreateAttribute(b);
			l.set(index, attr);

		}

	}

}
