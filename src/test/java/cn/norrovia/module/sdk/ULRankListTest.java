/*
 * Drives the rank-list module the way the game does, through NorroViaManager. Each test queues
 * canned HTTP bodies on a MockWebServer and sends a game call. It then reads the result the module
 * pushes to the callback queue and checks both the request the module built and the data it
 * returned. The config's base URL points at the mock server before init. Canned answers are
 * consumed one per request, in order.
 */
package cn.norrovia.module.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import cn.norrovia.base.NorroViaManager;
import cn.norrovia.base.ULConfig;

import com.eclipsesource.json.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/**
 * Each job driven as the game drives it, against a MockWebServer that plays the rank-list server.
 * The shipped config maps the game's r1 -> 1001 and r2 -> 1002.
 */
@RunWith(RobolectricTestRunner.class)
public class ULRankListTest {
    /**
     * JUnit creates a new instance for every test, so each test gets its own server and an empty
     * answer queue.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Collects whatever the SDK hands the game callback. Network results arrive from the HTTP
     * callback thread, so call waits on this queue with a timeout.
     */
    private final BlockingQueue<String> results = new LinkedBlockingQueue<>();

    @Before
    public void startSdk() throws Exception {
        server.start();
        String url = server.url("/").toString();
        ULConfig.getConfig().set("s_sdk_rank_list_base_url", url.substring(0, url.length() - 1));
        // Re-initialising swaps in this test's queue as the callback, so results from a previous
        // test's module cannot land here.
        NorroViaManager.init(results::add);
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    /** Sends the game's call and returns the data of the result, checking its cmd. */
    private JsonObject call(String cmd, String data) throws Exception {
        // Built by plain concatenation, so data must already be valid JSON text.
        NorroViaManager.callJsonApi("{\"cmd\":\"" + cmd + "\",\"data\":" + data + "}");
        // Waits at most 5 seconds; null means the module never called back, and the assertion
        // fails.
        String result = results.poll(5, TimeUnit.SECONDS);
        assertNotNull("no result for " + cmd, result);
        JsonObject json = JsonObject.readFrom(result);
        // The reply cmd is the call's cmd with Result appended, for example /c/getUserNumInRank
        // gives /c/getUserNumInRankResult.
        assertEquals(cmd + "Result", json.get("cmd").asString());
        return json.get("data").asObject();
    }

    private void answer(String body) {
        // Each enqueued body answers exactly one later request, in order.
        server.enqueue(new MockResponse().setBody(body));
    }

    /** The data JSON of the request that the server got. */
    private JsonObject sent() throws Exception {
        // The module sends its request JSON in the data query parameter. If no request arrives
        // within 5 seconds, takeRequest returns null and this line throws.
        return JsonObject.readFrom(server.takeRequest(5, TimeUnit.SECONDS).getRequestUrl().queryParameter("data"));
    }

    private static String player(String uid, long score, int rank, String data) {
        // Builds one server entry as a JSON string, not an object. Its data field is itself a JSON
        // string holding the player's extra fields.
        return new JsonObject().add("uid", uid).add("score", score).add("rank", rank).add("data", data).toString();
    }

    @Test
    public void getUserInfoByIdInRank() throws Exception {
        answer(new JsonObject().add("code", 1).add("msg", new JsonObject()
                .add("u1", player("u1", 300, 2, "{\"name\":\"Ann\"}"))).toString());
        // Game rank r1 is mapped to server rank 1001.
        JsonObject result = call("/c/getUserInfoByIdInRank",
                "{\"uid\":\"u1\",\"rankId\":\"r1\",\"userData\":\"x\",\"isLast\":true}");

        // isLast true goes out as 1, the uid is wrapped in uidarry, and sorttype REVRANGE is
        // added.
        assertEquals("{\"cmd\":\"/get/getPlayerInfoByUid\",\"isLast\":1,\"info\":{\"rankid\":\"1001\","
                + "\"uidarry\":[\"u1\"],\"sorttype\":\"REVRANGE\"}}", sent().toString());
        assertEquals(1, result.get("code").asInt());
        assertEquals("x", result.get("userData").asString());
        // The fields parsed from the entry's data come first, then uid, score and rank, with score
        // and rank as strings.
        assertEquals("{\"name\":\"Ann\",\"uid\":\"u1\",\"score\":\"300\",\"rank\":\"2\"}",
                result.get("userInfo").toString());

        // This entry has no data field, so the module answers code 0 with a format-error message
        // followed by the raw entry text.
        answer(new JsonObject().add("code", 1).add("msg", new JsonObject()
                .add("u1", "{\"uid\":\"u1\",\"score\":300,\"rank\":2}")).toString());
        JsonObject noData = call("/c/getUserInfoByIdInRank", "{\"uid\":\"u1\",\"rankId\":\"r1\"}");
        assertEquals(0, noData.get("code").asInt());
        assertEquals("数据格式错误:{\"uid\":\"u1\",\"score\":300,\"rank\":2}", noData.get("msg").asString());
    }

    @Test
    public void getUserInfoListByRankId() throws Exception {
        answer(new JsonObject().add("code", 1).add("msg", new JsonObject()
                .add("u1", player("u1", 300, 1, "{}"))
                .add("u2", player("u2", 200, 2, "{\"lv\":4}"))).toString());
        // r2 maps to 1002, and isLast false goes out as 0.
        JsonObject result = call("/c/getUserInfoListByRankId",
                "{\"rankId\":\"r2\",\"rangeIds\":[1,2],\"userData\":\"x\",\"isLast\":false}");

        // rangeIds is forwarded unchanged as rankarry.
        assertEquals("{\"cmd\":\"/get/getPlayerInoByRankid\",\"isLast\":0,\"info\":{\"rankid\":\"1002\","
                + "\"rankarry\":[1,2],\"sorttype\":\"REVRANGE\"}}", sent().toString());
        assertEquals(1, result.get("code").asInt());
        // The list is keyed by uid. u1's empty data {} yields only the three added fields, while
        // u2 keeps lv ahead of them.
        assertEquals("{\"u1\":{\"uid\":\"u1\",\"score\":\"300\",\"rank\":\"1\"},"
                        + "\"u2\":{\"lv\":4,\"uid\":\"u2\",\"score\":\"200\",\"rank\":\"2\"}}",
                result.get("userInfoList").toString());
    }

    @Test
    public void getUserNumInRank() throws Exception {
        // The server keys counts by server rank id.
        answer("{\"code\":1,\"msg\":{\"1001\":3,\"1002\":0}}");
        JsonObject result = call("/c/getUserNumInRank", "{\"rankIds\":[\"r1\",\"r2\"],\"userData\":\"x\"}");

        // The call has no isLast, and the request still carries 0.
        assertEquals("{\"cmd\":\"/get/getUserNumInRank\",\"isLast\":0,\"info\":{\"rankidarry\":[\"1001\",\"1002\"]}}",
                sent().toString());
        assertEquals(1, result.get("code").asInt());
        // The result maps the counts back to the game's ids, r1 and r2, as strings.
        assertEquals("{\"r1\":\"3\",\"r2\":\"0\"}", result.get("info").toString());
    }

    @Test
    public void modifyScoreByArray() throws Exception {
        answer("{\"code\":1,\"msg\":\"ok\"}");
        // This call puts the rank id inside info as lowercase rankid.
        JsonObject result = call("/c/modifyScoreByArray",
                "{\"info\":{\"uids\":[\"u1\",\"u2\"],\"scores\":[5,6],\"rankid\":\"r1\"},\"userData\":\"x\"}");

        // uids and scores are renamed uidarry and scorearry. Unlike the get commands, this set
        // command carries no isLast.
        assertEquals("{\"cmd\":\"/set/modifyScoreByArry\",\"info\":{\"rankid\":\"1001\","
                + "\"uidarry\":[\"u1\",\"u2\"],\"scorearry\":[5,6]}}", sent().toString());
        assertEquals(1, result.get("code").asInt());
        // The server's msg string is passed through to the game unchanged.
        assertEquals("ok", result.get("msg").asString());
    }

    @Test
    public void reportUserInfoInRank() throws Exception {
        answer("{\"code\":1,\"msg\":\"ok\"}");
        // The name holds &, #, + and spaces, which have meaning in a URL query, so this checks
        // that the data parameter survives encoding intact.
        JsonObject result = call("/c/reportUserInfoInRank",
                "{\"rankId\":\"r1\",\"userInfo\":{\"uid\":\"u1\",\"score\":100,\"name\":\"Ann & Bo #1+2\"},\"userData\":\"x\"}");

        // The score goes out as the string "100". The whole userInfo object, uid and score
        // included, is sent as JSON text in dataarray.
        assertEquals("{\"cmd\":\"/set/setPlayerInfoWithScoreArray\",\"info\":{\"uidarray\":[\"u1\"],\"rankid\":\"1001\","
                        + "\"scorearray\":[\"100\"],\"dataarray\":[\"{\\\"uid\\\":\\\"u1\\\",\\\"score\\\":100,\\\"name\\\":\\\"Ann & Bo #1+2\\\"}\"]}}",
                sent().toString());
        assertEquals(1, result.get("code").asInt());
        assertEquals("x", result.get("userData").asString());
    }

    @Test
    public void callsFailingTheSdksOwnChecksSendNoRequest() throws Exception {
        assertEquals("uid或rankId为空", call("/c/getUserInfoByIdInRank",
                "{\"uid\":\"\",\"rankId\":\"r1\",\"userData\":\"x\"}").get("msg").asString());
        // r9 has no mapping in the config, so the rank id lookup fails.
        assertEquals("游戏传入的排行榜类型id:r9对应的数据库排行榜类型id未配置", call("/c/getUserInfoByIdInRank",
                "{\"uid\":\"u1\",\"rankId\":\"r9\",\"userData\":\"x\"}").get("msg").asString());
        assertEquals("未获取到游戏排行榜id对应的数据库排行榜id", call("/c/getUserInfoListByRankId",
                "{\"rankId\":\"r9\",\"rangeIds\":[1,2]}").get("msg").asString());
        assertEquals("未传入uid数据", call("/c/modifyScoreByArray",
                "{\"info\":{\"uids\":[],\"scores\":[1],\"rankid\":\"r1\"}}").get("msg").asString());
        assertEquals("未找到与游戏传入排行榜id对应的数据库排行榜id", call("/c/modifyScoreByArray",
                "{\"info\":{\"uids\":[\"u1\"],\"scores\":[1],\"rankid\":\"r9\"}}").get("msg").asString());
        // A userInfo without a score is refused with code 0.
        JsonObject report = call("/c/reportUserInfoInRank", "{\"rankId\":\"r1\",\"userInfo\":{\"uid\":\"u1\"}}");
        assertEquals(0, report.get("code").asInt());
        assertEquals("score为空", report.get("msg").asString());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void serverFailuresGiveCodeZero() throws Exception {
        // A server code of 0 is reported as code=0 rather than the server's own msg text.
        answer("{\"code\":0,\"msg\":\"rank list closed\"}");
        JsonObject refused = call("/c/reportUserInfoInRank", "{\"rankId\":\"r1\",\"userInfo\":{\"uid\":\"u1\",\"score\":1}}");
        assertEquals(0, refused.get("code").asInt());
        assertEquals("code=0", refused.get("msg").asString());

        // An empty msg object means the requested uid is absent from the rank.
        answer("{\"code\":1,\"msg\":{}}");
        assertEquals("u1信息不存在", call("/c/getUserInfoByIdInRank",
                "{\"uid\":\"u1\",\"rankId\":\"r1\"}").get("msg").asString());

        // An HTTP 500 gives the request-failed message, which differs from the transport-error
        // message tested below.
        server.enqueue(new MockResponse().setResponseCode(500));
        JsonObject httpError = call("/c/getUserNumInRank", "{\"rankIds\":[\"r1\"]}");
        assertEquals(0, httpError.get("code").asInt());
        assertEquals("网络请求失败", httpError.get("msg").asString());

        // A body that is not JSON gives the format-error message with the raw body appended.
        answer("<html>busy</html>");
        JsonObject notJson = call("/c/getUserInfoListByRankId", "{\"rankId\":\"r1\",\"rangeIds\":[1,2]}");
        assertEquals(0, notJson.get("code").asInt());
        assertEquals("数据格式错误:<html>busy</html>", notJson.get("msg").asString());

        // With the server stopped the connection cannot be made, so the message is the
        // network-error prefix followed by the exception's detail.
        server.shutdown();
        JsonObject unreachable = call("/c/modifyScoreByArray",
                "{\"info\":{\"uids\":[\"u1\"],\"scores\":[1],\"rankid\":\"r1\"}}");
        assertEquals(0, unreachable.get("code").asInt());
        assertTrue(unreachable.get("msg").asString().startsWith("网络请求错误:"));
    }
}
