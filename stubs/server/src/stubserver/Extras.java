/*
 * Stand-in backend (stubs/server): the home screen's extras and the money side. Ads per city and
 * their clicks, the latest version, daily check-ins, drift bottles with voice files, the account
 * balance and the red-packet gift (once), lottery chances and rolls, travel tickets (one money roll),
 * reservations, feedback. Ads, version, prizes and amounts come from data.json.
 */
package stubserver;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Refused;
import stubserver.StubServer.Req;

import static stubserver.StubServer.city;

class Extras {

    private static final int CHECK_INS_PER_CHANCE = 7;
    private static final long DAY = 24L * 3600 * 1000;

    private final List<JSONObject> bottles = new ArrayList<>();
    private final Map<Integer, Set<Integer>> picked = new HashMap<>();
    private final Random random = new Random();
    private final StubServer s;

    Extras(StubServer s) {
        this.s = s;
        s.on("getImgGalleryRes", this::getImgGalleryRes);
        s.on("advClick", this::advClick);
        s.on("checkVersion", r -> {
            JSONObject v = StubServer.copy(s.operator.getJSONObject("version"));
            return v.put("url", s.abs(v.getString("url")));
        });
        s.on("checkIn", this::checkIn);
        s.on("sendBottle", this::sendBottle);
        s.on("getBottle", this::getBottle);
        s.on("getMyAccount", r -> new JSONObject().put("money", s.users.me(r).getInt("money")));
        s.on("getHomeGift", this::getHomeGift);
        s.on("getChance", r -> s.users.me(r).getInt("chances"));
        s.on("lotteryRoll", this::lotteryRoll);
        s.on("getMyTicket", this::getMyTicket);
        s.on("rollMoney", this::rollMoney);
        s.on("getReserveMembList", this::getReserveMembList);
        s.on("reserve", this::reserve);
        s.on("submitFeedback", r -> {
            s.record("feedback", new JSONObject().put("userId", r.i("userId")).put("text", r.need("text")).put("contact", r.s("contact")));
            return new JSONObject();
        });
    }

