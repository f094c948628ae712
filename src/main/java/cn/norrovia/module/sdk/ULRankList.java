/*
 * Bridges a game's JSON commands to a remote leaderboard HTTP service and sends each outcome back
 * as a JSON-RPC result command. onJsonApi reads the "cmd" field and hands the "data" object to one
 * of five handlers. Each handler maps the game's leaderboard ids to database ids using the config
 * map under o_sdk_rank_list_ids_map, builds a JSON envelope of cmd, isLast and info, and turns it
 * into a GET URL with buildRequestUrl. The OkHttp callback parses the reply and reports it through
 * a matching callback method. The URL uses the static baseUrl, appId, channelName and signKey,
 * which onInitModule fills from config, so it must run before any command is handled.
 */
package cn.norrovia.module.sdk;

import android.net.Uri;
import android.text.TextUtils;

import cn.norrovia.base.ULConfig;
import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.Logger;
import cn.norrovia.base.BaseModule;
import cn.norrovia.utils.HttpUtil;
import cn.norrovia.utils.JsonUtil;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * sdk接口
 */
public class ULRankList extends BaseModule {
    /**
     * Log tag used by every Logger.debug call in this module.
     */
    private static final String TAG = ULRankList.class.getSimpleName();

    /**
     * 【平台】rank_list 基本路径
     */
    private static final String KEY_BASE_URL = "s_sdk_rank_list_base_url";


    /**
     * 【平台】rank_list 获取用户在排行榜信息接口 路径
     * 获取某个用户，在某个排行榜中的个人信息
     */
    private static final String PATH_GET_PLAYER_INFO_BY_UID = "/get/getPlayerInfoByUid";

    /**
     * 【平台】rank_list 获取用户在排行榜信息接口 路径
     * 获取某个排行榜对应其他用户的个人信息
     */
    private static final String PATH_GET_PLAYER_INFO_BY_RANK = "/get/getPlayerInoByRankid";

    /**
     * 【平台】rank_list 获取用户在排行榜信息接口 路径
     * 获取用户个人在各个排行榜的名次
     */
    private static final String PATH_GET_USER_NUM = "/get/getUserNumInRank";

    /**
     * 【平台】rank_list 修改排行榜数据接口 路径
     */
    private static final String PATH_MODIFY_SCORE = "/set/modifyScoreByArry";

    /**
     * 【平台】rank_list 上报排行榜数据接口 路径
     */
    private static final String PATH_SET_PLAYER_INFO = "/set/setPlayerInfoWithScoreArray";

    /**
     * appid
     */
    private static final String KEY_APP_ID = "s_sdk_rank_list_app_id";

    /**
     * 签名key
     */
    private static final String KEY_SIGN_KEY = "s_sdk_rank_list_sign_key";


    /**
     * 【游戏】排行榜id映射（游戏排行榜id -> 数据库排行榜id）
     */
    private static final String KEY_RANK_IDS_MAP = "o_sdk_rank_list_ids_map";

    /**
     * 【参数】渠道名称
     */
    private static final String KEY_CHANNEL_NAME = "channel_name";

    /**
     * 【平台】rank_list 基本路径
     */
    private static String baseUrl = "";

    /**
     * appid
     */
    private static String appId = "";

    /**
     * 签名key
     */
    private static String signKey = "signkey";

    /**
     * 平台名称
     */
    private static final String PLATFORM = "android";

    /**
     * 渠道名称
     */
    private static String channelName = "";

    /**
     * Always returns null: this module answers no synchronous data queries, and all of its work
     * goes through onJsonApi.
     */
    @Override
    public JsonObject onGetData(JsonObject json) {
        return null;
    }

    /**
     * Always returns null for any input string.
     */
    @Override
    public String onGetString(String s) {
        return null;
    }

