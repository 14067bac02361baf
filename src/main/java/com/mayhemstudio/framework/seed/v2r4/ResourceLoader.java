package com.mayhemstudio.framework.seed.v2r4;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the application's bundled resources.
 */
public final class ResourceLoader
{
	/** Opens the resource at path, relative to the root of the application's resources. */
	public static DataInputStream openStream(String path) throws IOException
	{
		InputStream stream = ResourceLoader.class.getResourceAsStream("/" + path);
		if (stream == null)
		{
			throw new IOException("Resource not found: " + path);
		}
		return new DataInputStream(stream);
	}
}
