/*
 * Reads the playing time of audio and video files with the JAVE Encoder, either from a file on
 * disk or from an uploaded FileItem. The FileItem path copies the upload to a uniquely named file
 * under a relative temp directory. It then calls the File overload and passes the copy to
 * UploadTempThread, which deletes it later. Both paths check the extension against two fixed comma
 * lists, and they return an empty string for other file types or when the encoder or IO fails.
 */
package bap.plugins.upload.utils.duration;

import bap.core.logger.LoggerBox;

import it.sauronsoftware.jave.Encoder;
import it.sauronsoftware.jave.EncoderException;
import it.sauronsoftware.jave.MultimediaInfo;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Optional;
import java.util.UUID;

import org.apache.commons.fileupload.FileItem;

/**
 * 计算文件时长工具类
 *
 */
public class DurationUtil {
	// 文件后缀名
	private static String videoSuffixes = "wmv,asf,asx,rm,rmvb,mpg,mpeg,mpe,3gp,mov,mp4,m4v,avi,dat,mkv,flv,vob";
	/**
	 * Each list is one comma-separated string; isMediaSuffix wraps both the list and the suffix in
	 * commas, so an entry only matches as a whole.
	 */
	private static String audioSuffixes = "au,aiff,vqf,cd,ape,mp3,realaudio,wma,midi,wav";

	/**
	 * 获取视频(音频)文件时长
	 *
	 * @param file 文件
	 * @return 返回时长
	 */

	public static String get(File file) {
		if (!file.exists()) {
			LoggerBox.EXCEPTION_LOGGER.record("\u6587\u4ef6\u4e0d\u5b58\u5728:" + file.getAbsolutePath());
			throw new RuntimeException("\u6587\u4ef6\u4e0d\u5b58\u5728:" + file.getAbsolutePath());
		}
		// With no dot, lastIndexOf gives -1, so the whole name becomes the suffix; the match is
		// case-sensitive, so "clip.MP4" is rejected.
		int i = file.getName().lastIndexOf('.');
		String suffix = file.getName().substring(i + 1);
		try {
			if (isMediaSuffix(suffix)) {
				Encoder encoder = new Encoder();
				MultimediaInfo m = encoder.getInfo(file);
				// The duration is in milliseconds, so a 90-second clip returns "90000".
				String duration = Long.toString(m.getDuration());
				// 单位ms,转换成秒要除以1000
				LoggerBox.DEBUG_LOGGER.info("\u83b7\u53d6\u97f3\u89c6\u9891\u6587\u4ef6\u65f6\u957f:" + duration);
				return duration;
			} else {
				LoggerBox.DEBUG_LOGGER.info(suffix + " \u4e0d\u662f\u97f3\u89c6\u9891\u6587\u4ef6\u683c\u5f0f!");
				return "";
			}
		} catch (EncoderException e) {
			LoggerBox.EXCEPTION_LOGGER.record("DurationUtil Encoder Exception", e);
			return "";
		}
	}


	/**
	 * 获取视频(音频)文件时长
	 *
	 * @param file 文件
	 * @return 返回时长
	 */

	public static String get(Optional<FileItem> file) {
		if (file.isPresent()) {
			try {
				FileItem fileItem = file.get();
				String name = fileItem.getName();
				int i = name.lastIndexOf('.');
				String suffix = name.substring(i + 1);
				if (isMediaSuffix(suffix)) {
					// The random UUID keeps parallel uploads apart, and the suffix is kept because
					// get(File) checks it again.
					File tempFile = new File("temp/" + UUID.randomUUID() + '.' + suffix);
					if (!tempFile.getParentFile().exists()) {
						tempFile.mkdirs();
					}
					try (InputStream inputStream = fileItem.getInputStream()) {
						Files.copy(inputStream, tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
					}
					String duration = get(tempFile);
					// 延迟删除临时文件
					new UploadTempThread(tempFile.getAbsolutePath()).start();
					return duration;
				} else {
					return "";
				}
			} catch (IOException e) {
				LoggerBox.EXCEPTION_LOGGER.record("DurationUtil IO Exception", e);
			}
		}
		return "";
	}

	/** 后缀须与列表中的某一项完全相同 */
	private static boolean isMediaSuffix(String suffix) {
		// Example: "mp4" becomes ",mp4," and is found in the wrapped video list, while "p4" is
		// not, since ",p4," appears nowhere.
		return ("," + videoSuffixes + ",").contains("," + suffix + ",") || ("," + audioSuffixes + ",").contains("," + suffix + ",");
	}

    private DurationUtil() {
        throw new IllegalStateException("Utility class");
    }

}
