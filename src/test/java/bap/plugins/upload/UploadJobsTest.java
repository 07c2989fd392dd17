/*
 * Runs the whole app on port 18080 and talks to it only over HTTP, with an object store on port
 * 19000 that both the minio and OSS endpoints point at; the store keeps its files in a temporary
 * folder. Each upload first sets FileUploadUtils' storeType by reflection, so one running context
 * serves all four stores. roundTrip drives an attachment from upload to cancel and then looks for
 * its bytes on disk. Other tests cover listing by entity field, the business hooks around a save,
 * and the OSS direct upload with its signed callback.
 */
package bap.plugins.upload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import bap.core.Launcher;
import bap.plugins.upload.domain.Attachment;
import bap.plugins.upload.service.AttachRowService;
import bap.plugins.upload.utils.builder.FileUploadUtils;
import bap.plugins.upload.utils.operation.AbstractAttachBusiness;
import bap.plugins.upload.utils.redis.RedisUtil;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;

import objectstore.ObjectStore;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.annotation.Import;
import org.springframework.test.util.ReflectionTestUtils;

/** Each job through the app as the launcher joins it, over HTTP, with the object-store stand-in on a test port. */
@SpringBootTest(classes = Launcher.class, webEnvironment = SpringBootTest.WebEnvironment.DEFINED_PORT, properties = {
		"server.port=18080", "minio.Endpoint=http://127.0.0.1:19000", "oss.endpoint=http://127.0.0.1:19000",
		"oss.host=http://127.0.0.1:19000/upload-oss", "oss.callbackUrl=http://127.0.0.1:18080/rest/upload/ossCallBack" })
@Import(UploadJobsTest.Recorder.class)
class UploadJobsTest {
	// BASE ends in a slash: the upload endpoint is BASE itself, and every other endpoint is BASE
	// plus a path.
	static final String BASE = "http://127.0.0.1:18080/rest/upload/";
	static final HttpClient HTTP = HttpClient.newHttpClient();
	// Static, so one folder serves the store for every test in the class; JUnit fills it before
	// @BeforeAll runs.
	@TempDir
	static Path objects;
	static ObjectStore store;

	@Autowired
	FileUploadUtils utils;
	@Autowired
	AttachRowService attachRowService;
	@Autowired
	ServletContext servletContext;
	// Static because the Recorder bean and the test have no reference to each other; earlier
	// uploads add to it too, so the hook test clears it first.
	static final List<String> HOOK_CALLS = new ArrayList<>();

	/** Stands in for a platform caller's business bean; records what each hook saw. */
	static class Recorder implements AbstractAttachBusiness {
		/**
		 * The test expects "before null", so the id is not yet assigned when this runs.
		 */
		public Attachment saveBefore(Attachment a) {
			HOOK_CALLS.add("before " + a.getId());
			return a;
		}

		/**
		 * By now the save has assigned the id.
		 */
		public Attachment saveAfter(Attachment a) {
			HOOK_CALLS.add("after " + a.getId());
			return a;
		}
	}

	@BeforeAll
	static void startStore() throws Exception {
		// Port 19000 matches the minio and OSS endpoints in the properties above.
		store = new ObjectStore(19000, objects);
	}

	@AfterAll
	static void stopStore() {
		store.stop();
	}

	@Test
	void localStorage() throws Exception {
		String id = roundTrip("1", "picture.png", Media.png());
		// After cancel, the "uploadFile" hash no longer holds the id.
		assertNull(RedisUtil.gethash("uploadFile", id));
	}

	@Test
	void databaseStorageWithDuration() throws Exception {
		JSONObject attach = upload("0", "sound.wav", Media.wav(1500));
		assertEquals("1500", attach.getString("duration"));
		roundTrip("0", "picture.png", Media.png());
	}

	@Test
	void minioStorage() throws Exception {
		roundTrip("2", "picture.png", Media.png());
		roundTrip("2", "sound.wav", Media.wav(200));
	}

