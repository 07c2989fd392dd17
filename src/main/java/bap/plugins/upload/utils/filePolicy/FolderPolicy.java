/*
 * Turns a folder-policy code into a directory path under a root and can create that directory.
 * Codes "1", "2" and "3", with whitespace trimmed, nest date folders by year, month and day
 * through FolderNameGenerator's DateRule policy; any other code keeps the root itself.
 */
package bap.plugins.upload.utils.filePolicy;

import bap.util.file.FileUtil;
import bap.util.rule.generator.FolderNameGenerator;

import java.io.File;

/**
 * 创建文件夹的策略工具类
 *
 */
public class FolderPolicy {

	/**
	 * 生成一个文件夹
	 * 
	 * @param folderPolicy
	 * @param rootPath
	 * @return
	 */
	public static File generateFolderByPolicy(String folderPolicy,
			String rootPath) {

		String path = generatePathByPolicy(folderPolicy, rootPath);
	
		return FileUtil.createFolder(path);
	}

	/**
	 * 返回路径名称
	 * 
	 * @param folderPolicy
	 * @param rootPath
	 * @return
	 */
	public static String generatePathByPolicy(String folderPolicy,
			String rootPath) {
		String path = "";

		FolderNameGenerator generator = new FolderNameGenerator();

		generator.setRootPath(rootPath); // 设置根目录

		// folderPolicy must not be null, since trim is called on it before any comparison.
		if (folderPolicy.trim().equals("1"))
		{
			generator.setPolicy("DateRule");
			path = generator.generateName("yyyy");

		} else if (folderPolicy.trim().equals("2")) {
			generator.setPolicy("DateRule");
			path = generator.generateName("yyyy" + File.separator + "MM");

		} else if (folderPolicy.trim().equals("3")) {
			generator.setPolicy("DateRule");
			path = generator.generateName("yyyy" + File.separator + "MM"
					+ File.separator + "dd");

		} else { // 保存到根目录
			path = rootPath;
		}

		return path;
	}
}
