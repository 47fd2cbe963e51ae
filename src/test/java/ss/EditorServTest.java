/*
 * Tests ss.loadEditorBody and the content objects built on it. Mode edit hands out a new path
 * under AppB.editorBaseDir, or keeps a given one; play reads a body; change copies a body to a new
 * path. A form post names in ueditorpath the field that holds the path, and the HTML travels as
 * bodyEdit; it is written before the body is played back. Writes only reach paths the session was
 * given, and only once each. The file also checks批示 drafts kept per shid and the attachment home
 * reached from editor.jsp.
 */
package ss;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class EditorServTest {
	@BeforeAll
	static void start() throws Exception {
		CmsServTest.startWithoutOldContent();
	}

	static JsonObject json(String body) {
		return JsonParser.parseString(body).getAsJsonObject();
	}

	static JsonObject body(WebApp.Client c, String mode, String path) throws Exception {
		// The path is URL-encoded so that values such as ../outside.html reach the server exactly
		// as written.
		return json(c.ajax("/service?ssServ=ss.loadEditorBody&mode=" + mode + "&path=" + URLEncoder.encode(path, StandardCharsets.UTF_8)).body());
	}

	/** Posts the editor form back as editor.jsp does: SsFilter.saveEditor writes it, then the body is played. */
	static JsonObject postBack(WebApp.Client c, String path, String html) throws Exception {
		// ueditorpath says which form field carries the path, here bodywj, so the path is sent
		// both there and as path.
		return json(c.post("/service?ssServ=ss.loadEditorBody&mode=play",
				Map.of("ueditorpath", "bodywj", "bodywj", path, "bodyEdit", html, "path", path)).body());
	}

	@Test
	void newBodyIsWrittenWhenTheFormPostsItBack() throws Exception {
		WebApp.Client c = new WebApp.Client();
		c.login("admin", "Admin123");
		JsonObject fresh = body(c, "edit", "");
		String path = fresh.get("path").getAsString();
		assertTrue(path.matches("1/\\d+\\.html"), "under the user's id: " + path);
		assertEquals("", fresh.get("content").getAsString());

		assertEquals("<p>你好</p>", postBack(c, path, "<p>你好</p>").get("content").getAsString());
		assertTrue(new File(AppB.editorBaseDir + path).isFile());
		// A second post to the same path leaves the first body in place.
		assertEquals("<p>你好</p>", postBack(c, path, "<p>again</p>").get("content").getAsString(), "a path is written once");

		JsonObject changed = body(c, "change", path);
		assertEquals("<p>你好</p>", changed.get("content").getAsString());
		// Change returns the old body under a new path, while edit with the old path keeps both
		// path and body.
		assertNotEquals(path, changed.get("path").getAsString(), "a change is written to a new file");
		assertEquals("<p>你好</p>", body(c, "edit", path).get("content").getAsString());
		assertEquals(path, body(c, "edit", path).get("path").getAsString());
	}

	@Test
	void onlyRegisteredHtmlFilesUnderTheEditorDirAreReadOrWritten() throws Exception {
		WebApp.Client c = new WebApp.Client();
		File outside = new File(AppB.appRoot + "outside.html");
		Files.writeString(outside.toPath(), "<p>secret</p>");
		// A path that leaves the editor folder reads as empty, and edit with it hands out a
		// different path instead.
		assertEquals("", body(c, "play", "../outside.html").get("content").getAsString());
		assertNotEquals("../outside.html", body(c, "edit", "../outside.html").get("path").getAsString());

		// This path was never handed out to the session, so nothing is written.
		postBack(c, "x/unregistered.html", "<p>x</p>");
		assertFalse(new File(AppB.editorBaseDir + "x/unregistered.html").exists());

		String path = body(c, "edit", "").get("path").getAsString();
		assertTrue(path.matches("\\d+\\.html"), "no user, no id folder: " + path);
		// The script element is stripped from the stored body, leaving only <p>ok</p>.
		assertEquals("<p>ok</p>", postBack(c, path, "<p>ok</p><script>alert(1)</script>").get("content").getAsString());

		path = body(c, "edit", "").get("path").getAsString();
		// With the captcha flag set and a wrong code, the reply reports a captcha error and the
		// path stays unwritten, so a later valid post can still use it.
		assertTrue(c.post("/service?ssServ=ss.loadEditorBody&mode=play", Map.of("ueditorpath", "bodywj", "bodywj", path, "bodyEdit", "<p>x</p>",
				"path", path, "wdConfirmationCaptchaService", "1", "yzm", "wrong")).body().contains("验证码错误"));
		assertFalse(new File(AppB.editorBaseDir + path).exists(), "a form the captcha refuses writes nothing");
		assertEquals("<p>y</p>", postBack(c, path, "<p>y</p>").get("content").getAsString(), "and leaves its path unused");
	}

	@Test
	void psCmsIsMadeSavedAndPlayed() throws Exception {
		WebApp.Client c = new WebApp.Client();
		// Taking nanoTime modulo 10^9 gives each run a different shid in the shared database.
		long shid = System.nanoTime() % 1_000_000_000L;
		// Two calls for the same shid make two drafts; saving into the second removes the first.
		String old = json(c.ajax("/service?ssServ=ss.makePsCms&shid=" + shid).body()).get("id").getAsString();
		JsonObject made = json(c.ajax("/service?ssServ=ss.makePsCms&shid=" + shid).body());
		assertEquals("11", made.get("type").getAsString());
		String id = made.get("id").getAsString();
		String nrid = id.substring(2);
		// concat_ws joins the row's fields so that one string comparison checks them all.
		assertEquals("901020,680,批示,sh," + shid,
				WebApp.sql("select concat_ws(',',NRLBM,NRJSLBM,MC,DXM,DXID) from NR where NRID=" + nrid));

		c.post("/service", Map.of("ssServ", "ss.savePsCont", "id", id, "shid", String.valueOf(shid), "html", "<p>同意</p>"));
		assertEquals(1L, ((Number) WebApp.sql("select count(*) from NR where DXM='sh' and DXID=" + shid)).longValue(), "the other draft is gone");
		assertEquals(null, WebApp.sql("select NRID from NR where NRID=" + old.substring(2)));

		JsonObject play = json(c.ajax("/service?ssServ=ss.wrPsCmsPlay&id=" + id).body());
		assertEquals(0, play.get("ssCode").getAsInt());
		assertTrue(play.get("data").getAsString().contains("cms-html"), "the player tool of NRGJ");
		String file = play.getAsJsonObject("resDesign").get("filePath").getAsString();
		// The saved body is stored as the file data/html of the content, and it is read back from
		// disk under the app root.
		assertTrue(file.endsWith("/T/T/data/html"), file);
		assertEquals("<p>同意</p>", Files.readString(new File(AppB.appRoot + file).toPath()));
	}

	@Test
	void attachmentCmsAndTheEditorTagLeadToTheContentHome() throws Exception {
		WebApp.Client c = new WebApp.Client();
		String nrid = c.ajax("/service?ssServ=ss.makeAttCms&ssNrObjName=yhsb&ssNrObjId=7").body();
		assertEquals("901001,150,附件,yhsb,7", WebApp.sql("select concat_ws(',',NRLBM,NRJSLBM,MC,DXM,DXID) from NR where NRID=" + nrid));

		String page = c.get("/page/editor.jsp").body();
		// editor.jsp embeds its options as JSON in a script element with id bodyOpt; the lazy
		// group stops at the first </script>.
		Matcher m = Pattern.compile("id=\"bodyOpt\">(.*?)</script>").matcher(page);
		assertTrue(m.find(), page);
		String url = json(m.group(1)).get("cms_edit").getAsString();
		// The cms_edit URL carries a token and ends with jlztm=51; adding nrid=T-<NRID> opens the
		// attachment's content home.
		assertTrue(url.startsWith("/service?ssToken=") && url.endsWith("&jlztm=51"), url);
		String home = c.get(url + "&nrid=T-" + nrid).body();
		assertTrue(home.contains("<h1>附件</h1>") && home.contains("类别：附件（901001）"), home);
	}
}
