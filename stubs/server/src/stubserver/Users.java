/*
 * Stand-in backend (stubs/server): users and what hangs on them. Verification codes (printed on the
 * console in place of an SMS), register, login by code or by token, QQ and WeChat identities,
 * profiles and avatars, identity and local-guide submissions, recommended and nearby people,
 * friends, messages, galleries and reports.
 */
package stubserver;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Refused;
import stubserver.StubServer.Req;

import static stubserver.StubServer.city;

class Users {

    /** The keys that anyone may read of a user (the app's USER shape). */
    private static final String[] PUBLIC = {"userId", "nickname", "avatar", "gender", "birthdate", "city", "identity", "sign"};
    private static final long VCODE_LIFE = 10 * 60 * 1000;

    final Map<Integer, JSONObject> byId = new LinkedHashMap<>();
    private final Map<String, String[]> vcodes = new HashMap<>();
    private final Map<Integer, JSONObject> guides = new LinkedHashMap<>();
    private final Map<Integer, Set<Integer>> friends = new HashMap<>();
    private final Map<Integer, List<String>> gallery = new HashMap<>();
    private final Random random = new Random();
    private final StubServer s;

    Users(StubServer s) {
        this.s = s;
        s.on("getVcode", this::getVcode);
        s.on("login", this::login);
        s.on("register", this::register);
        s.on("qqLogin", this::qqLogin);
        s.on("getUserInfo", r -> pub(get(r.i("profileId"))));
        s.on("profileUpdate", this::profileUpdate);
        s.on("avatorUpdate", this::avatorUpdate);
        s.on("uploadIdentity", this::uploadIdentity);
        s.on("getHomeMembList", this::getHomeMembList);
        s.on("getNearbyPeople", this::getNearbyPeople);
        s.on("getMeetUserList", this::getMeetUserList);
        s.on("addFriend", this::addFriend);
        s.on("getMyFriends", this::getMyFriends);
        s.on("sendMessage", this::sendMessage);
        s.on("getUserGallery", r -> new JSONArray(gallery.getOrDefault(get(r.i("profileId")).getInt("userId"), List.of())));
        s.on("reportUser", this::reportUser);
        s.on("getLocalService", this::getLocalService);
        s.on("getMyLocalIdentity", r -> guide(me(r)));
        s.on("submitMyLocalIdentity", this::submitMyLocalIdentity);
    }

    JSONObject get(int id) {
        JSONObject u = byId.get(id);
        if (u == null)
            throw new Refused("用户不存在");
        return u;
    }

    /** The caller, named by the userId field that every request carries. */
    JSONObject me(Req r) {
        JSONObject u = byId.get(r.i("userId"));
        if (u == null)
            throw new Refused("请先登录");
        return u;
    }

    JSONObject pub(JSONObject u) throws JSONException {
        JSONObject o = new JSONObject();
        for (String k : PUBLIC)
            if (u.has(k))
                o.put(k, u.get(k));
        return o;
    }

    void addToGallery(int userId, String file) {
        gallery.computeIfAbsent(userId, k -> new ArrayList<>()).add(file);
    }

    String vcode(String mobile) {
        String[] c = vcodes.get(mobile);
        return c == null ? null : c[0];
    }

    private JSONObject create(String nickname, int gender, String city, String avatar, String token) throws JSONException {
        JSONObject u = new JSONObject().put("userId", byId.size() + 1).put("nickname", nickname).put("avatar", avatar)
                .put("gender", gender).put("city", city(city)).put("identity", "未认证").put("sign", "")
                .put("token", token).put("money", 0).put("chances", 1);
        byId.put(u.getInt("userId"), u);
        return u;
    }

    private JSONObject byMobile(String mobile) {
        for (JSONObject u : byId.values())
            if (mobile.equals(u.optString("mobile")))
                return u;
        return null;
    }

    private JSONObject session(JSONObject u) throws JSONException {
        return new JSONObject().put("token", u.getString("token")).put("userId", u.getInt("userId")).put("avatar", u.getString("avatar"));
    }

