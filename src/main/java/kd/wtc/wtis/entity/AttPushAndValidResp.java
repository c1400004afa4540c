/*
 * Mutable bean holding a push outcome: a success flag, a result map and an error message. It has a
 * no-argument constructor and getters and setters, so it can be filled by JSON binding or by hand.
 */
package kd.wtc.wtis.entity;

import java.util.Map;

/**
 * 推送结果（JSON 对象）
 */
public class AttPushAndValidResp {
    private boolean success;
    private Map<String, Object> result;
    private String errMsg;

    public AttPushAndValidResp() {
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public Map<String, Object> getResult() {
        return result;
    }

    public void setResult(Map<String, Object> result) {
        this.result = result;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }
}
