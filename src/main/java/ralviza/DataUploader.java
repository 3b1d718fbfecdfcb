/*
 * Wraps payloads into JSON packets with "CID", an optional "SID" and "PL", posts them to
 * AppConstants.SERVER_URL, and turns the "RC" in the reply into an UploadResponse. A negative RC
 * is a failure. For -14 the user logs in again and the packet is resent once with the new SID.
 * Pending raw data and home records are read from their DAOs, sent in batches of about 60 KiB with
 * up to three attempts each, and deleted after each batch succeeds. Two single-thread schedulers
 * are also kept and handed out to callers.
 */
package ralviza;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.evdenor.light.LightApplication;
import com.evdenor.light.model.UserModel;
import com.evdenor.light.provider.LightProvider;

import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @className DataUploader
 * @description 数据上传类
 **/
public class DataUploader {

    /**
     * Each scheduler runs its tasks one at a time on its own thread, so tasks sent to the same
     * scheduler never overlap.
     */
    private static ScheduledExecutorService primaryScheduler = Executors
            .newSingleThreadScheduledExecutor();
    private static ScheduledExecutorService secondaryScheduler = Executors
            .newSingleThreadScheduledExecutor();

    /**
     * A JSONException during put is only printed, so the returned packet may be missing fields.
     */
    public static JSONObject buildPacketWithArray(int cid, String sid,
                                                  JSONArray data) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("CID", cid);
            packet.put("SID", sid);
            packet.put("PL", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return packet;
    }

    public static JSONObject buildPacketWithObject(int cid, String sid,
                                                   JSONObject data) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("CID", cid);
            packet.put("SID", sid);
            packet.put("PL", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return packet;
    }

