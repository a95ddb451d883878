// Shared by the server stand-ins in stubs/ (the Bravomex and the community server): reads an
// exchange's query and answers it with a JSON object.
package stubserver;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public final class HttpJson {

	private static final ObjectMapper mapper = new ObjectMapper();

	private HttpJson() {
	}

	/** The decoded query parameters; a pair without a name is left out. */
	public static Map<String, String> query(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int split = pair.indexOf('=');
				if (split > 0) {
					query.put(URLDecoder.decode(pair.substring(0, split), "UTF-8"),
							URLDecoder.decode(pair.substring(split + 1), "UTF-8"));
				}
			}
		}
		return query;
	}

	public static void reply(HttpExchange exchange, Map<String, Object> response) throws IOException {
		byte[] body = mapper.writeValueAsBytes(response);
		exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}
}