    /** The ads for the city (an empty city: every city), by position, their images served under files/. */
    private Object getImgGalleryRes(Req r) throws JSONException {
        JSONArray ads = s.operator.getJSONArray("ads");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < ads.length(); i++) {
            JSONObject ad = StubServer.copy(ads.getJSONObject(i));
            if (ad.getString("city").isEmpty() || ad.getString("city").equals(city(r.s("city"))))
                list.add(ad.put("img", s.abs("files/" + ad.getString("img"))).put("url", s.abs(ad.getString("url"))));
        }
        list.sort((a, b) -> Integer.compare(a.optInt("position"), b.optInt("position")));
        return new JSONArray(list);
    }

    private Object advClick(Req r) throws JSONException {
        JSONArray ads = s.operator.getJSONArray("ads");
        for (int i = 0; i < ads.length(); i++)
            if (ads.getJSONObject(i).getInt("id") == r.i("advId")) {
                s.record("advClick", new JSONObject().put("advId", r.i("advId")).put("userId", r.i("userId")));
                return new JSONObject();
            }
        throw new Refused("广告不存在");
    }

    /** Once a day; every seventh check-in gives a lottery chance and starts the count again. */
    private Object checkIn(Req r) throws JSONException {
        JSONObject me = s.users.me(r);
        String today = LocalDate.now().toString();
        if (today.equals(me.optString("lastCheckIn")))
            throw new Refused("今天已经签到过了");
        int count = me.optInt("checkIns") + 1;
        me.put("lastCheckIn", today).put("checkIns", count % CHECK_INS_PER_CHANCE);
        String msg = "签到成功，已签到" + count + "次";
        if (count == CHECK_INS_PER_CHANCE) {
            me.put("chances", me.getInt("chances") + 1);
            msg = "签到满" + count + "次，获得一张抽奖券";
        }
        return new JSONObject().put("count", count).put("msg", msg);
    }

    private Object sendBottle(Req r) throws Exception {
        JSONObject me = s.users.me(r);
        String voice = s.save(r, "voice", s.files);
        if (voice == null)
            throw new Refused("没有语音");
        bottles.add(new JSONObject().put("id", bottles.size() + 1).put("userId", me.getInt("userId")).put("voice", voice)
                .put("indate", s.now()));
        return new JSONObject();
    }

    /** A random bottle thrown by another user that the caller has not picked yet; {} when none is left. */
    private Object getBottle(Req r) throws JSONException {
        int me = s.users.me(r).getInt("userId");
        Set<Integer> mine = picked.computeIfAbsent(me, k -> new HashSet<>());
        List<JSONObject> left = new ArrayList<>();
        for (JSONObject b : bottles)
            if (b.getInt("userId") != me && !mine.contains(b.getInt("id")))
                left.add(b);
        if (left.isEmpty())
            return new JSONObject();
        JSONObject b = left.get(random.nextInt(left.size()));
        mine.add(b.getInt("id"));
        JSONObject from = s.users.get(b.getInt("userId"));
        return StubServer.copy(b).put("city", from.getString("city")).put("avatar", from.getString("avatar"));
    }

    private Object getHomeGift(Req r) throws JSONException {
        JSONObject me = s.users.me(r);
        if (me.optBoolean("gift"))
            throw new Refused("您已经领取过红包了");
        me.put("gift", true).put("money", me.getInt("money") + s.operator.getInt("giftMoney"));
        return new JSONObject().put("money", me.getInt("money"));
    }

    /** Uses a chance and draws a prize index by the prizes' weights (0: nothing). */
    private Object lotteryRoll(Req r) throws JSONException {
        JSONObject me = s.users.me(r);
        if (me.getInt("chances") <= 0)
            throw new Refused("您没有抽奖机会了");
        me.put("chances", me.getInt("chances") - 1);
        JSONArray prizes = s.operator.getJSONArray("prizes");
        int total = 0, prize = 0;
        for (int i = 0; i < prizes.length(); i++)
            total += prizes.getJSONObject(i).getInt("weight");
        for (int n = random.nextInt(total); n >= prizes.getJSONObject(prize).getInt("weight"); prize++)
            n -= prizes.getJSONObject(prize).getInt("weight");
        s.record("lottery", new JSONObject().put("userId", me.getInt("userId")).put("prize", prize));
        return prize;
    }

    private Object getMyTicket(Req r) throws JSONException {
        JSONObject ticket = s.users.me(r).optJSONObject("ticket");
        if (ticket == null)
            throw new Refused("您还没有旅游券");
        return StubServer.copy(ticket);
    }

    private Object rollMoney(Req r) throws JSONException {
        JSONObject me = s.users.me(r);
        if (me.has("ticket"))
            throw new Refused("您已经抽取过旅游券了");
        me.put("ticket", new JSONObject().put("money", 1 + random.nextInt(99))
                .put("expireDate", System.currentTimeMillis() + s.operator.getInt("ticketDays") * DAY));
        return StubServer.copy(me.getJSONObject("ticket"));
    }

    private Object getReserveMembList(Req r) throws JSONException {
        JSONArray all = s.records("reserve");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < all.length(); i++) {
            JSONObject res = all.getJSONObject(i);
            list.add(new JSONObject().put("userAvatar", s.users.get(res.getInt("userId")).getString("avatar"))
                    .put("reserveDate", res.getLong("reserveDate")));
        }
        list.sort((a, b) -> Long.compare(a.optLong("reserveDate"), b.optLong("reserveDate")));
        return new JSONArray(list);
    }

    private Object reserve(Req r) throws JSONException {
        int me = s.users.me(r).getInt("userId");
        String date = r.need("date");
        long day = StubServer.date(date, "yyyy-MM-dd");
        if (LocalDate.parse(date).isBefore(LocalDate.now()))
            throw new Refused("不能预定已经过去的日期");
        JSONArray all = s.records("reserve");
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getInt("userId") == me && all.getJSONObject(i).getLong("reserveDate") == day)
                throw new Refused("您已经预定过这一天了");
        s.record("reserve", new JSONObject().put("userId", me).put("reserveDate", day));
        return new JSONObject();
    }
}
