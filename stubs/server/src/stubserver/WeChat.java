/*
 * Stand-in for WeChat's sign-in API (a sign-in service, not rebuilt): only the two calls that the
 * app's WXEntryActivity makes, served by the stub server's process at weChatUrl() (the app's
 * setting travelsns.wechat). GET sns/oauth2/access_token?code=... issues an access_token and an
 * openid made from the code (the same code, the same openid); GET sns/userinfo?access_token=...
 * &openid=... answers for a token it issued with the openid, a nickname made from it, sex 0, an
 * empty city and headimgurl, a plain placeholder picture that it serves at sns/headimg.png.
 * Anything else gets WeChat's error form {"errcode":...,"errmsg":...}.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Req;

import static java.nio.charset.StandardCharsets.UTF_8;

class WeChat {

    static final String CONTEXT = "/sns/";

    /** access_token -> openid, for every token issued. */
    private final Map<String, String> tokens = new HashMap<>();
    private final StubServer s;
    private final Path headImg;

    WeChat(StubServer s) throws IOException {
        this.s = s;
        headImg = s.dir.resolve("headimg.png");
        StubServer.placeholder(headImg, 0);
    }

    synchronized void handle(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring(CONTEXT.length());
        if (name.equals("headimg.png")) {
            StubServer.send(ex, 200, "image/png", Files.readAllBytes(headImg));
            return;
        }
        Req r = StubServer.parse(ex);
        JSONObject reply;
        try {
            if (name.equals("oauth2/access_token")) {
                reply = accessToken(r);
            } else if (name.equals("userinfo")) {
                reply = userInfo(r);
            } else {
                StubServer.send(ex, 404, "text/plain", "not found".getBytes(UTF_8));
                return;
            }
        } catch (JSONException e) {
            StubServer.send(ex, 500, "text/plain", e.toString().getBytes(UTF_8));
            return;
        }
        StubServer.send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(UTF_8));
    }

    private JSONObject accessToken(Req r) throws JSONException {
        if (!r.has("code"))
            return error(40029, "invalid code");
        String openid = "o" + UUID.nameUUIDFromBytes(r.s("code").getBytes(UTF_8)).toString().replace("-", "");
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, openid);
        return new JSONObject().put("access_token", token).put("expires_in", 7200).put("openid", openid)
                .put("scope", "snsapi_userinfo");
    }

    private JSONObject userInfo(Req r) throws JSONException {
        String openid = tokens.get(r.s("access_token"));
        if (openid == null || !openid.equals(r.s("openid")))
            return error(40001, "invalid credential, access_token is invalid");
        return new JSONObject().put("openid", openid).put("nickname", "微信用户" + openid.substring(1, 7))
                .put("sex", 0).put("city", "").put("headimgurl", s.weChatUrl() + "sns/headimg.png");
    }

    private static JSONObject error(int code, String msg) throws JSONException {
        return new JSONObject().put("errcode", code).put("errmsg", msg);
    }
}
