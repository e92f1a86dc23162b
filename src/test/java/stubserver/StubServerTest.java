/*
 * Drives a stub server over real HTTP the way the app does, with a new server started before each
 * test and stopped after it. Users are registered by a multipart upload; every other call posts a
 * url-encoded form to an endpoint ending in ".do" and reads a JSON envelope whose "code" is "ok"
 * or "error" and whose "data" holds the answer. The tests cover login by one-time code and by
 * token, travel plans filtered and paged by date, journal paging, nearby people ordered by
 * distance, and lottery chances running out.
 */
package stubserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The stub server's rules that the app's jobs rest on, over HTTP as the app calls it. */
public class StubServerTest {

    /**
     * A new instance is made before each test and stopped after it, so a test never sees another
     * test's users or posts.
     */
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = StubServer.start(0);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** POSTs a form (key, value, ...) and returns the reply envelope. */
    private JSONObject post(String endpoint, String... kv) throws Exception {
        StringBuilder form = new StringBuilder();
        // Takes kv two at a time as key and value, encoding only the value;
        // ("mobile","138","userId","0") becomes "mobile=138&userId=0". An odd-length kv throws on
        // kv[i + 1].
        for (int i = 0; i < kv.length; i += 2)
            form.append(i > 0 ? "&" : "").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + endpoint + ".do").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.toString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws for a status of 400 or more, so the "error" envelopes the tests
        // check must arrive with a success status.
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            return new JSONObject(buf.toString("UTF-8"));
        }
    }

    /** Registers a user by a multipart form with an avatar file last, ending as the app's HTTP client ends it; returns its data. */
    private JSONObject register(String mobile, String nickname, String gender) throws Exception {
        // The avatar part is last and the body stops right after its bytes, with no closing
        // boundary line, so the server must take the rest of the stream as the file; the first
        // test reads back exactly "PNGDATA".
        String b = "XyZ123";
        String body = "--" + b + "\r\nContent-Disposition: form-data; name=\"mobile\"\r\n\r\n" + mobile + "\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"nickname\"\r\n\r\n" + nickname + "\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"gender\"\r\n\r\n" + gender + "\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"city\"\r\n\r\n北京\r\n"
                + "--" + b + "\r\nContent-Disposition: form-data; name=\"avatar\"; filename=\"tempFile1.png\"\r\n"
                + "Content-Type: application/octet-stream\r\n\r\nPNGDATA";
        HttpURLConnection c = (HttpURLConnection) new URL(server.baseUrl() + "register.do").openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + b);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = c.getInputStream()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            JSONObject resp = new JSONObject(buf.toString("UTF-8"));
            // The whole reply is the failure message, so a refused registration shows the server's
            // answer.
            assertEquals(resp.toString(), "ok", resp.getString("code"));
            return resp.getJSONObject("data");
        }
    }

    private String uid(JSONObject user) throws Exception {
        // Form fields are strings, so the numeric userId is turned into text here.
        return "" + user.getInt("userId");
    }

    @Test
    public void registerAndLoginByCodeAndToken() throws Exception {
        JSONObject user = register("13800000001", "小明", "1");
        // The returned "avatar" names the stored upload under "avatars/", and its bytes must come
        // back unchanged.
        HttpURLConnection avatar = (HttpURLConnection) new URL(server.baseUrl() + "avatars/" + user.getString("avatar")).openConnection();
        assertEquals("PNGDATA", new String(avatar.getInputStream().readAllBytes(), StandardCharsets.UTF_8));

        // A second registration with a mobile already taken is refused with no "data", even though
        // sent as a plain form.
        JSONObject again = post("register", "mobile", "13800000001", "nickname", "别人", "userId", "0");
        assertEquals("error", again.getString("code"));
        assertTrue(!again.has("data"));

        assertEquals("ok", post("getVcode", "mobile", "13800000001", "userId", "0").getString("code"));
        String code = server.vcode("13800000001");
        // Picks a code sure to differ from the real one: "1001" if the real code is "1000", else
        // "1000".
        String wrong = code.equals("1000") ? "1001" : "1000";
        // A wrong code must not use up the real one, since the next login with the real code
        // succeeds.
        assertEquals("error", post("login", "mobile", "13800000001", "vcode", wrong, "userId", "0").getString("code"));
        JSONObject byCode = post("login", "mobile", "13800000001", "vcode", code, "userId", "0").getJSONObject("data");
        assertEquals(user.getString("token"), byCode.getString("token"));
        assertEquals("13800000001", byCode.getString("mobile"));
        // The code works once: reusing it after a successful login is refused.
        assertEquals("error", post("login", "mobile", "13800000001", "vcode", code, "userId", "0").getString("code"));

        // Token login passes the matching userId; an unknown token gets "error" and no "data".
        JSONObject byToken = post("login", "token", user.getString("token"), "userId", uid(user)).getJSONObject("data");
        assertEquals(user.getInt("userId"), byToken.getInt("userId"));
        assertEquals("小明", byToken.getString("nickname"));
        JSONObject unknown = post("login", "token", "nosuchtoken", "userId", "0");
        assertEquals("error", unknown.getString("code"));
        assertTrue(!unknown.has("data"));
    }

    @Test
    public void travelFiltersAndDatePaging() throws Exception {
        JSONObject user = register("13800000002", "旅人", "1");
        // Of the 12 plans, even i start from "北京市" and ask gender 1, odd i start from "上海" and ask
        // gender 2; i divisible by 3 (0, 3, 6, 9) ask ages "18-25".
        for (int i = 0; i < 12; i++)
            assertEquals("ok", post("pubTravelInfo", "userId", uid(user), "fromCity", i % 2 == 0 ? "北京市" : "上海",
                    "toCity", "成都-拉萨", "startDate", "2030年05月01日", "travelWay", "自驾", "payWay", "AA",
                    "days", "3天", "findAges", i % 3 == 0 ? "18-25" : "26-35", "findGender", "" + (1 + i % 2),
                    "findNum", "2人", "needGuide", "0").getString("code"));

        JSONArray first = post("getTravelList", "userId", uid(user)).getJSONArray("data");
        // The first page is a full page, newest first, with "indate" strictly falling, so no two
        // plans share a time.
        assertEquals(StubServer.PAGE, first.length());
        long newest = first.getJSONObject(0).getLong("indate"), oldest = first.getJSONObject(first.length() - 1).getLong("indate");
        for (int i = 1; i < first.length(); i++)
            assertTrue(first.getJSONObject(i - 1).getLong("indate") > first.getJSONObject(i).getLong("indate"));
        // minDate returns what is older than the given time: the 2 left of the 12 after a full
        // page.
        JSONArray older = post("getTravelList", "userId", uid(user), "minDate", "" + oldest).getJSONArray("data");
        assertEquals(2, older.length());
        assertTrue(older.getJSONObject(0).getLong("indate") < oldest);
        // Nothing is newer than the newest plan, so maxDate set to it gives an empty list.
        assertEquals(0, post("getTravelList", "userId", uid(user), "maxDate", "" + newest).getJSONArray("data").length());

        // "北京" must match "北京市" and "拉萨" must match "成都-拉萨", and the answer carries "北京" without
        // "市"; the two hits are the even i divisible by 3, that is i divisible by 6.
        JSONArray beijing = post("getTravelList", "userId", uid(user), "fromCity", "北京", "toCity", "拉萨",
                "gender", "1", "age", "18-25").getJSONArray("data");
        assertEquals(2, beijing.length()); // plans 0 and 6
        for (int i = 0; i < beijing.length(); i++) {
            assertEquals("北京", beijing.getJSONObject(i).getString("fromCity"));
            assertEquals("18-25", beijing.getJSONObject(i).getString("findAges"));
        }
        assertEquals(0, post("getTravelList", "userId", uid(user), "toCity", "广州").getJSONArray("data").length());

        JSONObject other = register("13800000003", "同伴", "2");
        int id = first.getJSONObject(0).getInt("id");
        // Applying is allowed once per user; a repeat is refused.
        assertEquals("ok", post("applyTravel", "userId", uid(other), "travelId", "" + id).getString("code"));
        assertEquals("error", post("applyTravel", "userId", uid(other), "travelId", "" + id).getString("code"));
        // Only the plan's owner can cancel it; after that its details are gone.
        assertEquals("error", post("cancelTravel", "userId", uid(other), "travelId", "" + id).getString("code"));
        assertEquals("ok", post("cancelTravel", "userId", uid(user), "travelId", "" + id).getString("code"));
        assertEquals("error", post("getTravelDatails", "userId", uid(user), "id", "" + id).getString("code"));
    }

    @Test
    public void journalPaging() throws Exception {
        JSONObject user = register("13800000004", "写手", "2");
        for (int i = 0; i < 12; i++)
            post("pubJournal", "userId", uid(user), "text", "随记" + i, "city", "北京", "lat", "39.9", "lng", "116.4");
        // minDate and maxDate of 0 ask for the first page, newest first, so it starts with the
        // last posted, "随记11".
        JSONArray first = post("getJournalList", "userId", uid(user), "city", "北京", "minDate", "0", "maxDate", "0").getJSONArray("data");
        assertEquals(StubServer.PAGE, first.length());
        assertEquals("随记11", first.getJSONObject(0).getString("text"));
        long max = first.getJSONObject(0).getLong("indate"), min = first.getJSONObject(first.length() - 1).getLong("indate");

        post("pubJournal", "userId", uid(user), "text", "新的", "city", "北京");
        // With something newer than max, the reply is just the newer entries: the one new journal.
        JSONArray newer = post("getJournalList", "userId", uid(user), "city", "北京", "minDate", "" + min, "maxDate", "" + max).getJSONArray("data");
        assertEquals(1, newer.length());
        assertEquals("新的", newer.getJSONObject(0).getString("text"));
        max = newer.getJSONObject(0).getLong("indate");

        // With nothing newer than the raised max, the same call gives what is older than min:
        // "随记1" then "随记0", the two left from the first 12.
        JSONArray older = post("getJournalList", "userId", uid(user), "city", "北京", "minDate", "" + min, "maxDate", "" + max).getJSONArray("data");
        assertEquals(2, older.length());
        assertEquals("随记1", older.getJSONObject(0).getString("text"));
        // The city filters the list; no journal was posted in "上海".
        assertEquals(0, post("getJournalList", "userId", uid(user), "city", "上海", "minDate", "0", "maxDate", "0").getJSONArray("data").length());
    }

    @Test
    public void nearbyPeopleByDistance() throws Exception {
        JSONObject me = register("13800000005", "我", "1");
        JSONObject far = register("13800000006", "远", "2");
        JSONObject near = register("13800000007", "近", "2");
        // Calling getNearbyPeople also records the caller's position, which is how the other two
        // users get a place.
        post("getNearbyPeople", "userId", uid(far), "lat", "31.23", "lng", "121.47"); // Shanghai
        post("getNearbyPeople", "userId", uid(near), "lat", "39.91", "lng", "116.40");
        // The near user is 0.01° of latitude away: 0.01 × π/180 × 6371 km ≈ 1112 m, so the answer
        // is nearest first; Shanghai is over 1000 km away.
        JSONArray people = post("getNearbyPeople", "userId", uid(me), "lat", "39.90", "lng", "116.40").getJSONArray("data");
        assertEquals(2, people.length());
        assertEquals("近", people.getJSONObject(0).getString("nickname"));
        int d = people.getJSONObject(0).getInt("distance");
        assertTrue("about 1112 m: " + d, d > 1100 && d < 1125);
        assertTrue(people.getJSONObject(1).getInt("distance") > 1000000);
        // Each entry carries a "sign" even though these users never set one.
        assertNotNull(people.getJSONObject(1).getString("sign"));
    }

    @Test
    public void lotteryChancesRunOut() throws Exception {
        JSONObject user = register("13800000008", "幸运", "1");
        // A new user starts with one chance; a roll spends it and gives a result of 0 or more.
        assertEquals(1, post("getChance", "userId", uid(user)).getInt("data"));
        JSONObject roll = post("lotteryRoll", "userId", uid(user));
        assertEquals("ok", roll.getString("code"));
        assertTrue(roll.getInt("data") >= 0);
        assertEquals(0, post("getChance", "userId", uid(user)).getInt("data"));
        // Rolling with no chance left is refused, and the count stays at 0 rather than going below
        // it.
        JSONObject none = post("lotteryRoll", "userId", uid(user));
        assertEquals("error", none.getString("code"));
        assertEquals(0, post("getChance", "userId", uid(user)).getInt("data"));
    }
}
