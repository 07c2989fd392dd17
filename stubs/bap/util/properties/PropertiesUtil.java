// Stand-in for the platform's settings reader: a properties file from the classpath.
package bap.util.properties;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

public class PropertiesUtil {
	public static String getValue(String fileName, String key) {
		Properties properties = new Properties();
		try (InputStream in = PropertiesUtil.class.getClassLoader().getResourceAsStream(fileName)) {
			if (in == null) {
				throw new IllegalStateException(fileName + " is not on the classpath");
			}
			properties.load(in);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return properties.getProperty(key);
	}
}
