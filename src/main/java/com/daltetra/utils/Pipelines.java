/*
 * Loads CI pipelines, merge request head pipelines, single jobs and job logs from a GitLab server,
 * and turns the answers into plain data classes. GraphQL answers arrive as nested maps. child,
 * nodes, string, longOf and idOf walk them and turn absent or mistyped values into null, -1 or 0,
 * so the converters do not throw on a missing field. loadMergeRequestPipeline, loadPipeline and
 * loadJob go through query, which fills the %s slot with optional fields and, when the server
 * rejects them, retries without them and remembers that in a set shared across calls. loadLog
 * blocks while it reads a trace and keeps only its tail in a ring buffer.
 */
package com.daltetra.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.daltetra.ApiRequestException;
import com.daltetra.Gl4Application;
import com.daltetra.ServiceFactory;
import com.daltetra.gitlab.model.GitLabUser;
import com.daltetra.gitlab.service.GitLabJobService;

import io.reactivex.Single;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import okhttp3.ResponseBody;

import retrofit2.Response;

/**
 * Helpers for CI pipelines and jobs: web URLs for the paths GitLab returns, and the GraphQL
 * queries that load pipelines, jobs and job logs.
 */
public final class Pipelines {

	/**
	 * The detailedStatus selection used for pipelines, stages, groups and jobs.
	 * CiStatus.Status.from reads whatever comes back for it.
	 */
	private static final String STATUS = "detailedStatus { icon text label group }";

	/** How many failed jobs a merge request's head pipeline query lists. */
	public static final int MERGE_REQUEST_FAILED_JOBS = 20;

	/** Fields of the merge request pipeline query that older servers do not know. */
	private static final String MERGE_REQUEST_PIPELINE_OPTIONAL = " mergeRequestEventType";

	private Pipelines() {}

	/** The numeric id at the end of a GraphQL global id, 0 when there is none. */
	public static long idOf(/* @Nullable */ Object gid) {
		// Non-strings, null included, give 0.
		if (!(gid instanceof String)) return 0;
		String s = (String) gid;
		try {
			return Long.parseLong(s.substring(s.lastIndexOf('/') + 1));
		} catch (NumberFormatException e) {
			// A non-numeric tail, such as an empty one after a trailing slash, gives 0.
			return 0;
		}
	}

	/** The head pipeline of a merge request. */
	public static Single<Summary> loadMergeRequestPipeline(
			String projectPath, int iid) {
		Map<String, Object> vars = new HashMap<>();
		vars.put("path", projectPath);
		// Sent as text because the query declares $iid as String!.
		vars.put("iid", String.valueOf(iid));
		// "mr-pipeline" names this query in the remembered fallback set. Failed jobs are aliased
		// as "failed", skip retried ones and list at most MERGE_REQUEST_FAILED_JOBS, while count
		// reports them all.
		return query("mr-pipeline",
				"query($path: ID!, $iid: String!) { project(fullPath: $path) { "
						+ "mergeRequest(iid: $iid) { headPipeline { id iid path stages { nodes { name "
						+ STATUS + " } } "
						+ "failed: jobs(statuses: [FAILED], retried: false, first: "
						+ MERGE_REQUEST_FAILED_JOBS + ") { count nodes { id name allowFailure webPath "
						+ "stage { name } " + STATUS + " } }%s } } } }",
				MERGE_REQUEST_PIPELINE_OPTIONAL, vars)
				.map(data -> {
					// child yields null at any missing or non-map level, so a missing project or
					// merge request ends the chain as null instead of throwing.
					Map<String, Object> head =
							child(child(child(child(data, "data"), "project"), "mergeRequest"),
									"headPipeline");
					// With no head pipeline the result is an empty Summary: id 0, empty lists and
					// failedCount 0, not an error.
					return head != null ? Summary.from(head) : new Summary();
				});
	}

