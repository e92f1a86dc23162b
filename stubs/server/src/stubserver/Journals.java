/*
 * Stand-in backend (stubs/server): travel journals. Publishing with pictures (each saved under
 * files/ with a scaled "<base>_thumb.jpg" beside it), the list paged by maxDate/minDate, the home
 * list, details, favourites (once per user), replies and one's own journals.
 */
package stubserver;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import stubserver.StubServer.Refused;
import stubserver.StubServer.Req;

import static stubserver.StubServer.PAGE;
import static stubserver.StubServer.city;

class Journals {

    private static final int THUMB = 200;

    /** Journals in publishing order, so oldest first. */
    private final List<JSONObject> journals = new ArrayList<>();
    private final Map<Integer, List<Integer>> favs = new HashMap<>();
    private final List<JSONObject> replies = new ArrayList<>();
    private final StubServer s;

    Journals(StubServer s) {
        this.s = s;
        s.on("pubJournal", this::pubJournal);
        s.on("getJournalList", this::getJournalList);
        s.on("getHomeJournalList", this::getHomeJournalList);
        s.on("getMyJournalList", this::getMyJournalList);
        s.on("getJournalDetails", r -> item(journal(r.i("journalId"))));
        s.on("favJournal", this::favJournal);
        s.on("replyJournal", this::replyJournal);
    }

    private JSONObject journal(int id) {
        if (id < 1 || id > journals.size())
            throw new Refused("该随记不存在");
        return journals.get(id - 1);
    }

    /** A journal joined with its author, its favourites and its replies. */
    private JSONObject item(JSONObject j) throws JSONException {
        JSONObject author = s.users.get(j.getInt("userId"));
        JSONArray favList = new JSONArray(), replyList = new JSONArray();
        for (int id : favs.getOrDefault(j.getInt("journalId"), List.of()))
            favList.put(new JSONObject().put("userId", id).put("avatar", s.users.get(id).getString("avatar")));
        for (JSONObject reply : replies)
            if (reply.getInt("journalId") == j.getInt("journalId")) {
                JSONObject u = s.users.get(reply.getInt("userId"));
                replyList.put(new JSONObject().put("userId", u.getInt("userId")).put("avatar", u.getString("avatar"))
                        .put("nickname", u.getString("nickname")).put("text", reply.getString("text")));
            }
        return StubServer.copy(j).put("nickname", author.getString("nickname")).put("avatar", author.getString("avatar"))
                .put("favList", favList).put("replyList", replyList)
                .put("favCount", favList.length()).put("replyCount", replyList.length());
    }

    private Object pubJournal(Req r) throws Exception {
        JSONObject me = s.users.me(r);
        JSONObject j = new JSONObject().put("journalId", journals.size() + 1).put("userId", me.getInt("userId"))
                .put("text", r.need("text")).put("lat", r.d("lat")).put("lng", r.d("lng"));
        if (r.has("city"))
            j.put("city", city(r.s("city")));
        if (r.has("location"))
            j.put("location", r.s("location"));
        StringBuilder pics = new StringBuilder();
        for (int i = 0; i < 9; i++) {
            String name = s.save(r, "pics[" + i + "]", s.files);
            if (name != null) {
                thumb(s.files.resolve(name), s.files.resolve(name.substring(0, name.lastIndexOf('.')) + "_thumb.jpg"));
                pics.append(pics.length() > 0 ? ";" : "").append(name);
                s.users.addToGallery(me.getInt("userId"), name);
            }
        }
        if (pics.length() > 0)
            j.put("pics", pics.toString());
        journals.add(j.put("indate", s.now()));
        return item(j);
    }

    /** A scaled JPEG copy of a picture, or the same bytes when it can't be read as an image. */
    private static void thumb(Path src, Path dst) throws IOException {
        BufferedImage img = ImageIO.read(src.toFile());
        if (img == null) {
            Files.copy(src, dst);
            return;
        }
        double k = Math.min(1, (double) THUMB / Math.max(img.getWidth(), img.getHeight()));
        int w = Math.max(1, (int) (img.getWidth() * k)), h = Math.max(1, (int) (img.getHeight() * k));
        BufferedImage t = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = t.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(img, 0, 0, w, h, null);
        g.dispose();
        ImageIO.write(t, "jpg", dst.toFile());
    }

    /** Journals the client lacks: a page newer than its newest (all when 0), else a page older than its oldest. */
    private Object getJournalList(Req r) throws JSONException {
        long max = r.l("maxDate");
        JSONArray out = page(r, max, Long.MAX_VALUE);
        return out.length() == 0 && max > 0 ? page(r, 0, r.l("minDate")) : out;
    }

    private JSONArray page(Req r, long after, long before) throws JSONException {
        JSONArray out = new JSONArray();
        for (int i = journals.size() - 1; i >= 0 && out.length() < PAGE; i--) {
            JSONObject j = journals.get(i);
            long d = j.getLong("indate");
            if (d > after && d < before && (!r.has("city") || city(r.s("city")).equals(j.optString("city"))))
                out.put(item(j));
        }
        return out;
    }

    /** The city's most favoured and replied journals, newest first among equals. */
    private Object getHomeJournalList(Req r) throws JSONException {
        List<JSONObject> list = new ArrayList<>();
        for (int i = journals.size() - 1; i >= 0; i--)
            if (!r.has("city") || city(r.s("city")).equals(journals.get(i).optString("city")))
                list.add(item(journals.get(i)));
        list.sort((a, b) -> Integer.compare(b.optInt("favCount") + b.optInt("replyCount"), a.optInt("favCount") + a.optInt("replyCount")));
        return new JSONArray(list.subList(0, Math.min(5, list.size())));
    }

    private Object getMyJournalList(Req r) throws JSONException {
        int me = s.users.me(r).getInt("userId");
        JSONArray out = new JSONArray();
        for (int i = journals.size() - 1; i >= 0; i--)
            if (journals.get(i).getInt("userId") == me)
                out.put(item(journals.get(i)));
        return out;
    }

    private Object favJournal(Req r) throws JSONException {
        int me = s.users.me(r).getInt("userId");
        List<Integer> list = favs.computeIfAbsent(journal(r.i("journalId")).getInt("journalId"), k -> new ArrayList<>());
        if (list.contains(me))
            throw new Refused("您已经赞过了");
        list.add(me);
        return new JSONObject();
    }

    private Object replyJournal(Req r) throws JSONException {
        int me = s.users.me(r).getInt("userId");
        replies.add(new JSONObject().put("journalId", journal(r.i("journalId")).getInt("journalId")).put("userId", me)
                .put("text", r.need("text")).put("indate", s.now()));
        return new JSONObject();
    }
}
