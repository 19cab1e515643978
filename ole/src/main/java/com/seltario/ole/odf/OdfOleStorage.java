package com.seltario.ole.odf;

import com.seltario.ole.OLEException;
import com.seltario.ole.OleEmbedding;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.docx4j.openpackaging.parts.WordprocessingML.OleObjectBinaryPart;
import org.docx4j.org.apache.poi.poifs.filesystem.DocumentInputStream;
import org.docx4j.org.apache.poi.poifs.filesystem.POIFSFileSystem;

public class OdfOleStorage {

        private final static String[] entryNames;

        // Entry names are stored encoded; each chunk after the first is prefixed by its length.
        static {
            String[] decoded = new String[2];
            int count = 0;
            String packed = "";
            int length = packed.length();
            char chunkLength = '\u000b';
            int pos = -1;
            while (pos + 1 < length) {
                pos++;
                decoded[count++] = decode(packed.substring(pos, pos + chunkLength));
                pos += chunkLength;
                if (pos < length) {
                    chunkLength = packed.charAt(pos);
                }
            }
            entryNames = decoded;
        }

        private static String decode(String chunk) {
            char[] chars = chunk.toCharArray();
            int i = 0;
            do {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 106;
                        break;
                    case 1:
                        key = 24;
                        break;
                    case 2:
                        key = 123;
                        break;
                    case 3:
                        key = 65;
                        break;
                    case 4:
                        key = 61;
                        break;
                    case 5:
                        key = 27;
                        break;
                    default:
                        key = 101;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            return new String(chars).intern();
        }

        public static void write(OleObjectBinaryPart oleObjectPart, byte[] data, boolean embedded) throws OLEException {
            try {
                POIFSFileSystem fs = getFileSystem(oleObjectPart);
                // no harm if not there
                try {
                    getFileSystem(oleObjectPart).getRoot().getEntry(entryNames[1]).delete();
                } catch ( FileNotFoundException fnfe ) {}
                getFileSystem(oleObjectPart).getRoot().createDocument(entryNames[1],
                        new ByteArrayInputStream(data));
                OleEmbedding.updateStreamIn(fs, embedded);
                oleObjectPart.writePOIFSFileSystem();
            } catch (Exception e) {
                throw new OLEException(e.getMessage(), e);
            }
        }
        
        public static void copyDocumentTo(OleObjectBinaryPart oleObjectPart, OutputStream outputStream) throws IOException {

            DocumentInputStream is = getFileSystem(oleObjectPart).createDocumentInputStream( 
                    entryNames[0]);
            
            byte[] buffer = new byte[1024];
            int len;
            while( (len = is.read(buffer)) > 0) {
                  outputStream.write(buffer, 0, len);
            }
            outputStream.close();
            is.close();            
        }

        private static POIFSFileSystem getFileSystem(OleObjectBinaryPart oleObjectPart) throws IOException {
            POIFSFileSystem fs = oleObjectPart.getFs();
            if (fs == null) {
                oleObjectPart.initPOIFSFileSystem();
                fs = oleObjectPart.getFs();
            }
            return fs;
        }
    
}