	/** The head pipeline of several merge requests, by iid, in one request. */
	public static Single<Map<Integer, Summary>> loadMergeRequestStatuses(
			String projectPath, List<Integer> iids) {
		// An empty list sends no request.
		if (iids.isEmpty()) {
			return Single.just(new HashMap<>());
		}
		// Drops duplicates and keeps first-seen order, so [5, 3, 5] becomes ["5", "3"].
		List<String> wanted = new ArrayList<>();
		for (Integer iid : iids) {
			String s = String.valueOf(iid);
			if (!wanted.contains(s)) wanted.add(s);
		}
		Map<String, Object> vars = new HashMap<>();
		vars.put("path", projectPath);
		vars.put("iids", wanted);
		// At most 100 merge requests per request.
		vars.put("first", Math.min(100, wanted.size()));
		// Sent straight to graphQL, without query's optional-field retry. Only path and the status
		// icon and label are selected, so each Summary here has id 0, no stages and failedCount 0,
		// because longOf of the missing count is -1 and the failed list is empty.
		return WorkItemWidgets.graphQL(
				"query($path: ID!, $iids: [String!], $first: Int) { project(fullPath: $path) { "
						+ "mergeRequests(iids: $iids, first: $first) { nodes { iid headPipeline { path "
						+ "detailedStatus { icon label } } } } } }", vars)
				.map(data -> {
					Map<Integer, Summary> out = new HashMap<>();
					Map<String, Object> mergeRequests =
							child(child(child(data, "data"), "project"), "mergeRequests");
					// nodes gives an empty list when mergeRequests is absent, so the result is
					// then an empty map.
					for (Map<String, Object> mr : nodes(mergeRequests)) {
						Map<String, Object> head = child(mr, "headPipeline");
						String iid = string(mr, "iid");
						// Merge requests with no head pipeline get no entry. Callers must treat a
						// missing key as "no pipeline".
						if (head != null && iid != null) {
							try {
								// The iid comes back as text and is parsed back into the Integer
								// key. An unparseable iid is skipped.
								out.put(Integer.parseInt(iid), Summary.from(head));
							} catch (NumberFormatException ignored) {
							}
						}
					}
					return out;
				});
	}

	/** A pipeline by its project path and id, looked up through its global id. */
	public static Single<Pipeline> loadPipeline(String projectPath, long pipelineId) {
		Map<String, Object> vars = new HashMap<>();
		vars.put("path", projectPath);
		vars.put("id", "gid://gitlab/Ci::Pipeline/" + pipelineId);
		// PIPELINE_OPTIONAL goes in at the end of the pipeline selection. "pipeline" is this
		// query's key in the fallback set.
		return query("pipeline",
				"query($path: ID!, $id: CiPipelineID!) { project(fullPath: $path) { pipeline(id: $id) { "
						+ "id iid sha ref status duration queuedDuration createdAt startedAt finishedAt path "
						+ "coverage source "
						+ STATUS + " user { id username name avatarUrl webUrl } "
						+ "commit { sha shortId title webPath } mergeRequest { iid title webPath } "
						+ "jobs { count } "
						+ "stages { nodes { name " + STATUS + " groups { nodes { name size " + STATUS + " jobs { nodes { id name status allowFailure "
						+ "duration finishedAt webPath " + STATUS + " } } } } } }%s } } }",
				PIPELINE_OPTIONAL, vars)
				.map(data -> {
					// A project that is not found or a pipeline that is not found both leave null
					// here.
					Map<String, Object> p = child(child(child(data, "data"), "project"), "pipeline");
					// Thrown inside map, this makes the returned Single fail with the pipeline's
					// path.
					if (p == null) throw new PathResolver.NotFoundException(projectPath + "/-/pipelines/" + pipelineId);
					return toPipeline(p);
				});
	}

	/** See JOB_OPTIONAL. Same, a field leaves when the server does not know it. */
	private static final String PIPELINE_OPTIONAL =
			" name type latest stuck child trigger yamlErrors failureReason"
					+ " mergeRequestEventType configSource"
					+ " testReportSummary { total { count success failed skipped error time } }"
					+ " downstream { nodes { id iid path name project { name fullPath } " + STATUS
					+ " sourceJob { name } } }"
					+ " upstream { id iid path name project { name fullPath } " + STATUS + " }";

