/*
 * Stand-in backend (stubs/server): travel plans. Publishing with a picture, the list with its
 * filters (fromCity, toCity, gender, age) and maxDate/minDate paging, the home list, details with
 * applicants and replies, applications (once per user), replies and their paging, cancel (owner only).
 */
package stubserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Refused;
import stubserver.StubServer.Req;

import static stubserver.StubServer.PAGE;
import static stubserver.StubServer.city;

class Travels {

    /** Plans in publishing order, so oldest first. */
    private final List<JSONObject> plans = new ArrayList<>();
    private final Map<Integer, List<Integer>> applicants = new HashMap<>();
    private final List<JSONObject> replies = new ArrayList<>();
    private int nextId = 1;
    private final StubServer s;

    Travels(StubServer s) {
        this.s = s;
        s.on("pubTravelInfo", this::pubTravelInfo);
        s.on("getTravelList", this::getTravelList);
        s.on("getHomeTravelList", this::getHomeTravelList);
        s.on("getMyTravelList", this::getMyTravelList);
        s.on("getTravelDatails", this::getTravelDatails);
        s.on("applyTravel", this::applyTravel);
        s.on("cancelTravel", this::cancelTravel);
        s.on("replyTravel", this::replyTravel);
        s.on("getTravelReplyList", r -> replyPage(plan(r.i("travelId")).getInt("id"), r.has("replyId") ? r.l("replyId") : Long.MAX_VALUE));
    }

    private JSONObject plan(int id) throws JSONException {
        for (JSONObject t : plans)
            if (t.getInt("id") == id)
                return t;
        throw new Refused("该行程不存在或已取消");
    }

    private JSONObject item(JSONObject t) throws JSONException {
        return StubServer.copy(t).put("avatar", s.users.get(t.getInt("userId")).getString("avatar"));
    }

    private Object pubTravelInfo(Req r) throws Exception {
        JSONObject me = s.users.me(r);
        JSONObject t = new JSONObject().put("id", nextId++).put("userId", me.getInt("userId"))
                .put("fromCity", city(r.need("fromCity"))).put("toCity", r.s("toCity"))
                .put("startDate", StubServer.date(r.need("startDate"), "yyyy年MM月dd日"))
                .put("findGender", r.i("findGender")).put("needGuide", r.i("needGuide")).put("guidePay", r.i("guidePay"))
                .put("readCnt", 0).put("replyCnt", 0).put("applyCnt", 0);
        for (String k : new String[] {"travelWay", "payWay", "days", "findAges", "findNum"})
            t.put(k, r.need(k));
        for (String k : new String[] {"intrests", "remark"})
            if (r.has(k))
                t.put(k, r.s(k));
        String pic = s.save(r, "pic", s.files);
        if (pic != null) {
            t.put("pic", pic);
            s.users.addToGallery(me.getInt("userId"), pic);
        }
        plans.add(t.put("indate", s.now()));
        return item(t);
    }

    /** Newest first, a page: newer than maxDate or older than minDate when given, matching the filters. */
    private Object getTravelList(Req r) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = plans.size() - 1; i >= 0 && out.length() < PAGE; i--) {
            JSONObject t = plans.get(i);
            long d = t.getLong("indate");
            if ((!r.has("maxDate") || d > r.l("maxDate")) && (!r.has("minDate") || d < r.l("minDate"))
                    && (!r.has("fromCity") || city(r.s("fromCity")).equals(t.getString("fromCity")))
                    && (!r.has("toCity") || t.getString("toCity").contains(city(r.s("toCity"))))
                    && (r.i("gender") == 0 || r.i("gender") == t.getInt("findGender"))
                    && (!r.has("age") || r.s("age").equals(t.getString("findAges"))))
                out.put(item(t));
        }
        return out;
    }

    /** The newest few plans leaving from or going to the city. */
    private Object getHomeTravelList(Req r) throws JSONException {
        String c = city(r.s("city"));
        JSONArray out = new JSONArray();
        for (int i = plans.size() - 1; i >= 0 && out.length() < 5; i--) {
            JSONObject t = plans.get(i);
            if (c.isEmpty() || c.equals(t.getString("fromCity")) || t.getString("toCity").contains(c))
                out.put(item(t));
        }
        return out;
    }

    private Object getMyTravelList(Req r) throws JSONException {
        int me = s.users.me(r).getInt("userId");
        JSONArray out = new JSONArray();
        for (int i = plans.size() - 1; i >= 0; i--)
            if (plans.get(i).getInt("userId") == me)
                out.put(item(plans.get(i)));
        return out;
    }

    private Object getTravelDatails(Req r) throws JSONException {
        JSONObject t = plan(r.i("id"));
        t.put("readCnt", t.getInt("readCnt") + 1);
        JSONArray applied = new JSONArray();
        for (int id : applicants.getOrDefault(t.getInt("id"), List.of()))
            applied.put(applicant(s.users.get(id)));
        return item(t).put("user", s.users.pub(s.users.get(t.getInt("userId"))))
                .put("applyLogList", applied).put("replyList", replyPage(t.getInt("id"), Long.MAX_VALUE));
    }

    private JSONObject applicant(JSONObject u) throws JSONException {
        return new JSONObject().put("userId", u.getInt("userId")).put("avatar", u.getString("avatar"))
                .put("nickname", u.getString("nickname"));
    }

    private Object applyTravel(Req r) throws JSONException {
        JSONObject me = s.users.me(r), t = plan(r.i("travelId"));
        if (t.getInt("userId") == me.getInt("userId"))
            throw new Refused("不能申请自己发布的行程");
        List<Integer> list = applicants.computeIfAbsent(t.getInt("id"), k -> new ArrayList<>());
        if (list.contains(me.getInt("userId")))
            throw new Refused("您已经申请过了");
        list.add(me.getInt("userId"));
        t.put("applyCnt", list.size());
        return applicant(me);
    }

    private Object cancelTravel(Req r) throws JSONException {
        JSONObject t = plan(r.i("travelId"));
        if (t.getInt("userId") != s.users.me(r).getInt("userId"))
            throw new Refused("只能取消自己发布的行程");
        plans.remove(t);
        return new JSONObject();
    }

    private Object replyTravel(Req r) throws JSONException {
        JSONObject me = s.users.me(r), t = plan(r.i("travelId"));
        JSONObject reply = new JSONObject().put("id", replies.size() + 1).put("travelId", t.getInt("id"))
                .put("userId", me.getInt("userId")).put("content", r.need("content")).put("indate", s.now());
        if (r.has("toUserId"))
            reply.put("toUserId", r.i("toUserId"));
        replies.add(reply);
        t.put("replyCnt", t.getInt("replyCnt") + 1);
        return reply(reply);
    }

    private JSONObject reply(JSONObject reply) throws JSONException {
        JSONObject u = s.users.get(reply.getInt("userId"));
        return StubServer.copy(reply).put("nickname", u.getString("nickname")).put("avatar", u.getString("avatar"));
    }

    /** A plan's replies with an id below the cursor, newest first, a page. */
    private JSONArray replyPage(int travelId, long below) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = replies.size() - 1; i >= 0 && out.length() < PAGE; i--) {
            JSONObject reply = replies.get(i);
            if (reply.getInt("travelId") == travelId && reply.getInt("id") < below)
                out.put(reply(reply));
        }
        return out;
    }
}
