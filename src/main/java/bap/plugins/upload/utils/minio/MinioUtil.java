/*
 * Spring component that uploads, downloads and deletes objects on a MinIO server configured from
 * minio.* properties. Every operation builds a fresh MinioClient through getClient. getClient
 * first checks that the endpoint and keys were resolved, and it creates the configured bucket if
 * it is missing. Upload always writes to the configured bucket, while download and delete use the
 * bucket name the caller passes in. Any client error is logged and rethrown wrapped in a
 * RuntimeException.
 */
package bap.plugins.upload.utils.minio;

import bap.core.logger.LoggerBox;

import io.minio.MinioClient;

import java.io.InputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;
import org.springframework.util.Assert;

/**
 * minio文件服务器的连接
 *
 */
@Component
public class MinioUtil {
    /**
     * 日志
     */
    private Logger logger = LoggerFactory.getLogger("MinioUtilLogger");

    /**
     * minio服务的host地址
     */
    @Value("${minio.Endpoint}")
    private String endpoint;

    /**
     * minio服务器的权限key
     */
    @Value("${minio.AccessKey}")
    private String accessKey;

    /**
     * minio安全秘钥
     */
    @Value("${minio.SecretKey}")
    private String secretKey;

    /**
     * minio文件服务器的命名空间bucket
     */
    @Value("${minio.bucketName}")
    private String bucketName;


    /**
     * 提供获取bucketName
     */
    public String getBucketName() {
        // If the property was not resolved, the field holds the placeholder text itself; Spring's
        // Assert then throws IllegalArgumentException with a configuration hint.
        Assert.isTrue(!"${minio.bucketName}".equals(bucketName), "\u8bf7\u5728contextVariables.properties\u6587\u4ef6\u4e2d\u914d\u7f6eminio.bucketName\u53c2\u6570");

        return bucketName;
    }


    /**
     * 提供获取minio客户端的连接对象
     */
    private MinioClient getClient() {
        Assert.isTrue(!"${minio.Endpoint}".equals(endpoint), "\u8bf7\u5728contextVariables.properties\u6587\u4ef6\u4e2d\u914d\u7f6eminio.Endpoint\u53c2\u6570");
        Assert.isTrue(!"${minio.AccessKey}".equals(accessKey), "\u8bf7\u5728contextVariables.properties\u6587\u4ef6\u4e2d\u914d\u7f6eminio.AccessKey\u53c2\u6570");
        Assert.isTrue(!"${minio.SecretKey}".equals(secretKey), "\u8bf7\u5728contextVariables.properties\u6587\u4ef6\u4e2d\u914d\u7f6eminio.SecretKey\u53c2\u6570");

        MinioClient minioClient = null;
        try {
            minioClient = new MinioClient(endpoint, accessKey, secretKey);
            // The bucket check and creation run on every call, so the first operation against an
            // empty server creates the bucket; download and delete ensure the configured bucket,
            // not the one they receive.
            boolean isExist = minioClient.bucketExists(bucketName);
            if (isExist) {
                logger.debug("Bucket \u3010{}\u3011 already exists.", bucketName);
            } else {
                minioClient.makeBucket(bucketName);
            }
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("\u53d6\u5f97Minio\u5ba2\u6237\u7aef\u5bf9\u8c61\u53d1\u751f\u9519\u8bef", e);
            throw new RuntimeException(e);
        }
        return minioClient;
    }

    /**
     * 文件上传
     *
     * @param inputStream 文件的输入流
     * @param objectName  上传的文件名
     * @param length      文件大小
     * @param contentType 文件上传后的content-Type类型
     */
    public void upload(InputStream inputStream, String objectName, long length, String contentType) {
        // getClient runs before the try, so its RuntimeException or assertion failure reaches the
        // caller without the upload log entry.
        MinioClient minioClient = getClient();

        try {
            // length must match the stream's size; this method does not close the stream, which
            // the caller still owns.
            minioClient.putObject(getBucketName(), objectName, inputStream, length, contentType);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("\u4e0a\u4f20\u6587\u4ef6\u5230minio\u4e2d\u53d1\u751f\u9519\u8bef", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * 文件下载
     *
     * @param bucketName 系统命名空间
     * @param objectName 上传的文件名称
     * @return inputStream
     */
    public InputStream download(String bucketName, String objectName) {
        MinioClient minioClient = getClient();
        InputStream inputStream = null;
        try{
            // Offset 0 reads the object from its start; the caller must close the returned stream.
            inputStream = minioClient.getObject(bucketName,objectName,0L);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("\u4eceminio\u4e2d\u4e0b\u8f7d\u6587\u4ef6\u53d1\u751f\u9519\u8bef", e);
            throw new RuntimeException(e);
        }
        return inputStream;
    }

    /**
     * 文件删除
     *
     * @param bucketName 系统命名空间
     * @param objectName 删除的文件名称
     */
    public void delete(String bucketName, String objectName) {
        MinioClient minioClient = getClient();
        try {
            minioClient.removeObject(bucketName, objectName);
        } catch (Exception e) {
            LoggerBox.EXCEPTION_LOGGER.record("\u4eceminio\u4e2d\u5220\u9664\u6587\u4ef6\u53d1\u751f\u9519\u8bef", e);
            throw new RuntimeException(e);
        }
    }
}
