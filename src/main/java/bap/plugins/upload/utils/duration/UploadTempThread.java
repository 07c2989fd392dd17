/*
 * Deletes one temporary file on a background thread after a 500 ms pause, retrying the delete
 * until the file is gone or 100 attempts have failed, then logging.
 */
package bap.plugins.upload.utils.duration;

import bap.core.logger.LoggerBox;

import java.io.File;

/**
 * 删除上传文件所产生的临时文件
 *
 */
class UploadTempThread extends Thread {
	private File file;

	public UploadTempThread(String filePath) {
		file = new File(filePath);
	}

	@Override
	public void run() {
		try {
			sleep(500);
		} catch (InterruptedException e) {
			LoggerBox.EXCEPTION_LOGGER.record("UploadTempThread \u6267\u884csleep\u51fa\u73b0\u5f02\u5e38!", e);
			// Restores the interrupt flag and still goes on to the delete loop.
			Thread.currentThread().interrupt();
		}
		int num = 0;
		while (file.exists()) {
			file.delete();
			if(++num==100){
				LoggerBox.EXCEPTION_LOGGER.record("UploadTemp File \u6267\u884c\u5220\u9664100\u6b21\u4e4b\u540e\u4ecd\u672a\u5220\u9664\u6389\u4e34\u65f6\u6587\u4ef6("+file.getName()+")!");
				return;
			}
		}
	}
}
