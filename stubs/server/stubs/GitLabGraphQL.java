/*
 * Stand-in for GitLab's GraphQL endpoint, part of the stand-in server (see GitLabServer): the schema
 * in stubs/data/schema.graphqls, run by graphql-java over the server's data. Fields that the data
 * file lists under "hidden_graphql_fields" ("Type.field") are left out of the schema, as on an older
 * server, and a query that asks for one fails with GitLab's error for an unknown field.
 */
package stubs;

import graphql.ExecutionInput;
import graphql.ExecutionResult;
import graphql.GraphQL;
import graphql.GraphQLError;
import graphql.language.StringValue;
import graphql.schema.Coercing;
import graphql.schema.DataFetcher;
import graphql.schema.DataFetchingEnvironment;
import graphql.schema.GraphQLScalarType;
import graphql.schema.idl.RuntimeWiring;
import graphql.schema.idl.SchemaGenerator;
import graphql.schema.idl.SchemaParser;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

final class GitLabGraphQL {
	private static final Pattern UNDEFINED_FIELD = Pattern.compile("Field '(\\w+)' in type '(\\w+)' is undefined");

	private final GitLabServer server;
	private final GraphQL graphQL;

	GitLabGraphQL(GitLabServer server, String schema, List<String> hidden) {
		this.server = server;
		RuntimeWiring wiring = RuntimeWiring.newRuntimeWiring()
				.scalar(scalar("Time")).scalar(scalar("CiPipelineID")).scalar(scalar("JobID"))
				.type("Query", type -> type
						.dataFetcher("project", env -> project(server.first(server.list("projects"),
								p -> env.getArgument("fullPath").equals(p.get("path_with_namespace")))))
						.dataFetcher("projects", env -> {
							List<String> ids = env.getArgument("ids");
							return connection(env, server.list("projects").stream()
									.filter(p -> ids == null || ids.contains(gid("Project", p.get("id"))))
									.map(this::project).collect(Collectors.toList()));
						})
						.dataFetcher("issues", env -> {
							String author = env.getArgument("authorUsername");
							List<String> assignees = env.getArgument("assigneeUsernames");
							return elements(env, "issues", i -> (author == null || author.equals(username(i.get("author_id"))))
									&& (assignees == null || GitLabServer.ids(i, "assignee_ids").stream()
											.map(this::username).collect(Collectors.toList()).containsAll(assignees)));
						})
						.dataFetcher("currentUser", env -> user(viewer(env))))
				.type("Project", type -> type
						.dataFetcher("mergeRequest", env -> {
							Map<String, Object> project = raw(env);
							return element(server.first(server.list("merge_requests"), m -> project.get("id").equals(m.get("project_id"))
									&& env.getArgument("iid").equals(String.valueOf(m.get("iid")))));
						})
						.dataFetcher("mergeRequests", env -> {
							List<String> iids = env.getArgument("iids");
							return elements(env, "merge_requests", m -> raw(env).get("id").equals(m.get("project_id"))
									&& (iids == null || iids.contains(String.valueOf(m.get("iid")))));
						})
						.dataFetcher("issues", env -> elements(env, "issues", i -> raw(env).get("id").equals(i.get("project_id"))))
						.dataFetcher("pipeline", env -> pipeline(server.first(server.list("pipelines"),
								p -> raw(env).get("id").equals(p.get("project_id"))
										&& env.getArgument("id").equals(gid("Ci::Pipeline", p.get("id"))))))
						.dataFetcher("job", env -> {
							String id = env.getArgument("id");
							Map<String, Object> job = id.startsWith("gid://gitlab/Ci::Build/")
									? server.job(raw(env), Long.parseLong(id.substring(id.lastIndexOf('/') + 1))) : null;
							return job != null ? job(job, server.pipelineOf(job)) : null;
						}))
				.type("UserCore", type -> type
						.dataFetcher("authoredMergeRequests", mergeRequestsOf(m -> List.of(m.get("author_id"))))
						.dataFetcher("assignedMergeRequests", mergeRequestsOf(m -> GitLabServer.ids(m, "assignee_ids")))
						.dataFetcher("reviewRequestedMergeRequests", mergeRequestsOf(m -> GitLabServer.ids(m, "reviewer_ids"))))
				.type("Issue", type -> type.dataFetcher("subscribed", this::subscribed))
				.type("MergeRequest", type -> type
						.dataFetcher("subscribed", this::subscribed)
						.dataFetcher("headPipeline", env -> pipeline(server.byId("pipelines", raw(env).get("head_pipeline_id")))))
				.type("Pipeline", type -> type
						.dataFetcher("jobs", env -> {
							List<String> statuses = env.getArgument("statuses");
							return connection(env, GitLabServer.jobs(raw(env)).stream()
									.filter(j -> statuses == null || statuses.contains(j.get("status")))
									.map(j -> job(j, raw(env))).collect(Collectors.toList()));
						})
						.dataFetcher("upstream", env -> pipeline(server.byId("pipelines", raw(env).get("upstream_id"))))
						.dataFetcher("downstream", env -> Map.of("nodes", server.list("pipelines").stream()
								.filter(p -> raw(env).get("id").equals(p.get("upstream_id")))
								.map(this::pipeline).collect(Collectors.toList()))))
				.type("CiJob", type -> type.dataFetcher("pipeline", env -> pipeline(raw(env))))
				.build();
		graphQL = GraphQL.newGraphQL(new SchemaGenerator().makeExecutableSchema(
				new SchemaParser().parse(without(schema, hidden)), wiring)).build();
	}

