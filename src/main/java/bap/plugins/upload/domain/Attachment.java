/*
 * Describes one stored attachment: the name shown to users, which store holds it (attachType),
 * where in that store it lives (fileName and bucketName, or blobEntityId for the database), plus
 * size and duration kept as text. It turns itself into JSON through fastjson for callers that
 * expect org.json's JSONString. getBlobEntity fetches the database bytes through the first BaseDao
 * bean in the Spring context. FileUploadUtils reads attachType, fileName and bucketName back from
 * this record to open the right store on download.
 */
package bap.plugins.upload.domain;

import bap.core.config.util.spring.SpringContextHolder;
import bap.core.dao.BaseDao;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;
import org.json.JSONString;

/**
 * 附件
 */
@Entity
public class Attachment implements JSONString {
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid")
	private String id;
	private String attachName;
	// 存放方式 --0数据库 --1本地存储 --2 minio存储 --3 阿里云OSS存储
	private String attachType;
	private String physicalName;
	private String fileName;
	private String bucketName;
	/**
	 * Upload passes the byte count as decimal text; the tests expect duration in milliseconds,
	 * such as "1500", or an empty string when none is found.
	 */
	private String size;
	private String duration;
	private String blobEntityId;

	/** The stored blob of a database attachment, found by blobEntityId. */
	@JSONField(serialize = false)
	public AttachBlobEntity getBlobEntity() {
		// With no blob id this returns null without touching the Spring context or any session.
		if (blobEntityId == null) {
			return null;
		}
		// An entity is not a Spring bean, so the DAO is looked up statically; with several BaseDao
		// beans, whichever comes first in the map's iteration order is used.
		BaseDao dao = SpringContextHolder.getBeansOfType(BaseDao.class).values().iterator().next();
		return dao.getSession().get(AttachBlobEntity.class, blobEntityId);
	}

	/**
	 * fastjson skips getBlobEntity because of serialize=false, so turning an attachment into JSON
	 * never opens a session or loads the blob.
	 */
	@Override
	public String toJSONString() {
		return JSON.toJSONString(this);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAttachName() {
		return attachName;
	}

	public void setAttachName(String attachName) {
		this.attachName = attachName;
	}

	public String getAttachType() {
		return attachType;
	}

	public void setAttachType(String attachType) {
		this.attachType = attachType;
	}

	public String getPhysicalName() {
		return physicalName;
	}

	public void setPhysicalName(String physicalName) {
		this.physicalName = physicalName;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getBucketName() {
		return bucketName;
	}

	public void setBucketName(String bucketName) {
		this.bucketName = bucketName;
	}

	public String getSize() {
		return size;
	}

	public void setSize(String size) {
		this.size = size;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getBlobEntityId() {
		return blobEntityId;
	}

	public void setBlobEntityId(String blobEntityId) {
		this.blobEntityId = blobEntityId;
	}
}
