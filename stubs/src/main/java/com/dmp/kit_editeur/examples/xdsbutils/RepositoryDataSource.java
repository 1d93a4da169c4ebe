package com.dmp.kit_editeur.examples.xdsbutils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.activation.DataSource;

/**
 * Stand-in for the DMP editor kit's RepositoryDataSource (not served by any public registry): the
 * content of a document sent to the XDS.b repository, read once from its stream.
 */
public class RepositoryDataSource implements DataSource {
	String name;
	InputStream in;

	public RepositoryDataSource(String name, InputStream in) {
		this.name = name;
		this.in = in;
	}

	public String getContentType() {
		return "application/octet-stream";
	}

	public InputStream getInputStream() throws IOException {
		return in;
	}

	public String getName() {
		return name;
	}

	public OutputStream getOutputStream() throws IOException {
		throw new IOException("read-only data source " + name);
	}
}
