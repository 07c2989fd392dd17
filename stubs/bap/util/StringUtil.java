// Stand-in for the platform's string helpers.
package bap.util;

import org.apache.commons.lang.StringUtils;

public class StringUtil {
	public static boolean isBlank(String s) {
		return StringUtils.isBlank(s);
	}

	public static boolean isNotBlank(String s) {
		return StringUtils.isNotBlank(s);
	}
}
