/*
 * Stand-in for the app's API server, which can't be had here: the data side, read from seed.json
 * (read-only after start). The weekly ranking rows are built here from the seed's compact lists:
 * for each week, channels by channel type and category (a language, or the type itself when the
 * type has none), programmes with their channel, brands and advertisers. Their figures come from
 * a fixed hash of name and week, so they are the same at every start and differ from week to
 * week; ranks are ordered by those figures, and "ACROSS GENRES" is the top of all channels of the
 * week. Non-subscribers get the last "freeWeeks" weeks only, and no My Page data. It also makes
 * the files the data points at: newsletter PDFs and notification images.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

final class Ratings {

    private static final String NULL = "NULL", ACROSS_GENRES = "ACROSS GENRES";
    private static final Pattern NEWSLETTER_FILE = Pattern.compile("newsletter-(\\d+)\\.pdf");
    private static final Pattern NOTIFICATION_FILE = Pattern.compile("notification-(\\d+)\\.png");

    private final JsonObject seed;
    private final JsonArray weeks;
    private final List<List<JsonObject>> rows = new ArrayList<>();
    private final int freeWeeks;

    Ratings(JsonObject seed) {
        this.seed = seed;
        this.weeks = seed.getAsJsonArray("weeks");
        JsonObject settings = seed.getAsJsonObject("settings");
        this.freeWeeks = settings.get("freeWeeks").getAsInt();
        for (JsonElement w : weeks) rows.add(buildWeek(w.getAsJsonObject(), settings.get("acrossGenresTop").getAsInt()));
    }

    // ---- weekly data ----

    private List<JsonObject> buildWeek(JsonObject week, int acrossTop) {
        List<JsonObject> all = new ArrayList<>(), channels = new ArrayList<>();
        for (Map.Entry<String, JsonElement> type : seed.getAsJsonObject("channels").entrySet()) {
            for (Map.Entry<String, JsonElement> group : groups(type.getKey(), type.getValue())) {
                List<JsonObject> ranked = new ArrayList<>();
                for (JsonElement name : group.getValue().getAsJsonArray()) {
                    ranked.add(row(week, type.getKey(), group.getKey(), "Top Channels", name.getAsString(), NULL, NULL));
                }
                channels.addAll(rank(ranked, "ratings000"));
            }
        }
        List<JsonObject> across = new ArrayList<>();
        Set<String> seen = new LinkedHashSet<>();
        for (JsonObject c : sorted(channels, "ratings000")) {
            if (across.size() < acrossTop && seen.add(c.get("channelname").getAsString())) {
                across.add(row(week, ACROSS_GENRES, ACROSS_GENRES, "Top Channels", c.get("channelname").getAsString(), NULL, NULL));
            }
        }
        all.addAll(rank(across, "ratings000"));
        all.addAll(channels);
        for (Map.Entry<String, JsonElement> type : seed.getAsJsonObject("programmes").entrySet()) {
            for (Map.Entry<String, JsonElement> group : groups(type.getKey(), type.getValue())) {
                List<JsonObject> ranked = new ArrayList<>();
                for (JsonElement p : group.getValue().getAsJsonArray()) {
                    JsonArray pair = p.getAsJsonArray();
                    ranked.add(row(week, type.getKey(), group.getKey(), "Top Programmes", pair.get(1).getAsString(),
                            pair.get(0).getAsString(), NULL));
                }
                all.addAll(rank(ranked, "ratings000"));
            }
        }
        for (Map.Entry<String, JsonElement> type : seed.getAsJsonObject("brands").entrySet()) {
            List<JsonObject> ranked = new ArrayList<>();
            String title = type.getKey().equals("TOP BRANDS") ? "Top Brands" : "Top Advertisers";
            for (JsonElement brand : type.getValue().getAsJsonArray()) {
                ranked.add(row(week, type.getKey(), type.getKey(), title, NULL, NULL, brand.getAsString()));
            }
            all.addAll(rank(ranked, "insertion"));
        }
        return all;
    }

    /** A type's groups: category -> names; a plain list is one group under the type's own name. */
    private static List<Map.Entry<String, JsonElement>> groups(String type, JsonElement value) {
        if (value.isJsonObject()) return new ArrayList<>(value.getAsJsonObject().entrySet());
        List<Map.Entry<String, JsonElement>> one = new ArrayList<>();
        one.add(Map.entry(type, value));
        return one;
    }

    /**
     * One row under WeeklyData's JSON names. Absent parts are the text "NULL", as the app's
     * queries expect; brand rows carry insertions only.
     */
    private static JsonObject row(JsonObject week, String type, String category, String title,
                                  String channel, String programme, String brand) {
        String w = week.get("week").getAsString();
        String key = !brand.equals(NULL) ? brand : !programme.equals(NULL) ? programme + "|" + channel : channel;
        // The week leads the text: a change in the last bytes alone barely moves unit().
        double weekly = 0.85 + 0.3 * unit(w + "#" + key);
        JsonObject o = new JsonObject();
        o.addProperty("channelname", channel);
        o.addProperty("programs", programme);
        o.addProperty("brands", brand);
        if (brand.equals(NULL)) {
            long r000 = Math.round((40 + 1960 * Math.pow(unit(key), 2)) * weekly);
            o.addProperty("ratings000", String.valueOf(r000));
            o.addProperty("rating", String.format(Locale.ROOT, "%.2f", r000 / 750.0));
            o.addProperty("coverage", String.valueOf(Math.round(r000 * (2.5 + unit(w + "#coverage#" + key)))));
            o.addProperty("reach", String.format(Locale.ROOT, "%.1f", Math.min(95, r000 * 12 / 750.0)));
            o.addProperty("insertion", NULL);
        } else {
            o.addProperty("ratings000", NULL);
            o.addProperty("rating", NULL);
            o.addProperty("coverage", NULL);
            o.addProperty("reach", NULL);
            o.addProperty("insertion", String.valueOf(Math.round((200 + 2800 * Math.pow(unit(key), 1.5)) * weekly)));
        }
        o.addProperty("category", category);
        // The app's brand-language checks look for sub_category 'Top Brands' on both brand types.
        o.addProperty("subCategory", brand.equals(NULL) ? type : "Top Brands");
        o.addProperty("week", w);
        o.addProperty("channeltype", type);
        o.addProperty("header", title + " | " + (category.equals(type) ? type : type + " - " + category) + " | Week " + w
                + " (" + week.get("start").getAsString() + " to " + week.get("end").getAsString() + ")"
                + (brand.equals(NULL) ? "" : " | Insertions"));
        return o;
    }

    private static List<JsonObject> sorted(List<JsonObject> list, String field) {
        List<JsonObject> copy = new ArrayList<>(list);
        copy.sort(Comparator.comparingDouble((JsonObject o) -> o.get(field).getAsDouble()).reversed());
        return copy;
    }

    private static List<JsonObject> rank(List<JsonObject> list, String field) {
        List<JsonObject> ranked = sorted(list, field);
        for (int i = 0; i < ranked.size(); i++) ranked.get(i).addProperty("rank", String.valueOf(i + 1));
        return ranked;
    }

    /** A fixed number in [0, 1) for a text (FNV-1a). */
    private static double unit(String text) {
        long h = 0xcbf29ce484222325L;
        for (byte b : text.getBytes(StandardCharsets.UTF_8)) {
            h ^= b & 0xff;
            h *= 0x100000001b3L;
        }
        return (h >>> 11) / (double) (1L << 53);
    }

    private int firstWeek(boolean subscriber) {
        return subscriber ? 0 : Math.max(0, weeks.size() - freeWeeks);
    }

    /** V3GetWeekDuration / V1GetWeekDuration: Week's JSON names (its start-date field is weekStartData). */
    JsonArray weeks(boolean subscriber) {
        JsonArray list = new JsonArray();
        for (int i = firstWeek(subscriber); i < weeks.size(); i++) {
            JsonObject w = weeks.get(i).getAsJsonObject(), o = new JsonObject();
            o.addProperty("week", w.get("week").getAsString());
            o.addProperty("weekStartData", w.get("start").getAsString());
            o.addProperty("weekEndDate", w.get("end").getAsString());
            list.add(o);
        }
        return list;
    }

    /** V3GetWeeklyData / V2GetWeeklyData: every row of the weeks the user may see. */
    JsonArray weeklyData(boolean subscriber) {
        JsonArray list = new JsonArray();
        for (int i = firstWeek(subscriber); i < weeks.size(); i++) for (JsonObject row : rows.get(i)) list.add(row);
        return list;
    }

    /** V3LastUpdated / V1lastupdated: each module's date, and whether this user may fetch it. */
    JsonArray lastUpdated(boolean subscriber) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("lastUpdated")) {
            JsonObject m = e.getAsJsonObject(), o = new JsonObject();
            o.addProperty("moduleType", m.get("moduleType").getAsString());
            o.addProperty("lastUpdateDate", m.get("lastUpdateDate").getAsString());
            o.addProperty("chkStatus", subscriber || !m.get("subscribersOnly").getAsBoolean());
            list.add(o);
        }
        return list;
    }

    JsonArray appVersions() {
        return seed.getAsJsonArray("appVersions").deepCopy();
    }

    JsonObject contactUs() {
        return seed.getAsJsonObject("contactUs").deepCopy();
    }

    String aboutUs() {
        return seed.get("aboutUs").getAsString();
    }

    // ---- My Page ----

    private JsonObject myPage() {
        return seed.getAsJsonObject("myPage");
    }

    /** V3GetMyPageDates / V1GetMyPageDates: ChannelDate's {date} in MM/dd/yyyy. */
    JsonArray myPageDates(boolean subscriber) {
        JsonArray list = new JsonArray();
        if (!subscriber) return list;
        for (JsonElement d : myPage().getAsJsonArray("dates")) {
            JsonObject o = new JsonObject();
            o.addProperty("date", d.getAsString());
            list.add(o);
        }
        return list;
    }

    /** V3GetMyPageChannels: Channel's {channelName, favorite}; the app keeps the user's pick itself. */
    JsonArray myPageChannels(boolean subscriber) {
        JsonArray list = new JsonArray();
        if (!subscriber) return list;
        for (JsonElement c : myPage().getAsJsonArray("channels")) {
            JsonObject o = new JsonObject();
            o.addProperty("channelName", c.getAsString());
            o.addProperty("favorite", false);
            list.add(o);
        }
        return list;
    }

    /**
     * V3GetMyPageList {strDate, Channels}: ChannelGraphData's {channelName, programeName, time,
     * ratings_000} for each asked channel, every half hour from 06:00 to 26:00 of that date.
     * strDate is read as dd/MM/yyyy, else MM/dd/yyyy; Channels is comma-separated, maybe Uri-encoded.
     */
    JsonArray myPageList(boolean subscriber, String strDate, String channelsText) {
        JsonArray list = new JsonArray();
        String date = myPageDate(strDate);
        if (!subscriber || date == null || channelsText == null) return list;
        JsonArray known = myPage().getAsJsonArray("channels");
        for (String name : ApiStandIn.percentDecode(channelsText).split(",")) {
            String channel = name.trim();
            if (!known.contains(new JsonPrimitive(channel))) continue;
            double base = (40 + 1960 * Math.pow(unit(channel), 2)) / 4;
            for (int slot = 0; slot < 40; slot++) {
                double hour = 6 + slot / 2.0;
                double curve = 0.15 + 0.85 * Math.exp(-Math.pow(hour - 21, 2) / 6);
                JsonObject o = new JsonObject();
                o.addProperty("channelName", channel);
                o.addProperty("programeName", programmeAt(channel, hour));
                o.addProperty("time", String.format(Locale.ROOT, "%02d:%02d - %02d:%02d", 6 + slot / 2, slot % 2 * 30,
                        6 + (slot + 1) / 2, (slot + 1) % 2 * 30));
                o.addProperty("ratings_000", Math.round(base * curve * (0.9 + 0.2 * unit(channel + "#" + date + "#" + slot)) * 100) / 100.0);
                list.add(o);
            }
        }
        return list;
    }

    /** The seed date (MM/dd/yyyy) that strDate names, or null. */
    private String myPageDate(String strDate) {
        if (strDate == null) return null;
        for (String pattern : new String[]{"dd/MM/yyyy", "MM/dd/yyyy"}) {
            try {
                Date asked = parse(pattern, strDate.trim());
                for (JsonElement d : myPage().getAsJsonArray("dates")) {
                    if (parse("MM/dd/yyyy", d.getAsString()).equals(asked)) return d.getAsString();
                }
            } catch (ParseException ignored) {
                // try the other form
            }
        }
        return null;
    }

    private static Date parse(String pattern, String text) throws ParseException {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.ROOT);
        f.setLenient(false);
        return f.parse(text);
    }

    /** Prime time (19:00-23:00) shows the channel's programme from the seed; other hours a block name. */
    private String programmeAt(String channel, double hour) {
        if (hour >= 19 && hour < 23) {
            for (Map.Entry<String, JsonElement> type : seed.getAsJsonObject("programmes").entrySet()) {
                for (Map.Entry<String, JsonElement> group : groups(type.getKey(), type.getValue())) {
                    for (JsonElement p : group.getValue().getAsJsonArray()) {
                        if (p.getAsJsonArray().get(1).getAsString().equals(channel)) return p.getAsJsonArray().get(0).getAsString();
                    }
                }
            }
            return channel + " Prime Time";
        }
        return hour < 12 ? "Morning Block" : hour < 19 ? "Daytime Block" : "Late Night Block";
    }

    // ---- newsletters and files ----

    /** V3GetNewsletter: NewsLetter's {id, heading, pdfPath, displayOrder}; some are for subscribers only. */
    JsonArray newsletters(boolean subscriber) {
        JsonArray list = new JsonArray();
        for (JsonElement e : seed.getAsJsonArray("newsletters")) {
            JsonObject n = e.getAsJsonObject();
            if (n.get("subscribersOnly").getAsBoolean() && !subscriber) continue;
            JsonObject o = new JsonObject();
            o.addProperty("id", n.get("id").getAsLong());
            o.addProperty("heading", n.get("heading").getAsString());
            o.addProperty("pdfPath", "https://api.example/newsletters/newsletter-" + n.get("id").getAsLong() + ".pdf");
            o.addProperty("displayOrder", n.get("displayOrder").getAsInt());
            list.add(o);
        }
        return list;
    }

    static String notificationImageUrl(long id) {
        return "https://mobileapp.example/images/notification-" + id + ".png";
    }

    /** The bytes of a served file (newsletter-N.pdf, notification-N.png), or null if there is none. */
    byte[] file(String name) {
        Matcher pdf = NEWSLETTER_FILE.matcher(name), png = NOTIFICATION_FILE.matcher(name);
        if (pdf.matches()) {
            for (JsonElement e : seed.getAsJsonArray("newsletters")) {
                JsonObject n = e.getAsJsonObject();
                if (n.get("id").getAsString().equals(pdf.group(1))) return pdf(n.get("heading").getAsString());
            }
        } else if (png.matches()) {
            for (JsonElement e : seed.getAsJsonArray("notifications")) {
                JsonObject n = e.getAsJsonObject();
                if (n.get("id").getAsString().equals(png.group(1)) && n.has("image") && n.get("image").getAsBoolean()) {
                    return png(Long.parseLong(png.group(1)));
                }
            }
        }
        return null;
    }

    /** A one-page PDF showing the heading. */
    private static byte[] pdf(String heading) {
        String text = heading.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 18 Tf 24 60 Td (" + text + ") Tj ET";
        String[] objects = {
                "<< /Type /Catalog /Pages 2 0 R >>",
                "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 420 140] /Contents 4 0 R"
                        + " /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + content.length() + " >>\nstream\n" + content + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) pdf.append(String.format(Locale.ROOT, "%010d 00000 n \n", offset));
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    /** A small PNG: a band of colour that differs by notification. */
    private static byte[] png(long id) {
        BufferedImage image = new BufferedImage(160, 90, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.getHSBColor((id * 0.17f) % 1f, 0.6f, 0.9f));
        g.fillRect(0, 0, 160, 90);
        g.setColor(Color.WHITE);
        g.fillRect(20, 35, 120, 20);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", out);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }
}
