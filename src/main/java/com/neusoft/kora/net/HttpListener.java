package com.neusoft.kora.net;

/**
 * 数据解析结果回调接口
 *
 */
public interface HttpListener {

    /**
     * 错误信息回调接口
     *
     * @param errorData 错误内容实体
     */
    void onError(int requestId, ErrorData errorData);

    /**
     * 成功信息回调接口
     *
     * @param responseData 返回数据实体
     */
    void onFinish(int requestId, String responseData);
}