	@Test
	void ossStorage() throws Exception {
		roundTrip("3", "picture.png", Media.png());
		roundTrip("3", "sound.wav", Media.wav(200));
	}

	@Test
	void checkFailsOnceTheLocalFileIsGone() throws Exception {
		JSONObject attach = upload("1", "gone.png", Media.png());
		// fileName is relative to the web root, so joining it to getRealPath("/") reaches the
		// stored file.
		Files.delete(Paths.get(servletContext.getRealPath("/"), attach.getString("fileName")));
		HttpResponse<String> check = get("check_download/" + attach.getString("id"));
		assertEquals(500, check.statusCode());
		assertEquals("文件不存在", new JSONObject(check.body()).getString("errorMessage"));
	}

	@Test
	void listByEntityField() throws Exception {
		String a = upload("1", "a.png", Media.png()).getString("id");
		String b = upload("1", "b.png", Media.png()).getString("id");
		String c = upload("1", "c.png", Media.png()).getString("id");
		String entity = "entity-" + System.nanoTime();
		// Ties three ids to one class, field and record, and the listing returns them in that
		// order.
		attachRowService.saveAttachRelation(Attachment.class, "files", entity, new String[] { a, b, c });
		assertEquals(List.of(a, b, c), listed(entity));
		// Cancelling c also drops it from the cached relation in projectObj, keyed class name +
		// "_files_" + record, which leaves "a,b".
		assertEquals(200, get("cancel/" + c).statusCode());
		String cached = RedisUtil.gethash("projectObj", Attachment.class.getName() + "_files_" + entity);
		assertEquals(a + "," + b, new JSONObject(cached).getString("attachmentId"));
		// The update replaces the list instead of adding to it, so only b is left.
		attachRowService.updateAttachmentRow(Attachment.class, "files", entity, new String[] { b });
		assertEquals(List.of(b), listed(entity));
		// Deleting the record's rows empties its listing.
		attachRowService.deleteAttachmentRow(new String[] { entity }, Attachment.class, "files", false);
		assertEquals(List.of(), listed(entity));
	}

	@Test
	void everyBusinessBeanSurroundsTheSave() throws Exception {
		HOOK_CALLS.clear();
		String id = upload("1", "hooked.png", Media.png()).getString("id");
		// Each upload calls before once, while the id is still null, and after once, when the id
		// is set.
		assertEquals(List.of("before null", "after " + id), HOOK_CALLS);
	}

	@Test
	void directUploadWithCallback() throws Exception {
		// The answer is JSON carrying policy, signature, accessid, host, dir and callback; the
		// policy decodes to JSON that holds an expiration.
		JSONObject sign = new JSONObject(get("ossGetSign").body());
		JSONObject policy = new JSONObject(new String(Base64.getDecoder().decode(sign.getString("policy")), StandardCharsets.UTF_8));
		assertTrue(policy.has("expiration"));
		Map<String, String> form = new LinkedHashMap<>();
		// The key must start with dir to meet the policy's starts-with condition.
		form.put("key", sign.getString("dir") + "direct.png");
		// The LinkedHashMap keeps these fields in insertion order, all ahead of the file part.
		form.put("policy", sign.getString("policy"));
		form.put("OSSAccessKeyId", sign.getString("accessid"));
		form.put("signature", sign.getString("signature"));
		form.put("success_action_status", "200");
		form.put("callback", sign.getString("callback"));
		byte[] png = Media.png();
		// The post goes to the store at host, not to the app; the test reads the new attachment's
		// id from the store's answer, so that answer carries the callback's result.
		HttpResponse<String> answer = post(sign.getString("host"), Media.multipart(form, "direct.png", png));
		assertEquals(200, answer.statusCode());
		String id = new JSONObject(answer.body()).getString("id");
		// Downloading by the callback's id returns the posted bytes unchanged.
		assertArrayEquals(png, bytes("download/" + id));
	}