    /**
     * Always returns null, whatever the command. Real results arrive later, when a handler's HTTP
     * callback calls JsonRpcCall with the command name plus a "Result" suffix.
     */
    @Override
    public String onJsonApi(String call) {
        JsonObject jsonCall;
        try {
            // If the call is not valid JSON, the method logs it and returns at once. No result
            // command is sent, so the game gets no reply for that call.
            jsonCall = JsonObject.readFrom(call);
        } catch (Exception e) {
            e.printStackTrace();
            Logger.debug(TAG, "onJsonAPI:Parse Json Error:" + call);
            return null;
        }

        // A missing "cmd" gives the empty default, which falls to the default branch. A missing
        // "data" is handed on as null, and each handler then reads its fields with defaults.
        String cmd = JsonUtil.getString(jsonCall, "cmd", "");
        JsonObject data = JsonUtil.getJsonObject(jsonCall, "data", null);
        switch (cmd) {
            case "/c/getUserInfoByIdInRank":
                doGetUserInfoByIdInRank(data);
                break;
            case "/c/getUserInfoListByRankId":
                doGetUserInfoListByRankId(data);
                break;
            case "/c/getUserNumInRank":
                doGetUserNumInRank(data);
                break;
            case "/c/modifyScoreByArray":
                doModifyScoreByArray(data);
                break;
            case "/c/reportUserInfoInRank":
                doReportUserInfoInRank(data);
                break;
            // Unknown commands are ignored silently: no request and no result callback.
            default:
                break;
        }
        return null;
    }

    /**
     * 获取用户在排行榜信息
     * 获取某个用户，在某个排行榜中的个人信息 {@link ULRankList#PATH_GET_PLAYER_INFO_BY_UID}
     *
     * @param data 请求参数
     */
    private void doGetUserInfoByIdInRank(final JsonObject data) {
        // "userData" is opaque to this module and is echoed back unchanged in every result, so the
        // game can match a result to its request.
        final String uid = JsonUtil.getString(data, "uid", "");
        final String rankId = JsonUtil.getString(data, "rankId", "");
        final String userData = JsonUtil.getString(data, "userData", "");
        final boolean isLast = JsonUtil.getBoolean(data, "isLast", false);
        // Input is checked before the id mapping, so an empty uid or rankId is reported without
        // reading config or touching the network.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(rankId)) {
            callbackUserInfoError(userData, rankId, uid, "uid或rankId为空", isLast);
            return;
        }
        // An unmapped game rank id gives an empty db id here, and an error is reported instead of
        // sending a request with a blank rankid.
        String dbRankId = getDbRankId(rankId);
        if (TextUtils.isEmpty(dbRankId)) {
            callbackUserInfoError(userData, rankId, uid, String.format("游戏传入的排行榜类型id:%s对应的数据库排行榜类型id未配置", rankId), isLast);
            return;
        }
        //构造参数
        JsonObject params = new JsonObject();
        // Every request envelope has this shape: cmd is the server path, isLast is sent as the
        // integer 1 or 0, and info holds the endpoint's arguments. The result callbacks echo
        // isLast back to the game as a boolean.
        params.set("cmd", PATH_GET_PLAYER_INFO_BY_UID);
        if (isLast) {
            params.set("isLast", 1);
        } else {
            params.set("isLast", 0);
        }
        JsonObject info = new JsonObject();
        info.set("rankid", dbRankId);

        // The endpoint takes an array of uids, so the single uid is wrapped in one. The reply's
        // msg object is keyed by that same uid string.
        JsonArray uidArray = new JsonArray();
        uidArray.add(uid);
        info.set("uidarry", uidArray);

        // Both player-info queries send the same fixed sort type, "REVRANGE".
        info.set("sorttype", "REVRANGE");

        params.set("info", info);

        //构造请求参数
        String url = buildRequestUrl(params.toString());
        // The sign key is part of the query string, so it is masked before logging the URL.
        Logger.debug(TAG, "url:" + url.replace("signkey=" + signKey, "signkey=***"));

        // The request runs asynchronously, and the callbacks run later when it completes.
        // onJsonApi has already returned null by then, so every outcome must go through a callback
        // method.
        HttpUtil.getAsync(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "doGetUserInfoByIdInRank:onFailure:" + e.getMessage());
                callbackUserInfoError(userData, rankId, uid, e.getMessage(), isLast);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Non-2xx responses are reported with the Response's toString text in the message.
                if (response == null || !response.isSuccessful()) {
                    Logger.debug(TAG, "doGetUserInfoByIdInRank:onResponse:" + response);
                    callbackUserInfoError(userData, rankId, uid, "网络请求失败:" + response, isLast);
                    return;
                }
                Logger.debug(TAG, "doGetUserInfoByIdInRank:onResponse:" + response);
                String data;
                try {
                    // A failure while reading the body, such as a missing body or an interrupted
                    // stream, is reported as "no result" rather than passed on.
                    data = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackUserInfoError(userData, rankId, uid, "无返回结果", isLast);
                    return;
                }
                Logger.debug(TAG, "doGetUserInfoByIdInRank:onResponse:" + data);
                JsonObject dataJson;

