/*
 * Stand-in for a GitLab server, which can't be had here: its REST API under /api/v4 and its GraphQL
 * endpoint at /api/graphql, answering only the calls that the app makes. It keeps its data in
 * memory, loaded from a data file (stubs/data/gitlab.json unless another is given), computes each
 * answer from that data and the request, and changes the data where a call writes (subscribe,
 * unsubscribe). A missing object gives 404 and a token it doesn't know gives 401.
 *
 * Start: GitLabServer [port [data file]]; port 0 or none picks a free one.
 */
package stubs;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class GitLabServer {
	static final JsonAdapter<Object> JSON = new Moshi.Builder().build().adapter(Object.class);

	/** The data, as the calls have changed it. */
	public final Map<String, Object> data;
	private final HttpServer http;
	private final GitLabGraphQL graphQL;

	private GitLabServer(int port, Map<String, Object> data) throws IOException {
		this.data = data;
		graphQL = new GitLabGraphQL(this, resource("/schema.graphqls"), strings(data.get("hidden_graphql_fields")));
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool());
		http.createContext("/", this::handle);
		http.start();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
		Map<String, Object> data = args.length > 1 ? parse(new String(Files.readAllBytes(Paths.get(args[1])),
				StandardCharsets.UTF_8)) : loadData();
		System.out.println("GitLab stand-in at " + start(port, data).url());
	}

	public static GitLabServer start(int port, Map<String, Object> data) throws IOException {
		return new GitLabServer(port, data);
	}

	/** The data file that ships with the stand-in. */
	public static Map<String, Object> loadData() throws IOException {
		return parse(resource("/gitlab.json"));
	}

	public String url() {
		return "http://127.0.0.1:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private static String resource(String name) throws IOException {
		return new String(resourceBytes(name), StandardCharsets.UTF_8);
	}

	private static byte[] resourceBytes(String name) throws IOException {
		try (InputStream in = GitLabServer.class.getResourceAsStream(name)) {
			return in.readAllBytes();
		}
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> parse(String json) throws IOException {
		return (Map<String, Object>) whole(JSON.fromJson(json));
	}

	/** Moshi reads every number as Double; whole ones become Long, as ids are. */
	@SuppressWarnings("unchecked")
	private static Object whole(Object value) {
		if (value instanceof Double && (Double) value == Math.rint((Double) value)) return ((Double) value).longValue();
		if (value instanceof Map) ((Map<String, Object>) value).replaceAll((key, v) -> whole(v));
		if (value instanceof List) ((List<Object>) value).replaceAll(GitLabServer::whole);
		return value;
	}

	/** An answer: status, body (a JSON value, text, or a picture's bytes) and headers. */
	static final class Answer {
		final int status;
		final Object body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Answer(int status, Object body) {
			this.status = status;
			this.body = body;
		}
	}

	static Answer error(int status, String message) {
		return new Answer(status, Map.of("message", message));
	}

	private void handle(HttpExchange exchange) throws IOException {
		Answer answer;
		try {
			answer = answer(exchange);
		} catch (RuntimeException e) {
			answer = error(500, String.valueOf(e));
		}
		byte[] body = answer.body == null ? new byte[0] : answer.body instanceof byte[] ? (byte[]) answer.body
				: (answer.body instanceof String ? (String) answer.body : JSON.toJson(answer.body)).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", answer.body instanceof byte[] ? "image/png"
				: answer.body instanceof String ? "text/plain" : "application/json");
		answer.headers.forEach(exchange.getResponseHeaders()::set);
		exchange.sendResponseHeaders(answer.status, answer.status == 304 || body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	private Answer answer(HttpExchange exchange) throws IOException {
		// Only a Bearer value in Authorization names the user here, and a raw token there works as
		// well; GitLab also takes a PRIVATE-TOKEN header, which this stub ignores, so a request
		// that sends its token that way is answered as anonymous.
		String authorization = exchange.getRequestHeaders().getFirst("Authorization");
		Map<String, Object> user = null;
		if (authorization != null) {
			String token = authorization.replaceFirst("^Bearer ", "");
			user = first(list("users"), u -> token.equals(u.get("token")));
			if (user == null) return error(401, "401 Unauthorized");
		}
		// The avatars that the data places on this server share one picture.
		String rawPath = exchange.getRequestURI().getRawPath();
		for (String owners : List.of("users", "groups", "projects")) {
			if (first(list(owners), o -> rawPath.equals(o.get("avatar_url"))) != null) {
				return new Answer(200, resourceBytes("/avatar.png"));
			}
		}
		List<String> path = new ArrayList<>();
		for (String segment : rawPath.split("/")) {
			if (!segment.isEmpty()) path.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
		}
		if (path.equals(List.of("api", "graphql")) && "POST".equals(exchange.getRequestMethod())) {
			Map<String, Object> request = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			return new Answer(200, graphQL.execute(request, user));
		}
		if (path.size() < 3 || !path.subList(0, 2).equals(List.of("api", "v4"))) return error(404, "404 Not Found");
		synchronized (this) {
			return rest(exchange.getRequestMethod(), path.subList(2, path.size()),
					query(exchange.getRequestURI().getRawQuery()), user);
		}
	}

	private static Map<String, List<String>> query(String raw) {
		Map<String, List<String>> query = new HashMap<>();
		if (raw == null) return query;
		for (String pair : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.computeIfAbsent(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), k -> new ArrayList<>())
					.add(parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
		}
		return query;
	}

	private static String param(Map<String, List<String>> query, String name) {
		List<String> values = query.get(name);
		return values != null && !values.isEmpty() ? values.get(0) : null;
	}

	private Answer rest(String method, List<String> path, Map<String, List<String>> query, Map<String, Object> user) {
		String what = path.get(0);
		boolean get = "GET".equals(method);
		if (path.size() == 1 && get) {
			switch (what) {
				case "events":
					if (user == null) return error(401, "401 Unauthorized");
					String action = param(query, "action");
					return page(query, list("events").stream()
							.filter(e -> user.get("id").equals(e.get("author_id")))
							.filter(e -> action == null || String.valueOf(e.get("action_name")).startsWith(action))
							.sorted(Comparator.comparing(e -> -(Long) e.get("id")))
							.map(this::eventJson).collect(Collectors.toList()));
				case "users":
					String search = lower(param(query, "search"));
					return page(query, list("users").stream()
							.filter(u -> search == null || lower((String) u.get("username")).contains(search)
									|| lower((String) u.get("name")).contains(search))
							.map(this::userJson).collect(Collectors.toList()));
				case "issues":
				case "merge_requests":
					if (user == null) return error(401, "401 Unauthorized");
					return page(query, elements(what, query, element -> scope(element, query, user)));
			}
		}
		if (path.size() < 2) return error(404, "404 Not Found");
		if ("groups".equals(what)) {
			Map<String, Object> group = byIdOrPath("groups", "full_path", path.get(1));
			if (group == null) return error(404, "404 Group Not Found");
			if (path.size() == 2 && get) return new Answer(200, groupJson(group));
			if (path.size() == 3 && get && "epics".equals(path.get(2))) return page(query, epics(group, query));
			return error(404, "404 Not Found");
		}
		if (!"projects".equals(what)) return error(404, "404 Not Found");
		Map<String, Object> project = byIdOrPath("projects", "path_with_namespace", path.get(1));
		if (project == null) return error(404, "404 Project Not Found");
		if (path.size() == 2 && get) return new Answer(200, projectJson(project));
		String kind = path.get(2);
		if (path.size() == 3 && get && ("issues".equals(kind) || "merge_requests".equals(kind))) {
			List<String> iids = query.getOrDefault("iids[]", List.of());
			return page(query, elements(kind, query, element -> project.get("id").equals(element.get("project_id"))
					&& (iids.isEmpty() || iids.contains(String.valueOf(element.get("iid"))))));
		}
		if (path.size() == 5 && get && "jobs".equals(kind) && "trace".equals(path.get(4))) {
			Map<String, Object> job = job(project, number(path.get(3)));
			if (job == null) return error(404, "404 Not found");
			Object trace = job.get("trace");
			return new Answer(200, trace != null ? trace : "");
		}
		if (path.size() == 5 && "POST".equals(method) && ("issues".equals(kind) || "merge_requests".equals(kind))
				&& ("subscribe".equals(path.get(4)) || "unsubscribe".equals(path.get(4)))) {
			if (user == null) return error(401, "401 Unauthorized");
			Map<String, Object> element = first(list(kind), e -> project.get("id").equals(e.get("project_id"))
					&& path.get(3).equals(String.valueOf(e.get("iid"))));
			if (element == null) return error(404, "404 Not found");
			@SuppressWarnings("unchecked")
			List<Object> subscribers = (List<Object>) element.computeIfAbsent("subscriber_ids", k -> new ArrayList<>());
			boolean subscribe = "subscribe".equals(path.get(4));
			if (subscribers.contains(user.get("id")) == subscribe) return new Answer(304, null);
			if (subscribe) subscribers.add(user.get("id")); else subscribers.remove(user.get("id"));
			Map<String, Object> json = elementJson(element, kind);
			json.put("subscribed", subscribe);
			return new Answer(201, json);
		}
		return error(404, "404 Not Found");
	}

	/** The scope filters of the /issues and /merge_requests lists; created_by_me when none is given. */
	private boolean scope(Map<String, Object> element, Map<String, List<String>> query, Map<String, Object> user) {
		String scope = param(query, "scope");
		String reviewer = param(query, "reviewer_username");
		Map<String, Object> reviewerUser = first(list("users"), u -> u.get("username").equals(reviewer));
		return ("assigned_to_me".equals(scope) ? ids(element, "assignee_ids").contains(user.get("id"))
				: "all".equals(scope) || user.get("id").equals(element.get("author_id")))
				&& (reviewer == null || reviewerUser != null && ids(element, "reviewer_ids").contains(reviewerUser.get("id")));
	}

	/** Issues or merge requests by state and update time, newest update first. */
	private List<Object> elements(String kind, Map<String, List<String>> query, Predicate<Map<String, Object>> filter) {
		String state = param(query, "state");
		String updatedAfter = param(query, "updated_after");
		return list(kind).stream().filter(filter)
				.filter(e -> state == null || "all".equals(state) || state.equals(e.get("state")))
				.filter(e -> updatedAfter == null || after(e.get("updated_at"), updatedAfter))
				.sorted(order(query))
				.map(e -> elementJson(e, kind)).collect(Collectors.toList());
	}

	private List<Object> epics(Map<String, Object> group, Map<String, List<String>> query) {
		String state = param(query, "state");
		String search = lower(param(query, "search"));
		return list("epics").stream().filter(e -> group.get("id").equals(e.get("group_id")))
				.filter(e -> state == null || "all".equals(state) || state.equals(e.get("state")))
				.filter(e -> search == null || lower((String) e.get("title")).contains(search))
				.sorted(order(query))
				.map(this::epicJson).collect(Collectors.toList());
	}

	/** order_by created_at (the default) or updated_at, sort desc (the default) or asc. */
	private static Comparator<Map<String, Object>> order(Map<String, List<String>> query) {
		// Any order_by other than updated_at falls back to created_at here; GitLab also accepts
		// further orders such as title, priority or due_date and sorts by them.
		String field = "updated_at".equals(param(query, "order_by")) ? "updated_at" : "created_at";
		Comparator<Map<String, Object>> order = Comparator.comparing(e -> Instant.parse((String) e.get(field)));
		return "asc".equals(param(query, "sort")) ? order : order.reversed();
	}

	/** One page of a list, with GitLab's paging headers. */
	private static Answer page(Map<String, List<String>> query, List<Object> all) {
		int page = Math.max(1, (int) number(param(query, "page"), 1));
		int perPage = Math.min(100, Math.max(1, (int) number(param(query, "per_page"), 20)));
		int from = Math.min(all.size(), (page - 1) * perPage);
		Answer answer = new Answer(200, all.subList(from, Math.min(all.size(), from + perPage)));
		int pages = Math.max(1, (all.size() + perPage - 1) / perPage);
		answer.headers.put("X-Total", String.valueOf(all.size()));
		answer.headers.put("X-Total-Pages", String.valueOf(pages));
		answer.headers.put("X-Page", String.valueOf(page));
		answer.headers.put("X-Per-Page", String.valueOf(perPage));
		answer.headers.put("X-Next-Page", page < pages ? String.valueOf(page + 1) : "");
		return answer;
	}

	// The data

	@SuppressWarnings("unchecked")
	List<Map<String, Object>> list(String name) {
		return (List<Map<String, Object>>) data.getOrDefault(name, List.of());
	}

	static Map<String, Object> first(List<Map<String, Object>> list, Predicate<Map<String, Object>> test) {
		return list.stream().filter(test).findFirst().orElse(null);
	}

	Map<String, Object> byId(String name, Object id) {
		return first(list(name), e -> e.get("id").equals(id));
	}

	/** A group or project by its numeric id or its full path. */
	Map<String, Object> byIdOrPath(String name, String pathField, String idOrPath) {
		return idOrPath.matches("\\d+") ? byId(name, Long.parseLong(idOrPath))
				: first(list(name), e -> idOrPath.equals(e.get(pathField)));
	}

	@SuppressWarnings("unchecked")
	static List<Map<String, Object>> jobs(Map<String, Object> pipeline) {
		return (List<Map<String, Object>>) pipeline.getOrDefault("jobs", List.of());
	}

	/** A job of one of the project's pipelines. */
	Map<String, Object> job(Map<String, Object> project, long id) {
		for (Map<String, Object> pipeline : list("pipelines")) {
			if (!project.get("id").equals(pipeline.get("project_id"))) continue;
			Map<String, Object> job = first(jobs(pipeline), j -> j.get("id").equals(id));
			if (job != null) return job;
		}
		return null;
	}

	Map<String, Object> pipelineOf(Map<String, Object> job) {
		return first(list("pipelines"), p -> jobs(p).contains(job));
	}

	@SuppressWarnings("unchecked")
	static List<Object> ids(Map<String, Object> element, String field) {
		return (List<Object>) element.getOrDefault(field, List.of());
	}

	static List<String> strings(Object value) {
		List<String> strings = new ArrayList<>();
		if (value instanceof List) for (Object item : (List<?>) value) strings.add(String.valueOf(item));
		return strings;
	}

	static boolean after(Object time, String threshold) {
		// The threshold itself is excluded here, since isAfter is strict; GitLab's updated_after
		// keeps items updated on or after the given time, so an element whose updated_at equals
		// the threshold is dropped only by this stub.
		return time != null && Instant.parse((String) time).isAfter(Instant.parse(threshold));
	}

	private static long number(String text) {
		return number(text, -1);
	}

	private static long number(String text, long fallback) {
		try {
			return Long.parseLong(text);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static String lower(String text) {
		return text != null ? text.toLowerCase(Locale.ROOT) : null;
	}

	// JSON of the REST API

	String projectPath(Object projectId) {
		Map<String, Object> project = byId("projects", projectId);
		return project != null ? (String) project.get("path_with_namespace") : null;
	}

	Map<String, Object> userJson(Map<String, Object> user) {
		if (user == null) return null;
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", user.get("id"));
		json.put("username", user.get("username"));
		json.put("name", user.get("name"));
		// Every user is reported as active in this stub, whatever the data holds; GitLab reports
		// each user's real state, such as blocked.
		json.put("state", "active");
		json.put("avatar_url", user.get("avatar_url"));
		json.put("web_url", url() + "/" + user.get("username"));
		return json;
	}

	private Map<String, Object> groupJson(Map<String, Object> group) {
		Map<String, Object> json = new LinkedHashMap<>();
		json.put("id", group.get("id"));
		json.put("name", group.get("name"));
		json.put("full_path", group.get("full_path"));
		json.put("avatar_url", group.get("avatar_url"));
		json.put("web_url", url() + "/groups/" + group.get("full_path"));
		return json;
	}

	private Map<String, Object> projectJson(Map<String, Object> project) {
		Map<String, Object> json = new LinkedHashMap<>();
		for (String field : Arrays.asList("id", "name", "path_with_namespace", "visibility", "avatar_url",
				"repository_access_level", "merge_requests_access_level", "issues_access_level", "wiki_access_level",
				"builds_access_level", "public_jobs")) {
			json.put(field, project.get(field));
		}
		json.put("web_url", url() + "/" + project.get("path_with_namespace"));
		// A project that the user is no member of has no access_level: its access is null.
		Map<String, Object> permissions = new HashMap<>();
		// Only project_access is filled in this stub; GitLab's permissions object also carries
		// group_access, which is absent from this answer.
		permissions.put("project_access", project.get("access_level") == null ? null : Map.of("access_level", project.get("access_level")));
		json.put("permissions", permissions);
		return json;
	}

	private Map<String, Object> elementJson(Map<String, Object> element, String kind) {
		Map<String, Object> json = new LinkedHashMap<>();
		for (String field : Arrays.asList("id", "iid", "project_id", "title", "state", "created_at", "updated_at")) {
			json.put(field, element.get(field));
		}
		json.put("author", userJson(byId("users", element.get("author_id"))));
		json.put("assignees", ids(element, "assignee_ids").stream().map(id -> userJson(byId("users", id)))
				.collect(Collectors.toList()));
		json.put("web_url", url() + "/" + projectPath(element.get("project_id")) + "/-/" + kind + "/" + element.get("iid"));
		return json;
	}

	private Map<String, Object> epicJson(Map<String, Object> epic) {
		Map<String, Object> json = new LinkedHashMap<>();
		for (String field : Arrays.asList("id", "iid", "group_id", "title", "state", "created_at", "updated_at")) {
			json.put(field, epic.get(field));
		}
		json.put("author", userJson(byId("users", epic.get("author_id"))));
		json.put("web_url", url() + "/groups/" + byId("groups", epic.get("group_id")).get("full_path") + "/-/epics/"
				+ epic.get("iid"));
		return json;
	}

	private Map<String, Object> eventJson(Map<String, Object> event) {
		Map<String, Object> json = new LinkedHashMap<>(event);
		json.remove("author_id");
		json.put("author", userJson(byId("users", event.get("author_id"))));
		return json;
	}
}
