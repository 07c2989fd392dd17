/*
 * Serves the "/rest/upload" web endpoints for attachments, mostly passing each request on to the
 * injected helpers and turning their results or exceptions into JSON responses. Upload, cancel,
 * download and the existence check go to FileUploadUtils. Listing goes to AttachRowService. OSS
 * signing and callbacks go to AliyunOssUtil. Image preview reads attachment metadata from the
 * Redis hash under Constant.UPLOAD_KEY and streams the bytes from whichever store the attachment's
 * type code names. The JSON error endpoints log the exception and answer with status 500 and a
 * body holding statusCode and errorMessage.
 */
package bap.plugins.upload.controller;

import bap.core.controller.BaseController;
import bap.core.logger.LoggerBox;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachRowService;
import bap.plugins.upload.utils.aliyun.AliyunOssUtil;
import bap.plugins.upload.utils.builder.FileUploadUtils;
import bap.plugins.upload.utils.minio.MinioUtil;
import bap.plugins.upload.utils.redis.Constant;
import bap.plugins.upload.utils.redis.RedisUtil;
import bap.util.rest.RESTUtil;

import com.alibaba.fastjson.JSON;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller("baseUploadController")
@RequestMapping("/rest/upload")
public class UploadController extends BaseController {
	/**
	 * The controller holds no state of its own; all four injected collaborators are shared
	 * singletons that do the actual storage work.
	 */
	@Autowired
	FileUploadUtils utils;
	@Autowired
	private MinioUtil minioUtil;
	@Autowired
	private AliyunOssUtil aliyunOssUtil;
	@Autowired
	AttachRowService attachRowService;

	@RequestMapping(value = "/", method = RequestMethod.POST)
	public void upload(HttpServletRequest request, HttpServletResponse response) throws Exception {
		Attachment attach = utils.upload(request);
		// The CORS headers are set after the upload has been processed but before anything is
		// written, because headers cannot change once the body is committed; any origin is
		// allowed.
		response.setHeader("Access-Control-Allow-Origin", "*");
		response.setHeader("Access-Control-Allow-Methods", "POST");
		response.setHeader("Access-Control-Allow-Credentials", "true");
		response.setHeader("Access-Control-Allow-Headers",
				"Origin, No-Cache, X-Requested-With, If-Modified-Since, Pragma, Last-Modified, Cache-Control, Expires, Content-Type, X-E4M-With");
		response.getWriter().print(attach.toJSONString());
	}

