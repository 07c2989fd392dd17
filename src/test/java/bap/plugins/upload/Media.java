/*
 * Builds test inputs in memory: a small PNG, a silent wave of a chosen length, and a
 * multipart/form-data body that the upload tests post over HTTP.
 */
package bap.plugins.upload;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

/** Files and request bodies for the tests. */
class Media {
	/**
	 * UploadJobsTest's post helper sends this same value in its Content-Type header, so the header
	 * and the bodies built here must agree.
	 */
	static final String BOUNDARY = "----upload-test";

	static byte[] png() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A 4 by 4 RGB image that is all black, since a new BufferedImage starts zeroed.
		ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A silent 8 kHz mono wave of the given length. */
	static byte[] wav(int millis) throws IOException {
		// 8 samples per millisecond at 8000 Hz, 2 bytes each for 16-bit mono: 1500 ms gives 24000
		// zero bytes and, after halving, 12000 frames.
		byte[] pcm = new byte[8 * millis * 2];
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		AudioInputStream in = new AudioInputStream(new ByteArrayInputStream(pcm),
				new AudioFormat(8000, 16, 1, true, false), pcm.length / 2);
		AudioSystem.write(in, AudioFileFormat.Type.WAVE, out);
		return out.toByteArray();
	}

	/** A multipart/form-data body with the fields, then the file. */
	static byte[] multipart(Map<String, String> fields, String fileName, byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		StringBuilder head = new StringBuilder();
		// Each field becomes its own part ahead of the file, in the map's iteration order;
		// UploadJobsTest passes a LinkedHashMap to keep that order.
		fields.forEach((k, v) -> head.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"" + k
				+ "\"\r\n\r\n" + v + "\r\n"));
		head.append("--" + BOUNDARY + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + fileName
				+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		out.write(head.toString().getBytes(StandardCharsets.UTF_8));
		out.write(data);
		// The CRLF ends the file data, and the closing boundary carries the trailing "--".
		out.write(("\r\n--" + BOUNDARY + "--\r\n").getBytes(StandardCharsets.UTF_8));
		return out.toByteArray();
	}
}
