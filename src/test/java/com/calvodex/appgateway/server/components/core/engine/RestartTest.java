/*
 * Starts StandInGateway once for the class with two tasks queued, after seeding the cache so that
 * task 3001 appears already executed. The tests then check how each task is handled, using the
 * gateway's outgoing messages and recorded states. The setup order matters: the cache entry is
 * written and the cache closed, and the group map changed, all before start.
 */
package com.calvodex.appgateway.server.components.core.engine;

import static com.calvodex.appgateway.server.admin.StandInGateway.await;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.CATEGORY_NOT_FOUND_IN_APPGATEWAY;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.WORK_IN_EXECUTION;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.WORK_STARTED;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appgateway.server.admin.StandInGateway;
import com.calvodex.appgateway.server.components.cache.AgCacheProvider;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A gateway started with a task's executed result in its cache, and a task type with a group but
 * no executor, which reports CATEGORY_NOT_FOUND_IN_APPGATEWAY.
 */
class RestartTest {

	@BeforeAll
	@SuppressWarnings("unchecked")
	static void startWithCachedResult() throws Exception {
		StandInGateway.install("""
				[{"taskId":3001,"taskTypeName":"SHA256","agTaskJson":{"text":"hello"}},
				 {"taskId":3002,"taskTypeName":"UNLISTED","agTaskJson":{"text":"hello"}}]""");
		// The digest "cached" is not the SHA-256 of "hello", so finding it in the posted result
		// shows that the result came from the cache.
		JSONObject cachedResult = new JSONObject().put("reqBody", new JSONObject().put("taskId", 3001)
				.put("taskTypeName", "SHA256").put("resultData", new JSONObject().put("SHA256", new JSONObject().put("sha256", "cached"))));
		// The entry is keyed by the task id as a string and records EXECUTE_TASK as the last phase
		// that succeeded.
		AgCacheProvider.getDefault().put("3001", new JSONObject().put("WORK_CATEGORY", "SHA256")
				.put("LASTSUCCESS_THREAD_PHASE", WorkerPhase.EXECUTE_TASK.phase).put("OUTPUT_DATASTORE", cachedResult));
		// the cache is closed as at a stop, and opened again by the start
		AgCacheProvider.getDefault().close();
		// Gives UNLISTED group 1 in the instance's private map, so the type has a group but no
		// executor behind it.
		Field groups = AgWorkExecutorImplList.class.getDeclaredField("executorsCategoryMap");
		groups.setAccessible(true);
		((Map<String, Integer>) groups.get(AgWorkExecutorImplList.getInstance())).put("UNLISTED", 1);
		StandInGateway.start();
	}

	@Test
	void resumedTaskPostsItsCachedResultWithoutRunningAgain() throws Exception {
		assertTrue(await("RESULT", "\"taskId\":3001").contains("\"sha256\":\"cached\""));

		List<Integer> states = StandInGateway.states(3001);
		// The task passes through WORK_STARTED but never reaches WORK_IN_EXECUTION, so the
		// executor did not run again.
		assertTrue(states.contains(WORK_STARTED.get()));
		assertFalse(states.contains(WORK_IN_EXECUTION.get()));
		assertFalse(states.contains(CATEGORY_NOT_FOUND_IN_APPGATEWAY.get()));
	}

	@Test
	void taskWithUnknownExecutorIsReportedAsCategoryNotFound() throws Exception {
		await("STATUS UPDATE_STATUS", "\"taskId\":3002", "\"agTaskState\":" + CATEGORY_NOT_FOUND_IN_APPGATEWAY.get());
	}
}