	/**
	 * Runs a query with its optional fields put in for %s. A server that rejects them is asked
	 * again without, and that is remembered per server and query.
	 */
	private static Single<Map<String, Object>> query(String what,
			String extraQuery, String optional, Map<String, Object> vars) {
		// The key joins the instance URL and the query name, as "<instance URL>|job". Other
		// servers, and other queries on the same server, still try their optional fields.
		String key = Gl4Application.get().getInstanceUrl() + "|" + what;
		// Once remembered, the optional fields are never sent again to this server for this query,
		// and no failing first attempt is made.
		if (sWithoutOptional.contains(key)) {
			return WorkItemWidgets.graphQL(String.format(extraQuery, ""), vars);
		}
		return WorkItemWidgets.graphQL(String.format(extraQuery, optional), vars)
				.onErrorResumeNext(e -> {
					// Only errors that isMissingField recognises lead to a retry. Every other
					// error reaches the caller unchanged.
					if (!isMissingField(e)) return Single.error(e);
					DebugLogger.get().log("Gl4a", "CI " + what + ": asked again without the optional fields");
					// Recorded before the retry, so it stays recorded even if the retry fails for
					// another reason. The set is synchronized because requests may finish on
					// different threads.
					sWithoutOptional.add(key);
					// The same vars are reused. Only the %s slot changes, and it now gets an empty
					// string.
					return WorkItemWidgets.graphQL(String.format(extraQuery, ""), vars);
				});
	}

	/** The job query; %s takes the optional fields. */
	private static final String JOB_QUERY =
			"query($path: ID!, $id: JobID!) { project(fullPath: $path) { id job(id: $id) { "
					+ "id name status allowFailure duration queuedDuration createdAt startedAt finishedAt "
					+ "erasedAt refName refPath shortSha tags coverage webPath commitPath manualJob "
					+ "stage { name } " + STATUS + " runner { id description shortSha } "
					+ "pipeline { id iid path commit { sha title } }%s } } }";

	/** Job fields that older servers do not know. */
	private static final String JOB_OPTIONAL = " source failureMessage";

	/** A job by its project path and id. */
	public static Single<JobDetails> loadJob(String projectPath, long jobId) {
		Map<String, Object> vars = new HashMap<>();
		vars.put("path", projectPath);
		vars.put("id", "gid://gitlab/Ci::Build/" + jobId);
		return query("job", JOB_QUERY, JOB_OPTIONAL, vars)
				.map(data -> {
					Map<String, Object> project = child(child(data, "data"), "project");
					Map<String, Object> job = child(project, "job");
					// When job is non-null, project is non-null too, because child(null, "job")
					// returns null. So reading project's id next cannot hit a null project.
					if (job == null) throw new PathResolver.NotFoundException(projectPath + "/-/jobs/" + jobId);
					// The project's numeric id comes from the project's own global id. The job
					// selection holds no project id.
					return toJobDetails(job, idOf(project.get("id")));
				});
	}

	/** What one job is, read from the GraphQL answer. */
	private static JobDetails toJobDetails(Map<String, Object> j, long projectId) {
		JobDetails d = new JobDetails();
		d.id = idOf(j.get("id"));
		d.projectId = projectId;
		d.name = string(j, "name");
		d.status = string(j, "status");
		// True only for a literal Boolean true. A missing or null value gives false.
		d.allowFailure = Boolean.TRUE.equals(j.get("allowFailure"));
		// longOf gives -1 when the duration is absent, which matches the field's default.
		d.duration = longOf(j.get("duration"));
		d.queuedDuration = longOf(j.get("queuedDuration"));
		d.createdAt = string(j, "createdAt");
		d.startedAt = string(j, "startedAt");
		d.finishedAt = string(j, "finishedAt");
		d.erasedAt = string(j, "erasedAt");
		d.refName = string(j, "refName");
		d.refPath = string(j, "refPath");
		d.shortSha = string(j, "shortSha");
		Object tags = j.get("tags");
		// A missing or non-list value leaves tags empty. Entries that are not strings are dropped.
		if (tags instanceof List<?>) {
			for (Object tag : (List<?>) tags) {
				if (tag instanceof String) d.tags.add((String) tag);
			}
		}
		// Any non-null value is kept as its String.valueOf text, so a numeric coverage turns into
		// text.
		d.coverage = j.get("coverage") != null ? String.valueOf(j.get("coverage")) : null;
		d.webPath = string(j, "webPath");
		d.commitPath = string(j, "commitPath");
		d.manualJob = Boolean.TRUE.equals(j.get("manualJob"));
		// string and child both accept null, so a missing stage gives a null name without a check.
		d.stage = string(child(j, "stage"), "name");
		d.detailedStatus = CiStatus.Status.from(j.get("detailedStatus"));
		Map<String, Object> runner = child(j, "runner");
		// Without a runner the id is 0 and both runner strings are null.
		d.runnerId = idOf(runner != null ? runner.get("id") : null);
		d.runnerDescription = string(runner, "description");
		d.runnerShortSha = string(runner, "shortSha");
		Map<String, Object> pipeline = child(j, "pipeline");
		d.pipelineId = idOf(pipeline != null ? pipeline.get("id") : null);
		d.pipelineIid = string(pipeline, "iid");
		d.pipelinePath = string(pipeline, "path");
		Map<String, Object> commit = child(pipeline, "commit");
		d.commitSha = string(commit, "sha");
		d.commitTitle = string(commit, "title");
		// source and failureMessage stay null when query had to drop the optional fields.
		d.source = string(j, "source");
		d.failureMessage = string(j, "failureMessage");
		return d;
	}

