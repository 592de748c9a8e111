package com.obtazo.swiftlink.httpclient;

/**
 * Result of a web request: the transport outcome and, when the server answered, its
 * {"code": int, "result": json} body.
 */
public class NetRequestResult {
    public NetRequestError mNetErrorCode;
    public ServerResponse mServerResponse;

    public NetRequestResult(NetRequestError netErrorCode, ServerResponse serverResponse) {
        mNetErrorCode = netErrorCode;
        mServerResponse = serverResponse;
    }

    /**
     * The server's answer: its code and its result as JSON text.
     */
    public static class ServerResponse {
        public int mCode;
        public String mJsonResult;

        public ServerResponse(int code, String jsonResult) {
            mCode = code;
            mJsonResult = jsonResult;
        }
    }
}
