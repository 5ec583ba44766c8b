// Stand-in task-executor plug-in (none of the real plug-ins can be had): task type "SHA256", group 1.
package com.adventnet.taskexecutor.standin;

import com.adventnet.taskexecutor.AgRunnerTaskData;
import com.adventnet.taskexecutor.AppgatewayTaskExecutor;
import com.adventnet.taskexecutor.model.TaskResultDO;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import org.json.JSONObject;

/**
 * Outputs {"sha256": hex SHA-256 of the input's "text" as UTF-8}.
 */
public class Sha256TaskExecutor implements AppgatewayTaskExecutor {

    @Override
    public String taskTypeName() {
        return "SHA256";
    }

    @Override
    public int taskTypeGroup() {
        return 1;
    }

    /** Gives each run a fresh output store, so sub tasks do not see an earlier result wrapper. */
    @Override
    public void execute(AgRunnerTaskData data) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(data.inputJson().getString("text").getBytes(StandardCharsets.UTF_8));
            data.setOutputJson(new JSONObject().put("sha256", HexFormat.of().formatHex(digest)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean preProcessData(AgRunnerTaskData data) {
        return false;
    }

    @Override
    public TaskResultDO buildResultForPostRequest(JSONObject outJson, JSONObject tmpJson) {
        return new TaskResultDO(null, outJson);
    }
}
