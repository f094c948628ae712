/*
 * Static link between the game and one SDK module. init stores the game's callback and creates and
 * starts the module. callJsonApi hands each raw call to that module. JsonRpcCall wraps a result as
 * {"cmd":…,"data":…} and passes its text to the callback. init must run before the other two,
 * since both use the fields it sets.
 */
package cn.norrovia.base;

import cn.norrovia.module.sdk.ULRankList;

import com.eclipsesource.json.JsonObject;

/**
 * SDK入口：游戏调用 {@link #init} 启动SDK，通过 {@link #callJsonApi} 传入json调用，
 * 结果 {"cmd":"/c/...Result","data":{...}} 通过 {@link GameCallback} 返回给游戏
 */
public class NorroViaManager {

    /**
     * 游戏接收SDK结果的回调
     */
    public interface GameCallback {
        void onJsonRpcCall(String json);
    }

    private static GameCallback gameCallback;
    private static BaseModule module;

    /**
     * 启动SDK：创建并初始化模块（模块初始化时读取配置）
     */
    public static synchronized void init(GameCallback callback) {
        gameCallback = callback;
        // Each init creates a new module, and the stored callback is replaced, so later results go
        // only to the newest callback.
        module = new ULRankList();
        module.onInitModule();
    }

    /**
     * 游戏传入json调用
     */
    public static String callJsonApi(String call) {
        return module.onJsonApi(call);
    }

    /**
     * 将结果返回给游戏
     */
    public static void JsonRpcCall(String cmd, JsonObject data) {
        JsonObject json = new JsonObject();
        json.set("cmd", cmd);
        json.set("data", data);
        gameCallback.onJsonRpcCall(json.toString());
    }
}