	@RequestMapping("/cancel/{dbid}")
	public ResponseEntity<String> cancel(@PathVariable String dbid) {
		try {
			utils.cancelFileUpload(dbid);
			JSONObject result = new JSONObject();
			// On success the body is just an empty JSON object "{}"; the caller only needs the 200
			// status.
			return new ResponseEntity<String>(result.toString(), HttpStatus.OK);
		} catch (Exception e) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			LoggerBox.EXCEPTION_LOGGER.record("附件删除出现异常！",e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	@RequestMapping("/download/{dbid}")
	public void download(@PathVariable String dbid, HttpServletResponse response, HttpServletRequest request)
			throws Exception {
		utils.download(dbid, response, request);
	}

	@RequestMapping("/check_download/{dbid}")
	public ResponseEntity<String> check_download(@PathVariable String dbid, HttpServletRequest request) {
		// The web root's real filesystem path is handed to check so it can look for the attachment
		// on disk.
		String webPath = request.getSession().getServletContext().getRealPath("/");
		try {
			boolean exists = utils.check(dbid, webPath);
			JSONObject result = new JSONObject();
			// A missing file is reported with status 500 and a message rather than 404; an
			// existing file gets "{}" with 200.
			if (exists == false) {
				result.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", "文件不存在");
				return new ResponseEntity<String>(result.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
			} else {
				return new ResponseEntity<String>(result.toString(), HttpStatus.OK);
			}
		} catch (Exception e) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			LoggerBox.EXCEPTION_LOGGER.record("附件检查出现异常！",e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	// 提供读取图片的方法
	@RequestMapping("/previewImg/{imgId}")
	public void previewImg(@PathVariable String imgId, HttpServletResponse response, HttpServletRequest request)
			throws Exception {
		response.setContentType("image/jpeg");// 输出的文件
		String webpath = request.getSession().getServletContext().getRealPath("/");
		// Drops the last character of the real path, e.g. "/srv/app/" becomes "/srv/app", because
		// the stored file name is appended to it directly.
		webpath = webpath.substring(0, webpath.length() - 1);
		// When the id has no entry in Redis, parsing yields null and the response is left empty,
		// with only the image/jpeg content type set.
		String json = RedisUtil.gethash(Constant.UPLOAD_KEY, imgId);
		InputStream is = null;
		Attachment attch = JSON.parseObject(json, Attachment.class);
		if (attch != null) {
			// 存放方式 --0 数据库 --1本地存储 --2 minio存储 --3 阿里云OSS存储
			String type = attch.getAttachType();
			// The output stream is taken before the source is chosen, so every branch shares one
			// copy loop.
			OutputStream os = response.getOutputStream();

			if ("1".equals(type)) {
				// A missing local file is only printed to standard output, and the method returns
				// with an empty body.
				if (!Files.exists(Paths.get(webpath + attch.getFileName()))) {
					System.out.println("图片文件不存在!");
					return;
				}
				is = Files.newInputStream(Paths.get(webpath + attch.getFileName()));
			} else if ("0".equals(type)) {
				is = attch.getBlobEntity().getAttachContent().getBinaryStream();
			} else if ("2".equals(type)) {
				is = minioUtil.download(attch.getBucketName(), attch.getFileName());
			} else if ("3".equals(type)) {

				// OSS content is read through a temporary URL built with the utility's own
				// configured bucket, not the bucketName stored on the attachment.
				URL url = aliyunOssUtil.getTempURL(aliyunOssUtil.getBucketName(), attch.getFileName());
				is = url.openStream();
			}
			// Copies in 512-byte chunks until read returns -1 at end of stream, so image size is
			// not limited by the buffer.
			byte[] buff = new byte[512];
			int bytesRead;
			try {
				while ((bytesRead = is.read(buff)) > 0) {
					os.write(buff, 0, bytesRead);
				}
			} finally {
				// Both streams are closed in finally so that a failed copy still releases the
				// source and the response stream.
				if (is != null) {
					is.close();
				}
				if (os != null) {
					os.close();
				}
			}
		}
	}

	/**
	 * The body is {"data":[...]} holding the attachments in the order the service returns them, or
	 * an empty array when none are linked.
	 */
	@RequestMapping("/{className}/{fieldName}/{entityId}")
	public ResponseEntity<String> list_data(@PathVariable String className, @PathVariable String fieldName,
			@PathVariable String entityId) {
		try {
			List<Attachment> list = attachRowService.getAttachmentList(className, fieldName, entityId);
			JSONObject result = new JSONObject();
			JSONArray arr = new JSONArray();
			list.forEach(att -> {
				// Putting at index arr.length() appends each attachment to the end, which keeps
				// the list order.
				arr.put(arr.length(), att);
			});
			result.put("data", arr);
			return new ResponseEntity<String>(result.toString(), HttpStatus.OK);
		} catch (Exception e) {
			JSONObject jsonObject = new JSONObject();
			jsonObject.put("statusCode", HttpStatus.INTERNAL_SERVER_ERROR).put("errorMessage", e.getMessage());
			LoggerBox.EXCEPTION_LOGGER.record("附件查询出现异常！",e);
			return new ResponseEntity<String>(jsonObject.toString(), HttpStatus.INTERNAL_SERVER_ERROR);
		}
	}

	/**
	 * FormData直传OSS请求接口
	 * @param request
	 * @param response
	 * @return ResponseEntity<String>
	 */
	@ResponseBody
	@GetMapping(value = "ossGetSign", name = "oss服务端签名直传请求接口")
	public ResponseEntity<String> ossGetSign(HttpServletRequest request, HttpServletResponse response) {
		try {
			// The signing result is wrapped by RESTUtil's GET helper; any failure is logged and
			// turned into its error response.
			return RESTUtil.GET.ok(aliyunOssUtil.ossGetSign(request,response));
		} catch (Exception e) {
			LoggerBox.EXCEPTION_LOGGER.record("oss回调方法出现异常",e);
			return RESTUtil.GET.error(e);
		}
	}
	/**
	 * FormData直传OSS并设置上传回调接口
	 * @param request
	 * @param response
	 * @return ResponseEntity<String>
	 */
	@ResponseBody
	@PostMapping(value = "ossCallBack", name = "oss服务端签名直传并设置上传回调接口")
	public ResponseEntity<String> ossCallBack(HttpServletRequest request, HttpServletResponse response) {
		try {
			return RESTUtil.POST.ok(aliyunOssUtil.ossCallBack(request,response));
		} catch (Exception e) {
			JSONObject json = new JSONObject();
			json.put("code", "500");
			json.put("msg", "oss回调方法出现异常");
			// Content-Length is set from the length of the JSON text, and that text is then
			// returned through the POST error helper.
			response.setHeader("Content-Length", String.valueOf(json.toString().length()));
			LoggerBox.EXCEPTION_LOGGER.record("oss回调方法出现异常",e);
			return RESTUtil.POST.error(json.toString());
		}
	}
}
