package com.obviro.core.image;

import java.io.IOException;

/**
 * Turns an image reference into the bytes of the image.
 */
public interface IImageResolver {

	/**
	 * @param pImage a file path or the name of a class-path resource
	 * @return the bytes of the image
	 * @throws IOException when the image can not be found or read
	 */
	byte[] resolve(String pImage) throws IOException;
}
