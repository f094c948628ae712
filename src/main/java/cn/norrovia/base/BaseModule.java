/*
 * Abstract base for an SDK module. The manager creates one, calls onInitModule when it starts,
 * then routes each game JSON call to onJsonApi.
 */
package cn.norrovia.base;

import com.eclipsesource.json.JsonObject;

/**
 * SDK模块基类，由 {@link NorroViaManager} 创建并初始化
 */
public abstract class BaseModule {

    public abstract JsonObject onGetData(JsonObject json);

    public abstract String onGetString(String s);

    /**
     * 处理游戏传入的json调用 {"cmd":"/c/...","data":{...}}
     */
    public abstract String onJsonApi(String call);

    public abstract void onInitModule();

    public abstract void onRelease();
}
