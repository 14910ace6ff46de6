/*
 * Holds one loaded Properties for the life of the object, and getValue reads from it. The static
 * loader also serves class-path resources to other helpers in the package.
 */
package quararix.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import quararix.QuararixException;

/**
 * A properties file read as UTF-8: from the file system when a file of that name exists,
 * otherwise from the class path.
 */
public class PropertiesUtil {
	private final Properties properties;

	public PropertiesUtil(String fileName) {
		File file = new File(fileName);
		// A directory or a missing path falls back to the class path under the same name.
		if (file.isFile()) {
			try (InputStream is = new FileInputStream(file)) {
				properties = load(is);
			} catch (IOException e) {
				// A read failure becomes an unchecked QuararixException that carries the file name
				// as detail.
				throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(fileName);
			}
		} else {
			properties = loadResource(fileName);
		}
	}

	public String getValue(String key) {
		return properties.getProperty(key);
	}

	static Properties loadResource(String name) {
		try (InputStream is = PropertiesUtil.class.getClassLoader().getResourceAsStream(name)) {
			// A resource that is not found gives empty Properties, so every getValue returns null
			// instead of failing.
			return is == null ? new Properties() : load(is);
		} catch (IOException e) {
			throw new QuararixException(CommonErrorCode.UNKOWN_ERROR, e).setDetail(name);
		}
	}

	private static Properties load(InputStream is) throws IOException {
		Properties props = new Properties();
		// The reader sets UTF-8; Properties.load on the raw stream would read it as ISO-8859-1.
		props.load(new InputStreamReader(is, StandardCharsets.UTF_8));
		return props;
	}
}
