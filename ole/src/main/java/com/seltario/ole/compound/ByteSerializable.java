package com.seltario.ole.compound;

import com.seltario.ole.OLEException;

import java.io.ByteArrayOutputStream;

public interface ByteSerializable {

	ByteArrayOutputStream serialize() throws OLEException;
}
