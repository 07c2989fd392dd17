// Stand-in for the platform's file helpers.
package bap.util.file;

import java.io.File;

public class FileUtil {
	public static File createFolder(String path) {
		File folder = new File(path);
		folder.mkdirs();
		return folder;
	}
}