	/** An absolute URL for a path relative to the instance; absolute URLs pass through. */
	public static /* @Nullable */ String webUrl(String webPath) {
		// Null and empty paths both give null.
		if (TextUtils.isEmpty(webPath)) return null;
		// Anything starting with "http", https included, passes through. Anything else gets the
		// instance URL put in front, so "/group/app/-/jobs/7" becomes that URL followed by the
		// path.
		return webPath.startsWith("http") ? webPath : Gl4Application.get().getInstanceUrl() + webPath;
	}

	/** A pipeline URL's project, everything before /-/. */
	public static /* @Nullable */ String projectOf(/* @Nullable */ String pipelinePath) {
		if (pipelinePath == null) return null;
		// An absolute URL is reduced to its path. A relative path is used as it is.
		String path = pipelinePath.startsWith("http") ? Uri.parse(pipelinePath).getPath() : pipelinePath;
		// Uri.getPath can be null for a URL without a path.
		if (path == null) return null;
		// For "/group/app/-/pipelines/9", "/-/" is at index 10, so the result is "group/app". With
		// no marker, at is -1 and the result is null.
		int at = path.indexOf("/-/");
		// 1 and not 0, the slash has to start a project path of its own.
		return at > 1 ? path.substring(1, at) : null;
	}

	/** How much of a log's end is kept. */
	public static final int LOG_TAIL_BYTES = 500 * 1024;

	/** A size limit for reading a log whole. */
	public static final int LOG_COMPLETE_MAX_BYTES = 16 * 1024 * 1024;

	/**
	 * Fetch the whole trace, keep the last bytes. Skip to the next line after cutting, nobody
	 * reads half a line.
	 *
	 * @param maxBytes the most bytes kept; a longer log keeps its end.
	 */
	public static Log loadLog(long projectId, long jobId, int maxBytes, boolean bypassCache)
			throws IOException {
		// blockingGet blocks the calling thread until the response arrives. The full trace is
		// streamed, however long it is.
		Response<ResponseBody> resp = ServiceFactory
				.get(GitLabJobService.class, bypassCache)
				.getTrace(projectId, jobId).blockingGet();
		ResponseBody body = ApiHelpers.throwOnFailure(resp);
		// A missing body reads as an empty, untruncated log.
		if (body == null) return new Log("", 0, 0, false);

		// A shorter known length needs no larger buffer.
		long known = body.contentLength();
		// contentLength is -1 when unknown. For a known 1000 bytes under a 512000 limit the buffer
		// is 1000 bytes. Unknown or zero lengths use maxBytes, which must be above zero because
		// total % size divides by it.
		int size = (known > 0 && known < maxBytes) ? (int) known : maxBytes;
		byte[] ring = new byte[size];
		long total = 0;
		try (InputStream in = body.byteStream()) {
			byte[] chunk = new byte[65536];
			// read returns -1 at the end of the stream, and that ends the loop.
			for (int n; (n = in.read(chunk)) > 0; ) {
				for (int i = 0; i < n; ) {
					// Each chunk is written at total % size and wraps to index 0. With size 10 and
					// total 8, a 5-byte chunk puts 2 bytes at 8 and 9, then 3 bytes at 0 to 2.
					int pos = (int) (total % size);
					int run = Math.min(n - i, size - pos);
					System.arraycopy(chunk, i, ring, pos, run);
					i += run;
					total += run;
				}
			}
		} finally {
			// Closes the response body as well as the stream, even when reading fails.
			body.close();
		}

		// Nothing was overwritten, so the bytes sit in order from index 0. A log of exactly size
		// bytes lands here and is not truncated.
		if (total <= size) {
			return new Log(new String(ring, 0, (int) total, StandardCharsets.UTF_8), total, total,
					false);
		}

		// The oldest byte kept sits where the next write would go. With size 10 and total 13,
		// start is 3, and unwrapped is ring[3..9] followed by ring[0..2].
		int start = (int) (total % size);
		byte[] unwrapped = new byte[size];
		System.arraycopy(ring, start, unwrapped, 0, size - start);
		System.arraycopy(ring, 0, unwrapped, size - start, start);

		// Cutting the front always leaves a partial first line, skip past its end.
		int from = 0;
		while (from < size && unwrapped[from] != '\n') from++;
		// Steps past the newline itself, and the clamp keeps from at most size.
		from = Math.min(size, from + 1);

		// shownBytes counts only the bytes after the first newline, while totalBytes is everything
		// read.
		return new Log(new String(unwrapped, from, size - from, StandardCharsets.UTF_8),
				total, size - from, true);
	}

