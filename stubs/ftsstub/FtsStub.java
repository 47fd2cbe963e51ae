/*
 * Stand-in for the Elasticsearch 8 node that ss.fts (FtsPool, Fts: elasticsearch-java 8.14) talks to; no
 * Elasticsearch server is served by the registries here. A small com.sun.net.httpserver server on
 * 127.0.0.1 at the port of base.SsC.FTS_node (9200). With a key folder (made by stubs/ftsstub/mkkeys.sh)
 * it speaks HTTPS and asks for a client key signed by the folder's root, as FtsPool's connection sends;
 * without one, plain HTTP. It does not check the user and password.
 *
 * Start: FtsStub.start(port, keyDir, password) from a test in the same JVM, or by itself with
 *   java -cp target/classes:<gson jar> ftsstub.FtsStub [port [keyDir [password]]]   (9200 target/fts changeit)
 *
 * It keeps the indexes in memory and answers the calls the client makes, with the header and fields the
 * client checks: GET / (info), GET /_mapping, POST [/{index}]/_search, PUT|GET|HEAD|DELETE /{index}/_doc/{id},
 * POST /{index}/_update/{id}, PUT|HEAD|DELETE /{index}. Mapping as Elasticsearch's dynamic one (string ->
 * text, or date when it reads as an ISO date; whole number -> long; other number -> float; boolean), or the
 * properties given at index creation (its analysis settings are taken and not used). Every text field is
 * analysed like the standard analyser: lower-cased words of letters and digits, each Han character a word
 * of its own. Queries: bool (must, filter, should, must_not, minimum_should_match), match (operator and/or),
 * term, terms, range (gt/gte/lt/lte on numbers and dates, as epoch millis), exists, match_all; from/size;
 * highlight (pre_tags, post_tags, fragment_size, fields) of the words of the query found in a field.
 * Hits are ordered by the number of query words they match.
 */
