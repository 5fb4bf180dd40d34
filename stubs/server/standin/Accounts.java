/*
 * Stand-in for the app's API server, which can't be had here: the accounts side. Users (seeded
 * from seed.json, then registered), their devices and sessions, OTPs, passwords, notifications'
 * read and delivered flags per user, feedback and push tokens, all in memory and guarded by this
 * object's lock. Mail goes to the outbox file (format in ApiStandIn).
 *
 * Rules, with the numbers from seed.json "settings":
 * - OTP: 6 random digits, valid otpExpiryMinutes. Within one series of requests for a user and
 *   device, request k+1 is refused until otpResendIntervalMinutes[k-1] minutes after request k, and
 *   a request after the last interval's entry is refused (a user's own "otpResendIntervalMinutes"
 *   overrides the intervals); a series ends when its OTP expires
 *   unused, when it is submitted correctly, or when the app checks the e-mail again (a new login).
 * - A device is signed in by V3OTPAuthentication or V3InsertUserAndDeviceAssociation; at most
 *   maxDevicesPerUser devices per user are signed in at once; V3LogoutUser signs it out (and
 *   clears its OTP-verified flag). A session expires sessionDays after sign-in (a user's own
 *   "sessionDays" overrides it).
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Holds all account state in plain maps, and every public entry point is synchronized on this
 * object, so each request sees and leaves a consistent state. The private helpers below take no
 * lock of their own and are only called from inside those methods.
 */
final class Accounts {

    /**
     * Status text sent back when no user matches the given id or e-mail; several endpoints share
     * it.
     */
    static final String INVALID_USER = "Invalid User";
    /**
     * Milliseconds, so durations can be compared directly with System.currentTimeMillis values.
     */
    private static final long MINUTE = 60_000L, DAY = 86_400_000L;

    /**
     * One account. sessionDays left null means the global setting applies. resendIntervals points
     * at either the user's own seeded array or the shared settings array, not a copy.
     */
    private static final class User {
        int id;
        String email, name, company, department, designation, password, inactiveMessage;
        boolean active, subscribed, verified;
        Integer sessionDays;
        JsonArray resendIntervals;
        /**
         * Keyed by device id. Devices are never removed: logout only clears their flags, so a
         * device once seen stays known.
         */
        final Map<String, Device> devices = new LinkedHashMap<>();
        /**
         * At most one live OTP series per device, keyed by device id.
         */
        final Map<String, Otp> otps = new HashMap<>();
        final Map<String, String> pushTokens = new HashMap<>();
        /**
         * Notification ids this user has marked read or delivered. They are sets, so marking twice
         * changes nothing.
         */
        final Set<Long> read = new HashSet<>(), delivered = new HashSet<>();
    }

    private static final class Device {
        String name, os, osVersion;
        boolean otpVerified, signedIn;
        long signedInAt;
    }

    /**
     * State of one OTP series. sent counts the requests so far. Each new request replaces code and
     * pushes expiresAt out again, so a resend also extends the series.
     */
    private static final class Otp {
        String code;
        long expiresAt, lastSentAt;
        int sent;
    }

    /**
     * Keyed by userMasterID in insertion order. byEmail scans it linearly.
     */
    private final Map<Integer, User> users = new LinkedHashMap<>();
    /**
     * Seeded notifications shared by all users, each given a createdAt in epoch milliseconds.
     * visible decides per user who sees one.
     */
    private final List<JsonObject> notifications = new ArrayList<>();
    /**
     * A feedback item's id is its position in this list counted from 1.
     */
    private final List<JsonObject> feedback = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Path outbox;
    private final int otpExpiryMinutes, maxDevices, sessionDays;
    private final JsonArray resendIntervals;
    /**
     * One past the highest id seen. For example, seeded ids 3 and 7 give 8, so the first
     * registered user gets 8.
     */
    private int nextId;

