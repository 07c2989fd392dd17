// Stand-in for the platform's REST answers.
package bap.util.rest;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;

public class RESTUtil {
	public static final Answers GET = new Answers();
	public static final Answers POST = GET;

	public static class Answers {
		public ResponseEntity<String> ok(String body) {
			return ResponseEntity.ok().contentType(MediaType.APPLICATION_JSON).body(body);
		}

		public ResponseEntity<String> error(String body) {
			return ResponseEntity.status(HttpStatus.INTERNAL_SERVER_ERROR).contentType(MediaType.APPLICATION_JSON).body(body);
		}

		public ResponseEntity<String> error(Exception e) {
			return error(new org.json.JSONObject().put("errorMessage", String.valueOf(e.getMessage())).toString());
		}
	}
}
