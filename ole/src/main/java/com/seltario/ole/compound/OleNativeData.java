package com.seltario.ole.compound;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.docx4j.org.apache.poi.poifs.filesystem.Ole10Native;
import org.docx4j.org.apache.poi.poifs.filesystem.Ole10NativeException;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

/**
 * The Ole10Native stream of an OLE package object: the file's relative path
 * (its label), its absolute path and its type name, then its data.
 */
public class OleNativeData {

	private Ole10Native ole10Native;

	private OleNativeData(Ole10Native ole10Native) {
		this.ole10Native = ole10Native;
	}

	public OleNativeData(String relPath, String absPath, String typeName, byte[] data) {
		this(new Ole10Native(relPath, absPath, typeName, data));
	}

	public OleNativeData(String relPath, String absPath, String typeName) {
		this(relPath, absPath, typeName, new byte[0]);
	}

	public ByteArrayOutputStream toStream() throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ole10Native.writeOut(baos);
		return baos;
	}

	public static OleNativeData readFrom(POIFSFileSystem fs) throws OLEException, IOException {
		try {
			return new OleNativeData(Ole10Native.createFromEmbeddedOleObject(fs));
		} catch (Ole10NativeException e) {
			throw new OLEException(e);
		}
	}
}