	/** Answers {"query", "variables"} as GitLab does, unknown fields included. */
	Map<String, Object> execute(Map<String, Object> request, Map<String, Object> user) {
		@SuppressWarnings("unchecked")
		Map<String, Object> variables = (Map<String, Object>) request.get("variables");
		ExecutionResult result = graphQL.execute(ExecutionInput.newExecutionInput()
				.query((String) request.get("query"))
				.variables(variables != null ? variables : Map.of())
				.graphQLContext(Map.of("user", user != null ? user : Map.of()))
				.build());
		Map<String, Object> answer = result.toSpecification();
		if (!result.getErrors().isEmpty()) {
			List<Object> errors = new ArrayList<>();
			for (GraphQLError error : result.getErrors()) {
				Matcher undefined = UNDEFINED_FIELD.matcher(error.getMessage());
				// Errors other than an undefined field keep only their message here, while
				// GitLab's also carry locations and path.
				errors.add(undefined.find()
						? Map.of("message", "Field '" + undefined.group(1) + "' doesn't exist on type '" + undefined.group(2) + "'",
								"extensions", Map.of("code", "undefinedField"))
						: Map.of("message", error.getMessage()));
			}
			answer.put("errors", errors);
		}
		return answer;
	}

	/** The schema without the hidden "Type.field" lines. */
	private static String without(String schema, List<String> hidden) {
		StringBuilder kept = new StringBuilder();
		String type = "";
		for (String line : schema.split("\n")) {
			Matcher start = Pattern.compile("^type (\\w+)").matcher(line);
			if (start.find()) type = start.group(1);
			Matcher field = Pattern.compile("^\\s+(\\w+)[(:]").matcher(line);
			if (field.find() && hidden.contains(type + "." + field.group(1))) continue;
			kept.append(line).append('\n');
		}
		return kept.toString();
	}

	private static GraphQLScalarType scalar(String name) {
		// All three scalars pass values through unchecked and read a literal only as a string,
		// whereas GitLab parses its Time and ID scalars and rejects a malformed value.
		return GraphQLScalarType.newScalar().name(name).coercing(new Coercing<Object, Object>() {
			@Override
			public Object serialize(Object value) {
				return value;
			}

			@Override
			public Object parseValue(Object value) {
				return value;
			}

			@Override
			public Object parseLiteral(Object value) {
				return ((StringValue) value).getValue();
			}
		}).build();
	}

	// Nodes: maps under the schema's field names; "raw" holds the data record for the fetchers