    /**
     * Gson's get returns null for a missing key, so a seed lacking any of the required settings or
     * user keys fails here with a NullPointerException.
     */
    Accounts(JsonObject seed, Path outbox) throws IOException {
        this.outbox = outbox;
        // Empties the outbox at start-up and makes sure the file exists, which the APPEND in mail
        // relies on.
        Files.write(outbox, new byte[0]);
        JsonObject settings = seed.getAsJsonObject("settings");
        otpExpiryMinutes = settings.get("otpExpiryMinutes").getAsInt();
        resendIntervals = settings.getAsJsonArray("otpResendIntervalMinutes");
        maxDevices = settings.get("maxDevicesPerUser").getAsInt();
        sessionDays = settings.get("sessionDays").getAsInt();
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = new User();
            u.id = o.get("userMasterID").getAsInt();
            u.email = o.get("email").getAsString();
            u.name = o.get("name").getAsString();
            u.company = o.get("company").getAsString();
            u.password = o.get("password").getAsString();
            u.active = o.get("active").getAsBoolean();
            u.subscribed = o.get("subscribed").getAsBoolean();
            u.verified = o.get("verified").getAsBoolean();
            // Seeded users get no department or designation; those stay null.
            u.inactiveMessage = o.has("inactiveMessage") ? o.get("inactiveMessage").getAsString() : "";
            u.sessionDays = o.has("sessionDays") ? o.get("sessionDays").getAsInt() : null;
            u.resendIntervals = o.has("otpResendIntervalMinutes") ? o.getAsJsonArray("otpResendIntervalMinutes") : resendIntervals;
            users.put(u.id, u);
            nextId = Math.max(nextId, u.id + 1);
        }
        // whole seconds, as notificationCreatedOn and strDate carry them, so "after strDate" is exact
        long now = System.currentTimeMillis() / 1000 * 1000;
        for (JsonElement e : seed.getAsJsonArray("notifications")) {
            // Copied, so adding createdAt leaves the seed object itself untouched.
            JsonObject o = e.getAsJsonObject().deepCopy();
            // Dated back from start-up. For example, ageHours 2 gives now minus 7,200,000 ms.
            o.addProperty("createdAt", now - o.get("ageHours").getAsLong() * 3_600_000L);
            notifications.add(o);
        }
    }

    // ---- sign-in ----

    /** V3UserEmailIDIsExists {emailID, deviceID}. */
    synchronized JsonObject checkEmail(JsonObject b) {
        JsonObject o = new JsonObject();
        // The e-mail is matched without regard to case and after trimming (see byEmail).
        User u = byEmail(str(b, "emailID"));
        o.addProperty("isRegistered", u != null);
        if (u == null) {
            o.addProperty("message", "Email ID is not registered");
            return o;
        }
        String deviceId = device(b, "deviceID");
        Device d = u.devices.get(deviceId);
        // Dropping the series also drops its sent count, so the next generateOtp starts a fresh
        // series with the full allowance.
        u.otps.remove(deviceId);
        o.addProperty("userMasterID", u.id);
        o.addProperty("isNewDevice", d == null);
        o.addProperty("isVerifiedUser", u.verified);
        o.addProperty("isSubscribedUser", u.subscribed);
        o.addProperty("otpVerified", d != null && d.otpVerified);
        // False for an unknown or signed-out device, because expired only counts a device that is
        // signed in.
        o.addProperty("isLoginSessionExpired", expired(u, d));
        o.addProperty("isActive", u.active);
        o.addProperty("message", u.active ? "" : u.inactiveMessage);
        return o;
    }

    /** V3RegisterUserDetails {Name, Email, Company, Department, Designation (Uri-encoded), Lat, Long, IMEINo, DeviceID}. */
    synchronized JsonObject register(JsonObject b) {
        JsonObject o = new JsonObject();
        // A missing Email becomes "", which the pattern below rejects.
        String email = str(b, "Email") == null ? "" : str(b, "Email").trim();
        String name = ApiStandIn.percentDecode(str(b, "Name"));
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) {
            o.addProperty("registrationStatus", "Please enter a valid Email ID");
        } else if (byEmail(email) != null) {
            o.addProperty("registrationStatus", "Email ID is already registered");
        } else if (name == null || name.trim().isEmpty()) {
            o.addProperty("registrationStatus", "Please enter your name");
        } else {
            User u = new User();
            // Hands out the current value, then advances it, so ids never repeat while the server
            // runs.
            u.id = nextId++;
            u.email = email;
            u.name = name.trim();
            u.company = ApiStandIn.percentDecode(str(b, "Company"));
            u.department = ApiStandIn.percentDecode(str(b, "Department"));
            u.designation = ApiStandIn.percentDecode(str(b, "Designation"));
            // A new user is active but neither verified nor subscribed, and uses the global
            // session length.
            u.active = true;
            u.resendIntervals = resendIntervals;
            // The generated password is sent only by mail. The response never carries it.
            u.password = newPassword();
            users.put(u.id, u);
            mail(email, "Registration", "Welcome " + u.name + ". Your password is " + u.password);
            o.addProperty("registrationStatus", "success");
            o.addProperty("userMasterID", u.id);
            // Always true, since a newly registered user has no devices yet.
            o.addProperty("isNewDevice", true);
            o.addProperty("isVerifiedUser", u.verified);
            o.addProperty("isSubscribedUser", u.subscribed);
        }
        return o;
    }

    /** V3GenerateOTPForAuthentication {userMasterID, deviceID}. */
    synchronized JsonObject generateOtp(JsonObject b) {
        JsonObject o = new JsonObject();
        User u = byId(str(b, "userMasterID"));
        // Refusal stays null only for a known, active user. An unknown user leaves otp null as
        // well.
        String refusal = u == null ? INVALID_USER : u.active ? null : u.inactiveMessage;
        String deviceId = device(b, "deviceID");
        long now = System.currentTimeMillis();
        Otp otp = u == null ? null : u.otps.get(deviceId);
        // An expired OTP counts as absent, so a new series begins and sent restarts from zero.
        if (otp != null && now >= otp.expiresAt) otp = null;
        if (refusal == null && otp != null) {
            // With intervals [1, 2, 5], request 1 is free, request 2 waits 1 minute, request 3
            // waits 2 more, and request 4 is refused until the OTP expires. That is one request
            // per entry. With an empty array only the first request succeeds.
            if (otp.sent >= u.resendIntervals.size()) {
                refusal = "You have reached the maximum number of OTP requests. Please try again after "
                        + minutesUntil(otp.expiresAt, now) + " minute(s).";
            } else {
                // sent is at least 1 here, so sent - 1 picks the interval that follows request
                // number sent.
                long allowedAt = otp.lastSentAt + u.resendIntervals.get(otp.sent - 1).getAsInt() * MINUTE;
                if (now < allowedAt) {
                    refusal = "Please wait " + minutesUntil(allowedAt, now) + " minute(s) before requesting a new OTP.";
                }
            }
        }
        if (refusal != null) {
            o.addProperty("status", refusal);
            return o;
        }
        // A resend reuses the Otp object, keeping its sent count. Its new code replaces the old
        // one, so the earlier code stops working.
        if (otp == null) otp = new Otp();
        // Zero-padded to six digits: 4217 becomes "004217".
        otp.code = String.format("%06d", random.nextInt(1_000_000));
        otp.expiresAt = now + otpExpiryMinutes * MINUTE;
        otp.lastSentAt = now;
        otp.sent++;
        u.otps.put(deviceId, otp);
        mail(u.email, "OTP", "Your one time password, valid for " + otpExpiryMinutes + " minutes, is " + otp.code);
        o.addProperty("status", "success");
        o.addProperty("otpExpiredOnMinutes", otpExpiryMinutes);
        // A copy, so changes to the response cannot reach the user's or the shared settings array.
        o.add("otpResendIntervalTimeInMinutes", u.resendIntervals.deepCopy());
        return o;
    }

    /** V3OTPAuthentication {userMasterID, deviceID, otpString, GCMID, DeviceName, OSVersion, DeviceOperatingSystem}. */
    synchronized JsonObject submitOtp(JsonObject b) {
        JsonObject o = new JsonObject();
        User u = byId(str(b, "userMasterID"));
        String deviceId = device(b, "deviceID");
        Otp otp = u == null ? null : u.otps.get(deviceId);
        // A missing otpString becomes "", which never equals a six-digit code.
        String entered = str(b, "otpString") == null ? "" : str(b, "otpString").trim();
        String status;
        if (u == null) {
            status = INVALID_USER;
        } else if (!u.active) {
            status = u.inactiveMessage;
        } else if (otp == null) {
            status = "Please request an OTP first.";
        } else if (System.currentTimeMillis() >= otp.expiresAt) {
            // An expired OTP is left in the map. generateOtp treats it as absent.
            status = "The OTP has expired. Please request a new OTP.";
        } else if (!otp.code.equals(entered)) {
            status = "Invalid OTP";
        } else if ((status = signIn(u, deviceId, true, b)) == null) {
            u.verified = true;
            u.otps.remove(deviceId);
            // Success is reported as the text "true", not "success".
            status = "true";
        }
        o.addProperty("status", status);
        return o;
    }

    /** V3InsertUserAndDeviceAssociation {UserMasterID, DeviceID, OTPVerified, GCMID, DeviceName, DeviceOperatingSystem, OSVersion}. */
    synchronized JsonObject associate(JsonObject b) {
        JsonObject o = new JsonObject();
        User u = byId(str(b, "UserMasterID"));
        String status = u == null ? INVALID_USER : !u.active ? u.inactiveMessage
                : signIn(u, device(b, "DeviceID"), Boolean.parseBoolean(str(b, "OTPVerified")), b);
        o.addProperty("status", status == null ? "success" : status);
        return o;
    }

    /** Signs the device in; null when done, else why not (the device limit). */
    private String signIn(User u, String deviceId, boolean otpVerified, JsonObject b) {
        Device d = u.devices.get(deviceId);
        // A device that is already signed in signs in again without being counted. With maxDevices
        // 2 and two other devices signed in, a third is refused.
        if (d == null || !d.signedIn) {
            int signedIn = 0;
            for (Device other : u.devices.values()) if (other.signedIn) signedIn++;
            if (signedIn >= maxDevices) {
                return "You are already signed in on " + maxDevices + " devices. Please log out from one of them first.";
            }
        }
        // The new Device is created, stored and assigned to d in one step.
        if (d == null) u.devices.put(deviceId, d = new Device());
        d.otpVerified = otpVerified;
        d.signedIn = true;
        // Restarts the session clock, so each sign-in gives a full session again.
        d.signedInAt = System.currentTimeMillis();
        // Overwritten on every sign-in, with null when the request omits a field.
        d.name = str(b, "DeviceName");
        d.os = str(b, "DeviceOperatingSystem");
        d.osVersion = str(b, "OSVersion");
        storeToken(u, deviceId, str(b, "GCMID"));
        return null;
    }

    /** V3MaxUserDeviceLimitReached {userMasterID, deviceID, GCMID}: whether this device still holds a sign-in. */
    synchronized JsonObject deviceStatus(JsonObject b) {
        JsonObject o = new JsonObject();
        User u = byId(str(b, "userMasterID"));
        String deviceId = device(b, "deviceID");
        Device d = u == null ? null : u.devices.get(deviceId);
        boolean status = d != null && d.signedIn;
        // The push token is refreshed only for a device that is still signed in.
        if (status) storeToken(u, deviceId, str(b, "GCMID"));
        o.addProperty("status", status);
        o.addProperty("isLoginSessionExpired", u != null && expired(u, d));
        o.addProperty("isSubscribedUser", u != null && u.subscribed);
        o.addProperty("isActive", u != null && u.active);
        // Message precedence: unknown user first, then inactive, then this device signed out.
        o.addProperty("message", u == null ? INVALID_USER : !u.active ? u.inactiveMessage : status ? ""
                : "This device is not signed in to your account (at most " + maxDevices
                + " devices may be). Please sign in again.");
        return o;
    }

    /** V3LogoutUser {userMasterID, deviceID}: done for a known user, whether or not the device was still signed in. */
    synchronized JsonObject logout(JsonObject b) {
        JsonObject o = new JsonObject();
        User u = byId(str(b, "userMasterID"));
        Device d = u == null ? null : u.devices.get(device(b, "deviceID"));
        // The device record is kept, so a later checkEmail reports isNewDevice false for it.
        if (d != null) {
            d.signedIn = false;
            d.otpVerified = false;
        }
        // True for any known user, even when the device id is unknown.
        o.addProperty("status", u != null);
        return o;
    }

    // ---- passwords ----

    /** V1CheckForgotPassword?Email=: a new password, mailed. */
    synchronized JsonObject forgotPassword(String email) {
        JsonObject o = new JsonObject();
        User u = byEmail(email);
        // An inactive user gets the same answer as an unknown one.
        if (u == null || !u.active) {
            o.addProperty("status", INVALID_USER);
        } else {
            // The old password stops working at once, before the mail is written.
            u.password = newPassword();
            mail(u.email, "Password Reset", "Your new password is " + u.password);
            o.addProperty("status", "Password Sent");
        }
        return o;
    }

    /** V1ChangePasswordPost {Email, oldPassword, newPassword}. */
    synchronized JsonObject changePassword(JsonObject b) {
        JsonObject o = new JsonObject();
        User u = byEmail(str(b, "Email"));
        String newPassword = str(b, "newPassword");
        if (u == null || !u.active) {
            o.addProperty("status", INVALID_USER);
        } else if (!u.password.equals(str(b, "oldPassword"))) {
            o.addProperty("status", "Old Password is incorrect");
        } else if (newPassword == null || newPassword.trim().isEmpty()) {
            o.addProperty("status", "New Password is required");
        } else {
            // Stored exactly as sent, untrimmed.
            u.password = newPassword;
            o.addProperty("status", "Password Changed");
        }
        return o;
    }

    // ---- feedback, push tokens, notifications ----

    /** V1InsertFeedBackData {Name, Email, ContactNo, Designation, Organization, Message}: the new id, or "0". */
    synchronized String feedback(JsonObject b) {
        for (String key : new String[]{"Name", "Email", "ContactNo", "Designation", "Organization", "Message"}) {
            // Every one of the six fields must be present and not blank, or nothing is stored.
            if (str(b, key) == null || str(b, key).trim().isEmpty()) return "0";
        }
        // Keeps the whole body, including any extra keys.
        feedback.add(b.deepCopy());
        // Equal to the item's position in the list, so the ids run 1, 2, 3 and so on.
        return String.valueOf(feedback.size());
    }

    /** V1InsertUserGCMID {userMasterID, deviceID, GCMID}. */
    synchronized JsonObject pushToken(JsonObject b) {
        JsonObject o = new JsonObject();
        User u = byId(str(b, "userMasterID"));
        String token = str(b, "GCMID");
        boolean ok = u != null && token != null && !token.isEmpty();
        if (ok) storeToken(u, device(b, "deviceID"), token);
        o.addProperty("status", ok ? "success" : INVALID_USER);
        return o;
    }

    private void storeToken(User u, String deviceId, String token) {
        // A null or empty token leaves the device's previous token in place.
        if (token != null && !token.isEmpty()) u.pushTokens.put(deviceId, token);
    }

    /** V3GetMyNotificationList {userMasterID, deviceID, strDate}: the user's notifications after strDate. */
    synchronized JsonArray notifications(JsonObject b) {
        JsonArray list = new JsonArray();
        User u = byId(str(b, "userMasterID"));
        // An unknown user gets an empty list rather than an error.
        if (u == null) return list;
        // The lowest long, so with no usable strDate every visible notification passes the filter.
        long after = Long.MIN_VALUE;
        try {
            // DateFormat.parse throws a NullPointerException when strDate is missing. The catch
            // above treats that like a date it cannot parse.
            after = format().parse(str(b, "strDate")).getTime();
        } catch (ParseException | NullPointerException ignored) {
            // no date: all of them
        }
        for (JsonObject n : notifications) {
            long created = n.get("createdAt").getAsLong();
            // Strictly after. Since createdAt is whole seconds, sending back the newest
            // notificationCreatedOn returns only notifications created later.
            if (created <= after || !visible(n, u)) continue;
            long id = n.get("id").getAsLong();
            JsonObject o = new JsonObject();
            o.addProperty("notificationID", id);
            o.addProperty("notificationTypeID", n.get("typeID").getAsLong());
            o.addProperty("notificationText", n.get("text").getAsString());
            o.addProperty("notificationCreatedOn", format().format(new Date(created)));
            if (n.has("image") && n.get("image").getAsBoolean()) {
                o.addProperty("notificationImagePath", Ratings.notificationImageUrl(id));
            }
            // 0 when the notification has no survey.
            o.addProperty("notificationSurveyID", n.has("surveyID") ? n.get("surveyID").getAsLong() : 0);
            o.addProperty("isActive", true);
            // Only the read set is reported here. Delivered marks are stored but not returned by
            // this method.
            o.addProperty("isRead", u.read.contains(id));
            list.add(o);
        }
        return list;
    }

    /** V3UpdateUserNotificationIsRead / IsDelivered {userMasterID, deviceID, notificationID}. */
    synchronized JsonObject markNotification(JsonObject b, boolean read) {
        JsonObject o = new JsonObject();
        User u = byId(str(b, "userMasterID"));
        String id = str(b, "notificationID");
        boolean ok = false;
        for (JsonObject n : notifications) {
            // The ids are compared as text, so "5" matches a seeded id 5 but "05" does not. A
            // missing notificationID matches nothing.
            if (u != null && n.get("id").getAsString().equals(id) && visible(n, u)) {
                (read ? u.read : u.delivered).add(n.get("id").getAsLong());
                ok = true;
            }
        }
        // False for an unknown user, an unknown id, or a notification the user cannot see.
        o.addProperty("status", ok);
        return o;
    }

    private static boolean visible(JsonObject n, User u) {
        // A notification with no "users" list is visible to everyone. Otherwise the user's e-mail
        // must appear in it, ignoring case.
        if (!n.has("users")) return true;
        for (JsonElement e : n.getAsJsonArray("users")) if (e.getAsString().equalsIgnoreCase(u.email)) return true;
        return false;
    }

    /** Whether the user (by id) sees subscriber data; a flag the app sent narrows it further. */
    synchronized boolean isSubscriber(String userId, JsonElement flag) {
        User u = byId(userId);
        // A missing or JSON-null flag counts as asking for subscriber data. Otherwise its boolean
        // value decides.
        boolean asked = flag == null || flag.isJsonNull() || flag.getAsBoolean();
        return u != null && u.active && u.subscribed && asked;
    }

    // ---- helpers ----

    private boolean expired(User u, Device d) {
        int days = u.sessionDays != null ? u.sessionDays : sessionDays;
        // Only a signed-in device can expire. The boundary counts as expired: with 30 days, a
        // session is expired exactly 30 days after signedInAt.
        return d != null && d.signedIn && System.currentTimeMillis() - d.signedInAt >= days * DAY;
    }

    private User byId(String id) {
        try {
            // The id is trimmed. Text that is not an integer gives null instead of an exception.
            return id == null ? null : users.get(Integer.parseInt(id.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private User byEmail(String email) {
        if (email == null) return null;
        // Returns the first match in insertion order.
        for (User u : users.values()) if (u.email.equalsIgnoreCase(email.trim())) return u;
        return null;
    }

    /** Random password that the app's password rule accepts: letters, digits and one of @#$%&!_. */
    private String newPassword() {
        // The character sets leave out I, O, l, 0 and 1.
        String letters = "ABCDEFGHJKLMNPQRSTUVWXYZabcdefghijkmnopqrstuvwxyz", digits = "23456789", special = "@#$%&!_";
        StringBuilder p = new StringBuilder();
        // Always 10 characters in a fixed order: six letters, three digits, then one special
        // character.
        for (int i = 0; i < 6; i++) p.append(letters.charAt(random.nextInt(letters.length())));
        for (int i = 0; i < 3; i++) p.append(digits.charAt(random.nextInt(digits.length())));
        p.append(special.charAt(random.nextInt(special.length())));
        return p.toString();
    }

    private void mail(String email, String subject, String body) {
        try {
            // One line per mail, with address, subject and body separated by tabs.
            Files.write(outbox, (email + "\t" + subject + "\t" + body + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.APPEND);
        } catch (IOException e) {
            // A write failure is rethrown as an unchecked exception, so the request fails instead
            // of silently losing the mail.
            throw new IllegalStateException("outbox: " + e);
        }
    }

    private static long minutesUntil(long at, long now) {
        // Rounds up and never goes below 1. For example, 61 s left gives (61000 + 59999) / 60000 =
        // 2, and a time already past gives 1.
        return Math.max(1, (at - now + MINUTE - 1) / MINUTE);
    }

    /** The date form of notificationCreatedOn and of the strDate the app sends. */
    private static SimpleDateFormat format() {
        // A new instance on every call, since one SimpleDateFormat is not safe to share between
        // threads. Non-lenient parsing rejects out-of-range fields such as month 13.
        SimpleDateFormat f = new SimpleDateFormat("MM/dd/yyyy h:mm:ss a", Locale.ENGLISH);
        f.setLenient(false);
        return f;
    }

    private static String device(JsonObject b, String key) {
        String id = str(b, key);
        // A missing device id becomes "", so all such requests share one device key.
        return id == null ? "" : id;
    }

    private static String str(JsonObject b, String key) {
        return ApiStandIn.Request.string(b, key);
    }
}
