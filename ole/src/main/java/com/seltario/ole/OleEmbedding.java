package com.seltario.ole;

import com.seltario.ole.codec.ResourceLoader;
import com.seltario.ole.compound.OleNativeData;
import com.seltario.ole.compound.OlePackageHeader;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.docx4j.openpackaging.exceptions.InvalidFormatException;
import org.docx4j.openpackaging.parts.PartName;
import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OleEmbedding {

	protected static Logger LOG = LoggerFactory
			.getLogger(OleEmbedding.class);

	private OleObjectBinaryPart part;

	public OleEmbedding(OleObjectBinaryPart part) {
		super();
		this.part = part;
	}

	public static OleObjectBinaryPart createPart() {
		try {
			return new OleObjectBinaryPart(new PartName(strings[12]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	public static OleObjectBinaryPart createEmptyPart() {
		try {
			return new OleObjectBinaryPart(new PartName(strings[11]));
		} catch (InvalidFormatException e) {
			e.printStackTrace();
			return null;
		}
	}

	public void writeEmbedding(EmbeddingType type) throws OLEException {
		try {
			part.setBinaryData(ResourceLoader.load(strings[8]
					+ type.getResourceName()));
		} catch (IOException e) {
			LOG.error(strings[9]
					+ type.getResourceName(), e);
			throw new OLEException(strings[5]
					+ type.getResourceName());
		}
	}

	public boolean removeMainEntry() throws IOException, FileNotFoundException {
		boolean result = getFileSystem().getRoot().getEntry(
				strings[0]).delete();
		part.writePOIFSFileSystem();
		return result;
	}

	private POIFSFileSystem getFileSystem() throws IOException {
		if (part == null) {
			LOG.error(strings[7]);
			return null;
		}
		POIFSFileSystem fs = part.getFs();
		if (fs == null) {
			part.initPOIFSFileSystem();
			return part.getFs();
		}
		return part.getFs();
	}

	public void replaceNative(String relPath, String absPath, String typeName,
			byte[] data) throws OLEException {
		try {
			getFileSystem().getRoot().getEntry(strings[2]).delete();
		} catch (Exception e) {
		}
		try {
			OleNativeData nativeData = new OleNativeData(relPath, absPath,
					typeName, data);

			ByteArrayInputStream bais = new ByteArrayInputStream(nativeData
					.toStream().toByteArray());
			getFileSystem().getRoot().createDocument(strings[1],
					bais);

			part.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	public void replaceNativeNoData(String relPath, String absPath,
			String typeName) throws OLEException {
		try {
			getFileSystem().getRoot().getEntry(strings[1]).delete();
		} catch (Exception e) {
		}
		try {
			OleNativeData nativeData = new OleNativeData(relPath, absPath,
					typeName);

			ByteArrayInputStream bais = new ByteArrayInputStream(nativeData
					.toStream().toByteArray());
			getFileSystem().getRoot().createDocument(strings[1],
					bais);

			part.writePOIFSFileSystem();
		} catch (IOException e) {
			throw new OLEException(e);
		}
	}

	public OleNativeData getNative() throws OLEException, IOException {
		return OleNativeData.readFrom(part.getFs());
	}

	public boolean deleteAuxEntry() throws IOException, FileNotFoundException {
		boolean result = getFileSystem().getRoot().getEntry(
				strings[3]).delete();
		part.writePOIFSFileSystem();
		return result;
	}

	public boolean deletePackageEntry() throws IOException, FileNotFoundException {
		boolean result = getFileSystem().getRoot().getEntry(
				strings[4]).delete();
		part.writePOIFSFileSystem();
		return result;
	}

	public boolean deleteFlagEntry() throws IOException, FileNotFoundException {
		boolean result = getFileSystem().getRoot().getEntry(
				strings[6]).delete();
		part.writePOIFSFileSystem();
		return result;
	}

	protected void updateStream(boolean embeddedObject) throws OLEException, FileNotFoundException, IOException {

		try {
			OlePackageHeader oph = OlePackageHeader.extract(getFileSystem());
			oph.setEmbedded(embeddedObject);
			byte[] data = oph.serialize().toByteArray();
			getFileSystem().getRoot().getEntry(
					strings[10]).delete();
			getFileSystem().getRoot().createDocument(strings[0],
					new ByteArrayInputStream(data));
		} catch (FileNotFoundException e) {
			throw e;
		}
		part.writePOIFSFileSystem();
	}

	public static void updateStreamIn(POIFSFileSystem fileSystem, boolean embeddedObject)
			throws OLEException, FileNotFoundException, IOException {
		OlePackageHeader oph = OlePackageHeader.extract(fileSystem);
		oph.setEmbedded(embeddedObject);
		byte[] data = oph.serialize().toByteArray();
		fileSystem.getRoot().getEntry(strings[0])
				.delete();
		fileSystem.getRoot().createDocument(strings[0], new ByteArrayInputStream(data));
	}

	private static final String[] strings;

	static {
		String[] decoded = new String[13];
		int count = 0;
		// Two packed blocks; after each segment comes the length of the next one.
		String packed = "";
		int pos = 0;
		int segmentLength = 8;
		while (!packed.isEmpty()) {
			decoded[count++] = decode(packed.substring(pos, pos + segmentLength));
			pos += segmentLength;
			if (pos >= packed.length()) {
				break;
			}
			segmentLength = packed.charAt(pos++);
		}
		packed = "";
		pos = 0;
		segmentLength = 30;
		while (!packed.isEmpty()) {
			decoded[count++] = decode(packed.substring(pos, pos + segmentLength));
			pos += segmentLength;
			if (pos >= packed.length()) {
				break;
			}
			segmentLength = packed.charAt(pos++);
		}
		strings = decoded;
	}

	private static String decode(String segment) {
		char[] chars = segment.toCharArray();
		for (int k = 0; k < chars.length; k++) {
			int mask;
			switch (k % 7) {
				case 0:
					mask = 81;
					break;
				case 1:
					mask = 115;
					break;
				case 2:
					mask = 105;
					break;
				case 3:
					mask = 53;
					break;
				case 4:
					mask = 84;
					break;
				case 5:
					mask = 118;
					break;
				default:
					mask = 52;
					break;
			}
			chars[k] = (char) (chars[k] ^ mask);
		}
		return new String(chars).intern();
	}
}
