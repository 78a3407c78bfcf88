/*
 * Stand-in for the ERP write-back webhook, for local runs and tests only: records and prints
 * each {PayGUID, BillCode} it receives (in the "erp" list of the stand-ins' data).
 */
package stubs;

import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;

public class ErpStub implements HttpHandler {

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        JSONObject req = JSONUtil.parseObj(Stubs.read(exchange));
        Stubs.data.getJSONArray("erp").add(req);
        System.out.println("ERP回写: " + req);
        Stubs.answer(exchange, 200, "application/json", StrUtil.isEmpty(req.getStr("PayGUID"))
                ? JSONUtil.createObj().set("status", false).set("message", "PayGUID为空")
                : JSONUtil.createObj().set("status", true));
    }
}