	/** The first 8 characters of a SHA, all of a shorter one, null for none. */
	private static String shortSha(String sha) {
		return sha == null ? null : sha.substring(0, Math.min(8, sha.length()));
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> raw(DataFetchingEnvironment env) {
		return (Map<String, Object>) ((Map<String, Object>) env.getSource()).get("raw");
	}

	private static Map<String, Object> viewer(DataFetchingEnvironment env) {
		Map<String, Object> user = env.getGraphQlContext().get("user");
		return user.isEmpty() ? null : user;
	}

	private static String gid(String type, Object id) {
		return "gid://gitlab/" + type + "/" + id;
	}

	private String username(Object userId) {
		Map<String, Object> user = server.byId("users", userId);
		return user != null ? (String) user.get("username") : null;
	}

	/** nodes, count and pageInfo of a list, cut to the "first" argument. */
	private static Map<String, Object> connection(DataFetchingEnvironment env, List<Map<String, Object>> nodes) {
		// Pages are cut only by first: no cursor is read or returned, while GitLab's connections
		// also take after and give an endCursor.
		Integer first = env.getArgument("first");
		int shown = first != null ? Math.min(first, nodes.size()) : nodes.size();
		Map<String, Object> connection = new LinkedHashMap<>();
		connection.put("count", nodes.size());
		connection.put("pageInfo", Map.of("hasNextPage", shown < nodes.size()));
		connection.put("nodes", nodes.subList(0, shown));
		return connection;
	}

	/** Issues or merge requests passing the filter and the updatedAfter argument, newest update first. */
	private Map<String, Object> elements(DataFetchingEnvironment env, String kind, Predicate<Map<String, Object>> filter) {
		String updatedAfter = env.getArgument("updatedAfter");
		return connection(env, server.list(kind).stream().filter(filter)
				.filter(e -> updatedAfter == null || GitLabServer.after(e.get("updated_at"), updatedAfter))
				.sorted(Comparator.comparing(e -> (String) e.get("updated_at"), Comparator.reverseOrder()))
				.map(this::element).collect(Collectors.toList()));
	}

	private DataFetcher<Object> mergeRequestsOf(java.util.function.Function<Map<String, Object>, List<Object>> users) {
		return env -> elements(env, "merge_requests", m -> users.apply(m).contains(raw(env).get("id")));
	}

	private Object subscribed(DataFetchingEnvironment env) {
		Map<String, Object> viewer = viewer(env);
		return viewer != null && GitLabServer.ids(raw(env), "subscriber_ids").contains(viewer.get("id"));
	}

	private Map<String, Object> project(Map<String, Object> project) {
		if (project == null) return null;
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("raw", project);
		node.put("id", gid("Project", project.get("id")));
		node.put("name", project.get("name"));
		node.put("fullPath", project.get("path_with_namespace"));
		return node;
	}

	private Map<String, Object> user(Map<String, Object> user) {
		if (user == null) return null;
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("raw", user);
		node.put("id", gid("User", user.get("id")));
		node.put("username", user.get("username"));
		node.put("name", user.get("name"));
		node.put("avatarUrl", user.get("avatar_url"));
		node.put("webUrl", server.url() + "/" + user.get("username"));
		return node;
	}

	private Map<String, Object> element(Map<String, Object> element) {
		if (element == null) return null;
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("raw", element);
		node.put("iid", String.valueOf(element.get("iid")));
		node.put("projectId", element.get("project_id"));
		node.put("title", element.get("title"));
		// Issues get a merge_requests path here too, unlike GitLab, where an issue's webPath runs
		// through /-/issues/.
		node.put("webPath", "/" + server.projectPath(element.get("project_id")) + "/-/merge_requests/" + element.get("iid"));
		return node;
	}

	private static Map<String, Object> status(String status, boolean allowFailure) {
		String lower = status.toLowerCase(Locale.ROOT);
		boolean warning = allowFailure && "failed".equals(lower);
		String label = "success".equals(lower) ? "passed" : warning ? "failed (allowed to fail)" : lower;
		return Map.of("icon", warning ? "status_warning" : "status_" + lower,
				"text", Character.toUpperCase(label.charAt(0)) + label.substring(1).replace(" (allowed to fail)", ""),
				"label", label,
				"group", warning ? "failed-with-warnings" : lower);
	}

	/** The status of several jobs: a blocking failure first, then running, pending, success and so on. */
	private static String status(List<Map<String, Object>> jobs) {
		for (String status : List.of("FAILED", "RUNNING", "PENDING", "SUCCESS", "MANUAL", "CANCELED", "SKIPPED")) {
			for (Map<String, Object> job : jobs) {
				if (status.equals(job.get("status")) && !("FAILED".equals(status) && Boolean.TRUE.equals(job.get("allow_failure")))) {
					return status;
				}
			}
		}
		return jobs.isEmpty() ? "CREATED" : "SUCCESS";
	}

	private Map<String, Object> pipeline(Map<String, Object> pipeline) {
		if (pipeline == null) return null;
		String projectPath = server.projectPath(pipeline.get("project_id"));
		Map<String, Object> node = new LinkedHashMap<>();
		node.put("raw", pipeline);
		node.put("id", gid("Ci::Pipeline", pipeline.get("id")));
		node.put("iid", String.valueOf(pipeline.get("iid")));
		for (String field : List.of("name", "sha", "ref", "status", "duration", "coverage", "source", "type", "latest",
				"stuck", "child", "trigger")) {
			node.put(field, pipeline.get(field));
		}
		node.put("queuedDuration", pipeline.get("queued_duration"));
		node.put("createdAt", pipeline.get("created_at"));
		node.put("startedAt", pipeline.get("started_at"));
		node.put("finishedAt", pipeline.get("finished_at"));
		node.put("yamlErrors", pipeline.get("yaml_errors"));
		node.put("failureReason", pipeline.get("failure_reason"));
		node.put("mergeRequestEventType", pipeline.get("merge_request_event_type"));
		node.put("configSource", pipeline.get("config_source"));
		node.put("path", "/" + projectPath + "/-/pipelines/" + pipeline.get("id"));
		node.put("detailedStatus", status((String) pipeline.get("status"), false));
		node.put("user", user(server.byId("users", pipeline.get("user_id"))));
		node.put("project", project(server.byId("projects", pipeline.get("project_id"))));
		String sha = (String) pipeline.get("sha");
		// Absent fields come back null, so the commit is built as a map that takes them.
		Map<String, Object> commit = new LinkedHashMap<>();
		commit.put("sha", sha);
		commit.put("shortId", shortSha(sha));
		commit.put("title", pipeline.get("commit_title"));
		commit.put("webPath", "/" + projectPath + "/-/commit/" + sha);
		node.put("commit", commit);
		if (pipeline.get("merge_request_iid") != null) {
			node.put("mergeRequest", element(server.first(server.list("merge_requests"),
					m -> m.get("project_id").equals(pipeline.get("project_id")) && m.get("iid").equals(pipeline.get("merge_request_iid")))));
		}
		if (pipeline.get("source_job") != null) node.put("sourceJob", Map.of("name", pipeline.get("source_job")));
		@SuppressWarnings("unchecked")
		Map<String, Object> tests = (Map<String, Object>) pipeline.get("test_report");
		if (tests != null) node.put("testReportSummary", Map.of("total", tests));
		List<Object> stages = new ArrayList<>();
		for (String stage : GitLabServer.strings(pipeline.get("stages"))) {
			List<Map<String, Object>> stageJobs = GitLabServer.jobs(pipeline).stream()
					.filter(j -> stage.equals(j.get("stage"))).collect(Collectors.toList());
			// Parallel jobs ("rspec 1/2", "rspec 2/2") form one group.
			Map<String, List<Map<String, Object>>> groups = stageJobs.stream().collect(Collectors.groupingBy(
					j -> ((String) j.get("name")).replaceFirst("\\s+\\d+/\\d+$", ""), LinkedHashMap::new, Collectors.toList()));
			List<Object> groupNodes = new ArrayList<>();
			groups.forEach((name, jobs) -> groupNodes.add(Map.of("name", name, "size", jobs.size(),
					"detailedStatus", status(status(jobs), false),
					"jobs", Map.of("nodes", jobs.stream().map(j -> job(j, pipeline)).collect(Collectors.toList())))));
			stages.add(Map.of("name", stage, "detailedStatus", status(status(stageJobs), false),
					"groups", Map.of("nodes", groupNodes)));
		}
		node.put("stages", Map.of("nodes", stages));
		return node;
	}

	private Map<String, Object> job(Map<String, Object> job, Map<String, Object> pipeline) {
		String projectPath = server.projectPath(pipeline.get("project_id"));
		Map<String, Object> node = new LinkedHashMap<>();
		// The job's pipeline, for the pipeline field.
		node.put("raw", pipeline);
		node.put("id", gid("Ci::Build", job.get("id")));
		for (String field : List.of("name", "status", "duration", "coverage", "tags")) {
			node.put(field, job.get(field));
		}
		node.put("allowFailure", Boolean.TRUE.equals(job.get("allow_failure")));
		node.put("manualJob", Boolean.TRUE.equals(job.get("manual")));
		node.put("queuedDuration", job.get("queued_duration"));
		node.put("createdAt", job.get("created_at"));
		node.put("startedAt", job.get("started_at"));
		node.put("finishedAt", job.get("finished_at"));
		node.put("erasedAt", job.get("erased_at"));
		node.put("refName", pipeline.get("ref"));
		node.put("refPath", "/" + projectPath + "/-/commits/" + pipeline.get("ref"));
		node.put("shortSha", shortSha((String) pipeline.get("sha")));
		node.put("webPath", "/" + projectPath + "/-/jobs/" + job.get("id"));
		node.put("commitPath", "/" + projectPath + "/-/commit/" + pipeline.get("sha"));
		node.put("stage", Map.of("name", job.get("stage")));
		node.put("detailedStatus", status((String) job.get("status"), Boolean.TRUE.equals(job.get("allow_failure"))));
		@SuppressWarnings("unchecked")
		Map<String, Object> runner = (Map<String, Object>) job.get("runner");
		if (runner != null) {
			node.put("runner", Map.of("id", gid("Ci::Runner", runner.get("id")), "description", runner.get("description"),
					"shortSha", runner.get("short_sha")));
		}
		node.put("source", pipeline.get("source"));
		node.put("failureMessage", job.get("failure_message"));
		return node;
	}
}