	/**
	 * The text of a log with its byte counts. truncated is true only when the front was cut off,
	 * and shownBytes is the number of bytes decoded into text.
	 */
	public static final class Log {
		public final String text;
		/** Everything the job printed, may be larger than what is held. */
		public final long totalBytes;
		public final long shownBytes;
		public final boolean truncated;

		Log(String text, long totalBytes, long shownBytes, boolean truncated) {
			this.text = text;
			this.totalBytes = totalBytes;
			this.shownBytes = shownBytes;
			this.truncated = truncated;
		}
	}

	// GraphQL answers are read as plain maps.

	@SuppressWarnings("unchecked")
	static Map<String, Object> child(Map<String, Object> parent, String key) {
		// Null for a null parent, a missing key or a non-map value, so calls can be chained
		// without checks.
		Object v = parent != null ? parent.get(key) : null;
		return v instanceof Map ? (Map<String, Object>) v : null;
	}

	/**
	 * The "nodes" list of a connection. It is empty, never null, when the connection or its list
	 * is missing, and entries that are not maps are dropped.
	 */
	@SuppressWarnings("unchecked")
	private static List<Map<String, Object>> nodes(Map<String, Object> conn) {
		List<Map<String, Object>> out = new ArrayList<>();
		Object nodes = conn != null ? conn.get("nodes") : null;
		if (nodes instanceof List<?>) {
			for (Object n : (List<?>) nodes) {
				if (n instanceof Map<?, ?>) {
					out.add((Map<String, Object>) n);
				}
			}
		}
		return out;
	}

	private static /* @Nullable */ String string(/* @Nullable */ Map<String, Object> map, String key) {
		// A non-string value, a number included, gives null, so fields read this way must arrive
		// as text.
		Object v = map != null ? map.get(key) : null;
		return v instanceof String ? (String) v : null;
	}

	/** Whether a GraphQL error says the server does not know a field or an argument. */
	private static boolean isMissingField(Throwable t) {
		// Only ApiRequestException messages are examined. Any other throwable never counts as a
		// missing field, so it never triggers the fallback.
		String message = t instanceof ApiRequestException ? t.getMessage() : null;
		return message != null && (message.contains("doesn't exist")
				|| message.contains("undefinedField")
				|| message.contains("Unknown argument"));
	}

	/** Server and query pairs that rejected the optional fields once. */
	private static final Set<String> sWithoutOptional =
			Collections.synchronizedSet(new HashSet<>());

	/** A number rounded to long, -1 when there is none. */
	private static long longOf(Object v) {
		// Rounds to the nearest long, so 12.6 gives 13. Null and non-numbers give -1, the
		// "unknown" value of the duration fields.
		return v instanceof Number ? Math.round(((Number) v).doubleValue()) : -1;
	}

