package com.obviro.core.image;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;

import org.apache.commons.io.IOUtils;

/**
 * Reads an image from the file at the given path, else from the class-path resource of that name.
 */
public class FileImageResolver implements IImageResolver {

	@Override
	public byte[] resolve(String pImage) throws IOException {
		File _file = new File(pImage);
		if (_file.isFile()) {
			return Files.readAllBytes(_file.toPath());
		}
		InputStream _resource = FileImageResolver.class.getClassLoader().getResourceAsStream(pImage);
		if (_resource == null) {
			throw new IOException("Image not found: " + pImage);
		}
		try {
			return IOUtils.toByteArray(_resource);
		} finally {
			_resource.close();
		}
	}
}
