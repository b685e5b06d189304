/*
 * A mapper "dts" element that lists MapperFile children, skipping any whose string value is
 * already present. The constructor that takes an instance also attaches the new element to it
 * through addDts.
 */
package com.elbeno.xbrl.mapper.instance;

import com.elbeno.xbrl.mapper.MapNamespaceResolver;
import com.elbeno.xbrl.om.DTSContainer;
import com.elbeno.xbrl.om.XMLFragment;
import com.elbeno.xbrl.util.GeneralIterable;

import java.util.Iterator;

import javax.xml.namespace.QName;

public class MapperDts extends XMLFragment {

	private static final long serialVersionUID = 2417997177926534867L;

	public static final QName mapperDtsQName = new QName(MapNamespaceResolver.mapperNs4, "dts");

	public MapperDts(DTSContainer container) {
		super(container);
	}

	public MapperDts(MapperInstance mapperInstance) {
		super(mapperInstance.getContainer(), mapperDtsQName);

		mapperInstance.addDts(this);
	}

	/**
	 * Duplicates are found by a linear scan that compares string values, so a second file with the
	 * same href is silently ignored and the cost grows with the number of files.
	 */
	public void addFile(MapperFile mapperFile) {
		// need to ensure file is not duplicated

		String newFile = mapperFile.getStringValue();

		boolean blnExists = false;

		for (MapperFile curFile : GeneralIterable.asIterator(getMapperFiles())) {
			String curFileStr = curFile.getStringValue();

			if (newFile.equals(curFileStr)) {
				blnExists = true;
				break;
			}
		}

		if (!blnExists) {
			this.addChild(mapperFile);
		}

	}

	/**
	 * Iterates only the MapperFile children, passing over any other node types.
	 */
	public Iterator<MapperFile> getMapperFiles() {
		return new NodeTypeIterator<MapperFile>(this, MapperFile.class);
	}

}