	private static Pipeline toPipeline(Map<String, Object> p) {
		Pipeline pipeline = new Pipeline();
		pipeline.id = idOf(p.get("id"));
		pipeline.iid = string(p, "iid");
		pipeline.name = string(p, "name");
		pipeline.sha = string(p, "sha");
		pipeline.ref = string(p, "ref");
		pipeline.status = string(p, "status");
		pipeline.duration = longOf(p.get("duration"));
		pipeline.queuedDuration = longOf(p.get("queuedDuration"));
		pipeline.createdAt = string(p, "createdAt");
		pipeline.startedAt = string(p, "startedAt");
		pipeline.finishedAt = string(p, "finishedAt");
		pipeline.path = string(p, "path");
		// Any non-null coverage is kept as its String.valueOf text.
		pipeline.coverage = p.get("coverage") != null ? String.valueOf(p.get("coverage")) : null;
		pipeline.source = string(p, "source");
		pipeline.detailedStatus = CiStatus.Status.from(p.get("detailedStatus"));
		Map<String, Object> user = child(p, "user");
		pipeline.user = user != null ? CommitAuthors.toUser(user) : null;
		Map<String, Object> commit = child(p, "commit");
		pipeline.commitSha = string(commit, "sha");
		pipeline.commitShortId = string(commit, "shortId");
		pipeline.commitTitle = string(commit, "title");
		pipeline.commitWebPath = string(commit, "webPath");

		Map<String, Object> mr = child(p, "mergeRequest");
		pipeline.mergeRequestIid = string(mr, "iid");
		pipeline.mergeRequestTitle = string(mr, "title");
		pipeline.mergeRequestWebPath = string(mr, "webPath");

		Map<String, Object> jobs = child(p, "jobs");
		// -1 when the answer has no job count.
		long jobCount = longOf(jobs != null ? jobs.get("count") : null);
		// Stages must be filled before jobCount, because the fallback below counts the jobs listed
		// under them.
		for (Map<String, Object> s : nodes(child(p, "stages"))) {
			pipeline.stages.add(toStage(s));
		}
		// With no count, for example 2 groups of 3 listed jobs, jobCount becomes 6.
		pipeline.jobCount = jobCount >= 0 ? (int) jobCount : pipeline.jobs().size();
		pipeline.type = string(p, "type");
		// These flags come from the optional fields, so all of them are false after the fallback
		// drops those fields.
		pipeline.latest = Boolean.TRUE.equals(p.get("latest"));
		pipeline.stuck = Boolean.TRUE.equals(p.get("stuck"));
		pipeline.child = Boolean.TRUE.equals(p.get("child"));
		pipeline.trigger = Boolean.TRUE.equals(p.get("trigger"));
		pipeline.yamlErrors = Boolean.TRUE.equals(p.get("yamlErrors"));
		pipeline.failureReason = string(p, "failureReason");
		pipeline.mergeRequestEventType = string(p, "mergeRequestEventType");
		pipeline.configSource = string(p, "configSource");

		Map<String, Object> tests = child(child(p, "testReportSummary"), "total");
		// With no test report the summary stays null, not zero-filled.
		if (tests != null) {
			TestSummary ts = new TestSummary();
			// Missing or negative counts become 0.
			ts.count = (int) Math.max(0, longOf(tests.get("count")));
			ts.success = (int) Math.max(0, longOf(tests.get("success")));
			ts.failed = (int) Math.max(0, longOf(tests.get("failed")));
			ts.skipped = (int) Math.max(0, longOf(tests.get("skipped")));
			ts.error = (int) Math.max(0, longOf(tests.get("error")));
			Object time = tests.get("time");
			// A missing time gives 0.
			ts.time = time instanceof Number ? ((Number) time).doubleValue() : 0;
			pipeline.testSummary = ts;
		}
		for (Map<String, Object> d : nodes(child(p, "downstream"))) {
			pipeline.downstream.add(toLinked(d));
		}
		Map<String, Object> upstream = child(p, "upstream");
		// Null when the pipeline has no upstream.
		pipeline.upstream = upstream != null ? toLinked(upstream) : null;
		return pipeline;
	}

	private static Stage toStage(Map<String, Object> s) {
		Stage stage = new Stage();
		stage.name = string(s, "name");
		stage.detailedStatus = CiStatus.Status.from(s.get("detailedStatus"));
		for (Map<String, Object> g : nodes(child(s, "groups"))) {
			Group group = new Group();
			group.name = string(g, "name");
			// Never below 1, so a missing size, which longOf gives as -1, becomes 1.
			group.size = (int) Math.max(1, longOf(g.get("size")));
			group.detailedStatus = CiStatus.Status.from(g.get("detailedStatus"));
			for (Map<String, Object> j : nodes(child(g, "jobs"))) {
				// Jobs listed under stages select no stage of their own, so the enclosing stage's
				// name is passed down.
				group.jobs.add(toJob(j, stage.name));
			}
			stage.groups.add(group);
		}
		return stage;
	}

	private static Job toJob(Map<String, Object> j, /* @Nullable */ String stage) {
		// Only the fields present in the stage job selection are read. Everything else keeps its
		// default.
		Job job = new Job();
		job.id = idOf(j.get("id"));
		job.name = string(j, "name");
		job.status = string(j, "status");
		job.allowFailure = Boolean.TRUE.equals(j.get("allowFailure"));
		job.duration = longOf(j.get("duration"));
		job.finishedAt = string(j, "finishedAt");
		job.webPath = string(j, "webPath");
		job.detailedStatus = CiStatus.Status.from(j.get("detailedStatus"));
		job.stage = stage;
		return job;
	}

