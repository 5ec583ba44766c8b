package com.calvodex.appgateway.server.admin;

import static com.calvodex.appgateway.server.admin.StandInGateway.await;
import static com.calvodex.appgateway.server.admin.StandInGateway.awaitIndex;
import static com.calvodex.appgateway.server.admin.StandInGateway.lineCount;
import static com.calvodex.appgateway.server.admin.StandInGateway.server;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.COMPLETED_IN_GATEWAY;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.COMPLETED_IN_GATEWAY_RUNNER;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.EXCEPTION_IN_GATEWAY_RUNNER;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.IN_WORKER_QUEUE;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.WORK_IN_EXECUTION;
import static com.calvodex.appgateway.shared.constants.task.AgTaskState.WORK_STARTED;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.appgateway.server.components.buffer.MessageBuffer;
import com.calvodex.appgateway.server.components.cache.AgCacheProvider;
import com.calvodex.appgateway.server.components.connection.primary.AgSocketConnector;
import com.calvodex.appgateway.server.components.connection.primary.wmsnioclient.DMSHelper;
import com.calvodex.appgateway.server.components.connection.primary.wmsnioclient.DMSSocketClient;
import com.calvodex.appgateway.server.components.core.engine.BatchPostProcessor;
import com.calvodex.appgateway.server.components.secure.AgAuthProvider;
import com.calvodex.appgateway.server.components.secure.CloudAuthHandler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import org.json.JSONArray;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The started gateway against the stand-in command server: the tasks it orders over the socket
 * at start, the server's notices, and the socket's reconnects.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class GatewayRunTest {

	/**
	 * Runs once for the class; every test below reads the outcome of the tasks listed here.
	 */
	@BeforeAll
	static void installAndStart() throws Exception {
		// Each task exercises one path: 2001 one-to-one, 2002 and 2003 scheduled subtasks (2003's
		// third has no text), 2004 and 2006 MANY_TO_MANY sub-jobs, 2005 and 2006 skipFetchPhase
		// with customData, and 2007 remote-login subtasks.
		StandInGateway.install("""
				[{"taskId":2001,"taskTypeName":"SHA256","agTaskJson":{"text":"hello"}},
				 {"taskId":2002,"taskTypeName":"SHA256","agTaskJson":{"scheduleJson":{"1":{"text":"a"},"2":{"text":"b"}}}},
				 {"taskId":2003,"taskTypeName":"SHA256","agTaskJson":{"scheduleJson":{"1":{"text":"a"},"2":{"text":"b"},"3":{}}}},
				 {"taskId":2004,"taskTypeName":"SHA256","jobStyle":"MANY_TO_MANY","subJobIds":["2004-a","2004-b"],"subJobCount":2,
				  "agTaskJson":{"subJobs":{"2004-a":{"text":"x"},"2004-b":{"text":"y"}}}},
				 {"taskId":2005,"taskTypeName":"SHA256","skipFetchPhase":true,"customData":{"text":"custom"}},
				 {"taskId":2006,"taskTypeName":"SHA256","jobStyle":"MANY_TO_MANY","subJobIds":["2006-a"],"subJobCount":1,
				  "skipFetchPhase":true,"customData":{"subJobs":{"2006-a":{"text":"p"}}}},
				 {"taskId":2007,"taskTypeName":"SHA256","agTaskJson":{"scheduleJson":
				  {"1":{"text":"a","isRemoteLoginAccount":true},"2":{"text":"b","isRemoteLoginAccount":true}}}}]""");
		// no socket is open yet: these stay queued
		MessageBuffer.addToQueue("first queued");
		MessageBuffer.addToQueue("second queued");
		// Starting after the two queued messages is what makes them wait for the flush in test 6.
		StandInGateway.start();
	}

	@Test
	@Order(1)
	void oneToOneTaskPostsTheExecutorsOutputAfterItsStatusUpdates() throws Exception {
		// await returns the first RESULT line for task 2001, and it must carry the executor's
		// output for the text "hello".
		assertTrue(await("RESULT", "\"taskId\":2001").contains("2cf24dba5fb0a30e26e83b2ac5b9e29e1b161e5c1fa7425e73043362938b9824"));
		// Waiting for the final COMPLETED_IN_GATEWAY status ensures all of task 2001's status
		// lines are recorded before they are read.
		await("STATUS UPDATE_STATUS", "\"taskId\":2001", "\"agTaskState\":" + COMPLETED_IN_GATEWAY.get());

		// Copied into a mutable list so IN_WORKER_QUEUE can be removed wherever it landed.
		List<Integer> states = new ArrayList<>(StandInGateway.states(2001));
		// IN_WORKER_QUEUE is sent after the submit, so a pool thread may report WORK_STARTED first
		assertTrue(states.remove(Integer.valueOf(IN_WORKER_QUEUE.get())));
		// Once that state is removed, the remaining states must arrive in exactly this order.
		assertEquals(List.of(WORK_STARTED.get(), WORK_IN_EXECUTION.get(), COMPLETED_IN_GATEWAY_RUNNER.get(), COMPLETED_IN_GATEWAY.get()), states);
	}

	@Test
	@Order(2)
	void subtaskResultsGoOutInABatchPost() throws Exception {
		// the daemon of the start ran at once and runs again a minute later: a new one runs now
		long deadline = System.currentTimeMillis() + 30000;
		// Polls up to 30 s until task 2002's last subtask result sits in POST_QUEUE, so the daemon
		// started below finds it.
		while (BatchPostProcessor.POST_QUEUE.stream().noneMatch(item -> item.toString().contains("\"isLastSubTask\":true")
				&& item.toString().contains("\"taskId\":2002"))
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		// Runs the batch daemon now instead of waiting for its next run a minute later.
		BatchPostProcessor.getInstance().scheduleBatchProcessorDaemon();

		// Subtask 1's text "a" must produce this output inside a BATCH-RESULT line.
		assertTrue(await("BATCH-RESULT", "\"taskId\":2002", "\"subTaskId\":1").contains("ca978112ca1bbdcafac231b39a23dc4da786eff8147c4e72b9807785afee48bb"));
		// The last subtask is flagged with isLastSubTask so the server knows the batch is
		// complete.
		assertTrue(await("BATCH-RESULT", "\"taskId\":2002", "\"subTaskId\":2").contains("\"isLastSubTask\":true"));

		// remote login subtasks are held back, and every one of them runs
		await("STATUS UPDATE_SUBTASK_STATUS", "\"taskId\":2007", "\"subTaskId\":1", "\"agTaskState\":" + COMPLETED_IN_GATEWAY.get());
		// Both remote-login subtasks must reach COMPLETED_IN_GATEWAY; none is held back
		// indefinitely.
		await("STATUS UPDATE_SUBTASK_STATUS", "\"taskId\":2007", "\"subTaskId\":2", "\"agTaskState\":" + COMPLETED_IN_GATEWAY.get());
	}

	@Test
	@Order(3)
	void postQueueCacheHoldsEveryFinishedSubtask() throws Exception {
		// subtask 3 has no text, so the task stops there with its first two results queued
		await("STATUS UPDATE_STATUS", "\"taskId\":2003", "\"agTaskState\":" + EXCEPTION_IN_GATEWAY_RUNNER.get());

		// Keys of the postQueue_2003 entry are the subtask ids whose results were stored before
		// subtask 3 failed.
		assertEquals(Set.of("1", "2"), AgCacheProvider.getDefault().get("postQueue_2003").keySet());
	}

	@Test
	@Order(4)
	void manyToManySubJobsPostTheirOwnResultsAndLeaveNoCacheEntry() throws Exception {
		assertTrue(await("RESULT", "\"subJobId\":\"2004-a\"").contains("2d711642b726b04401627ca9fbac32f5c8530fb1903cc4db02258717921a4881"));
		assertTrue(await("RESULT", "\"subJobId\":\"2004-b\"").contains("a1fce4363854ff888cff4b8e7875d600c2682390412a8cf79b37d0b11148b0fa"));

		// The RESULT lines may arrive before the sub-jobs' cache entries are removed, so this
		// polls up to 5 s.
		long deadline = System.currentTimeMillis() + 5000;
		while ((AgCacheProvider.getDefault().has("2004-a") || AgCacheProvider.getDefault().has("2004-b"))
				&& System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertFalse(AgCacheProvider.getDefault().has("2004-a"));
		assertFalse(AgCacheProvider.getDefault().has("2004-b"));
	}

	@Test
	@Order(5)
	void skipFetchTaskRunsOnItsCustomData() throws Exception {
		// Task 2005 has no agTaskJson; its output comes from the customData text "custom".
		assertTrue(await("RESULT", "\"taskId\":2005").contains("6cdfd271da635d491e37a2b4a1044b306e6e9e039aeadee95bb355efadf8cb33"));
		// Sub-job 2006-a is read from customData's subJobs map because the fetch phase is skipped.
		assertTrue(await("RESULT", "\"subJobId\":\"2006-a\"").contains("148de9c5a7a44d19e56cd9ae1a554bf67847afb0c58f6e12fa29ac7ddfca9940"));
	}

	@Test
	@Order(6)
	void messagesQueuedWhileDisconnectedGoOutInOrderOnFlush() throws Exception {
		// The socket is open now, so the flush sends the two messages queued before start.
		MessageBuffer.flush();

		// Comparing line indexes proves they arrived in the order they were queued.
		assertTrue(awaitIndex(0, "MESSAGE first queued") < awaitIndex(0, "MESSAGE second queued"));

		// two threads queueing at once: each message goes out once
		int from = lineCount();
		Thread[] senders = new Thread[2];
		for (int t = 0; t < senders.length; t++) {
			String name = "race " + t + " ";
			// Each thread queues 20 messages, "race 0 0" to "race 0 19" and "race 1 0" to "race 1
			// 19", while the other thread does the same.
			senders[t] = new Thread(() -> IntStream.range(0, 20).forEach(i -> MessageBuffer.addToQueue(name + i)));
			senders[t].start();
		}
		for (Thread sender : senders) {
			sender.join();
		}
		// Waiting for each thread's last message still allows another message to arrive late, but
		// the size checks below catch that.
		awaitIndex(from, "MESSAGE race 0 19");
		awaitIndex(from, "MESSAGE race 1 19");
		List<String> raced = StandInGateway.linesFrom(from).stream().filter(line -> line.startsWith("MESSAGE race")).toList();
		// 40 lines means nothing was lost, and 40 distinct lines means nothing was sent twice.
		assertEquals(40, raced.size());
		assertEquals(40, Set.copyOf(raced).size());
	}

	@Test
	@Order(7)
	void gatewayStaysUpThroughServerNoticesAndSendsBytes() throws Exception {
		int from = lineCount();
		// service down, DDoS block, auth failure and an unknown type
		server.send("[{\"mtype\":670},{\"mtype\":660},{\"mtype\":-5},{\"mtype\":4242}]");
		// Gives the gateway time to handle all four notices before the byte message is sent.
		Thread.sleep(1000);
		AgSocketConnector.sendMessage("bytes after notices".getBytes(StandardCharsets.UTF_8));

		awaitIndex(from, "MESSAGE bytes after notices");
		assertTrue(AgSocketConnector.isConnectionOpen());
		// The gateway must not close its socket in response to any of the notices.
		assertFalse(StandInGateway.linesFrom(from).contains("DISCONNECT"));
	}

	@Test
	@Order(8)
	void reconnectsToTheUrlAReconnectMessageNames() throws Exception {
		int from = lineCount();
		// An mtype -1 message names the host:port to reconnect to; here it is the same server
		// under 127.0.0.1.
		server.send("[{\"mtype\":-1,\"msg\":\"127.0.0.1:" + server.wssPort() + "\"}]");

		// Searching from the DISCONNECT index ensures the CONNECT and metadata lines come after
		// the disconnect.
		int disconnect = awaitIndex(from, "DISCONNECT");
		awaitIndex(disconnect, "CONNECT 127.0.0.1:" + server.wssPort());
		awaitIndex(disconnect, "SYSTEM WORK_METADATA_ON_RECONNECT");
	}

	@Test
	@Order(9)
	void expiryOpensANewSession() throws Exception {
		int from = lineCount();
		// mtype -11 marks the session as expired; the gateway must drop the socket and connect
		// again.
		server.send("[{\"mtype\":-11}]");

		int disconnect = awaitIndex(from, "DISCONNECT");
		awaitIndex(disconnect, "CONNECT");
		awaitIndex(disconnect, "SYSTEM WORK_METADATA_ON_RECONNECT");
	}

	@Test
	@Order(10)
	void reconnectsToThePrimaryHostADomainResponseNames() throws Exception {
		int from = lineCount();
		// the reconnect above moved the socket to 127.0.0.1; localhost is the settings' primary host
		DMSHelper.setDMSDomainFromResponse(new JSONArray("[{\"primarydc\":\"a\",\"secondarydc\":\"b\",\"a\":\"localhost\",\"b\":\"127.0.0.1\"}]"));
		// Closing the socket from the client side triggers the reconnect, which uses the domain
		// set above.
		DMSSocketClient.getAGPAMSocket().close();

		int disconnect = awaitIndex(from, "DISCONNECT");
		awaitIndex(disconnect, "CONNECT localhost:" + server.wssPort());
	}

	@Test
	@Order(11)
	void rotateSecretsStoresTheServersNewToken() throws Exception {
		// Read before rotation so the new token can be compared with it.
		String oldToken = AgAuthProvider.getInstance().getAuthToken();
		AgAuthProvider.getInstance().rotateSecrets();

		await("TOKEN rotated");
		// A new CloudAuthHandler reads the stored token, so the comparison checks what was saved,
		// not what was held in memory.
		assertNotEquals(oldToken, new CloudAuthHandler().getAuthToken());
	}
}
