// Stand-in for the platform's folder name generator; its "DateRule" joins the root with today's date.
package bap.util.rule.generator;

import java.io.File;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class FolderNameGenerator {
	private String rootPath;
	private String policy;

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public void setPolicy(String policy) {
		this.policy = policy;
	}

	public String generateName(String datePattern) {
		if (!"DateRule".equals(policy)) {
			throw new IllegalStateException("unknown folder policy: " + policy);
		}
		return rootPath + File.separator + LocalDate.now().format(DateTimeFormatter.ofPattern(datePattern));
	}
}
