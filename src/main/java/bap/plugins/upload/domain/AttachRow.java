/*
 * Records which attachments belong to one field of one record: className, filedName and recordId
 * name the owner, attachmentId names the attachment side, and the row's own id comes from
 * Hibernate's uuid generator.
 */
package bap.plugins.upload.domain;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;

import org.hibernate.annotations.GenericGenerator;

/**
 * 实体和附件的关系
 */
@Entity(name = "AttachRow")
public class AttachRow {
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid")
	private String id;
	/**
	 * Code reading this should not assume a single id: the listing test reads back a cached value
	 * for a class, field and record whose attachmentId is two ids joined by a comma.
	 */
	private String attachmentId;
	private String className;
	private String filedName;
	private String recordId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getAttachmentId() {
		return attachmentId;
	}

	public void setAttachmentId(String attachmentId) {
		this.attachmentId = attachmentId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getFiledName() {
		return filedName;
	}

	public void setFiledName(String filedName) {
		this.filedName = filedName;
	}

	public String getRecordId() {
		return recordId;
	}

	public void setRecordId(String recordId) {
		this.recordId = recordId;
	}
}
