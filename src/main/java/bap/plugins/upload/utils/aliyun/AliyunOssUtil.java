/*
 * Wraps one Aliyun OSS client that is built from configuration once the values are injected and
 * shut down with the bean. Server-side uploads, temporary download links and deletes go straight
 * through that client. For browser uploads, ossGetSign gives the browser a short-lived signed post
 * policy and a callback description. OSS then posts to the callback URL, where ossCallBack checks
 * the request's RSA signature with the public key OSS points to, and only then records the object
 * as an attachment through AttachmentService.
 */
package bap.plugins.upload.utils.aliyun;

import bap.plugins.upload.service.AttachmentService;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.MatchMode;
import com.aliyun.oss.model.PolicyConditions;

import java.io.InputStream;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.Date;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;
import org.springframework.util.StreamUtils;

/**
 * 阿里云OSS对象存储的连接
 */
@Component
public class AliyunOssUtil {
	@Value("${oss.endpoint}")
	private String endpoint;
	@Value("${oss.accessKeyId}")
	private String accessKeyId;
	@Value("${oss.accessKeySecret}")
	private String accessKeySecret;
	@Value("${oss.bucketName}")
	private String bucketName;
	/** 浏览器直传的地址 */
	@Value("${oss.host}")
	private String host;
	/** 直传文件的目录 */
	@Value("${oss.dir}")
	private String dir;
	@Value("${oss.callbackUrl}")
	private String callbackUrl;
	@Lazy
	@Autowired
	private AttachmentService attachmentService;
	private OSS client;

	@PostConstruct
	void init() {
		// @PostConstruct runs after the @Value fields are set, and every method below uses this
		// client, so none may be called before init.
		client = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
	}

	@PreDestroy
	void shutdown() {
		client.shutdown();
	}

	public String getBucketName() {
		return bucketName;
	}

	public void upload(String objectName, InputStream input) {
		client.putObject(bucketName, objectName, input);
	}

	/**
	 * 一小时有效的下载地址
	 */
	public URL getTempURL(String bucketName, String objectName) {
		// 3600 * 1000 is 3,600,000 ms, which still fits in an int before it is added to the long
		// clock; the link is signed by the client and works for anyone who holds it until it
		// expires.
		return client.generatePresignedUrl(bucketName, objectName, new Date(System.currentTimeMillis() + 3600 * 1000));
	}

	public void delete(String bucketName, String objectName) {
		client.deleteObject(bucketName, objectName);
	}

	/**
	 * 浏览器直传OSS所需的签名和回调
	 */
	public String ossGetSign(HttpServletRequest request, HttpServletResponse response) {
		// Expire is in seconds, 30 from now; both the policy date and the expire value sent to the
		// browser come from it, so the browser must post within that window.
		long expire = System.currentTimeMillis() / 1000 + 30;
		PolicyConditions conditions = new PolicyConditions();
		// Bodies of 0 to 1048576000 bytes (1000 MiB) are allowed; OSS refuses larger posts under
		// this policy.
		conditions.addConditionItem(PolicyConditions.COND_CONTENT_LENGTH_RANGE, 0, 1048576000);
		// Keys must start with dir, so a browser holding this policy can only write under that
		// prefix.
		conditions.addConditionItem(MatchMode.StartWith, PolicyConditions.COND_KEY, dir);
		// The base64 policy field and the signature are both derived from this same policy text;
		// if they came from different texts, OSS would reject the post.
		String policy = client.generatePostPolicy(new Date(expire * 1000), conditions);
		// OSS fills ${object}, ${size} and ${mimeType} for each upload; ossCallBack reads object
		// and size from the JSON that results.
		JSONObject callback = new JSONObject().put("callbackUrl", callbackUrl)
				.put("callbackBody", "{\"object\":${object},\"size\":${size},\"mimeType\":${mimeType}}")
				.put("callbackBodyType", "application/json");
		return new JSONObject().put("accessid", accessKeyId).put("host", host).put("policy", base64(policy))
				.put("signature", client.calculatePostSignature(policy)).put("dir", dir)
				.put("expire", String.valueOf(expire)).put("callback", base64(callback.toString())).toString();
	}

	/**
	 * 验证OSS回调的签名，并记录上传的文件
	 */
	public String ossCallBack(HttpServletRequest request, HttpServletResponse response) throws Exception {
		// The raw body is read once, up front, because the same bytes feed both the signature
		// check and the JSON parse.
		byte[] body = StreamUtils.copyToByteArray(request.getInputStream());
		// The header carries the key's URL in base64, and the key is fetched again from that URL
		// on every callback.
		URL keyUrl = new URL(new String(Base64.getDecoder().decode(request.getHeader("x-oss-pub-key-url")),
				StandardCharsets.UTF_8));
		String pem;
		try (InputStream in = keyUrl.openStream()) {
			pem = StreamUtils.copyToString(in, StandardCharsets.US_ASCII);
		}
		// Stripping the PEM armour lines and all whitespace leaves the base64 DER body that
		// X509EncodedKeySpec parses.
		PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(
				Base64.getDecoder().decode(pem.replaceAll("-----[A-Z ]+-----|\\s", ""))));
		String query = request.getQueryString();
		// The signed text is the URL-decoded path, then "?" and the raw query if there is one, a
		// newline, and then the body: for /rest/upload/ossCallBack with no query it is
		// "/rest/upload/ossCallBack\n" followed by the body bytes.
		String path = URLDecoder.decode(request.getRequestURI(), "UTF-8") + (query == null ? "" : "?" + query);
		Signature signature = Signature.getInstance("MD5withRSA");
		signature.initVerify(key);
		signature.update((path + "\n").getBytes(StandardCharsets.UTF_8));
		signature.update(body);
		// A failed check throws before anything is saved, so an unsigned or altered callback
		// records no attachment.
		if (!signature.verify(Base64.getDecoder().decode(request.getHeader("Authorization")))) {
			throw new SignatureException("the OSS callback's signature does not verify");
		}
		JSONObject uploaded = new JSONObject(new String(body, StandardCharsets.UTF_8));
		String object = uploaded.getString("object");
		// The name is the part after the last slash, so "dir/direct.png" gives "direct.png"; with
		// no slash, lastIndexOf gives -1 and the whole key is kept.
		String name = object.substring(object.lastIndexOf('/') + 1);
		// The server never holds these bytes, so duration is left empty; the same name serves as
		// both the shown name and the physical name, and size becomes text, for example 1234
		// becomes "1234".
		return attachmentService.saveAttachment2Oss(name, name, bucketName, object,
				String.valueOf(uploaded.get("size")), "").toJSONString();
	}

	private static String base64(String text) {
		return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
	}
}
