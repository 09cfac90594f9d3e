/*
 * Module stand-in: a small program that answers the ixvinix server the way a module does, for
 * tests and trials; it is not a module, it runs no statement against any database. Start it as
 * the command of a module type, e.g. module_type_command "java stubs/ModuleStandIn.java
 * ${module_command}" (the path as seen from the server's working directory).
 *
 * It reads one request (JSON) from standard input and writes one response (JSON) to standard
 * output. The request's action node carries the attributes "statement" (SQL text; ${name} is a
 * variable of the request), "connectionId" (the database the statement runs on) and "schema"
 * (the owner of unqualified table names).
 * - A validation request (command "validate", or variable batch_instance_id = -1 as the server's
 *   validation sets it) is answered with validationObjects: the tables the statement reads (FROM,
 *   JOIN, USING) and writes (INSERT INTO, UPDATE, DELETE FROM, MERGE INTO, TRUNCATE TABLE).
 * - Any other request is a run: it is answered with rowsProcessed, the number of tables the
 *   statement touches, and the statistics tables_read and tables_written.
 * - If a word of its command line is "fail", it answers an error response and ends with exit
 *   code 3.
 * The debug data's log lists what it found and the variables and trigger statements it was
 * given; a line on standard error names the request.
 */
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ModuleStandIn {

	private static final Pattern TABLE = Pattern.compile(
			"(?i)\\b(INSERT\\s+INTO|UPDATE|DELETE\\s+FROM|MERGE\\s+INTO|TRUNCATE\\s+TABLE|FROM|JOIN|USING)\\s+(?:(\\$\\{(\\w+)\\}|\\w+)\\.)?(\\w+)");

	@SuppressWarnings("unchecked")
	public static void main(String[] args) throws Exception {
		Map<String, Object> request = (Map<String, Object>) new ModuleStandIn(new String(System.in.readAllBytes(), StandardCharsets.UTF_8)).value();
		Map<String, String> variables = new LinkedHashMap<>();
		for (Object v : list(request.get("variableList"))) {
			variables.put(String.valueOf(((Map<String, Object>) v).get("name")), String.valueOf(((Map<String, Object>) v).get("value")));
		}
		Map<String, Object> sheet = map(map(request.get("payload")).get("sheet"));
		Map<String, Object> action = Map.of();
		for (Object n : list(sheet.get("nodes"))) {
			if ("ACTION".equals(map(n).get("type"))) {
				action = map(n);
			}
		}
		Map<String, Object> attributes = map(action.get("attributes"));
		boolean validate = "validate".equals(request.get("command")) || "-1".equals(variables.get("batch_instance_id"));
		System.err.println("ModuleStandIn: " + (validate ? "validate" : "run") + " request " + request.get("requestId") + " action " + action.get("name"));

		Map<String, Object> response = new LinkedHashMap<>();
		response.put("requestId", request.get("requestId"));
		StringBuilder log = new StringBuilder();
		if (Arrays.asList(args).contains("fail")) {
			response.put("error", Map.of("errorCode", 3, "errorSource", "ModuleStandIn", "errorMessage", "failed as its command says"));
			System.out.print(json(response));
			System.exit(3);
		}

		String statement = attributes.get("statement") == null ? "" : attributes.get("statement").toString();
		Object databaseId = attributes.get("connectionId") == null ? null : Long.valueOf(attributes.get("connectionId").toString());
		List<Map<String, Object>> objects = new ArrayList<>();
		int read = 0, written = 0;
		Matcher m = TABLE.matcher(statement);
		while (m.find()) {
			if (m.group(4).equalsIgnoreCase("dual")) {
				continue;
			}
			boolean writes = m.group(1).matches("(?i)(INSERT|UPDATE|DELETE|MERGE|TRUNCATE).*");
			Map<String, Object> vo = new LinkedHashMap<>();
			vo.put("statementDatabaseId", databaseId);
			vo.put("statementObjectOwner", m.group(3) != null ? variables.get(m.group(3)) : m.group(2) != null ? m.group(2) : attributes.get("schema"));
			vo.put("statementObjectName", m.group(4));
			vo.put("statementObjectType", "TABLE");
			vo.put("statementSchemaVariable", m.group(3));
			if (!objects.contains(vo)) {
				objects.add(vo);
				read += writes ? 0 : 1;
				written += writes ? 1 : 0;
				log.append(writes ? "writes " : "reads ").append(vo.get("statementObjectOwner")).append('.').append(m.group(4)).append('\n');
			}
		}
		variables.forEach((name, value) -> log.append("variable ").append(name).append('=').append(value).append('\n'));
		for (Object t : list(request.get("triggerStatementList"))) {
			log.append("trigger ").append(map(t).get("triggerName")).append(": ").append(map(t).get("statement")).append('\n');
		}
		if (validate) {
			response.put("payload", Map.of("validationObjects", objects));
		} else {
			response.put("payload", Map.of("rowsProcessed", read + written, "statistics",
					List.of(Map.of("name", "tables_read", "value", read), Map.of("name", "tables_written", "value", written))));
		}
		response.put("debugData", Map.of("log", log.toString()));
		System.out.print(json(response));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> map(Object o) {
		return o instanceof Map ? (Map<String, Object>) o : Map.of();
	}

	private static List<?> list(Object o) {
		return o instanceof List ? (List<?>) o : List.of();
	}

	// ---- a minimal JSON reader and writer, so the stand-in runs without any library ----

	private final String text;
	private int pos;

	private ModuleStandIn(String text) {
		this.text = text;
	}

	private Object value() {
		skip();
		char c = text.charAt(pos);
		if (c == '{') {
			Map<String, Object> m = new LinkedHashMap<>();
			pos++;
			while (!next('}')) {
				String key = (String) value();
				next(':');
				m.put(key, value());
				next(',');
			}
			return m;
		}
		if (c == '[') {
			List<Object> l = new ArrayList<>();
			pos++;
			while (!next(']')) {
				l.add(value());
				next(',');
			}
			return l;
		}
		if (c == '"') {
			StringBuilder sb = new StringBuilder();
			while ((c = text.charAt(++pos)) != '"') {
				if (c == '\\') {
					c = text.charAt(++pos);
					c = c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f'
							: c == 'u' ? (char) Integer.parseInt(text.substring(pos + 1, (pos += 4) + 1), 16) : c;
				}
				sb.append(c);
			}
			pos++;
			return sb.toString();
		}
		int start = pos;
		while (pos < text.length() && ",}] \t\r\n".indexOf(text.charAt(pos)) < 0) {
			pos++;
		}
		String word = text.substring(start, pos);
		return switch (word) {
			case "null" -> null;
			case "true" -> true;
			case "false" -> false;
			default -> word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
		};
	}

	private boolean next(char c) {
		skip();
		if (pos < text.length() && text.charAt(pos) == c) {
			pos++;
			return true;
		}
		return false;
	}

	private void skip() {
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
			pos++;
		}
	}

	private static String json(Object o) {
		if (o instanceof Map<?, ?> m) {
			List<String> parts = new ArrayList<>();
			m.forEach((k, v) -> parts.add(json(k) + ":" + json(v)));
			return "{" + String.join(",", parts) + "}";
		}
		if (o instanceof List<?> l) {
			List<String> parts = new ArrayList<>();
			l.forEach(v -> parts.add(json(v)));
			return "[" + String.join(",", parts) + "]";
		}
		if (o instanceof String s) {
			StringBuilder sb = new StringBuilder("\"");
			for (char c : s.toCharArray()) {
				sb.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			}
			return sb.append('"').toString();
		}
		return String.valueOf(o);
	}
}
