package quararix.catalogtree;

import java.io.IOException;

import org.apache.tools.zip.ZipOutputStream;

/**
 * Adds its own entries to the log export.
 */
public interface IExportLogListener {
	void export(ZipOutputStream zip) throws IOException;
}