	@Test
	void callbackWithAWrongSignatureIsRefused() throws Exception {
		// Names the store's /_pubkey path, while the Authorization header is 256 zero bytes.
		String keyUrl = Base64.getEncoder().encodeToString("http://127.0.0.1:19000/_pubkey".getBytes(StandardCharsets.UTF_8));
		HttpResponse<String> answer = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "ossCallBack"))
				.header("Authorization", Base64.getEncoder().encodeToString(new byte[256]))
				.header("x-oss-pub-key-url", keyUrl).header("Content-Type", "application/json")
				.POST(HttpRequest.BodyPublishers.ofString("{\"object\":\"direct/x.png\",\"size\":1}")).build(),
				HttpResponse.BodyHandlers.ofString());
		// The refused callback answers 500 with code "500" in its JSON body.
		assertEquals(500, answer.statusCode());
		assertEquals("500", new JSONObject(answer.body()).getString("code"));
	}

	/** Uploads, previews, downloads, checks and cancels; the stored bytes must be gone after. */
	String roundTrip(String storeType, String name, byte[] data) throws Exception {
		JSONObject attach = upload(storeType, name, data);
		String id = attach.getString("id");
		// attachType must echo the storeType that was in force at upload.
		assertEquals(storeType, attach.getString("attachType"));
		// previewImg and download must both return the stored bytes unchanged.
		assertArrayEquals(data, bytes("previewImg/" + id));
		HttpResponse<byte[]> download = HTTP.send(HttpRequest.newBuilder(URI.create(BASE + "download/" + id)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertArrayEquals(data, download.body());
		// Content-Disposition carries the original name.
		assertTrue(download.headers().firstValue("Content-Disposition").get().contains(name));
		assertEquals(200, get("check_download/" + id).statusCode());
		assertEquals(200, get("cancel/" + id).statusCode());
		// Once cancelled, the same check answers 500.
		assertEquals(500, get("check_download/" + id).statusCode());
		// Local files sit under the web root, and minio and OSS objects sit in the store's folder
		// as bucket/objectName; database bytes are not looked for.
		if (storeType.equals("1")) {
			assertFalse(Files.exists(Paths.get(servletContext.getRealPath("/"), attach.getString("fileName"))));
		} else if (!storeType.equals("0")) {
			assertFalse(Files.exists(objects.resolve(attach.getString("bucketName")).resolve(attach.getString("fileName"))));
		}
		return id;
	}

	JSONObject upload(String storeType, String name, byte[] data) throws Exception {
		// The field stays set on the shared bean until the next upload, so every upload sets it
		// again.
		ReflectionTestUtils.setField(utils, "storeType", storeType);
		// With an empty field map, the body holds only the file part.
		HttpResponse<String> answer = post(BASE, Media.multipart(Map.of(), name, data));
		assertEquals(200, answer.statusCode(), answer.body());
		return new JSONObject(answer.body());
	}

	List<Object> listed(String entity) throws Exception {
		List<Object> ids = new ArrayList<>();
		// The listing path is class name, field and record, and the answer lists attachments under
		// "data".
		new JSONObject(get(Attachment.class.getName() + "/files/" + entity).body()).getJSONArray("data")
				.forEach(a -> ids.add(((JSONObject) a).getString("id")));
		return ids;
	}

	static HttpResponse<String> get(String path) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	static byte[] bytes(String path) throws Exception {
		return HTTP.send(HttpRequest.newBuilder(URI.create(BASE + path)).build(), HttpResponse.BodyHandlers.ofByteArray()).body();
	}

	static HttpResponse<String> post(String url, byte[] body) throws Exception {
		// Serves both uploads to the app and the direct post to the store.
		return HTTP.send(HttpRequest.newBuilder(URI.create(url))
				.header("Content-Type", "multipart/form-data; boundary=" + Media.BOUNDARY)
				.POST(HttpRequest.BodyPublishers.ofByteArray(body)).build(), HttpResponse.BodyHandlers.ofString());
	}
}
