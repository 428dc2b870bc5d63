// Stand-in for the uni-app runtime (compiled against, not packaged): a JavaScript callback.
package io.dcloud.feature.uniapp.bridge;

public interface UniJSCallback {
    //回调一次后释放
    void invoke(Object data);

    //回调后保留，可多次回调
    void invokeAndKeepAlive(Object data);
}
