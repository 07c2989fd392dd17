/*
 * Routes an upload to one of four stores chosen by upload.storeType, then records it through
 * AttachmentService. Downloads and checks go the other way: they find the attachment's JSON in a
 * Redis hash and open a stream chosen by the record's own attachType. For the file-based stores,
 * names come from FileNamePolicy and folders from FolderPolicy. The multipart item is parsed to
 * disk, and it is deleted once the upload ends, whether it succeeded or failed.
 */
package bap.plugins.upload.utils.builder;

import bap.core.logger.LoggerBox;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachmentService;
import bap.plugins.upload.utils.aliyun.AliyunOssUtil;
import bap.plugins.upload.utils.duration.DurationUtil;
import bap.plugins.upload.utils.filePolicy.FolderPolicy;
import bap.plugins.upload.utils.minio.MinioUtil;
import bap.plugins.upload.utils.policy.FileNamePolicy;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Optional;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.ContentDisposition;
import org.springframework.http.HttpHeaders;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 附件上传、下载、检查和删除
 */
@Component
public class FileUploadUtils {
	@Autowired
	private AttachmentService attachmentService;
	@Autowired
	private MinioUtil minioUtil;
	@Autowired
	private AliyunOssUtil aliyunOssUtil;
	// 存放方式 --0数据库 --1本地存储 --2 minio存储 --3 阿里云OSS存储
	@Value("${upload.storeType}")
	private String storeType;
	@Value("${upload.namePolicy}")
	private String namePolicy;
	@Value("${upload.folderPolicy}")
	private String folderPolicy;
	@Value("${upload.folder}")
	private String folder;

	/**
	 * 保存请求中的第一个文件
	 */
	public Attachment upload(HttpServletRequest request) throws Exception {
		// Only the first non-form part is saved, and other fields or later files are ignored; a
		// request with no file fails with IllegalArgumentException.
		FileItem item = new ServletFileUpload(new DiskFileItemFactory()).parseRequest(request).stream()
				.filter(i -> !i.isFormField()).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("the request holds no file"));
		try {
			String name = item.getName();
			// Only the last name element is kept: the policy renames the file but keeps its
			// suffix, so "report.final.pdf" under uuid becomes a 36-character id plus ".pdf", as
			// RulesTest checks.
			String physicalName = FileNamePolicy.reName(new File(name), namePolicy).getName();
			String size = String.valueOf(item.getSize());
			// Worked out while the item still exists; RulesTest expects an empty string for files
			// that cannot be read as media.
			String duration = DurationUtil.get(Optional.of(item));
			// The folder part is built with the platform separator (policy "1" appends the current
			// year to folder), and only the "/" before the new name is fixed; the database store
			// does not use this value.
			String objectName = FolderPolicy.generatePathByPolicy(folderPolicy, folder) + "/" + physicalName;
			// The configured type picks the store only for new uploads; reads use each record's
			// attachType, so changing the setting leaves older attachments readable.
			switch (storeType) {
			case "0":
				// The stream is closed here once the service has returned, so the service must
				// finish reading it inside that call.
				try (InputStream in = item.getInputStream()) {
					return attachmentService.saveAttachment(name, duration, in);
				}
			case "1":
				String webRoot = request.getServletContext().getRealPath("/");
				// Local files go under the web application's real root, in the folder that the
				// policy creates below folder.
				File dir = FolderPolicy.generateFolderByPolicy(folderPolicy, webRoot + folder);
				item.write(new File(dir, physicalName));
				// Stores the folder relative to the web root with a leading slash: a web root of
				// /srv/app and a dir of /srv/app/upload/x gives "/upload/x".
				String relative = "/" + Paths.get(webRoot).relativize(dir.toPath());
				return attachmentService.saveAttachment(name, physicalName, relative, size, duration);
			case "2":
				try (InputStream in = item.getInputStream()) {
					minioUtil.upload(in, objectName, item.getSize(), item.getContentType());
				}
				// The bucket and objectName kept here are the pair that open later passes back to
				// the store.
				return attachmentService.saveAttachment2Minio(name, physicalName, minioUtil.getBucketName(), objectName,
						size, duration);
			case "3":
				try (InputStream in = item.getInputStream()) {
					aliyunOssUtil.upload(objectName, in);
				}
				return attachmentService.saveAttachment2Oss(name, physicalName, aliyunOssUtil.getBucketName(),
						objectName, size, duration);
			default:
				// Any other setting fails the upload, and the finally block still removes the
				// temporary item.
				throw new IllegalStateException("upload.storeType must be 0, 1, 2 or 3, not " + storeType);
			}
		} finally {
			// Runs after every branch, including those that throw, so the parsed item's temporary
			// storage does not outlive the request.
			item.delete();
		}
	}

	/**
	 * The round-trip test shows that after this call, check_download fails and the stored bytes
	 * are gone.
	 */
	public void cancelFileUpload(String id) {
		attachmentService.delAttachment(id);
	}

	public void download(String id, HttpServletResponse response, HttpServletRequest request) throws Exception {
		// The lookup goes to the Redis hash, not to the database, and an id that is absent there
		// throws FileNotFoundException before any header is set.
		Attachment attach = find(id);
		if (attach == null) {
			throw new FileNotFoundException(id);
		}
		try (InputStream in = open(attach, request.getServletContext().getRealPath("/"))) {
			response.setContentType("application/octet-stream");
			// ContentDisposition encodes the original name with UTF-8 in the RFC 5987 filename*
			// form, so non-ASCII names survive.
			response.setHeader(HttpHeaders.CONTENT_DISPOSITION, ContentDisposition.attachment()
					.filename(attach.getAttachName(), StandardCharsets.UTF_8).build().toString());
			// Headers are set before the first byte is copied, because writing the body commits
			// the response.
			StreamUtils.copy(in, response.getOutputStream());
		}
	}

	/**
	 * 存储的文件能否读取
	 */
	public boolean check(String id, String webPath) {
		// Every failure, from a missing record to a missing file or a store error, reads as false;
		// exceptions are logged at info level on the debug logger.
		Attachment attach = find(id);
		if (attach == null) {
			return false;
		}
		try (InputStream in = open(attach, webPath)) {
			// Opening is enough to count as readable; no bytes are read.
			return in != null;
		} catch (Exception e) {
			LoggerBox.DEBUG_LOGGER.info("attachment " + id + " cannot be read: " + e);
			return false;
		}
	}

	private Attachment find(String id) {
		// Callers treat a null result as an attachment that does not exist.
		return JSON.parseObject(RedisUtil.gethash(Constant.UPLOAD_KEY, id), Attachment.class);
	}

	private InputStream open(Attachment attach, String webPath) throws Exception {
		// Anything other than "0", "1" or "2" is read as OSS.
		switch (attach.getAttachType()) {
		case "0":
			return attach.getBlobEntity().getAttachContent().getBinaryStream();
		case "1":
			// fileName is resolved against the web root that the caller supplies.
			return Files.newInputStream(Paths.get(webPath, attach.getFileName()));
		case "2":
			return minioUtil.download(attach.getBucketName(), attach.getFileName());
		default:
			// OSS objects are read over a one-hour presigned URL.
			return aliyunOssUtil.getTempURL(attach.getBucketName(), attach.getFileName()).openStream();
		}
	}
}
