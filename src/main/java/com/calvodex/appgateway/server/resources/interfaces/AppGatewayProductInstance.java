/*
 * Contract for a gateway product: register incoming message handlers, preprocess each incoming
 * JSON message, and send task and subtask results with worker statistics to the server.
 */
package com.calvodex.appgateway.server.resources.interfaces;

import com.calvodex.appgateway.server.components.core.engine.AgWorkerStat;

import org.json.JSONObject;

public interface AppGatewayProductInstance {

	void initIncomingMessageHandlers();
	/**
	 * Declared to throw Exception, so callers must handle any failure while sending.
	 */
	void sendTaskResultToServer(JSONObject taskObj,AgWorkerStat workerstats)throws Exception;
	String getProductName();
	void IncomingMessagePreHandlingProcess(JSONObject msgObj);
	void sendResultsForSubTasks(AgWorkerStat workerStats)throws Exception;
		
}
