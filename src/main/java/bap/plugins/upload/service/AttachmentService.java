package bap.plugins.upload.service;

import bap.core.service.BaseService;
import bap.plugins.upload.domain.AttachBlobEntity;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.utils.aliyun.AliyunOssUtil;
import bap.plugins.upload.utils.minio.MinioUtil;
import bap.plugins.upload.utils.operation.FinalOperationService;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.InputStream;
import java.sql.Blob;

import javax.servlet.ServletContext;

import org.apache.commons.lang.StringUtils;
import org.hibernate.LobHelper;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.web.context.ServletContextAware;

/**
 * Builds Attachment records for the four storage types and deletes them. Every save path ends by
 * passing the record to operationService.handle.
 */
@Service
public class AttachmentService extends BaseService implements ServletContextAware {
	@Autowired
	private AttachRowService attachRowService;
	@Autowired
	private FinalOperationService operationService;
	@Autowired
	private MinioUtil minioUtil;
	@Autowired
	private AliyunOssUtil aliyunOssUtil;
	private ServletContext sc;

	/**
	 * 上传非文本文件，存本地
	 * @param attachName - 实体文件名
	 * @param physicalName - 物理存储文件名
	 * @param folder - 物理存储文件夹
	 * @param size - 文件大小
	 * @param duration - 时长
	 * @return Attachment - 返回值 附件对象
	 */
	public Attachment saveAttachment(String attachName, String physicalName, String folder, String size,
			String duration) {
		Attachment attach = new Attachment();

		attach.setAttachName(attachName);
		// 存放方式 --0数据库 --1本地存储 --2 minio服务器存储 --3 阿里云oss对象存储平台
		attach.setAttachType("1");
		// Backslashes become "/", so "a\\b" with "x.png" gives the file name "a/b/x.png".
		folder = folder.replaceAll("\\\\", "/");
		attach.setPhysicalName(physicalName);
		attach.setFileName(folder + "/" + physicalName);
		attach.setSize(size);
		attach.setDuration(duration);
		operationService.handle(attach);
		return attach;
	}

	/**
	 * 数据库存入字节流，便于预览
	 * 
	 * @param attachName
	 * @param input
	 *            字节流
	 * @return
	 */
	public Attachment saveAttachment(String attachName, String duration, InputStream input) {
		Blob fileblob = null;// Hibernate的二进制对象
		Attachment attach = new Attachment();
		try {
			byte[] bytes = new byte[input.available()];
			LobHelper helper = baseDao.getSession().getLobHelper();
			input.read(bytes);
			fileblob = helper.createBlob(bytes);
			// The size is the blob length in bytes, stored as a string.
			attach.setSize(fileblob.length() + "");
		} catch (Exception e) {
			e.printStackTrace();
			// A read failure is rethrown unchecked, so neither the blob entity nor the attachment
			// is saved.
			throw new RuntimeException(e);
		}

		// 存放方式 --0数据库 --1本地存储 --2 minio存储 --3 阿里云OSS存储
		attach.setDuration(duration);
		attach.setAttachName(attachName);
		attach.setAttachType("0");
		AttachBlobEntity abe = new AttachBlobEntity();
		abe.setAttachContent(fileblob);
		// The blob entity is saved first so its generated id can be stored on the attachment.
		baseDao.save(abe);
		attach.setBlobEntityId(abe.getId());
		operationService.handle(attach);
		return attach;
	}

	/**
	 * 保存附件到miniu
	 * 
	 * @param origName
	 *            入参原始文件名称
	 * @param reName
	 *            入参 指定存入文件名称
	 * @param bucketName
	 *            入参 桶名称
	 * @param objectName
	 *            入参 指定存入文件目录
	 * @param size
	 *            入参 文件大小
	 * @param duration
	 *            入参 文件时长
	 * @return 出参
	 */
	public Attachment saveAttachment2Minio(String origName, String reName, String bucketName, String objectName,
			String size, String duration) {
		Attachment attach = new Attachment();
		attach.setAttachName(origName);
		attach.setPhysicalName(reName);
		attach.setBucketName(bucketName);
		// 存放方式 --0数据库 --1本地存储 --2 minio存储 --3 阿里云OSS存储
		attach.setAttachType("2");
		attach.setFileName(objectName);
		attach.setSize(size);
		attach.setDuration(duration);
		operationService.handle(attach);
		return attach;

	}
	

	/**
	 * 保存附件到阿里云OSS
	 * 
	 * @param origName
	 *            入参 原名称
	 * @param reName
	 *            入参 指定存入文件名称
	 * @param bucketName
	 *            入参 指定存入文件目录， 为存入存储桶名
	 * @param objectName
	 *            入参 指定存入文件目录
	 * @param size
	 *            入参 文件大小
	 * @param duration
	 *            入参 文件时长
	 * @return 出参
	 */
	public Attachment saveAttachment2Oss(String origName, String reName, String bucketName, String objectName,
			String size, String duration) {
		Attachment attach = new Attachment();
		attach.setAttachName(origName);
		attach.setPhysicalName(reName);
		attach.setBucketName(bucketName);
		// 存放方式 --0数据库 --1本地存储 --2 minio存储 --3 阿里云OSS存储
		attach.setAttachType("3");
		attach.setFileName(objectName);
		attach.setSize(size);
		attach.setDuration(duration);
		operationService.handle(attach);
		return attach;

	}

	/**
	 * 删除附件实体，和附件的关系
	 * 
	 * @param attachId
	 */
	@Transactional
	public boolean delAttachment(String attachId) {
		// Always returns true. A missing Redis entry is not treated as an error.
		boolean success = true;
		// 先从redis中获取
		String json = RedisUtil.gethash(Constant.UPLOAD_KEY, attachId);
		// With no Redis entry, nothing is deleted anywhere.
		Attachment attach = JSON.parseObject(json, Attachment.class);
		if (attach != null) {
			String absolute = attach.getFileName();
			if (absolute != null && !"".equals(absolute)) {
				String webpath = sc.getRealPath("/");
				// 反正linux上路径不会有反斜杠（有点丑）
				absolute = webpath.replaceAll("\\\\", "/") + "/" + absolute;
				new File(absolute).delete();
			}
			// 从数据库和redis中删除
			RedisUtil.delhash(Constant.UPLOAD_KEY, attach.getId());
			baseDao.delete(attach);
			// 删除二进制实体
			if ("0".equals(attach.getAttachType()) && StringUtils.isNotBlank(attach.getBlobEntityId())) {
				// 删除二级制附件实体
				baseDao.delete(AttachBlobEntity.class, attach.getBlobEntityId());
			}
			// 删除附件和实体之间的关系
			attachRowService.deleteAttachmentRow(new String[] { attachId });
			// 如果在Minio中存在就删除
			if ("2".equals(attach.getAttachType()) && StringUtils.isNotBlank(attach.getBucketName())) {
					// An unchecked exception here rolls back this transaction's database deletes,
					// but not the Redis changes already made.
					minioUtil.delete(attach.getBucketName(), attach.getFileName());
					
			}
			// 如果在OSS服务中存在就删除
			if ("3".equals(attach.getAttachType()) && StringUtils.isNotBlank(attach.getBucketName())) {
					aliyunOssUtil.delete(attach.getBucketName(), attach.getFileName());
			}
		}
		return success;
	}

	@Override
	public void setServletContext(ServletContext sc) {
		// Keeps the context used to resolve the webapp root when deleting local files.
		this.sc = sc;
	}

}