	private static Linked toLinked(Map<String, Object> p) {
		// Used for downstream nodes and for the upstream pipeline. Upstream selects no sourceJob,
		// so that field stays null there.
		Linked linked = new Linked();
		linked.id = idOf(p.get("id"));
		linked.iid = string(p, "iid");
		linked.path = string(p, "path");
		linked.name = string(p, "name");
		Map<String, Object> project = child(p, "project");
		linked.projectName = string(project, "name");
		linked.projectPath = string(project, "fullPath");
		linked.sourceJob = string(child(p, "sourceJob"), "name");
		linked.detailedStatus = CiStatus.Status.from(p.get("detailedStatus"));
		return linked;
	}

	/** A pipeline in brief: its stages and its failed jobs. */
	public static final class Summary {
		public long id;
		public String iid;
		public String path;
		public String ref;
		public String commitShortId;
		public CiStatus.Status detailedStatus;
		public final List<Stage> stages = new ArrayList<>();
		public final List<Job> failedJobs = new ArrayList<>();
		/**
		 * Can exceed failedJobs.size(). from() takes the server's count, and the merge request
		 * query lists at most MERGE_REQUEST_FAILED_JOBS of them.
		 */
		public int failedCount;
		public String mergeRequestEventType;

		/**
		 * Built from a full Pipeline. The Stage objects are the same ones the pipeline holds, and
		 * failedCount is just the number of FAILED jobs found in its stages.
		 */
		public static Summary of(Pipeline pipeline) {
			Summary summary = new Summary();
			summary.id = pipeline.id;
			summary.iid = pipeline.iid;
			summary.path = pipeline.path;
			summary.ref = pipeline.ref;
			summary.commitShortId = pipeline.commitShortId;
			summary.detailedStatus = pipeline.detailedStatus;
			summary.stages.addAll(pipeline.stages);
			// Jobs that may fail are included, because isFailed checks only the status.
			summary.failedJobs.addAll(pipeline.failedJobs());
			summary.failedCount = summary.failedJobs.size();
			summary.mergeRequestEventType = pipeline.mergeRequestEventType;
			return summary;
		}

		/**
		 * Reads both the merge request pipeline answer and the brief status answer. Neither query
		 * selects ref or commit, so those two fields stay null for them.
		 */
		public static Summary from(Map<String, Object> p) {
			Summary summary = new Summary();
			summary.id = idOf(p.get("id"));
			summary.iid = string(p, "iid");
			summary.path = string(p, "path");
			summary.ref = string(p, "ref");
			summary.commitShortId = string(child(p, "commit"), "shortId");
			summary.detailedStatus = CiStatus.Status.from(p.get("detailedStatus"));
			for (Map<String, Object> s : nodes(child(p, "stages"))) {
				summary.stages.add(toStage(s));
			}
			for (Map<String, Object> j : nodes(child(p, "failed"))) {
				// Failed jobs come straight from the pipeline, so each one reads its own stage
				// name.
				summary.failedJobs.add(toJob(j, string(child(j, "stage"), "name")));
			}
			Map<String, Object> failed = child(p, "failed");
			long failedCount = longOf(failed != null ? failed.get("count") : null);
			// With a count of 35 and 20 listed jobs, failedCount is 35. Without a count it falls
			// back to the number listed.
			summary.failedCount = failedCount >= 0 ? (int) failedCount : summary.failedJobs.size();
			summary.mergeRequestEventType = string(p, "mergeRequestEventType");
			return summary;
		}
	}

	/** A downstream or upstream pipeline. */
	public static final class Linked {
		public long id;
		public String iid;
		public String path;
		public String name;
		public String projectName;
		public String projectPath;
		/**
		 * Taken from sourceJob's name, which only downstream nodes select.
		 */
		public String sourceJob;
		public CiStatus.Status detailedStatus;
	}

	/** What a pipeline is at one moment. */
	public static final class Pipeline {
		public long id;
		public String iid;
		public String name;
		public String sha;
		public String ref;
		public String status;
		/**
		 * -1 means the server gave no duration.
		 */
		public long duration = -1;
		public long queuedDuration = -1;
		public String createdAt;
		public String startedAt;
		public String finishedAt;
		/** Relative to the instance. */
		public String path;
		public String coverage;
		/** How the pipeline was made. */
		public String source;
		public CiStatus.Status detailedStatus;
		public GitLabUser user;

