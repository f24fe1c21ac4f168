// Stand-in for the pay server, the cashier's back end (a billing service, not rebuilt here): a plain
// HTTP server on loopback that holds orders and answers them as unpaid (trade status "02", awaiting
// payment). POST <path>/queryOrder {orderNo} answers the order with its pay types; POST
// <path>/submitPayment {orderNo, merPayType} answers the launch data for that pay type. Nothing
// here marks an order paid: only a test's own call to setTradeStatus changes a status.
// Start: tools/pay-server [port [orders.json]] (port 18080 and stubs/payserver/orders.json by default).
package payserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class PayServer {
    private static final String AWAITING_PAYMENT = "02";

    private final HttpServer server;
    private final Map<String, JsonObject> orders = new ConcurrentHashMap<>();
    private final Map<String, String> tradeStatus = new ConcurrentHashMap<>();
    private final String miniUser;
    private final String appScheme;
    private final AtomicLong payments = new AtomicLong();
    private final SecureRandom random = new SecureRandom();

    /** Holds the orders of the JSON {miniUser, appScheme, orders:[…]} and listens on 127.0.0.1:port. */
    public PayServer(int port, Reader ordersJson) throws IOException {
        JsonObject data = JsonParser.parseReader(ordersJson).getAsJsonObject();
        miniUser = data.get("miniUser").getAsString();
        appScheme = data.get("appScheme").getAsString();
        for (JsonElement order : data.getAsJsonArray("orders")) {
            String orderNo = order.getAsJsonObject().get("orderNo").getAsString();
            orders.put(orderNo, order.getAsJsonObject());
            tradeStatus.put(orderNo, AWAITING_PAYMENT);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        String file = args.length > 1 ? args[1] : "stubs/payserver/orders.json";
        try (Reader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
            PayServer payServer = new PayServer(port, reader);
            System.out.println("pay server on http://127.0.0.1:" + payServer.port() + "/cashier, orders "
                    + payServer.orders.keySet());
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** For tests only: sets an order's trade status (e.g. "00" paid). */
    public void setTradeStatus(String orderNo, String status) {
        tradeStatus.put(orderNo, status);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonObject response;
        String request;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonObject body = JsonParser.parseReader(reader).getAsJsonObject();
            request = body.toString();
            if (!"POST".equals(exchange.getRequestMethod())) {
                response = failure("40500", "请求方法不支持");
            } else if (path.endsWith("/queryOrder")) {
                response = queryOrder(body);
            } else if (path.endsWith("/submitPayment")) {
                response = submitPayment(body);
            } else {
                response = failure("40400", "接口不存在");
            }
        } catch (RuntimeException e) {
            request = "";
            response = failure("40000", "报文格式错误");
        }
        System.out.println("pay server " + path + " " + request + " -> " + response);
        byte[] bytes = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject queryOrder(JsonObject body) {
        String orderNo = string(body, "orderNo");
        JsonObject order = orders.get(orderNo);
        if (order == null) {
            return failure("40004", "订单不存在");
        }
        JsonObject response = order.deepCopy();
        response.addProperty("retCode", "00000");
        response.addProperty("retMsg", "成功");
        response.addProperty("tradeStatus", tradeStatus.get(orderNo));
        return response;
    }

    /** The launch data of the chosen pay type for an order awaiting payment. */
    private JsonObject submitPayment(JsonObject body) {
        String orderNo = string(body, "orderNo");
        String merPayType = string(body, "merPayType");
        JsonObject order = orders.get(orderNo);
        if (order == null) {
            return failure("40004", "订单不存在");
        }
        if (!AWAITING_PAYMENT.equals(tradeStatus.get(orderNo))) {
            return failure("40005", "订单状态不允许支付");
        }
        if (!offers(order.getAsJsonArray("merPayTypeDtl"), merPayType)) {
            return failure("40006", "支付方式未开通");
        }
        String prepayId = String.format("PP%s%04d", orderNo, payments.incrementAndGet());
        byte[] nonce = new byte[8];
        random.nextBytes(nonce);
        JsonObject payData = new JsonObject();
        payData.addProperty("miniuser", miniUser);
        payData.addProperty("msgType", merPayType);
        payData.addProperty("pkg", "prepay_id=" + prepayId);
        payData.addProperty("minipath", "pages/pay/index?prepayId=" + prepayId);
        payData.addProperty("appScheme", appScheme);
        payData.addProperty("prepayId", prepayId);
        payData.addProperty("nonceStr", hex(nonce));
        payData.addProperty("timeStamp", String.valueOf(System.currentTimeMillis() / 1000));
        payData.addProperty("sign", sign(payData));
        JsonObject response = new JsonObject();
        response.addProperty("retCode", "00000");
        response.addProperty("retMsg", "成功");
        response.addProperty("qrCode", miniUser);
        response.add("wcPayData", payData);
        return response;
    }

    private static boolean offers(JsonArray payTypes, String merPayType) {
        for (JsonElement payType : payTypes) {
            if (payType.getAsJsonObject().get("merPayType").getAsString().equals(merPayType)) {
                return true;
            }
        }
        return false;
    }

    /** SHA-256 of the pay data's fields in order. */
    private static String sign(JsonObject payData) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, JsonElement> field : payData.entrySet()) {
            text.append(field.getKey()).append('=').append(field.getValue().getAsString()).append('&');
        }
        try {
            return hex(MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String hex(byte[] bytes) {
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String string(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString();
    }

    private static JsonObject failure(String retCode, String retMsg) {
        JsonObject response = new JsonObject();
        response.addProperty("retCode", retCode);
        response.addProperty("retMsg", retMsg);
        return response;
    }
}
