/*
 * Tests the upload service ss.ulByA and the download service ss.dlByHttp; CmsServTest reuses the
 * upload and download helpers. upload builds the multipart body by hand, and download sends the
 * path URL-encoded, with an optional type and Range header. Type img stores a file under a uuid
 * name and returns a relative path. With no type, the file goes to _ul under the app root and the
 * full path comes back; download then takes that path minus the app root. Script file names are
 * refused, and any path outside the base folder or naming a missing file gives 404.
 */
package ss;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.net.http.HttpResponse.BodyHandlers;
import java.util.Arrays;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class FtpServTest {
	@BeforeAll
	static void start() throws Exception {
		WebApp.start();
	}

	/** Posts the files (name, bytes, name, bytes, ...) to ss.ulByA as a browser form does; returns the reply. */
	static JsonObject upload(WebApp.Client c, String type, Object... nameAndBytes) throws Exception {
		// The boundary includes nanoTime, so it differs on each call and is unlikely to turn up
		// inside the file bytes.
		String b = "----ssTest" + System.nanoTime();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		// A callback field holding the text null always goes first; the reply echoes it back as an
		// empty callback.
		body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"callback\"\r\n\r\nnull\r\n").getBytes(UTF_8));
		// nameAndBytes alternates name and bytes, so an odd count fails at i + 1.
		for (int i = 0; i < nameAndBytes.length; i += 2) {
			body.write(("--" + b + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + nameAndBytes[i]
					+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(UTF_8));
			body.write((byte[]) nameAndBytes[i + 1]);
			body.write("\r\n".getBytes(UTF_8));
		}
		// The closing boundary ends in -- and marks the end of the form.
		body.write(("--" + b + "--\r\n").getBytes(UTF_8));
		// c.send takes a function that shapes the request builder; here it sets the multipart
		// content type with the same boundary and posts the bytes.
		HttpResponse<String> r = c.send("/service?ssServ=ss.ulByA" + (type == null ? "" : "&type=" + type),
				rb -> rb.header("Content-Type", "multipart/form-data; boundary=" + b).POST(BodyPublishers.ofByteArray(body.toByteArray())),
				BodyHandlers.ofString());
		return JsonParser.parseString(r.body()).getAsJsonObject();
	}

	/** ss.dlByHttp of the path (with the type, when given), with a Range header when given. */
	static HttpResponse<byte[]> download(WebApp.Client c, String type, String path, String range) throws Exception {
		String q = "/service?ssServ=ss.dlByHttp&path=" + URLEncoder.encode(path, UTF_8) + (type == null ? "" : "&type=" + type);
		// The builder is returned as is when no range is given, so the request carries no Range
		// header.
		return c.send(q, rb -> range == null ? rb : rb.header("Range", range), BodyHandlers.ofByteArray());
	}

	@Test
	void twoFilesGoUpAndComeBackWholeOrInPart() throws Exception {
		WebApp.Client c = new WebApp.Client();
		byte[] jpg = "0123456789-not-really-a-jpeg".getBytes(UTF_8);
		byte[] txt = "第一行\nsecond line\n".getBytes(UTF_8);
		JsonObject reply = upload(c, "img", "photo.jpg", jpg, "note.txt", txt);
		assertEquals("", reply.get("callback").getAsString(), "callback \"null\" means none");
		JsonArray files = reply.getAsJsonArray("fileList");
		assertEquals(2, files.size());
		String jpgPath = files.get(0).getAsJsonObject().get("path").getAsString();
		assertEquals("photo.jpg", files.get(0).getAsJsonObject().get("fileName").getAsString());
		// An img upload comes back as a uuid-style name that keeps the original extension.
		assertTrue(jpgPath.matches("[0-9a-zA-Z-]+\\.jpg"), "an image goes to data/img/<uuid><ext>: " + jpgPath);

		HttpResponse<byte[]> whole = download(c, "img", jpgPath, null);
		assertEquals(200, whole.statusCode());
		assertArrayEquals(jpg, whole.body());
		assertEquals("image/jpeg", whole.headers().firstValue("Content-Type").orElse(""));
		HttpResponse<byte[]> txtBack = download(c, "img", files.get(1).getAsJsonObject().get("path").getAsString(), null);
		assertArrayEquals(txt, txtBack.body());
		assertTrue(txtBack.headers().firstValue("Content-Type").orElse("").startsWith("text/plain"));

		// Range bytes=2-5 is inclusive at both ends, so 4 bytes, "2345", come back with status
		// 206; Content-Range reports the total length, 28.
		HttpResponse<byte[]> part = download(c, "img", jpgPath, "bytes=2-5");
		assertEquals(206, part.statusCode());
		assertEquals("2345", new String(part.body(), UTF_8));
		assertEquals("bytes 2-5/" + jpg.length, part.headers().firstValue("Content-Range").orElse(""));
		// An open-ended range, bytes=20-, returns bytes 20 to the end, 8 of the 28.
		HttpResponse<byte[]> tail = download(c, "img", jpgPath, "bytes=20-");
		assertEquals(206, tail.statusCode());
		assertArrayEquals(Arrays.copyOfRange(jpg, 20, jpg.length), tail.body());
	}

	@Test
	void otherUploadsGoToUlUnderTheAppRootAndComeBackAsBytes() throws Exception {
		WebApp.Client c = new WebApp.Client();
		byte[] data = { 1, 2, 3, 4, 5 };
		String path = upload(c, null, "data.bin", data).getAsJsonArray("fileList").get(0).getAsJsonObject().get("path").getAsString();
		assertTrue(path.startsWith(AppB.appRoot + "_ul/"), "the full path, as ss.saveCms takes it: " + path);
		// A + in a file name comes back unchanged in the reply's fileName.
		assertEquals("a+b.bin", upload(c, null, "a+b.bin", data).getAsJsonArray("fileList").get(0).getAsJsonObject().get("fileName").getAsString());
		assertEquals(0, upload(c, null).getAsJsonArray("fileList").size(), "a form without files");
		HttpResponse<byte[]> r = download(c, null, path.substring(AppB.appRoot.length()), null);
		assertArrayEquals(data, r.body());
		assertEquals("application/octet-stream", r.headers().firstValue("Content-Type").orElse(""), "no known extension");
		// withname=1 asks for a Content-Disposition attachment header carrying the file name.
		r = c.send("/service?ssServ=ss.dlByHttp&withname=1&path=" + path.substring(AppB.appRoot.length()), rb -> rb, BodyHandlers.ofByteArray());
		assertTrue(r.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment;filename="));
	}

	@Test
	void scriptNamesAreRefusedAndPathsStayInsideTheBaseDir() throws Exception {
		WebApp.Client c = new WebApp.Client();
		// Names ending in .jsp are refused with fileNotAllow:<name> whatever their case; the .html
		// upload comes back with state error.
		JsonArray files = upload(c, "img", "x.jsp", "<% x %>".getBytes(UTF_8), "y.html", "<p>".getBytes(UTF_8), "z.JSP", "<% z %>".getBytes(UTF_8)).getAsJsonArray("fileList");
		assertEquals("fileNotAllow:x.jsp", files.get(0).getAsJsonObject().get("message").getAsString());
		assertEquals("error", files.get(1).getAsJsonObject().get("state").getAsString());
		assertEquals("fileNotAllow:z.JSP", files.get(2).getAsJsonObject().get("message").getAsString(), "whatever the case");

		// Climbing out of the base folder with ../ gets the same 404 as a file that does not
		// exist.
		assertEquals(404, download(c, "img", "../../../../etc/hostname", null).statusCode());
		assertEquals(404, download(c, null, "../../../etc/hostname", null).statusCode());
		assertEquals(404, download(c, "img", "no-such-file.jpg", null).statusCode());
	}
}
