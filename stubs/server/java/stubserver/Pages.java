// Stand-in for the Pet Time app's backend (which can't be had here), part 4: the web pages the
// app opens (view/question, view/announcement, a prize's detail_link page where a real-prize
// voucher's gift is taken) and the prize pictures, drawn as small PNGs at start.
package stubserver;

import stubserver.StubServer.Blob;
import stubserver.StubServer.Fail;
import stubserver.StubServer.Req;
import stubserver.Store.User;
import stubserver.Treasure.Prize;

import javax.imageio.ImageIO;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Pages {
    static final String REAL_PRIZE = "/view/real_prize";
    static final String REAL_PRIZE_TAKE = "/view/real_prize/take";
    static final String GIFT_TAKEN_TITLE = "receive_gift_success";

    private final StubServer server;
    private final Map<String, Blob> images = new HashMap<>();

    Pages(StubServer server) { this.server = server; }

    private static String esc(String s) {
        if (s == null) return "";
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Blob page(String lang, String title, String body) {
        String html = "<!DOCTYPE html>\n<html lang=\"" + esc(lang) + "\"><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">"
                + "<title>" + esc(title) + "</title></head>\n<body>\n" + body + "\n</body></html>\n";
        return new Blob("text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private User user(Req r) {
        try {
            return server.store.auth(r);
        } catch (Fail f) {
            return null;
        }
    }

    /** GET view/question: the help page (opened in the browser from Settings). */
    Blob question(Req r) {
        String body = "<h1>Questions</h1>\n<dl>"
                + "<dt>How do I pair a collar?</dt><dd>Open your pet, choose Collar, and scan the collar's code.</dd>"
                + "<dt>How many chests can I dig?</dt><dd>" + Treasure.DIGS_PER_DAY
                + " per collar each day, within 50 metres of a chest.</dd>"
                + "<dt>Where are my prizes?</dt><dd>In the bag. Real-prize vouchers are under the third tab.</dd>"
                + "</dl>";
        return page(r.lang(), "Questions", body);
    }

    /** GET view/announcement: the announcements, newest first. */
    Blob announcement(Req r) {
        List<Store.Announcement> list = new ArrayList<>(server.store.announcements);
        Collections.reverse(list);
        StringBuilder body = new StringBuilder("<h1>Announcements</h1>\n<ul>\n");
        for (Store.Announcement a : list) {
            if (!Store.WORK.equals(a.isActive)) continue;
            body.append("<li><time>").append(esc(a.announce_day.substring(0, 10))).append("</time> ")
                .append(esc(a.msg)).append("</li>\n");
        }
        return page(r.lang(), "Announcements", body.append("</ul>").toString());
    }

    /**
     * GET detail_link?lang&user_zone&userToken&prize_id: the voucher's page. Titled with the
     * prize's name and a button that takes the gift while the user has an open voucher;
     * titled receive_gift_success once it is taken.
     */
    Blob realPrize(Req r) {
        User u = user(r);
        Prize p = server.treasure.prize(r.str("prize_id"));
        if (p == null || !"real".equals(p.virtual_part)) return page(r.lang(), "error", "<p>No such prize.</p>");
        if (u == null) return page(r.lang(), p.prize, "<p>Please sign in again.</p>");
        String state = server.treasure.voucherState(u, p.id);
        if ("taken".equals(state)) return taken(r, p);
        StringBuilder body = new StringBuilder("<h1>").append(esc(p.prize)).append("</h1>\n")
                .append("<img src=\"").append(esc(p.avatarPath)).append("\" width=\"120\" height=\"120\" alt=\"\">\n")
                .append("<p>").append(esc(p.detail)).append("</p>\n")
                .append("<p>Valid until ").append(esc(p.use_day == null ? "" : p.use_day.substring(0, 10))).append("</p>\n");
        if ("open".equals(state)) {
            body.append("<form method=\"post\" action=\"").append(REAL_PRIZE_TAKE).append("\">\n");
            for (String f : new String[] {"lang", "user_zone", "userToken", "prize_id"}) {
                body.append("<input type=\"hidden\" name=\"").append(f).append("\" value=\"").append(esc(r.str(f))).append("\">\n");
            }
            body.append("<button type=\"submit\" id=\"take\">Receive the gift</button>\n</form>");
        } else {
            body.append("<p>You have no voucher for this prize.</p>");
        }
        return page(r.lang(), p.prize, body.toString());
    }

    /** GET or POST view/real_prize/take (userToken, prize_id): takes the gift, then the page. */
    Blob takeGift(Req r) {
        User u = user(r);
        Prize p = server.treasure.prize(r.str("prize_id"));
        if (u != null && p != null) server.treasure.takeGift(u, p.id);
        return realPrize(r);
    }

    private static Blob taken(Req r, Prize p) {
        return page(r.lang(), GIFT_TAKEN_TITLE, "<h1>" + esc(p.prize) + "</h1>\n<p>Your gift has been received. Thank you!</p>");
    }

    // ---------------------------------------------------------------- prize images

    /** Draws each prize's picture (served at its avatarPath): a coloured tile with a sign of its part. */
    void makePrizeImages(List<Prize> prizes) throws IOException {
        for (Prize p : prizes) {
            if (p.avatarPath == null || !p.avatarPath.startsWith(server.base())) continue;
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            g.setColor(Color.getHSBColor((Math.abs(p.id.hashCode()) % 360) / 360f, 0.55f, 0.9f));
            g.fillRect(0, 0, 64, 64);
            g.setColor(Color.WHITE);
            switch (String.valueOf(p.virtual_part)) {
                case "head": g.fillOval(16, 6, 32, 24); break;
                case "neck": g.fillRect(8, 26, 48, 12); break;
                case "body": g.fillRoundRect(10, 18, 44, 28, 12, 12); break;
                case "fourleg":
                    for (int x : new int[] {12, 22, 36, 46}) g.fillRect(x, 30, 6, 26);
                    break;
                default: g.fillRect(8, 18, 48, 28); g.setColor(Color.RED); g.fillOval(26, 26, 12, 12);
            }
            g.dispose();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(img, "png", out);
            images.put(p.avatarPath.substring(server.base().length()), new Blob("image/png", out.toByteArray()));
        }
    }

    Blob image(String path) { return images.get(path); }
}