    private Object getVcode(Req r) {
        String mobile = r.need("mobile");
        String code = String.valueOf(1000 + random.nextInt(9000));
        vcodes.put(mobile, new String[] {code, String.valueOf(System.currentTimeMillis() + VCODE_LIFE)});
        System.out.println("SMS to " + mobile + ": " + code);
        return new JSONObject();
    }

    private Object login(Req r) throws JSONException {
        JSONObject u = null;
        if (r.has("token")) {
            for (JSONObject each : byId.values())
                if (r.s("token").equals(each.getString("token")))
                    u = each;
            if (u == null)
                throw new Refused("身份已失效，请重新登录");
        } else {
            String mobile = r.need("mobile");
            String[] code = vcodes.get(mobile);
            if (code == null || !code[0].equals(r.s("vcode")) || Long.parseLong(code[1]) < System.currentTimeMillis())
                throw new Refused("验证码错误");
            vcodes.remove(mobile);
            u = byMobile(mobile);
            if (u == null)
                throw new Refused("该手机号尚未注册");
        }
        JSONObject o = pub(u).put("token", u.getString("token"));
        for (String k : new String[] {"mobile", "identityUpload"})
            if (u.has(k))
                o.put(k, u.get(k));
        return o;
    }

    private Object register(Req r) throws Exception {
        String mobile = r.need("mobile"), nickname = r.need("nickname");
        if (byMobile(mobile) != null)
            throw new Refused("该手机号已注册，请直接登录");
        String avatar = s.save(r, "avatar", s.avatars);
        JSONObject u = create(nickname, r.i("gender"), r.s("city"), avatar == null ? "" : avatar,
                UUID.randomUUID().toString().replace("-", ""));
        return session(u.put("mobile", mobile));
    }

    /** QQ and WeChat sign-ins: the third party's identity (openid_qq / openid_wx) is the token. */
    private Object qqLogin(Req r) throws JSONException {
        String token = r.need("token");
        for (JSONObject u : byId.values())
            if (token.equals(u.getString("token")))
                return session(u);
        return session(create(r.s("nickname"), r.i("gender"), r.s("city"), r.s("avatar"), token));
    }

    private Object profileUpdate(Req r) throws JSONException {
        JSONObject u = me(r);
        for (String k : new String[] {"nickname", "mobile", "sign"})
            if (r.p.containsKey(k))
                u.put(k, r.s(k));
        if (r.p.containsKey("city"))
            u.put("city", city(r.s("city")));
        if (r.has("gender"))
            u.put("gender", r.i("gender"));
        if (r.has("birthdate"))
            u.put("birthdate", StubServer.date(r.s("birthdate"), "yyyy-MM-dd"));
        return new JSONObject();
    }

    private Object avatorUpdate(Req r) throws Exception {
        JSONObject u = me(r);
        String avatar = s.save(r, "avatar", s.avatars);
        if (avatar == null)
            throw new Refused("请选择头像");
        u.put("avatar", avatar);
        return new JSONObject().put("avatar", avatar);
    }

    private Object uploadIdentity(Req r) throws Exception {
        JSONObject u = me(r);
        String photo = s.save(r, "identity", s.files);
        if (photo == null)
            throw new Refused("请拍摄身份证");
        u.put("identityUpload", photo).put("identity", "审核中");
        return new JSONObject();
    }

