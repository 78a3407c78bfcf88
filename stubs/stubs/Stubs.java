/*
 * Stand-ins for the three outside servers, for local runs and tests only: the Yida form API
 * (YidaStub), the bank payment gateway (BankStub) and the ERP write-back webhook (ErpStub).
 * All three listen on one port, seeded from stubs/data.json, and keep their state in memory.
 */
package stubs;

import cn.hutool.core.io.IoUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class Stubs {

    /** instances (Yida), banks and payments (bank), erp (write-backs received) */
    public static JSONObject data;

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
    }

    public static HttpServer start(int port) throws IOException {
        seed();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/v1.0/", new YidaStub());
        server.createContext("/BisOutWeb/", new BankStub());
        server.createContext("/api/webhook/", new ErpStub());
        server.start();
        System.out.println("stand-ins listening on http://127.0.0.1:" + server.getAddress().getPort());
        return server;
    }

    public static void seed() {
        data = JSONUtil.readJSONObject(new File("stubs/data.json"), StandardCharsets.UTF_8);
    }

    static String read(HttpExchange exchange) {
        return IoUtil.readUtf8(exchange.getRequestBody());
    }

    static void answer(HttpExchange exchange, int status, String contentType, Object body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + ";charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }
}
