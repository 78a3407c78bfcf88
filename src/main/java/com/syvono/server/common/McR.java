/*
 * Uniform response body with a success flag and a payload; the factories here only build
 * successful results, with data null when omitted.
 */
package com.syvono.server.common;

import lombok.Data;

/**
 * 接口统一返回
 */
@Data
public class McR {

    private boolean success;
    private Object data;

    public static McR success(){
        return success(null);
    }

    public static McR success(Object data){
        McR r = new McR();
        r.success = true;
        r.data = data;
        return r;
    }
}
