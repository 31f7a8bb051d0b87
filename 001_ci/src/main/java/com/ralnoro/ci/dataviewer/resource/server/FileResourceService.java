package com.ralnoro.ci.dataviewer.resource.server;

import java.io.IOException;
import java.io.InputStream;

/**
 * Files of the content repository, read by their resource reference (sdd:...).
 */
public interface FileResourceService {

	/**
	 * Opens the file at the reference; read failures surface as IOException.
	 */
	InputStream getStream(String resource) throws IOException;
}