    public static JSONObject buildPacketNoSid(int cid, JSONObject data) {
        JSONObject packet = new JSONObject();
        try {
            packet.put("CID", cid);
            packet.put("PL", data);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return packet;
    }

    /**
     * The server URL and the packet text travel through the ProtocolRequest and are passed to post
     * in that order. Only IOException reaches the caller; other exceptions, and a null reply, both
     * give an empty string.
     */
    private static String postPacket(JSONObject data) throws IOException {
        ProtocolRequest request = new ProtocolRequest();
        request.setBody(AppConstants.SERVER_URL);
        request.setRequestId(data.toString());
        String response = null;
        try {
            response = HttpClient.create().post(LightApplication.getInstance(),
                    request.getBody(), request.getRequestId(), "utf-8");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {

        }
        if (response == null) {
            response = "";
        }
        return response;
    }

    /**
     * An empty response, or a non-empty body without a readable "RC", gives -13.
     */
    private static int parseResultCode(String result) {
        int rc = 0;
        // An empty reply maps to -13 here, so network-level emptiness and server errors share the
        // negative-code path.
        if (TextUtils.isEmpty(result)) {
            rc = -13;
        } else {
            try {
                JSONObject jsonObj = new JSONObject(result);
                rc = jsonObj.getInt("RC");
            } catch (JSONException e) {
                e.printStackTrace();
                rc = -13;
            }
        }
        return rc;
    }

    // 当遇到SID不合法时, 重新登录以获取新的会话
    private static boolean verifyUserSession() {
        // Logs in again with the current user model and a fresh device key. It returns the login's
        // success flag, and any exception counts as false.
        UserModel user = LightApplication.getInstance()
                .getUserModel();
        String deviceKey = DeviceInfo2.getInstance().buildDeviceKey();
        UserLoginTask loginTask = new UserLoginTask(user, deviceKey, false);
        boolean needUpdateSession = false;
        try {
            UploadResponse response = loginTask.execute();
            if (response.success) {

            }
            needUpdateSession = response.success;
        } catch (Exception e) {
        }
        return needUpdateSession;
    }

    public static UploadResponse sendEmpty(int cid, String sid) {
        // Sends an empty payload under the current user's SID through sendWithUser.
        JSONObject postData = new JSONObject();
        return sendWithUser(cid, postData);
    }

    public static UploadResponse sendWithUser(int cid, JSONObject data) {
        UserModel user = LightApplication.getInstance()
                .getUserModel();
        // Without a logged-in user nothing is sent, and the default UploadResponse has success
        // false and resultCode 0.
        if (user == null) {
            return new UploadResponse();
        }
        JSONObject postData = buildPacketWithObject(cid, user.getSid(), data);
        try {
            return sendAndParse(cid, postData);
        } catch (JSONException e) {
            return new UploadResponse();
        }
    }

    public static UploadResponse sendWithoutUser(int cid, JSONObject data) {
        JSONObject postData = buildPacketNoSid(cid, data);
        try {
            return sendAndParse(cid, postData);
        } catch (JSONException e) {
            return new UploadResponse();
        }
    }

    public static UploadResponse sendWithSid(int cid, String sid, JSONObject data) {
        JSONObject postData = buildPacketWithObject(cid, sid, data);
        try {
            return sendAndParse(cid, postData);
        } catch (JSONException e) {
            return new UploadResponse();
        }
    }

    public static UploadResponse sendArray(int cid, JSONArray data) {
        UserModel user = LightApplication.getInstance()
                .getUserModel();
        if (user == null) {
            return new UploadResponse();
        }
        JSONObject postData = buildPacketWithArray(cid, user.getSid(), data);
        try {
            return sendAndParse(cid, postData);
        } catch (JSONException e) {
            return new UploadResponse();
        }
    }

    @NonNull
    private static UploadResponse sendAndParse(int cid, JSONObject postData) throws JSONException {
        UploadResponse result = new UploadResponse();
        try {
            String response = postPacket(postData);
            int errorCode = parseResultCode(response);
            // Any non-negative RC is success. For example, a reply {"RC":0,"PL":{...}} gives
            // success true, resultCode 0 and the PL object as payload.
            if (errorCode >= 0) {
                result.success = true;
                result.resultCode = errorCode;
                result.payload = extractPayload(response);
                result.rawResponse = response;
            } else {
                switch (errorCode) {
                    case -14:
                        // On -14 the packet's SID is replaced in place and it is posted exactly
                        // once more. The new result code decides success, and a second -14 is not
                        // retried.
                        boolean needUpdateSession = DataUploader.verifyUserSession();
                        if (needUpdateSession) {
                            String newSid = LightApplication.getInstance().getUserModel()
                                    .getSid();
                            postData.put("SID",
                                    newSid);
                            response = postPacket(postData);
                            errorCode = parseResultCode(response);
                            result.success = errorCode >= 0;
                        } else {
                            result.success = false;
                        }
                        break;
                    case -13:
                    case -12:
                    case -11:
                    default:
                        result.success = false;
                        break;
                }
                result.resultCode = errorCode;
                result.rawResponse = response;
                if (result.success) {
                    result.payload = extractPayload(response);
                }
            }
        } catch (IOException e) {
            result.success = false;
            // An IOException while posting gives resultCode -1, which sets network failure apart
            // from the negative codes the server returns.
            result.resultCode = -1;
        }
        return result;
    }

    /**
     * Returns null when the reply does not parse, has no "PL", or holds a value there that is not
     * an object.
     */
    private static JSONObject extractPayload(String response) {
        JSONObject obj = null;
        try {
            JSONObject jsonObj = new JSONObject(response);
            if (jsonObj
                    .has("PL")) {
                obj = jsonObj
                        .getJSONObject("PL");
            }
        } catch (JSONException e) {

        }
        return obj;
    }

    public static ScheduledExecutorService getPrimaryScheduler() {
        return primaryScheduler;
    }

    /**
     * 上传自己的数据, 最多尝试3次
     *
     * @param arrData 待上传的数据
     * @return 是否上传成功
     */
    private static boolean uploadAppData(JSONArray arrData) {
        boolean uploadSuccess = false;
        long aid = LightApplication.getAppId();
        JSONObject reqBody = new JSONObject();
        try {
            reqBody.put("AppId", String.valueOf(aid));
            reqBody.put("Data", arrData);
            int trynum = 0;
            // Makes up to three attempts, stopping at the first success. CID 20141 carries the
            // batch wrapped with the app id as a string.
            while (!uploadSuccess && trynum < 3) {
                trynum++;
                DataUploader.UploadResponse success = DataUploader.sendWithUser(
                        20141,
                        reqBody);
                uploadSuccess = success.success;
            }
        } catch (JSONException e) {
            uploadSuccess = false;
        }
        return uploadSuccess;
    }


    /**
     * 上传以前未上传成功的信息
     *
     * @param applicationContext
     */
    public static void uploadPendingData(Context applicationContext) {
        boolean canUpload = DataUtils.isNetworkAvailable(false);
        if (!canUpload) {
            return;
        }
        //1.uploadRawData
        long lastUploadTime = LightProvider.getFcspLong("key_last_upload_raw_data_time");
        long nowTime = System.currentTimeMillis();
        // A stored time later than now is treated as 0, so a clock moved backwards cannot block
        // uploads indefinitely.
        lastUploadTime = lastUploadTime > nowTime ? 0 : lastUploadTime;
        // Raw data is sent at most once per 24 h (86400000 ms), and home data at most once per 3 h
        // (10800000 ms).
        if ((nowTime - lastUploadTime) > 86400000L) {
            ArrayList<UploadRawDataModel> rawDatas = UploadDao.getInstance().queryByTimeRange(0, System.currentTimeMillis());
            if (!rawDatas.isEmpty()) {
                uploadRawData(rawDatas);
            }
        }

        //2.上传主页数据
        long lastUploadTimeHomeData = LightProvider.getFcspLong("key_last_upload_home_data_time");
        lastUploadTimeHomeData = lastUploadTimeHomeData > nowTime ? 0 : lastUploadTimeHomeData;
        if ((nowTime - lastUploadTimeHomeData) > 10800000L) {
            ArrayList<DataRecord> pendingRecords = UploadHomeDao.getInstance().queryByTimeRange(0, Long.MAX_VALUE);
            boolean uploadSucess = false;
            // With no pending records uploadSucess stays false, so the home timestamp is not
            // written and the next call checks again.
            if (!pendingRecords.isEmpty()) {
                uploadSucess = uploadHomeData(pendingRecords);
            }
            boolean isHibandInUse = HulkUtils.isHulkActive();
            if (isHibandInUse) {
                if (uploadSucess) {
                    //只有主页数据上传成功以后，才继续这一步的上传
                    uploadSucess = HulkUtils.uploadIfDue(false);
                }
            }
            // The time is recorded only when the home upload, and the Hulk step when it is active,
            // both succeeded.
            if (uploadSucess) {
                LightProvider.putFcspLong("key_last_upload_home_data_time", System.currentTimeMillis());
            }
        }
        // Both calls are given a one-hour staleness limit (3600 * 1000 ms) and run on every call
        // that has a network, whatever the throttles above decided.
        QqAuth.uploadStepsIfStale(applicationContext, 3600 * 1000);
        WeChatHelper.syncSportInfoIfStale(applicationContext, 3600 * 1000);
    }

    /**
     * 上传抓取到的原始数据
     * 将未上传的数据分批上传并及时删除
     *
     * @param datas 待上传的数据
     * @return 是否上传成功
     */
    public static boolean uploadRawData(ArrayList<UploadRawDataModel> datas) {
        JSONArray reqBody = new JSONArray();
        ArrayList<Long> deleteIds = new ArrayList<Long>();
        boolean uploadSuccess = false;
        for (UploadRawDataModel tempData : datas) {
            reqBody.put(tempData.toJson());
            deleteIds.add(tempData.id);
            // A batch is sent once its serialized length exceeds 61440 characters. For example,
            // with records of about 2000 characters each, the 31st record makes 62000 characters
            // and triggers a send.
            if (reqBody.toString().length() > 61440) {
                uploadSuccess = uploadRawBatch(reqBody);
                reqBody = new JSONArray();
                if (uploadSuccess) {
                    UploadDao.getInstance().deleteByIds(deleteIds);
                } else {
                    // A failed batch stops the loop. Its records and the ones after it stay in the
                    // DAO for the next run, and reqBody is already empty, so the final send below
                    // is skipped.
                    break;
                }
            }
        }
        if (reqBody.length() > 0) {
            uploadSuccess = uploadRawBatch(reqBody);
            if (uploadSuccess) {
                UploadDao.getInstance().deleteByIds(deleteIds);
            }
        }
        // The raw upload time is written only if the last batch sent succeeded.
        if (uploadSuccess) {
            LightProvider.putFcspLong("key_last_upload_raw_data_time", System.currentTimeMillis());
        }
        return uploadSuccess;
    }

    /**
     * Makes up to three sends of the same array under CID 20111 and stops at the first success.
     */
    private static boolean uploadRawBatch(JSONArray reqBody) {
        boolean uploadSuccess = false;
        int tryNum = 0;
        while (!uploadSuccess && tryNum < 3) {
            tryNum++;
            DataUploader.UploadResponse result =
                    DataUploader.sendArray(20111, reqBody);
            uploadSuccess = result.success;
        }
        return uploadSuccess;
    }

    /**
     * Batches and deletes the same way as uploadRawData, but through uploadAppData. It writes no
     * timestamp itself, because uploadPendingData does that.
     */
    public static boolean uploadHomeData(ArrayList<DataRecord> recordDatas) {
        ArrayList<Long> deleteIds = new ArrayList<Long>();
        JSONArray reqBody = new JSONArray();
        boolean uploadSuccess = false;//历史数据上传成功标记
        for (DataRecord tempData : recordDatas) {
            reqBody.put(tempData.toJson());
            deleteIds.add(tempData.getId());
            if (reqBody.toString().length() > 61440) {
                uploadSuccess = uploadAppData(reqBody);
                reqBody = new JSONArray();
                if (uploadSuccess) {
                    UploadHomeDao.getInstance().deleteByIds(deleteIds);
                } else {
                    break;
                }
            }
        }
        if (reqBody.length() > 0) {
            uploadSuccess = uploadAppData(reqBody);
            if (uploadSuccess) {
                UploadHomeDao.getInstance().deleteByIds(deleteIds);
            }
        }
        return uploadSuccess;
    }

    public static ScheduledExecutorService getSecondaryScheduler() {
        return secondaryScheduler;
    }

    /**
     * A plain result holder. By default success is false, resultCode is 0 and payload and
     * rawResponse are null, which is what the early-return paths hand back.
     */
    public static class UploadResponse {
        public boolean success;
        public int resultCode;
        public JSONObject payload;
        public String rawResponse;
    }

}
