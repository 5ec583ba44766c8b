/*
 * Registers a task-socket handler that turns incoming ADD_WORK messages into task submissions, and
 * passes finished results on to ResultProcessor. The handler reads a JSON array string under
 * "taskMetaList", builds an AgTaskMetaData for each entry, and sends MANY_TO_MANY jobs to
 * AgTaskEngine.submitManyToManyJobs and every other job style to AgTaskEngine.submit. Whole-task
 * results go to ResultProcessor.sendResult together with a freshly fetched HTTP connection object,
 * while sub-task results go to ResultProcessor.sendResultForSubTasks. Incoming ADD_WORK messages
 * reach the engine only after initIncomingMessageHandlers has registered the handler.
 */
package com.calvodex.appgateway.server.components.product;

import com.calvodex.appgateway.server.components.connection.http.AppGatewayHttpProvider;
import com.calvodex.appgateway.server.components.connection.primary.PrimaryMessageHandler;
import com.calvodex.appgateway.server.components.core.engine.AgTaskEngine;
import com.calvodex.appgateway.server.components.core.engine.AgWorkerStat;
import com.calvodex.appgateway.server.resources.interfaces.AppGatewayProductInstance;
import com.calvodex.appgateway.server.resources.interfaces.http.AppGatewayHttp;
import com.calvodex.appgateway.shared.constants.SocketMessageCategory;
import com.calvodex.appgateway.shared.constants.task.AgJobStyle;
import com.calvodex.appgateway.shared.constants.task.AgTaskSocketMsgTypes;
import com.calvodex.appgateway.shared.dataobjects.task.AgTaskMetaData;
import com.calvodex.appgateway.shared.utils.AppGatewayLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppGatewayProductInstanceImpl implements AppGatewayProductInstance {

	private final AppGatewayLogger logger = AppGatewayLogger.getLogger(AppGatewayProductInstanceImpl.class.getName());
	private AppGatewayHttp httpInstance;

	@Override
	public void initIncomingMessageHandlers() {
		PrimaryMessageHandler
				.addIncomingMessageHandler(SocketMessageCategory.TASK, AgTaskSocketMsgTypes.ADD_WORK.name(), (transportDO) -> {
					// A message without a task list is dropped with no log entry.
					if (!transportDO.has("taskMetaList")) {
						return;
					}
					// The list arrives as a string rather than a nested array, so it is parsed
					// again here; a malformed string throws out of the handler before any entry is
					// submitted.
					JSONArray workMetaArray = new JSONArray(transportDO.getString("taskMetaList"));
					for (int iter=0; iter<workMetaArray.length();iter++) {
						// Each entry has its own try, so a bad entry is logged and skipped while
						// the entries after it are still submitted.
						try {
							JSONObject workMetaJson = workMetaArray.getJSONObject(iter);
							AgTaskMetaData data = new AgTaskMetaData(workMetaJson);
							AgJobStyle jobStyle = data.getJobStyle();
							switch (jobStyle) {
                                case MANY_TO_MANY -> AgTaskEngine.submitManyToManyJobs(data);
                                default -> AgTaskEngine.submit(data);
							}
						} catch (Exception exception) {
							logger.exception(
									exception);
						}
					}
				});
	}

	@Override
	public void sendTaskResultToServer(JSONObject result, AgWorkerStat state) throws Exception {
		// The connection object is fetched again on every call and kept in the field, replacing
		// whatever the field held before.
		httpInstance = AppGatewayHttpProvider.getConnectionObject();
		ResultProcessor.sendResult(result, state, httpInstance);
	}

	@Override
	public String getProductName() {
		return "PAM360";
	}

	@Override
	public void IncomingMessagePreHandlingProcess(JSONObject preprocessData) {

	}

	@Override
	public void sendResultsForSubTasks(AgWorkerStat stat) throws Exception {
		ResultProcessor.sendResultForSubTasks(stat);
	}
}
