package com.jaltalin.linkus.service.base.vo;

/**
 * What a blocking native call returns: a code (0 for success) and its JSON data.
 */
public class ResultVo {
    private final int code;
    private final String data;

    public ResultVo(int code, String data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public String getData() {
        return data;
    }
}
