/*
 * Exercises the content services end to end. A test makes an attachment tree and registers it in
 * its client's session, uploads files with FtpServTest.upload and adds them as children. It then
 * lists, plays, edits, renames and deletes those children through /service. Ids take the form
 * T-<NRID>, and each _TSn suffix names the n-th child, nesting for pages, as in _TS1_TS2. The
 * static helpers wrap single service calls and parse their JSON replies, and EditorServTest and
 * others reuse them. Files land under AppB.appRoot/data/cms, which is emptied at most once per
 * JVM.
 */
package ss;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CmsServTest {
	/**
	 * This flag is read and set only inside the synchronized startWithoutOldContent, so the folder
	 * is deleted once even when several test classes start the app.
	 */
	private static boolean oldContentGone;

	@BeforeAll
	static void start() throws Exception {
		startWithoutOldContent();
	}

	/** Each run starts with a new database, so NRIDs come again: content files of an earlier run must not mix in. */
	static synchronized void startWithoutOldContent() throws Exception {
		WebApp.start();
		if (!oldContentGone) {
			FileUtils.deleteDirectory(new File(AppB.appRoot + "data/cms"));
			oldContentGone = true;
		}
	}

	/** A new attachment content tree (ss.makeAttCms), registered in c's session by ss.regCms; its cmsId. */
	static String newTree(WebApp.Client c) throws Exception {
		// ss.makeAttCms replies with a bare NRID for object yhsb 1, and the T- prefix turns it
		// into the id the other services expect. Registering it with ss.regCms matters: the
		// publicity test shows that list, play and delete give an empty body for ids the session
		// has not registered.
		String id = "T-" + c.ajax("/service?ssServ=ss.makeAttCms&ssNrObjName=yhsb&ssNrObjId=1").body();
		assertTrue(c.get("/service?ssServ=ss.regCms&ssDest=cmsHome&nrid=" + id).body().contains("<h1>附件</h1>"));
		return id;
	}

	/** Uploads the files (name, bytes, ...) and adds them as children of id through ss.saveCms with the types. */
	static String addChildren(WebApp.Client c, String id, String types, Object... nameAndBytes) throws Exception {
		// A null type sends the uploads to _ul under the app root, and each reply path is the full
		// file path, which is what ss.saveCms takes.
		JsonArray files = FtpServTest.upload(c, null, nameAndBytes).getAsJsonArray("fileList");
		List<String> names = StreamSupport.stream(files.spliterator(), false).map(f -> f.getAsJsonObject().get("fileName").getAsString()).toList();
		// The type, name, ulBaseName and ulFileName lists line up by position and are joined with
		// ';'. For example, types "9910;310" with a.txt and b.png give names "名a.txt;名b.png".
		Map<String, String> form = new HashMap<>(Map.of("ssServ", "ss.saveCms", "nrid", id, "type", types,
				"name", names.stream().map(n -> "名" + n).collect(Collectors.joining(";")), "ulBaseName", String.join(";", names),
				"ulFileName", StreamSupport.stream(files.spliterator(), false).map(f -> f.getAsJsonObject().get("path").getAsString()).collect(Collectors.joining(";"))));
		return c.post("/service", form).body();
	}

	static JsonArray list(WebApp.Client c, String id) throws Exception {
		return JsonParser.parseString(c.ajax("/service?ssServ=ss.wrCmsList&nrid=" + id).body()).getAsJsonArray();
	}

	static String names(WebApp.Client c, String id) throws Exception {
		// Passing jlztm=1 makes ss.wrCcmsList reply with an object whose data member is returned
		// as raw JSON text, e.g. ["名a.txt","名b.png"], so tests can compare it as a string.
		return JsonParser.parseString(c.ajax("/service?ssServ=ss.wrCcmsList&jlztm=1&nrid=" + id).body()).getAsJsonObject().get("data").toString();
	}

	/** Opens the child's edit page (ss.initCcmsEdit) and saves it with its file unchanged and the new name. */
	static String rename(WebApp.Client c, String nrid, String mc) throws Exception {
		String edit = c.get("/service?ssServ=ss.initCcmsEdit&ssDest=ccmsEdit&nrid=" + nrid).body();
		Map<String, String> form = new HashMap<>(Map.of("ssServ", "ss.saveCcms", "ssDest", "info", "nrid", nrid, "mc", mc));
		// The four file fields are copied from the hidden inputs of the edit page, so the save
		// keeps the child's current files and changes only mc.
		for (String name : List.of("dataFileName", "dataBaseName", "thnFileName", "iconFileName"))
			form.put(name, edit.replaceAll("(?s).*name=\"" + name + "\" value=\"([^\"]*)\".*", "$1"));
		return c.post("/service", form).body();
	}

	static JsonObject play(WebApp.Client c, String id) throws Exception {
		return JsonParser.parseString(c.ajax("/service?ssServ=ss.wrCmsPlay&nrid=" + id).body()).getAsJsonObject();
	}

	/**
	 * Builds a TIFF in memory with the first TIFF writer ImageIO offers. Page i is 40+10i pixels
	 * wide and 30 high, so 3 pages give widths 40, 50 and 60, which lets the TIFF test check page
	 * order by width.
	 */
	static byte[] tiff(int pages) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageWriter w = ImageIO.getImageWritersByFormatName("tiff").next();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			w.setOutput(ios);
			// Writing several images into one TIFF needs a write sequence; endWriteSequence runs
			// inside the try so the sequence ends before the stream closes.
			w.prepareWriteSequence(null);
			for (int i = 0; i < pages; i++) {
				w.writeToSequence(new IIOImage(new BufferedImage(40 + i * 10, 30, BufferedImage.TYPE_INT_RGB), null, null), null);
			}
			w.endWriteSequence();
		}
		return out.toByteArray();
	}

	@Test
	void childrenAreAddedListedPlayedEditedAndDeleted() throws Exception {
		WebApp.Client c = new WebApp.Client();
		String id = newTree(c);
		long nrid = Long.parseLong(id.substring(2));
		byte[] png = "png-bytes".getBytes(UTF_8);
		assertEquals("{\"result\":true}", addChildren(c, id, "9910;310", "a.txt", "甲".getBytes(UTF_8), "b.png", png));
		// The storage folder comes from the NRID padded to 16 digits and cut into 6, 4 and 4 digit
		// folders, with the NRID itself last. For example, NRID 42 gives
		// data/cms/000000/0000/0000/42/.
		String dir = String.format("%016d", nrid);
		dir = AppB.appRoot + "data/cms/" + dir.substring(0, 6) + "/" + dir.substring(6, 10) + "/" + dir.substring(10, 14) + "/" + nrid + "/";
		// The image child has both a data and an ori copy of b.png, and the tree itself has a
		// design file.
		assertTrue(new File(dir + "TS2/T/T/data/b.png").isFile() && new File(dir + "TS2/T/T/ori/b.png").isFile() && new File(dir + "T/T/design").isFile());

		JsonArray l = list(c, id);
		assertEquals(2, l.size());
		// Children come back in the order they were added, and each mswj is that child's own id.
		assertEquals(id + "_TS1", l.get(0).getAsJsonObject().get("mswj").getAsString());
		assertEquals(310, l.get(1).getAsJsonObject().get("nrjslbm").getAsInt());
		assertEquals("[\"名a.txt\",\"名b.png\"]", names(c, id));
		assertEquals("true", c.ajax("/service?ssServ=ss.wrHasCcms&nrid=" + id).body().replaceAll(".*\"result\":(\\w+).*", "$1"));
		// This service takes the bare NRID, without the T- prefix, and returns the tree's own type
		// code: 150, the code an attachment tree gets in EditorServTest.
		assertEquals("150", c.ajax("/service?ssServ=ss.wrNrjslbm&nrid=" + nrid).body());

		JsonObject p = play(c, id + "_TS2");
		assertTrue(p.get("data").getAsString().contains("cms-img"));
		// The play reply names the stored file in resDesign.filePath, and downloading that path
		// must return the exact uploaded bytes.
		String file = p.getAsJsonObject("resDesign").get("filePath").getAsString();
		assertArrayEquals(png, FtpServTest.download(c, null, file, null).body());

		String edit = c.get("/service?ssServ=ss.initCcmsEdit&ssDest=ccmsEdit&nrid=" + id + "_TS1").body();
		assertTrue(edit.contains("value=\"名a.txt\"") && edit.contains("/TS1/T/T/data/a.txt"), edit);
		JsonArray up = FtpServTest.upload(c, null, "c.rtf", "{\\rtf1 c}".getBytes(UTF_8)).getAsJsonArray("fileList");
		// This replaces TS1's file with an .rtf and renames it; after that the child's type
		// follows the new file, and the names list shows 名b.png before 丙.
		assertTrue(c.post("/service", Map.of("ssServ", "ss.saveCcms", "ssDest", "info", "nrid", id + "_TS1", "mc", "丙", "dataBaseName", "c.rtf",
				"dataFileName", up.get(0).getAsJsonObject().get("path").getAsString())).body().contains("修改成功"));
		assertEquals("[\"名b.png\",\"丙\"]", names(c, id));
		assertEquals(810, list(c, id).get(1).getAsJsonObject().get("nrjslbm").getAsInt(), "the type NRJSLB gives .rtf");
		assertTrue(rename(c, id + "_TS2", "丁").contains("修改成功"));
		assertEquals("[\"丁\",\"丙\"]", names(c, id), "a new name with the same file is kept in the list");

		// Delete needs the tree id as id and the child id as nrid. Afterwards the child's whole
		// TS2 folder is gone from disk.
		assertEquals("{\"result\":true}", c.ajax("/service?ssServ=ss.delCcms&id=" + id + "&nrid=" + id + "_TS2").body());
		assertEquals("[\"丙\"]", names(c, id));
		assertFalse(new File(dir + "TS2").exists());
	}

	@Test
	void tiffPagesBecomeImages() throws Exception {
		WebApp.Client c = new WebApp.Client();
		String id = newTree(c);
		// Both uploads are sent as type 380. The server keeps 380 for the three-page file and
		// turns the one-page file into a plain image, 310.
		assertEquals("{\"result\":true}", addChildren(c, id, "380", "three.tif", tiff(3)));
		assertEquals("{\"result\":true}", addChildren(c, id, "380", "one.tiff", tiff(1)));
		JsonArray l = list(c, id);
		assertEquals(380, l.get(0).getAsJsonObject().get("nrjslbm").getAsInt(), "three pages: a multi-image content");
		assertEquals(310, l.get(1).getAsJsonObject().get("nrjslbm").getAsInt(), "one page: an image");

		// Listing the multi-image child returns one 310 child per page; each page plays as a .jpg
		// that is read back to check its size.
		JsonArray pages = list(c, id + "_TS1");
		assertEquals(3, pages.size());
		for (int i = 0; i < 3; i++) {
			assertEquals(310, pages.get(i).getAsJsonObject().get("nrjslbm").getAsInt());
			String file = play(c, pages.get(i).getAsJsonObject().get("mswj").getAsString()).getAsJsonObject("resDesign").get("filePath").getAsString();
			assertTrue(file.endsWith(".jpg"), file);
			BufferedImage img = ImageIO.read(new File(AppB.appRoot + file));
			assertNotNull(img, file);
			assertEquals(30, img.getHeight());
			assertEquals(40 + i * 10, img.getWidth(), "the pages in their order");
		}
		assertTrue(play(c, id + "_TS1").getAsJsonObject("resDesign").get("filePath").getAsString().endsWith("/TS1/T/T/data/three.tif"), "the TIFF itself stays with the multi-image content");
		// id_TS1_TS2 is the second page inside the first child.
		assertTrue(rename(c, id + "_TS1_TS2", "第二页").contains("修改成功"), "a page under the multi-image content is saved");
		assertTrue(names(c, id + "_TS1").contains("第二页"));
	}

	@Test
	void thumbnailsAndMissingToolsShowInListAndPlay() throws Exception {
		WebApp.Client c = new WebApp.Client();
		String id = newTree(c);
		JsonArray files = FtpServTest.upload(c, null, "r.rtf", "{\\rtf1}".getBytes(UTF_8), "t.png", "thn".getBytes(UTF_8)).getAsJsonArray("fileList");
		// The second upload goes in as ulThnFileName and becomes the child's thumbnail, named by
		// sltwj and downloadable with its bytes intact.
		c.post("/service", Map.of("ssServ", "ss.saveCms", "nrid", id, "name", "文", "ulBaseName", "r.rtf", "type", "810",
				"ulFileName", files.get(0).getAsJsonObject().get("path").getAsString(), "ulThnFileName", files.get(1).getAsJsonObject().get("path").getAsString()));
		JsonObject child = list(c, id).get(0).getAsJsonObject();
		assertTrue(child.get("sltwj").getAsString().endsWith("/TS1/T/T/thumbnail"), child.toString());
		assertEquals("thn", new String(FtpServTest.download(c, null, child.get("sltwj").getAsString(), null).body(), UTF_8));

		JsonObject p = play(c, id + "_TS1");
		// When no player exists, the reply carries ssCode 1 and a message that names the type.
		assertEquals(1, p.get("ssCode").getAsInt(), "NRGJ has no player for RTF (810)");
		assertTrue(p.get("msg").getAsString().contains("810"));
	}

	@Test
	void onlyRegisteredContentOfTheRightPublicityIsServed() throws Exception {
		WebApp.Client owner = new WebApp.Client();
		String id = newTree(owner);
		String nrid = id.substring(2);
		addChildren(owner, id, "9910", "a.txt", "a".getBytes(UTF_8));

		WebApp.Client other = new WebApp.Client();
		newTree(other);
		// The other client's own registered tree gives it no access to this one: play, delete and
		// the check all return empty bodies.
		assertEquals("", other.ajax("/service?ssServ=ss.wrCmsPlay&nrid=" + id + "_TS1").body(), "not registered in this session");
		assertEquals("", other.ajax("/service?ssServ=ss.delCcms&id=" + id + "&nrid=" + id + "_TS1").body());
		assertEquals("", other.get("/service?ssServ=ss.chkCmsNrid&ssDest=cmsPlay&nrid=" + id).body());
		assertTrue(owner.get("/service?ssServ=ss.chkCmsNrid&ssDest=cmsPlay&nrid=" + id).body().contains("内容：" + id));
		assertEquals(1, list(owner, id).size());

		// The publicity code XXGKFSM is changed directly in the NR row, and each value is tried
		// with the owner client. With 11 the list works once the owner logs in; with 1 and YYRYID
		// pointing at another user it stays empty even logged in; with 0 it stays empty too.
		WebApp.sql("update NR set XXGKFSM=11 where NRID=" + nrid);
		assertEquals("", owner.ajax("/service?ssServ=ss.wrCmsList&nrid=" + id).body(), "11: only for a logged-in user");
		owner.login("admin", "Admin123");
		assertEquals(1, list(owner, id).size());
		WebApp.sql("update NR set XXGKFSM=1, YYRYID=999999 where NRID=" + nrid);
		assertEquals("", owner.ajax("/service?ssServ=ss.wrCmsList&nrid=" + id).body(), "1: only for its own user");
		assertEquals("", other.get("/service?ssServ=ss.regCms&ssDest=cmsHome&nrid=" + id).body(), "nor registered for another");
		assertEquals("", other.get("/service?ssServ=ss.chkCmsNrid&ssDest=cmsPlay&nrid=" + id).body());
		WebApp.sql("update NR set XXGKFSM=0, YYRYID=null where NRID=" + nrid);
		assertEquals("", owner.ajax("/service?ssServ=ss.wrCmsList&nrid=" + id).body(), "0: for no one");
	}
}
