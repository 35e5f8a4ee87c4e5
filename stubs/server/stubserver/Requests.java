// Stand-in for the app's server: reads the query strings and the multipart/form-data and
// x-www-form-urlencoded bodies that the app's Spring RestTemplate sends.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Requests {

	/** What a request body held: the json part (or form fields as an object) and a multimedia file. */
	static final class Body {
		JsonObject json;
		byte[] multimedia;
		String multimediaName;
	}

	private Requests() {
	}

	/** Percent-decodes each value but keeps '+', which the app leaves unescaped in dates. */
	static Map<String, String> query(String rawQuery) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return result;
		}
		for (String pair : rawQuery.split("&")) {
			int equals = pair.indexOf('=');
			String name = equals < 0 ? pair : pair.substring(0, equals);
			String value = equals < 0 ? "" : pair.substring(equals + 1);
			result.put(decode(name.replace("+", "%2B")), decode(value.replace("+", "%2B")));
		}
		return result;
	}

	static Body body(HttpExchange exchange) throws IOException {
		Body body = new Body();
		String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] bytes = readAll(exchange.getRequestBody());
		if (contentType == null || bytes.length == 0) {
			return body;
		}
		if (contentType.startsWith("multipart/form-data")) {
			readMultipart(body, bytes, boundary(contentType));
		} else if (contentType.startsWith("application/x-www-form-urlencoded")) {
			body.json = new JsonObject();
			for (String pair : new String(bytes, StandardCharsets.UTF_8).split("&")) {
				int equals = pair.indexOf('=');
				// Pairs with no '=' or with an empty name are dropped here, while form decoding
				// under the URL standard keeps a bare name with an empty value.
				if (equals > 0) {
					body.json.addProperty(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
				}
			}
		}
		return body;
	}

	/**
	 * Parts: "json" (an object), "json[buttons]" (an array, kept as json.buttons) and "multimedia" (a file).
	 */
	private static void readMultipart(Body body, byte[] bytes, String boundary) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int start = indexOf(bytes, delimiter, 0);
		while (start >= 0) {
			int headersStart = start + delimiter.length;
			if (headersStart + 2 > bytes.length || (bytes[headersStart] == '-' && bytes[headersStart + 1] == '-')) {
				return;
			}
			headersStart += 2;
			int headersEnd = indexOf(bytes, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
			int next = indexOf(bytes, ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1), headersEnd);
			if (headersEnd < 0 || next < 0) {
				throw new IllegalArgumentException("Malformed multipart body");
			}
			// A part's own Content-Type and charset are not read; the headers and the json text
			// are always taken as UTF-8.
			String headers = new String(bytes, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
			byte[] content = new byte[next - headersEnd - 4];
			System.arraycopy(bytes, headersEnd + 4, content, 0, content.length);
			String name = headerParameter(headers, "name");
			if ("json".equals(name)) {
				body.json = new JsonParser().parse(new String(content, StandardCharsets.UTF_8)).getAsJsonObject();
			} else if ("json[buttons]".equals(name)) {
				body.json = new JsonObject();
				body.json.add("buttons", new JsonParser().parse(new String(content, StandardCharsets.UTF_8)));
			} else if ("multimedia".equals(name)) {
				body.multimedia = content;
				body.multimediaName = headerParameter(headers, "filename");
			}
			start = next + 2;
		}
	}

	private static String boundary(String contentType) {
		String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
		int end = boundary.indexOf(';');
		boundary = end < 0 ? boundary.trim() : boundary.substring(0, end).trim();
		return boundary.startsWith("\"") ? boundary.substring(1, boundary.length() - 1) : boundary;
	}

	/** The value of name="..." in a part's Content-Disposition header. */
	private static String headerParameter(String headers, String name) {
		// Only quoted values are found; an unquoted name=value, which Content-Disposition also
		// allows, gives null here.
		String key = " " + name + "=\"";
		int start = headers.indexOf(key);
		if (start < 0) {
			key = ";" + name + "=\"";
			start = headers.indexOf(key);
		}
		if (start < 0) {
			return null;
		}
		start += key.length();
		return headers.substring(start, headers.indexOf('"', start));
	}

	private static int indexOf(byte[] bytes, byte[] pattern, int from) {
		if (from < 0) {
			return -1;
		}
		outer:
		for (int i = from; i <= bytes.length - pattern.length; i++) {
			for (int j = 0; j < pattern.length; j++) {
				if (bytes[i + j] != pattern[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[8192];
		for (int read = in.read(buffer); read >= 0; read = in.read(buffer)) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	private static String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
