package com.seltario.ole.codec;

import java.io.IOException;
import java.io.InputStream;

public class ResourceLoader {

	/**
	 * Opens the class-path resource at the given path.
	 * 
	 * @throws IOException naming the path, if there is no such resource
	 */
	public static InputStream load(String path) throws IOException {
		InputStream is = (path == null ? null
				: ResourceLoader.class.getClassLoader().getResourceAsStream(path));
		if (is == null) {
			throw new IOException("No resource at " + path);
		}
		return is;
	}
}
