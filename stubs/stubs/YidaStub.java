/*
 * Stand-in for the Yida form API (DingTalk OpenAPI), for local runs and tests only: access token,
 * search, get by id and update of form instances, over the instances of stubs/data.json.
 */
package stubs;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

public class YidaStub implements HttpHandler {

    private final Set<String> tokens = new HashSet<>();

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JSONObject req = JSONUtil.parseObj(StrUtil.blankToDefault(Stubs.read(exchange), "{}"));
        if (path.endsWith("/oauth2/accessToken")) {
            if (!Stubs.data.getJSONObject("app").equals(req)) {
                answer(exchange, 400, "InvalidAppKeyOrSecret", "appKey或appSecret错误");
                return;
            }
            String token = IdUtil.fastSimpleUUID();
            // Tokens issued here stay valid until the stub restarts, so expireIn is never
            // enforced, unlike DingTalk, where a token stops working once expireIn seconds have
            // passed.
            tokens.add(token);
            answer(exchange, 200, JSONUtil.createObj().set("accessToken", token).set("expireIn", 7200));
            return;
        }
        if (!tokens.contains(exchange.getRequestHeaders().getFirst("x-acs-dingtalk-access-token"))) {
            answer(exchange, 401, "InvalidAuthentication", "不合法的access_token");
            return;
        }
        List<JSONObject> instances = Stubs.data.getJSONArray("instances").stream().map(JSONObject.class::cast).collect(Collectors.toList());
        if (path.endsWith("/search")) {
            JSONObject fields = JSONUtil.parseObj(req.getStr("searchFieldJson"));
            List<JSONObject> found = instances.stream()
                    .filter(i -> req.getStr("formUuid").equals(i.getStr("formUuid")))
                    .filter(i -> fields.keySet().stream().allMatch(k -> fields.getStr(k).equals(i.getJSONObject("formData").getStr(k))))
                    .collect(Collectors.toList());
            int page = req.getInt("currentPage"), size = req.getInt("pageSize");
            answer(exchange, 200, JSONUtil.createObj().set("currentPage", page).set("totalCount", found.size())
                    .set("data", found.subList(Math.min((page - 1) * size, found.size()), Math.min(page * size, found.size()))));
            return;
        }
        String id = "PUT".equals(exchange.getRequestMethod()) ? req.getStr("formInstanceId") : path.substring(path.lastIndexOf('/') + 1);
        JSONObject instance = instances.stream().filter(i -> id.equals(i.getStr("formInstanceId"))).findFirst().orElse(null);
        if (instance == null) {
            answer(exchange, 404, "NotFound", "表单实例不存在: " + id);
        } else if ("PUT".equals(exchange.getRequestMethod())) {
            instance.getJSONObject("formData").putAll(JSONUtil.parseObj(req.getStr("updateFormDataJson")));
            answer(exchange, 200, JSONUtil.createObj().set("result", true));
        } else {
            answer(exchange, 200, JSONUtil.createObj().set("formInstId", id).set("formData", instance.getJSONObject("formData")));
        }
    }

    private void answer(HttpExchange exchange, int status, String code, String message) throws IOException {
        answer(exchange, status, JSONUtil.createObj().set("code", code).set("message", message));
    }

    private void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
        Stubs.answer(exchange, status, "application/json", body);
    }
}
