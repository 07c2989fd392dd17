/*
 * Holds one attachment's bytes as a database large object; an Attachment stored in the database
 * points here through its blobEntityId, and Attachment.getBlobEntity loads it by that id.
 */
package bap.plugins.upload.domain;

import java.sql.Blob;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Lob;

import org.hibernate.annotations.GenericGenerator;

/**
 * 存入数据库的附件内容
 */
@Entity
public class AttachBlobEntity {
	/**
	 * Hibernate's uuid generator fills this on save, so a new entity needs no id set.
	 */
	@Id
	@GeneratedValue(generator = "uuid")
	@GenericGenerator(name = "uuid", strategy = "uuid")
	private String id;
	@Lob
	private Blob attachContent;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Blob getAttachContent() {
		return attachContent;
	}

	public void setAttachContent(Blob attachContent) {
		this.attachContent = attachContent;
	}
}