                try {
                    dataJson = JsonObject.readFrom(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackUserInfoError(userData, rankId, uid, String.format("%s:%s", "数据格式错误", data), isLast);
                    return;
                }
                // Only code 1 counts as success. A missing code reads as the default 0 and is
                // treated as failure, with "code=0" as the message.
                int code = JsonUtil.getInt(dataJson, "code", 0);
                if (code == 1) {//成功
                    JsonObject msgObj = JsonUtil.getJsonObject(dataJson, "msg", null);
                    // The value stored under the uid is itself a JSON-encoded string, not an
                    // object. It is parsed a second time below.
                    String userJson = JsonUtil.getString(msgObj, uid, "");

                    if (TextUtils.isEmpty(userJson)) {
                        callbackUserInfoError(userData, rankId, uid, String.format("%s信息不存在", uid), isLast);
                        return;
                    }
                    JsonObject user = JsonObject.readFrom(userJson);
                    // buildUserInfo returns null when the player's embedded "data" string does not
                    // parse, and that is reported as a format error.
                    JsonObject userInfo = buildUserInfo(user);
                    if (userInfo == null) {
                        callbackUserInfoError(userData, rankId, uid, String.format("%s:%s", "数据格式错误", userJson), isLast);
                        return;
                    }
                    callbackUserInfoSuccess(userData, rankId, uid, userInfo, isLast);

                } else {//失败
                    callbackUserInfoError(userData, rankId, uid, "code=" + code, isLast);
                }

            }
        });

    }

    /**
     * 获取用户在排行榜信息
     * 获取某个排行榜对应其他用户的个人信息 {@link ULRankList#PATH_GET_PLAYER_INFO_BY_RANK}
     *
     * @param data 请求参数
     */
    private void doGetUserInfoListByRankId(final JsonObject data) {
        // Unlike the single-user query, rankId is not checked for emptiness on its own. An empty
        // rankId simply fails the mapping below. rangeIds may be null when absent and is echoed
        // back as-is.
        final String rankId = JsonUtil.getString(data, "rankId", "");
        final String userData = JsonUtil.getString(data, "userData", "");
        final JsonArray rangeIds = JsonUtil.getJsonArray(data, "rangeIds", null);

        String dbRankId = getDbRankId(rankId);
        final boolean isLast = JsonUtil.getBoolean(data, "isLast", false);
        if (TextUtils.isEmpty(dbRankId)) {
            callbackUserInfoListError(userData, rangeIds, rankId, "未获取到游戏排行榜id对应的数据库排行榜id", isLast);
            return;
        }

        //构造参数
        JsonObject params = new JsonObject();
        params.set("cmd", PATH_GET_PLAYER_INFO_BY_RANK);
        if (isLast) {
            params.set("isLast", 1);
        } else {
            params.set("isLast", 0);
        }
        JsonObject info = new JsonObject();
        info.set("rankid", dbRankId);
        // rangeIds goes to the server unchanged as "rankarry". The reply's msg object is expected
        // to carry one entry per returned player.
        info.set("rankarry", rangeIds);
        info.set("sorttype", "REVRANGE");
        params.set("info", info);

        //构造请求参数
        String url = buildRequestUrl(params.toString());
        Logger.debug(TAG, "url:" + url.replace("signkey=" + signKey, "signkey=***"));

        HttpUtil.getAsync(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "doGetUserInfoListByRankId:onFailure:" + e.getMessage());
                callbackUserInfoListError(userData, rangeIds, rankId, "网络请求失败:" + e.getMessage(), isLast);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    Logger.debug(TAG, "doGetUserInfoListByRankId:onResponse:" + response);
                    callbackUserInfoListError(userData, rangeIds, rankId, "网络请求失败:" + response, isLast);
                    return;
                }
                Logger.debug(TAG, "doGetUserInfoListByRankId:onResponse:" + response);
                String data;
                try {
                    data = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackUserInfoListError(userData, rangeIds, rankId, "无返回结果", isLast);
                    return;
                }
                Logger.debug(TAG, "doGetUserInfoListByRankId:onResponse:" + data);
                JsonObject dataJson;

                try {
                    dataJson = JsonObject.readFrom(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackUserInfoListError(userData, rangeIds, rankId, String.format("%s:%s", "数据格式错误", data), isLast);
                    return;
                }
                int code = JsonUtil.getInt(dataJson, "code", 0);
                if (code == 1) {//成功
                    JsonObject msgObj = JsonUtil.getJsonObject(dataJson, "msg", null);
                    // A success code with no msg object is still reported as an error and includes
                    // the raw body.
                    if (msgObj == null) {
                        callbackUserInfoListError(userData, rangeIds, rankId, "未获取到相关数据:" + data, isLast);
                        return;
                    }
                    // The result object copies each server key as it is and keeps only entries
                    // that parse. It can therefore hold fewer users than were requested, or none
                    // at all.
                    Iterator<JsonObject.Member> iterator = msgObj.iterator();
                    JsonObject userInfoList = new JsonObject();
                    while (iterator.hasNext()) {
                        JsonObject.Member next = iterator.next();
                        String key = next.getName();
                        // Empty values are skipped, so a player the server returns with no data
                        // does not appear in the list.
                        String value = JsonUtil.valueAsString(next.getValue(), "");
                        if (TextUtils.isEmpty(value)) {
                            continue;
                        }
                        // Each entry is parsed in its own try block, so one malformed player entry
                        // is skipped instead of failing the whole list.
                        try {
                            JsonObject valueJson = JsonObject.readFrom(value);
                            JsonObject userInfo = buildUserInfo(valueJson);
                            if (userInfo != null) {
                                userInfoList.set(key, userInfo);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Success is reported even when every entry was skipped and userInfoList is
                    // empty.
                    callbackUserInfoListSuccess(userData, rangeIds, rankId, userInfoList, isLast);
                } else {//失败
                    callbackUserInfoListError(userData, rangeIds, rankId, "code=" + code, isLast);
                }

            }
        });

    }

    /**
     * 获取用户在排行榜信息
     * 获取用户个人在各个排行榜的名次 {@link ULRankList#PATH_GET_USER_NUM}
     *
     * @param data 请求参数
     */
    private void doGetUserNumInRank(final JsonObject data) {
        // Missing rankIds gives an empty array, and that same array is echoed back in the result.
        final JsonArray rankIds = JsonUtil.getJsonArray(data, "rankIds", new JsonArray());
        final String userData = JsonUtil.getString(data, "userData", "");
        final Map<String, String> dbIds = new HashMap<>();
        JsonArray dbIdsArray = new JsonArray();
        // Each game id is mapped to its db id, and unmapped ids are left out of the request.
        // Example: rankIds ["a","b"] with only a mapped to "11" gives dbIdsArray ["11"] and dbIds
        // {"11":"a"}. If two game ids map to the same db id, the array lists it twice, but the map
        // keeps only the later game id.
        for (int i = 0; i < rankIds.size(); i++) {
            String rankIdTmp = JsonUtil.valueAsString(rankIds.get(i), "");
            String dbIdTmp = getDbRankId(rankIdTmp);
            if (!TextUtils.isEmpty(dbIdTmp)) {
                dbIdsArray.add(dbIdTmp);
                dbIds.put(dbIdTmp, rankIdTmp);
            }
        }

        // There is no check that any id was mapped, so the request can go out with an empty
        // rankidarry.
        final boolean isLast = JsonUtil.getBoolean(data, "isLast", false);
        //构造参数
        JsonObject params = new JsonObject();
        params.set("cmd", PATH_GET_USER_NUM);
        if (isLast) {
            params.set("isLast", 1);
        } else {
            params.set("isLast", 0);
        }
        JsonObject info = new JsonObject();
        info.set("rankidarry", dbIdsArray);
        params.set("info", info);

        //构造请求参数
        String url = buildRequestUrl(params.toString());
        Logger.debug(TAG, "url:" + url.replace("signkey=" + signKey, "signkey=***"));

        HttpUtil.getAsync(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "doGetUserNumInRank:onFailure:" + e.getMessage());
                callbackUserNumError(userData, rankIds, e.getMessage(), isLast);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    Logger.debug(TAG, "doGetUserNumInRank:onResponse:" + response);
                    callbackUserNumError(userData, rankIds, "网络请求失败", isLast);
                    return;
                }
                Logger.debug(TAG, "doGetUserNumInRank:onResponse:" + response);
                String data;
                try {
                    data = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackUserNumError(userData, rankIds, "无返回结果", isLast);
                    return;
                }
                Logger.debug(TAG, "doGetUserNumInRank:onResponse:" + data);
                JsonObject dataJson;

                try {
                    dataJson = JsonObject.readFrom(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackUserNumError(userData, rankIds, String.format("%s:%s", "数据格式错误", data), isLast);
                    return;
                }
                int code = JsonUtil.getInt(dataJson, "code", 0);
                if (code == 1) {//成功
                    // msg is expected to be an object keyed by db rank id, with the user's rank
                    // position as each value.
                    JsonObject msgObj = JsonUtil.getJsonObject(dataJson, "msg", null);

                    JsonObject infoMap = new JsonObject();
                    for (JsonObject.Member item : msgObj) {
                        String key = item.getName();
                        String value = JsonUtil.valueAsString(item.getValue(), "0");
                        // Server keys are turned back into the game's ids through dbIds.
                        // Continuing the example, msg {"11":5} becomes info {"a":"5"}, and a
                        // missing value defaults to "0".
                        infoMap.set(dbIds.get(key), value);
                    }
                    callbackUserNumSuccess(userData, rankIds, infoMap, isLast);

                } else {//失败
                    callbackUserNumError(userData, rankIds, "code=" + code, isLast);
                }

            }
        });

    }

    /**
     * 修改排行榜数据接口 {@link ULRankList#PATH_MODIFY_SCORE}
     *
     * @param data 请求参数
     */
    private void doModifyScoreByArray(final JsonObject data) {
        // The rank id, uids and scores are all read from the nested "info" object, while userData
        // is read from the top level of data.
        JsonObject info = JsonUtil.getJsonObject(data, "info", null);

        JsonArray uids = JsonUtil.getJsonArray(info, "uids", null);
        JsonArray scores = JsonUtil.getJsonArray(info, "scores", null);
        final String rankId = JsonUtil.getString(info, "rankid", "");
        final String userData = JsonUtil.getString(data, "userData", "");

        // Checks run in order: uids, scores, rankid, then the mapping. Only the first failure is
        // reported.
        if (uids == null || uids.isEmpty()) {
            callbackModifyScoreError(userData, rankId, info, "未传入uid数据");
            return;
        }

        if (scores == null || scores.isEmpty()) {
            callbackModifyScoreError(userData, rankId, info, "未传入score数据");
            return;
        }

        if (TextUtils.isEmpty(rankId)) {
            callbackModifyScoreError(userData, rankId, info, "未传入rankid");
            return;
        }
        String dbRankId = getDbRankId(rankId);
        if (TextUtils.isEmpty(dbRankId)) {
            callbackModifyScoreError(userData, rankId, info, "未找到与游戏传入排行榜id对应的数据库排行榜id");
            return;
        }

        //构造参数
        JsonObject params = new JsonObject();
        params.set("cmd", PATH_MODIFY_SCORE);
        JsonObject infoT = new JsonObject();
        infoT.set("rankid", dbRankId);
        // Both arrays are forwarded unchanged, and their lengths are not compared here. No isLast
        // flag is sent on this endpoint.
        infoT.set("uidarry", uids);
        infoT.set("scorearry", scores);
        params.set("info", infoT);

        //构造请求参数
        String url = buildRequestUrl(params.toString());
        Logger.debug(TAG, "url:" + url.replace("signkey=" + signKey, "signkey=***"));

        HttpUtil.getAsync(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "doModifyScoreByArray:onFailure:" + e.getMessage());
                // Every result for this command echoes the game's original info object, not the
                // translated request built above.
                callbackModifyScoreError(userData, rankId, info, "网络请求错误:" + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    Logger.debug(TAG, "doModifyScoreByArray:onResponse:" + response);
                    callbackModifyScoreError(userData, rankId, info, "网络请求失败");
                    return;
                }
                Logger.debug(TAG, "doModifyScoreByArray:onResponse:" + response);
                String data;
                try {
                    data = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackModifyScoreError(userData, rankId, info, "无返回结果");
                    return;
                }
                Logger.debug(TAG, "doModifyScoreByArray:onResponse:" + data);
                JsonObject dataJson;

                try {
                    dataJson = JsonObject.readFrom(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackModifyScoreError(userData, rankId, info, String.format("%s:%s", "数据格式错误", data));
                    return;
                }
                int code = JsonUtil.getInt(dataJson, "code", 0);
                // The server's msg text is forwarded as the callback message on both success and
                // failure.
                String msg = JsonUtil.getString(dataJson, "msg", "");

                if (code == 1) {//成功
                    callbackModifyScoreSuccess(userData, rankId, info, msg);

                } else {//失败
                    callbackModifyScoreError(userData, rankId, info, msg);
                }

            }
        });
    }

    /**
     * 上报排行榜数据接口 {@link ULRankList#PATH_SET_PLAYER_INFO}
     *
     * @param data 请求参数
     */
    private void doReportUserInfoInRank(final JsonObject data) {
        // The top-level rankId is the game's id. uid and score come from inside userInfo.
        final String rankId = JsonUtil.getString(data, "rankId", "");
        final String userData = JsonUtil.getString(data, "userData", "");

        JsonObject userInfo = JsonUtil.getJsonObject(data, "userInfo", null);
        String uid = JsonUtil.getString(userInfo, "uid", "");
        String score = JsonUtil.getString(userInfo, "score", "");
        if (TextUtils.isEmpty(rankId)) {
            callbackReportError(userData, rankId, userInfo, "rankId为空");
            return;
        }
        if (TextUtils.isEmpty(uid)) {
            callbackReportError(userData, rankId, userInfo, "uid为空");
            return;
        }
        if (TextUtils.isEmpty(score)) {
            callbackReportError(userData, rankId, userInfo, "score为空");
            return;
        }
        // As in the other handlers, the game id must appear in the config map before anything is
        // sent.
        String dbRankId = getDbRankId(rankId);
        if (TextUtils.isEmpty(dbRankId)) {
            callbackReportError(userData, rankId, userInfo, String.format("游戏传入的排行榜类型id:%s对应的数据库排行榜类型id未配置", rankId));
            return;
        }

        //构造参数
        JsonObject params = new JsonObject();
        params.set("cmd", PATH_SET_PLAYER_INFO);
        JsonObject info = new JsonObject();

        JsonArray uidArray = new JsonArray();
        uidArray.add(uid);
        // This endpoint's argument keys are spelled "uidarray" and "scorearray", and they are sent
        // exactly as written here.
        info.set("uidarray", uidArray);

        info.set("rankid", dbRankId);

        JsonArray scoreArray = new JsonArray();
        scoreArray.add(score);
        info.set("scorearray", scoreArray);

        JsonArray dataArray = new JsonArray();
        // The whole userInfo object, including uid and score, is stored as one JSON string in
        // dataarray. buildUserInfo later parses this kind of "data" string back into an object.
        dataArray.add(userInfo.toString());
        info.set("dataarray", dataArray);

        params.set("info", info);

        //构造请求参数
        String url = buildRequestUrl(params.toString());
        Logger.debug(TAG, "url:" + url.replace("signkey=" + signKey, "signkey=***"));

        // Network failures report only a fixed message, and the exception text goes only to the
        // debug log.
        HttpUtil.getAsync(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Logger.debug(TAG, "doReportUserInfoInRank:onFailure:" + e.getMessage());
                callbackReportError(userData, rankId, userInfo, "网络请求失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response == null || !response.isSuccessful()) {
                    Logger.debug(TAG, "doReportUserInfoInRank:onResponse:" + response);
                    callbackReportError(userData, rankId, userInfo, "网络请求失败");
                    return;
                }
                Logger.debug(TAG, "doReportUserInfoInRank:onResponse:" + response);
                String data;
                try {
                    data = response.body().string();
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackReportError(userData, rankId, userInfo, "无返回结果");
                    return;
                }
                Logger.debug(TAG, "doReportUserInfoInRank:onResponse:" + data);
                JsonObject dataJson;

                try {
                    dataJson = JsonObject.readFrom(data);
                } catch (Exception e) {
                    e.printStackTrace();
                    callbackReportError(userData, rankId, userInfo, String.format("%s:%s", "数据格式错误", data));
                    return;
                }
                int code = JsonUtil.getInt(dataJson, "code", 0);
                if (code == 1) {//成功
                    callbackReportSuccess(userData, rankId, userInfo);

                } else {//失败
                    callbackReportError(userData, rankId, userInfo, "code=" + code);
                }

            }
        });
    }


    /**
     * 获取当前渠道SDK中对应的排行榜数据库id
     *
     * @param rankId 游戏排行榜id
     * @return 排行榜数据库id
     */
    private String getDbRankId(String rankId) {
        //先获取MAP
        JsonObject rankIdMap = JsonUtil.getJsonObject(ULConfig.getConfig(), KEY_RANK_IDS_MAP, null);
        // Looks up the game id in the config map. Example: with map {"1":"101"}, rankId "1" gives
        // "101", and an id not in the map yields the empty default.
        return JsonUtil.getString(rankIdMap, rankId, "");
    }


    /**
     * 构建请求路径
     *
     * @param data 参数
     * @return 拼接好的url
     */
    private String buildRequestUrl(String data) {
        // All arguments travel in the query string. The JSON payload is percent-encoded by
        // Uri.encode, so {"cmd":...} becomes %7B%22cmd%22..., while signKey, appId and channelName
        // are inserted as they are.
        return String.format("%s/?signkey=%s&platform=%s&appid=%s&channel=%s&data=%s",
                baseUrl, signKey, PLATFORM, appId, channelName, Uri.encode(data));
    }


    /**
     * 获取用户在排行榜信息 失败
     */
    private void callbackUserInfoError(String userData, String rankId, String uid, String msg, boolean isLast) {
        // Each failure result uses code 0 with the given message and echoes the request fields. It
        // carries an empty userInfo object, so the game always finds that key.
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("uid", uid);
        data.set("userInfo", new JsonObject());
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdInRankResult", data);
    }

    /**
     * 获取用户在排行榜信息 成功
     */
    private void callbackUserInfoSuccess(String userData, String rankId, String uid, JsonObject userInfo, boolean isLast) {
        // The success result has the same shape as the failure one, with code 1 and the parsed
        // userInfo filled in.
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "获取成功");
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("uid", uid);
        data.set("userInfo", userInfo);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserInfoByIdInRankResult", data);
    }

    /**
     * 获取某个排行榜对应其他用户的个人信息 失败
     */
    private void callbackUserInfoListError(String userData, JsonArray rangeIds, String rankId, String msg, boolean isLast) {
        // The failure result for the list query has no userInfoList key at all, unlike the success
        // result.
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rangeIds", rangeIds);
        data.set("rankId", rankId);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserInfoListByRankIdResult", data);
    }

    /**
     * 获取某个排行榜对应其他用户的个人信息 成功
     *
     * @param userInfoList uid：userInfo
     */
    private void callbackUserInfoListSuccess(String userData, JsonArray rangeIds, String rankId, JsonObject userInfoList, boolean isLast) {
        // userInfoList maps each server key to that player's built info object.
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "获取成功");
        data.set("userData", userData);
        data.set("rangeIds", rangeIds);
        data.set("rankId", rankId);
        data.set("userInfoList", userInfoList);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserInfoListByRankIdResult", data);
    }

    /**
     * 获取用户个人在各个排行榜的名次 失败
     */
    private void callbackUserNumError(String userData, JsonArray rankIds, String msg, boolean isLast) {
        // rankIds here is the game's original array, including any ids that were not mapped.
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankIds", rankIds);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserNumInRankResult", data);
    }

    /**
     * 获取用户个人在各个排行榜的名次 成功
     *
     * @param info     rankId:count
     */
    private void callbackUserNumSuccess(String userData, JsonArray rankIds, JsonObject info, boolean isLast) {
        // info maps each game rank id to the user's rank position as a string.
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "获取成功");
        data.set("userData", userData);
        data.set("rankIds", rankIds);
        data.set("info", info);
        data.set("isLast", isLast);
        NorroViaManager.JsonRpcCall("/c/getUserNumInRankResult", data);
    }

    /**
     * 修改排行榜数据接口 失败
     */
    private void callbackModifyScoreError(String userData, String rankId, JsonObject info, String msg) {
        // This command's results use the lowercase key "rankid", matching the incoming info field,
        // while the other results use "rankId".
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankid", rankId);
        data.set("info", info);
        NorroViaManager.JsonRpcCall("/c/modifyScoreByArrayResult", data);
    }


    /**
     * 修改排行榜数据接口 成功
     */
    private void callbackModifyScoreSuccess(String userData, String rankId, JsonObject info, String msg) {
        // On success, msg carries the server's own text rather than a fixed message.
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankid", rankId);
        data.set("info", info);
        NorroViaManager.JsonRpcCall("/c/modifyScoreByArrayResult", data);
    }


    /**
     * 上报排行榜数据接口 失败
     */
    private void callbackReportError(String userData, String rankId, JsonObject userInfo, String msg) {
        // The game's userInfo object is echoed back so the caller can tell which report failed.
        JsonObject data = new JsonObject();
        data.set("code", 0);
        data.set("msg", msg);
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("userInfo", userInfo);
        NorroViaManager.JsonRpcCall("/c/reportUserInfoInRankResult", data);
    }

    /**
     * 上报排行榜数据接口 成功
     */
    private void callbackReportSuccess(String userData, String rankId, JsonObject userInfo) {
        // The success result uses the same keys as the failure one, with code 1 and a fixed
        // message.
        JsonObject data = new JsonObject();
        data.set("code", 1);
        data.set("msg", "上报成功");
        data.set("userData", userData);
        data.set("rankId", rankId);
        data.set("userInfo", userInfo);
        NorroViaManager.JsonRpcCall("/c/reportUserInfoInRankResult", data);
    }


    /**
     * 构建返回的UserInfo
     *
     * @param user 服务器返回的数据
     * @return 包含用户信息的userInfo数据
     */
    private JsonObject buildUserInfo(JsonObject user) {
        // The player's fields from the server's "data" string are parsed, and uid, score and rank
        // are then laid over them as strings. Example:
        // {"uid":"u1","score":120,"rank":3,"data":"{\"lv\":7}"} gives
        // {"lv":7,"uid":"u1","score":"120","rank":"3"}.
        String infoStr = JsonUtil.getString(user, "data", "");
        JsonObject infoObj = null;
        try {
            infoObj = JsonObject.readFrom(infoStr);
            String uid = JsonUtil.getString(user,"uid","");
            String score = String.valueOf(JsonUtil.getLong(user,"score",0L));
            String rank = String.valueOf(JsonUtil.getInt(user,"rank",0));
            // An empty uid leaves any uid already in the embedded data untouched. score and rank
            // are always written, defaulting to "0".
            if (!TextUtils.isEmpty(uid)) {
                infoObj.set("uid",uid);
            }
            infoObj.set("score",score);
            infoObj.set("rank",rank);

        } catch (Exception e) {
          if (Logger.isDebug()) {
              e.printStackTrace();
          }
        }
        // infoObj stays null when the "data" string fails to parse. Callers treat that null as a
        // format error, or skip the entry in the list query.
        return infoObj;
    }

    @Override
    public void onInitModule() {
        // Fills the static connection settings from config, and buildRequestUrl uses them for
        // every request. A key missing from config leaves the field as the empty default, which
        // also replaces signKey's initial value.
        Logger.debug(TAG, "onInitModule");
        baseUrl = JsonUtil.getString(ULConfig.getConfig(), KEY_BASE_URL, "");
        appId = JsonUtil.getString(ULConfig.getConfig(), KEY_APP_ID, "");
        channelName = JsonUtil.getString(ULConfig.getConfig(), KEY_CHANNEL_NAME, "");
        signKey = JsonUtil.getString(ULConfig.getConfig(), KEY_SIGN_KEY, "");

    }

    private JsonObject transformData(JsonObject json) {
        return null;
    }

    /**
     * Empty body: the static settings keep their values after release.
     */
    @Override
    public void onRelease() {
    }
}
