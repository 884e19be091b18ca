// Stand-in for the Freeling shallow-parsing web service (the Soaplab2 service
// syntactic_tagging.freeling_parsed), which cannot be reached here. Its analysis is computed plainly
// from the text, in the service's output format; it is not Freeling's.
// Run: java stubs/FreelingService.java [port]   (8070 by default)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Document;

public class FreelingService {

	static final List<String> LANGUAGES = List.of("es", "ca", "en", "ast", "cy", "gl", "it", "ru", "pt");
	static final Map<String, String> outputs = new ConcurrentHashMap<>();
	static final AtomicInteger ids = new AtomicInteger();

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8070;
		HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
		server.createContext("/soaplab2-axis/typed/services/syntactic_tagging.freeling_parsed", ex -> {
			String body;
			try {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(ex.getRequestBody());
				String text = doc.getElementsByTagName("input_direct_data").item(0).getTextContent();
				String language = doc.getElementsByTagName("language").item(0).getTextContent();
				if (!LANGUAGES.contains(language.toLowerCase())) {
					throw new IllegalArgumentException("unsupported language");
				}
				String id = String.valueOf(ids.incrementAndGet());
				outputs.put(id, analyse(text));
				body = "<fre:runAndWaitForResponse xmlns:fre=\"http://soaplab.org/freeling_parsed\"><output_url>http://localhost:"
						+ port + "/output/" + id + "</output_url></fre:runAndWaitForResponse>";
			} catch (Exception e) {
				reply(ex, 500, envelope("<soapenv:Fault><faultcode>soapenv:Client</faultcode><faultstring>" + e
						+ "</faultstring></soapenv:Fault>"));
				return;
			}
			reply(ex, 200, envelope(body));
		});
		server.createContext("/output/", ex -> {
			String output = outputs.get(ex.getRequestURI().getPath().substring("/output/".length()));
			reply(ex, output == null ? 404 : 200, output == null ? "no such output" : output);
		});
		server.start();
		System.out.println("Freeling service stand-in on port " + port);
	}

	static String envelope(String body) {
		return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\"><soapenv:Body>" + body
				+ "</soapenv:Body></soapenv:Envelope>";
	}

	static void reply(HttpExchange ex, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	// Each sentence is "S_[", its chunk and token lines, "]" and an empty line. A run of words forms
	// one "+sn_[" chunk; punctuation stands directly in S. Offsets do not count line breaks.
	static String analyse(String text) {
		StringBuilder out = new StringBuilder(), sentence = new StringBuilder();
		boolean inChunk = false;
		for (int i = 0, pos = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : '\n';
			boolean word = Character.isLetterOrDigit(c);
			if (c != '\n' && Character.isWhitespace(c)) {
				pos++;
				continue;
			}
			if (inChunk != word) {
				sentence.append(word ? "  +sn_[\n" : "  ]\n");
				inChunk = word;
			}
			if (c != '\n') {
				int j = i + 1;
				while (word && j < text.length() && Character.isLetterOrDigit(text.charAt(j))) {
					j++;
				}
				String form = text.substring(i, j);
				String tag = !word ? "F" : form.chars().allMatch(Character::isDigit) ? "Z"
						: Character.isUpperCase(c) ? "NP" : "NC";
				sentence.append(word ? "    +(" : "  +(").append(form).append('\t').append(form.toLowerCase())
						.append('\t').append(tag).append('\t').append(pos).append('\t').append(pos + j - i).append(" -)\n");
				pos += j - i;
				i = j - 1;
			}
			if (c == '\n' || c == '.' || c == '!' || c == '?') {
				if (sentence.length() > 0) {
					out.append("S_[\n").append(sentence).append("]\n\n");
				}
				sentence.setLength(0);
			}
		}
		return out.toString();
	}
}