		/** The merge request event that made this pipeline, if any. */
		public String mergeRequestEventType;

		public String commitSha;
		public String commitShortId;
		public String commitTitle;
		public String commitWebPath;

		/** The merge request this pipeline runs for, null when it runs for a branch. */
		public String mergeRequestIid;
		public String mergeRequestTitle;
		public String mergeRequestWebPath;

		public final List<Stage> stages = new ArrayList<>();
		/**
		 * The server's job count when it sent one, otherwise the number of jobs found in stages.
		 */
		public int jobCount;

		public String type;

		public boolean latest;
		public boolean stuck;
		public boolean child;
		public boolean trigger;
		public boolean yamlErrors;

		public String failureReason;
		/** Where the CI configuration came from, e.g. AUTO_DEVOPS_SOURCE. */
		public String configSource;
		public final List<Linked> downstream = new ArrayList<>();
		public Linked upstream;
		public TestSummary testSummary;

		/** Every job, across stages and groups. */
		public List<Job> jobs() {
			List<Job> out = new ArrayList<>();
			for (Stage s : stages) for (Group g : s.groups) out.addAll(g.jobs);
			return out;
		}

		/**
		 * Jobs with allowFailure set still count here when their status is FAILED.
		 */
		public List<Job> failedJobs() {
			List<Job> out = new ArrayList<>();
			for (Job j : jobs()) if (j.isFailed()) out.add(j);
			return out;
		}

		/** The pipeline path is /namespace/project/-/pipelines/iid, its project path is everything before /-/. */
		public /* @Nullable */ String projectPath() {
			return Pipelines.projectOf(path);
		}

		/**
		 * Only these three statuses count. Any other status, null included, reads as not finished.
		 */
		public boolean isFinished() {
			return "FAILED".equals(status) || "SUCCESS".equals(status) || "CANCELED".equals(status);
		}
	}

	/** Test report totals. */
	public static final class TestSummary {
		public int count;
		public int success;
		public int failed;
		public int skipped;
		public int error;
		public double time;
	}

	public static final class Stage {
		public String name;
		public final List<Group> groups = new ArrayList<>();
		public CiStatus.Status detailedStatus;
	}

	public static final class Group {
		public String name;
		/**
		 * At least 1 when filled by toStage.
		 */
		public int size;
		public final List<Job> jobs = new ArrayList<>();
		public CiStatus.Status detailedStatus;
	}

	public static final class Job {
		public long id;
		public String name;
		public String status;
		public boolean allowFailure;
		/**
		 * -1 means the server gave no duration.
		 */
		public long duration = -1;
		public /* @Nullable */ String finishedAt;
		public /* @Nullable */ String webPath;
		public /* @Nullable */ String stage;
		public CiStatus.Status detailedStatus;

		/**
		 * Compares the status text exactly with "FAILED".
		 */
		public boolean isFailed() {
			return "FAILED".equals(status);
		}
	}

	/** One job in full. */
	public static final class JobDetails {
		public long id;
		/** The project this job lives in. */
		public long projectId;
		public String name;
		public String status;
		public boolean allowFailure;
		public long duration = -1;
		public long queuedDuration = -1;
		public String createdAt;
		public String startedAt;
		public String finishedAt;
		public String erasedAt;
		public String refName;
		/** Relative to the instance. */
		public String refPath;
		public String shortSha;
		public final List<String> tags = new ArrayList<>();
		public String coverage;
		public String webPath;
		public String commitPath;
		public boolean manualJob;
		public String stage;
		public CiStatus.Status detailedStatus;

		/** Null on servers that do not know the field. */
		public /* @Nullable */ String source;
		public /* @Nullable */ String failureMessage;

		/**
		 * 0 when the job has no runner.
		 */
		public long runnerId;
		public /* @Nullable */ String runnerDescription;
		public /* @Nullable */ String runnerShortSha;

		/**
		 * 0 when the answer has no pipeline.
		 */
		public long pipelineId;
		public String pipelineIid;
		/** Relative to the instance. */
		public String pipelinePath;
		public String commitSha;
		public String commitTitle;

		/**
		 * Goes by the finish time, unlike Pipeline.isFinished, which goes by status.
		 */
		public boolean isFinished() {
			return finishedAt != null;
		}
	}

}
