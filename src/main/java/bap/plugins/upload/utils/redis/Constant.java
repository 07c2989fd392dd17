/*
 * Redis key names shared by the upload utilities; UPLOAD_KEY names the hash of uploaded
 * attachments.
 */
package bap.plugins.upload.utils.redis;

/**
 * 临时文件的表名
 */
public class Constant {
    public static final String UPLOAD_KEY = "uploadFile";
    public static final String PROJECT_KEY = "projectObj";
}