package ftsstub;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class FtsStub {
	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	/** One index: field name -> mapping, id -> document, id -> version. */
	static class Idx {
		final Map<String, JsonObject> props = new LinkedHashMap<>();
		final Map<String, JsonObject> docs = new LinkedHashMap<>();
		final Map<String, Long> versions = new LinkedHashMap<>();
	}

	/** An answer: HTTP status and body (null: none, as for HEAD). */
	record Resp(int status, JsonElement body) {
	}

	static class Err extends RuntimeException {
		final int status;
		final String type;

		Err(int status, String type, String reason) {
			super(reason);
			this.status = status;
			this.type = type;
		}
	}

	private final Map<String, Idx> idxMap = new LinkedHashMap<>();
	private final String clusterUuid = UUID.randomUUID().toString();
	private long seqNo = 0;
	private HttpServer server;

	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 9200, args.length > 1 ? args[1] : "target/fts",
				args.length > 2 ? args[2] : "changeit");
	}

	/** Starts a stand-in with no indexes; keyDir null: plain HTTP. */
	public static FtsStub start(int port, String keyDir, String pwd) throws Exception {
		FtsStub s = new FtsStub();
		InetSocketAddress addr = new InetSocketAddress("127.0.0.1", port);
		if (keyDir == null) {
			s.server = HttpServer.create(addr, 0);
		} else {
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(load(keyDir + "/server.p12", pwd), pwd.toCharArray());
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(load(keyDir + "/trust.p12", pwd));
			SSLContext ctx = SSLContext.getInstance("TLS");
			ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			HttpsServer https = HttpsServer.create(addr, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
				@Override
				public void configure(HttpsParameters p) {
					SSLParameters sp = ctx.getDefaultSSLParameters();
					sp.setNeedClientAuth(true);
					p.setSSLParameters(sp);
				}
			});
			s.server = https;
		}
		s.server.setExecutor(Executors.newFixedThreadPool(4));
		s.server.createContext("/", s::handle);
		s.server.start();
		System.out.println("FtsStub: " + (keyDir == null ? "http" : "https") + "://127.0.0.1:" + port);
		return s;
	}

	private static KeyStore load(String file, String pwd) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(file)) {
			ks.load(in, pwd.toCharArray());
		}
		return ks;
	}

	public void stop() {
		server.stop(0);
		((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
	}

	private void handle(HttpExchange ex) throws IOException {
		Resp r;
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			List<String> p = new ArrayList<>(Arrays.asList(ex.getRequestURI().getPath().split("/")));
			p.removeIf(String::isEmpty);
			synchronized (this) {
				r = route(ex.getRequestMethod(), p, body.isBlank() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject());
			}
		} catch (Err e) {
			r = err(e.status, e.type, e.getMessage());
		} catch (RuntimeException e) {
			r = err(400, "parse_exception", String.valueOf(e));
		}
		ex.getResponseHeaders().add("X-Elastic-Product", "Elasticsearch");
		ex.getResponseHeaders().add("Content-Type", "application/vnd.elasticsearch+json;compatible-with=8");
		if (r.body == null || "HEAD".equals(ex.getRequestMethod())) {
			ex.sendResponseHeaders(r.status, -1);
		} else {
			byte[] b = GSON.toJson(r.body).getBytes(StandardCharsets.UTF_8);
			ex.sendResponseHeaders(r.status, b.length);
			try (OutputStream o = ex.getResponseBody()) {
				o.write(b);
			}
		}
		ex.close();
	}

	private Resp route(String m, List<String> p, JsonObject body) {
		int n = p.size();
		if (n == 0) {
			return new Resp(200, info());
		}
		String first = p.get(0);
		if (n == 1 && first.equals("_mapping")) {
			JsonObject o = new JsonObject();
			for (String name : idxMap.keySet()) {
				JsonObject props = new JsonObject();
				idxMap.get(name).props.forEach(props::add);
				o.add(name, obj("mappings", obj("properties", props)));
			}
			return new Resp(200, o);
		}
		if (n == 1 && first.equals("_search") || n == 2 && p.get(1).equals("_search")) {
			return new Resp(200, search(names(n == 1 ? "_all" : first), body));
		}
		if (n == 1) {
			Idx ix = idxMap.get(first);
			switch (m) {
			case "HEAD":
				return new Resp(ix == null ? 404 : 200, null);
			case "PUT":
				if (ix != null) {
					throw new Err(400, "resource_already_exists_exception", "index [" + first + "] already exists");
				}
				ix = new Idx();
				idxMap.put(first, ix);
				JsonObject mappings = body.getAsJsonObject("mappings");
				if (mappings != null && mappings.has("properties")) {
					for (Map.Entry<String, JsonElement> e : mappings.getAsJsonObject("properties").entrySet()) {
						ix.props.put(e.getKey(), e.getValue().getAsJsonObject());
					}
				}
				JsonObject o = obj("acknowledged", new JsonPrimitive(true));
				o.addProperty("shards_acknowledged", true);
				o.addProperty("index", first);
				return new Resp(200, o);
			case "DELETE":
				idx(first);
				idxMap.remove(first);
				return new Resp(200, obj("acknowledged", new JsonPrimitive(true)));
			}
		}
		if (n == 3 && p.get(1).equals("_doc")) {
			String id = p.get(2);
			Idx ix = idxMap.get(first);
			JsonObject doc = ix == null ? null : ix.docs.get(id);
			switch (m) {
			case "PUT":
			case "POST":
				if (ix == null) {
					ix = new Idx();
					idxMap.put(first, ix);
				}
				return write(first, ix, id, body, doc == null ? "created" : "updated");
			case "GET":
			case "HEAD":
				JsonObject o = head(first, id);
				// A missing document in a missing index gives found false with status 404 here,
				// whereas Elasticsearch answers 404 with an index_not_found_exception error.
				o.addProperty("found", doc != null);
				if (doc == null) {
					return new Resp(404, o);
				}
				o.addProperty("_version", ix.versions.get(id));
				o.add("_source", doc);
				return new Resp(200, o);
			case "DELETE":
				if (doc == null) {
					JsonObject w = writeResp(first, id, 1, "not_found");
					return new Resp(404, w);
				}
				ix.docs.remove(id);
				return new Resp(200, writeResp(first, id, ix.versions.merge(id, 1L, Long::sum), "deleted"));
			}
		}
		if (n == 3 && p.get(1).equals("_update") && m.equals("POST")) {
			String id = p.get(2);
			JsonObject doc = idx(first).docs.get(id);
			if (doc == null) {
				throw new Err(404, "document_missing_exception", "[" + id + "]: document missing");
			}
			JsonObject merged = doc.deepCopy();
			// Only the top-level keys of "doc" replace those of the stored source, so a nested
			// object is swapped whole; Elasticsearch merges a partial document into objects
			// recursively.
			body.getAsJsonObject("doc").entrySet().forEach(e -> merged.add(e.getKey(), e.getValue()));
			if (merged.equals(doc)) {
				return new Resp(200, writeResp(first, id, idxMap.get(first).versions.get(id), "noop"));
			}
			return write(first, idxMap.get(first), id, merged, "updated");
		}
		throw new Err(400, "illegal_argument_exception", "no handler for [" + m + "] /" + String.join("/", p));
	}

	private Resp write(String name, Idx ix, String id, JsonObject doc, String result) {
		ix.docs.put(id, doc);
		for (Map.Entry<String, JsonElement> e : doc.entrySet()) {
			JsonElement v = e.getValue();
			if (v.isJsonArray() && !v.getAsJsonArray().isEmpty()) {
				v = v.getAsJsonArray().get(0);
			}
			if (!ix.props.containsKey(e.getKey()) && !v.isJsonNull() && !v.isJsonArray()) {
				ix.props.put(e.getKey(), dynType(v));
			}
		}
		long ver = ix.versions.merge(id, 1L, Long::sum);
		return new Resp("created".equals(result) ? 201 : 200, writeResp(name, id, ver, result));
	}

	/** Elasticsearch's dynamic mapping of a new field. */
	private static JsonObject dynType(JsonElement v) {
		if (v.isJsonObject()) {
			return obj("type", new JsonPrimitive("object"));
		}
		JsonPrimitive p = v.getAsJsonPrimitive();
		if (p.isBoolean()) {
			return obj("type", new JsonPrimitive("boolean"));
		}
		if (p.isNumber()) {
			return obj("type", new JsonPrimitive(p.getAsString().matches("-?\\d+") ? "long" : "float"));
		}
		// Date detection here takes only a 10-character date or a date-time with a zone offset;
		// Elasticsearch's default dynamic date formats also accept a date-time without an offset,
		// which is mapped as text here.
		if (millis(p) != null) {
			return obj("type", new JsonPrimitive("date"));
		}
		JsonObject t = obj("type", new JsonPrimitive("text"));
		JsonObject kw = obj("type", new JsonPrimitive("keyword"));
		kw.addProperty("ignore_above", 256);
		t.add("fields", obj("keyword", kw));
		return t;
	}

	private JsonObject search(List<String> names, JsonObject body) {
		JsonObject q = body.has("query") ? body.getAsJsonObject("query") : obj("match_all", new JsonObject());
		List<JsonObject> hits = new ArrayList<>();
		for (String name : names) {
			Idx ix = idxMap.get(name);
			for (Map.Entry<String, JsonObject> d : ix.docs.entrySet()) {
				Float score = score(q, ix, d.getValue());
				if (score != null) {
					JsonObject h = head(name, d.getKey());
					h.addProperty("_score", score);
					h.add("_source", d.getValue());
					JsonObject hl = body.has("highlight") ? highlight(body.getAsJsonObject("highlight"), q, ix, d.getValue()) : null;
					if (hl != null && !hl.isEmpty()) {
						h.add("highlight", hl);
					}
					hits.add(h);
				}
			}
		}
		// List.sort is stable, so hits with equal scores keep index order, then the order in which
		// their ids were first written.
		hits.sort((a, b) -> Float.compare(b.get("_score").getAsFloat(), a.get("_score").getAsFloat()));
		int from = body.has("from") ? body.get("from").getAsInt() : 0;
		// No result window is checked here; Elasticsearch by default rejects a search whose from
		// plus size exceeds 10000.
		int size = body.has("size") ? body.get("size").getAsInt() : 10;
		JsonArray page = new JsonArray();
		hits.stream().skip(from).limit(size).forEach(page::add);

		// The relation is always "eq" with the exact count; Elasticsearch by default stops
		// counting at 10000 and then reports "gte".
		JsonObject total = obj("value", new JsonPrimitive(hits.size()));
		total.addProperty("relation", "eq");
		JsonObject hm = obj("total", total);
		hm.add("max_score", hits.isEmpty() ? JsonNull.INSTANCE : hits.get(0).get("_score"));
		hm.add("hits", page);
		JsonObject o = obj("took", new JsonPrimitive(1));
		o.addProperty("timed_out", false);
		o.add("_shards", shards());
		o.add("hits", hm);
		return o;
	}

	/** The query's score on a document, null when it doesn't match. */
	private Float score(JsonObject q, Idx ix, JsonObject doc) {
		Map.Entry<String, JsonElement> kind = q.entrySet().iterator().next();
		JsonObject a = kind.getValue().getAsJsonObject();
		switch (kind.getKey()) {
		case "match_all":
			return 1f;
		case "bool":
			float s = 0;
			for (String occur : List.of("must", "filter")) {
				for (JsonObject c : clauses(a, occur)) {
					Float cs = score(c, ix, doc);
					if (cs == null) {
						return null;
					}
					s += occur.equals("must") ? cs : 0;
				}
			}
			for (JsonObject c : clauses(a, "must_not")) {
				if (score(c, ix, doc) != null) {
					return null;
				}
			}
			List<JsonObject> should = clauses(a, "should");
			// minimum_should_match is read only as a whole number; a percentage string such as
			// "75%", which Elasticsearch accepts, fails getAsInt and becomes a 400 answer in
			// handle.
			int min = a.has("minimum_should_match") ? a.get("minimum_should_match").getAsInt()
					: (should.isEmpty() || !clauses(a, "must").isEmpty() || !clauses(a, "filter").isEmpty()) ? 0 : 1;
			int matched = 0;
			for (JsonObject c : should) {
				Float cs = score(c, ix, doc);
				if (cs != null) {
					matched++;
					s += cs;
				}
			}
			return matched < min ? null : Math.max(s, 1f);
		case "exists":
			JsonElement v = doc.get(a.get("field").getAsString());
			// An array holding only nulls counts as present here, whereas Elasticsearch's exists
			// query matches neither [] nor [null].
			return v == null || v.isJsonNull() || v.isJsonArray() && v.getAsJsonArray().isEmpty() ? null : 1f;
		}
		// leaf queries on one field: {"match": {"f": {"query": .., "operator": ..}}} etc.
		Map.Entry<String, JsonElement> fe = a.entrySet().iterator().next();
		String field = fe.getKey();
		String type = type(ix, field);
		List<JsonElement> vals = values(doc.get(field));
		if (type == null || vals.isEmpty()) {
			return null;
		}
		JsonElement arg = fe.getValue();
		switch (kind.getKey()) {
		case "match": {
			JsonElement query = arg.isJsonObject() ? arg.getAsJsonObject().get("query") : arg;
			if (!type.equals("text")) {
				return vals.stream().anyMatch(x -> same(type, x, query)) ? 1f : null;
			}
			boolean and = arg.isJsonObject() && arg.getAsJsonObject().has("operator")
					&& arg.getAsJsonObject().get("operator").getAsString().equalsIgnoreCase("and");
			Set<String> words = new HashSet<>();
			vals.forEach(x -> words.addAll(words(x.getAsString())));
			List<String> qw = words(query.getAsString());
			long found = qw.stream().filter(words::contains).count();
			return qw.isEmpty() || found == 0 || and && found < qw.size() ? null : (float) found;
		}
		case "term":
		case "terms": {
			List<JsonElement> want = arg.isJsonArray() ? arg.getAsJsonArray().asList()
					: List.of(arg.isJsonObject() ? arg.getAsJsonObject().get("value") : arg);
			for (JsonElement w : want) {
				for (JsonElement x : vals) {
					if (type.equals("text") ? words(x.getAsString()).contains(w.getAsString()) : same(type, x, w)) {
						return 1f;
					}
				}
			}
			return null;
		}
		case "range": {
			JsonObject r = arg.getAsJsonObject();
			for (JsonElement x : vals) {
				BigDecimal d = num(x);
				// Bounds go through num, so only numbers and parseable dates compare; a string
				// bound or date math such as "now-1d", both accepted by Elasticsearch, makes num
				// return null, and for a numeric document value compareTo then throws, which
				// handle turns into 400.
				if (d != null && (!r.has("gt") || d.compareTo(num(r.get("gt"))) > 0) && (!r.has("gte") || d.compareTo(num(r.get("gte"))) >= 0)
						&& (!r.has("lt") || d.compareTo(num(r.get("lt"))) < 0) && (!r.has("lte") || d.compareTo(num(r.get("lte"))) <= 0)) {
					return 1f;
				}
			}
			return null;
		}
		}
		throw new Err(400, "parsing_exception", "unknown query [" + kind.getKey() + "]");
	}

	/** The highlighted fragments of the requested fields that hold words of the query. */
	private JsonObject highlight(JsonObject h, JsonObject q, Idx ix, JsonObject doc) {
		String pre = h.has("pre_tags") ? h.getAsJsonArray("pre_tags").get(0).getAsString() : "<em>";
		String post = h.has("post_tags") ? h.getAsJsonArray("post_tags").get(0).getAsString() : "</em>";
		JsonObject o = new JsonObject();
		for (Map.Entry<String, JsonElement> f : h.getAsJsonObject("fields").entrySet()) {
			JsonObject fo = f.getValue().getAsJsonObject();
			int size = fo.has("fragment_size") ? fo.get("fragment_size").getAsInt() : h.has("fragment_size") ? h.get("fragment_size").getAsInt() : 100;
			Set<String> want = new HashSet<>();
			queryWords(q, f.getKey(), want);
			JsonArray frags = new JsonArray();
			for (JsonElement v : values(doc.get(f.getKey()))) {
				String text = v.getAsString();
				List<int[]> hit = new ArrayList<>();
				if ("text".equals(type(ix, f.getKey()))) {
					spans(text, (s, e) -> {
						if (want.contains(text.substring(s, e).toLowerCase())) {
							hit.add(new int[] { s, e });
						}
					});
				} else if (want.contains(text)) {
					hit.add(new int[] { 0, text.length() });
				}
				if (hit.isEmpty()) {
					continue;
				}
				// Each value yields at most one fragment: a window of size characters starting at
				// the first hit, pulled back near the end (length 300, size 100, first hit at 250
				// gives 200 to 300); hits crossing the window edge stay untagged.
				// number_of_fragments is not read, unlike Elasticsearch, which returns up to five
				// fragments per field by default.
				int from = Math.max(0, Math.min(hit.get(0)[0], text.length() - size)), to = Math.min(text.length(), from + size);
				StringBuilder sb = new StringBuilder();
				int at = from;
				for (int[] s : hit) {
					if (s[0] >= from && s[1] <= to) {
						sb.append(text, at, s[0]).append(pre).append(text, s[0], s[1]).append(post);
						at = s[1];
					}
				}
				frags.add(sb.append(text, at, to).toString());
			}
			if (!frags.isEmpty()) {
				o.add(f.getKey(), frags);
			}
		}
		return o;
	}

	/** The words the query looks for in a field (must_not left out). */
	private static void queryWords(JsonObject q, String field, Set<String> out) {
		Map.Entry<String, JsonElement> kind = q.entrySet().iterator().next();
		JsonObject a = kind.getValue().getAsJsonObject();
		if (kind.getKey().equals("bool")) {
			for (String occur : List.of("must", "filter", "should")) {
				clauses(a, occur).forEach(c -> queryWords(c, field, out));
			}
		} else if (a.has(field)) {
			JsonElement arg = a.get(field);
			if (kind.getKey().equals("match")) {
				String query = (arg.isJsonObject() ? arg.getAsJsonObject().get("query") : arg).getAsString();
				out.add(query);
				out.addAll(words(query));
			} else if (kind.getKey().equals("term") || kind.getKey().equals("terms")) {
				(arg.isJsonArray() ? arg.getAsJsonArray().asList() : List.of(arg.isJsonObject() ? arg.getAsJsonObject().get("value") : arg))
						.forEach(w -> out.add(w.getAsString()));
			}
		}
	}

	private static List<JsonObject> clauses(JsonObject bool, String occur) {
		JsonElement c = bool.get(occur);
		List<JsonObject> l = new ArrayList<>();
		if (c != null) {
			(c.isJsonArray() ? c.getAsJsonArray().asList() : List.of(c)).forEach(x -> l.add(x.getAsJsonObject()));
		}
		return l;
	}

	/** The standard analyser's words: lower-cased runs of letters and digits, each Han character alone. */
	static List<String> words(String s) {
		List<String> l = new ArrayList<>();
		// Unlike Elasticsearch's standard tokenizer, which follows Unicode word breaks and keeps
		// "3.14" or "don't" as one token, every character that is not a letter or digit splits
		// here, so "3.14" gives "3" and "14".
		spans(s, (a, b) -> l.add(s.substring(a, b).toLowerCase()));
		return l;
	}

	interface Span {
		void at(int start, int end);
	}

	private static void spans(String s, Span out) {
		int start = -1;
		for (int i = 0; i <= s.length(); i++) {
			char c = i < s.length() ? s.charAt(i) : ' ';
			boolean han = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
			if (start >= 0 && (han || !Character.isLetterOrDigit(c))) {
				out.at(start, i);
				start = -1;
			}
			if (han) {
				out.at(i, i + 1);
			} else if (start < 0 && Character.isLetterOrDigit(c)) {
				start = i;
			}
		}
	}

	private static boolean same(String type, JsonElement docVal, JsonElement qVal) {
		BigDecimal a = num(docVal), b = num(qVal);
		if (!type.equals("keyword") && a != null && b != null) {
			return a.compareTo(b) == 0;
		}
		return docVal.getAsString().equals(qVal.getAsString());
	}

	/** A number, or a date as epoch millis; null otherwise. */
	private static BigDecimal num(JsonElement v) {
		if (v == null || !v.isJsonPrimitive() || v.getAsJsonPrimitive().isBoolean()) {
			return null;
		}
		if (v.getAsJsonPrimitive().isNumber()) {
			return v.getAsBigDecimal();
		}
		Long ms = millis(v.getAsJsonPrimitive());
		if (ms != null) {
			return BigDecimal.valueOf(ms);
		}
		try {
			return new BigDecimal(v.getAsString());
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/** An ISO date ("2024-05-01", "2024-05-01T10:00:00Z") as epoch millis (UTC), else null. */
	private static Long millis(JsonPrimitive p) {
		if (!p.isString()) {
			return null;
		}
		String s = p.getAsString();
		try {
			return s.length() == 10 ? LocalDate.parse(s).atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
					: OffsetDateTime.parse(s).toInstant().toEpochMilli();
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static List<JsonElement> values(JsonElement v) {
		List<JsonElement> l = new ArrayList<>();
		if (v != null && v.isJsonArray()) {
			v.getAsJsonArray().forEach(x -> {
				if (!x.isJsonNull()) {
					l.add(x);
				}
			});
		} else if (v != null && !v.isJsonNull()) {
			l.add(v);
		}
		return l;
	}

	private static String type(Idx ix, String field) {
		JsonObject p = ix.props.get(field);
		return p == null ? null : p.has("type") ? p.get("type").getAsString() : "object";
	}

	/** Index names of a path part: a comma list, or _all / * / blank for every index. */
	private List<String> names(String part) {
		if (part.equals("_all") || part.equals("*")) {
			return new ArrayList<>(idxMap.keySet());
		}
		// Wildcard patterns such as "fk*" are not expanded; each comma part must name an existing
		// index or idx throws 404, where Elasticsearch would expand the pattern.
		List<String> l = Arrays.asList(part.split(","));
		l.forEach(this::idx);
		return l;
	}

	private Idx idx(String name) {
		Idx ix = idxMap.get(name);
		if (ix == null) {
			throw new Err(404, "index_not_found_exception", "no such index [" + name + "]");
		}
		return ix;
	}

	private JsonObject info() {
		JsonObject v = obj("number", new JsonPrimitive("8.14.3"));
		v.addProperty("build_flavor", "default");
		v.addProperty("build_type", "tar");
		v.addProperty("build_hash", "ftsstub");
		v.addProperty("build_date", "2024-07-07T22:04:49.882652950Z");
		v.addProperty("build_snapshot", false);
		v.addProperty("lucene_version", "9.10.0");
		v.addProperty("minimum_wire_compatibility_version", "7.17.0");
		v.addProperty("minimum_index_compatibility_version", "7.0.0");
		JsonObject o = obj("name", new JsonPrimitive("ftsstub"));
		o.addProperty("cluster_name", "ss-fts");
		o.addProperty("cluster_uuid", clusterUuid);
		o.add("version", v);
		o.addProperty("tagline", "You Know, for Search");
		return o;
	}

	private static JsonObject head(String index, String id) {
		JsonObject o = obj("_index", new JsonPrimitive(index));
		o.addProperty("_id", id);
		return o;
	}

	private JsonObject writeResp(String index, String id, long version, String result) {
		JsonObject o = head(index, id);
		o.addProperty("_version", version);
		o.addProperty("result", result);
		o.add("_shards", shards());
		// seqNo is one counter shared by all indexes and never reset, while Elasticsearch keeps
		// sequence numbers per shard.
		o.addProperty("_seq_no", seqNo++);
		o.addProperty("_primary_term", 1);
		return o;
	}

	private static JsonObject shards() {
		JsonObject o = obj("total", new JsonPrimitive(1));
		o.addProperty("successful", 1);
		o.addProperty("skipped", 0);
		o.addProperty("failed", 0);
		return o;
	}

	private static Resp err(int status, String type, String reason) {
		JsonObject c = obj("type", new JsonPrimitive(type));
		c.addProperty("reason", reason);
		JsonArray root = new JsonArray();
		root.add(c.deepCopy());
		c.add("root_cause", root);
		JsonObject o = obj("error", c);
		o.addProperty("status", status);
		return new Resp(status, o);
	}

	private static JsonObject obj(String key, JsonElement v) {
		JsonObject o = new JsonObject();
		o.add(key, v);
		return o;
	}
}