    /** Same-city users of the other gender, in a new random order each time. */
    private Object getHomeMembList(Req r) throws JSONException {
        int g = r.i("gender"), want = g == 1 ? 2 : g == 2 ? 1 : 0;
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : byId.values())
            if (u.getInt("userId") != r.i("userId") && (want == 0 || u.getInt("gender") == want)
                    && (!r.has("city") || city(r.s("city")).equals(u.getString("city"))))
                list.add(pub(u));
        Collections.shuffle(list, random);
        return new JSONArray(list.subList(0, Math.min(StubServer.PAGE, list.size())));
    }

    private Object getNearbyPeople(Req r) throws JSONException {
        JSONObject me = me(r);
        me.put("lat", r.d("lat")).put("lng", r.d("lng"));
        List<JSONObject> others = new ArrayList<>(byId.values());
        others.remove(me);
        return near(r, others);
    }

    private Object getMeetUserList(Req r) throws JSONException {
        Set<JSONObject> who = new LinkedHashSet<>();
        for (String id : r.s("userIds").split(","))
            if (!id.trim().isEmpty() && byId.containsKey(Integer.parseInt(id.trim())))
                who.add(byId.get(Integer.parseInt(id.trim())));
        return near(r, who);
    }

    /** The located users among who, nearest first, with their distance in metres from the request's lat/lng. */
    private JSONArray near(Req r, Collection<JSONObject> who) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject u : who)
            if (u.has("lat"))
                list.add(pub(u).put("distance", (int) Math.round(distance(r.d("lat"), r.d("lng"), u.getDouble("lat"), u.getDouble("lng")))));
        list.sort((a, b) -> Integer.compare(a.optInt("distance"), b.optInt("distance")));
        return new JSONArray(list.subList(0, Math.min(2 * StubServer.PAGE, list.size())));
    }

    /** Great-circle distance in metres (haversine). */
    static double distance(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private Object addFriend(Req r) throws JSONException {
        int me = me(r).getInt("userId"), friend = get(r.i("friendId")).getInt("userId");
        if (me == friend)
            throw new Refused("不能添加自己为好友");
        if (!friends.computeIfAbsent(me, k -> new LinkedHashSet<>()).add(friend))
            throw new Refused("你们已经是好友了");
        friends.computeIfAbsent(friend, k -> new LinkedHashSet<>()).add(me);
        return new JSONObject();
    }

    private Object getMyFriends(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (int id : friends.getOrDefault(me(r).getInt("userId"), Set.of()))
            out.put(pub(byId.get(id)).put("friendId", id));
        return out;
    }

    /** Keeps the message; delivering it to the phone is the push service's part. */
    private Object sendMessage(Req r) throws JSONException {
        JSONObject me = me(r), to = get(r.i("targetId"));
        s.record("message", new JSONObject().put("from", me.getInt("userId")).put("to", to.getInt("userId"))
                .put("text", r.need("text")));
        return new JSONObject();
    }

    private Object reportUser(Req r) throws JSONException {
        JSONObject target = get(r.i("targetUserId"));
        s.record("report", new JSONObject().put("userId", r.i("userId")).put("targetUserId", target.getInt("userId"))
                .put("text", r.need("text")));
        return new JSONObject();
    }

    private Object getLocalService(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (Map.Entry<Integer, JSONObject> e : guides.entrySet()) {
            JSONObject u = byId.get(e.getKey());
            if ((!r.has("city") || city(r.s("city")).equals(u.getString("city")))
                    && (r.i("gender") == 0 || r.i("gender") == u.getInt("gender")))
                out.put(guide(u).put("userId", u.getInt("userId")).put("gender", u.getInt("gender"))
                        .put("nickname", u.getString("nickname")).put("city", u.getString("city")).put("avatar", u.getString("avatar")));
        }
        return out;
    }

    private JSONObject guide(JSONObject u) throws JSONException {
        JSONObject g = guides.get(u.getInt("userId"));
        if (g == null)
            throw new Refused("您还没有提交地陪认证");
        return StubServer.copy(g);
    }

    private Object submitMyLocalIdentity(Req r) throws JSONException {
        JSONObject u = me(r);
        guides.put(u.getInt("userId"), new JSONObject().put("job", r.need("job")).put("comment", r.s("comment"))
                .put("money", r.i("money")).put("mobile", r.has("mobile") ? r.s("mobile") : u.optString("mobile")));
        return new JSONObject();
    }
}
