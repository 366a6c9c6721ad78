/*
 * Stands in for the Fiki backend (the app's own server behind FikiAPI), which cannot be had here.
 * This part keeps what the calls store, in memory: users, tokens, preferences, media, likes,
 * notifications and chat messages, and builds every answer from them with the JSON keys of the
 * app's models. FikiServer turns HTTP requests into the calls below.
 */
package com.talvanix.fiki.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.security.SecureRandom;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToLongFunction;

final class FikiState {

    /** An answer with an HTTP error status and {"error_description": message}. */
    static final class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /** A file part of a multipart request. */
    static final class Upload {
        String fileName, contentType;
        byte[] data;
    }

    /** The values of one request: query, form and multipart text fields, files, the token. */
    static final class Request {
        final Map<String, String> fields;
        final Map<String, Upload> files;
        final String token;

        Request(Map<String, String> fields, Map<String, Upload> files, String token) {
            this.fields = fields;
            this.files = files;
            this.token = token;
        }

        // Retrofit sends a null multipart value as the text "null".
        String str(String key) {
            String value = fields.get(key);
            return value == null || value.equals("null") ? null : value;
        }

        String need(String key) {
            String value = str(key);
            if (value == null || value.isBlank()) throw new Failure(400, "The field " + key + " is required.");
            return value;
        }

        Long lng(String key) {
            String value = str(key);
            try {
                return value == null || value.isBlank() ? null : Long.valueOf(value.trim());
            } catch (NumberFormatException e) {
                throw new Failure(400, "The field " + key + " must be a number.");
            }
        }

        long needLong(String key) {
            need(key);
            return lng(key);
        }

        Integer integer(String key) {
            Long value = lng(key);
            return value == null ? null : value.intValue();
        }

        Float flt(String key) {
            String value = str(key);
            try {
                return value == null || value.isBlank() ? null : Float.valueOf(value.trim());
            } catch (NumberFormatException e) {
                throw new Failure(400, "The field " + key + " must be a number.");
            }
        }

        /** The part of all that the limit field "first,total" asks for; without it, all. */
        <T> List<T> page(List<T> all) {
            String[] parts = str("limit") == null ? new String[0] : str("limit").split(",");
            try {
                return slice(all, parts.length > 0 ? Integer.valueOf(parts[0].trim()) : null,
                        parts.length > 1 ? Integer.valueOf(parts[1].trim()) : null);
            } catch (NumberFormatException e) {
                throw new Failure(400, "The field limit must read first,total.");
            }
        }

        static <T> List<T> slice(List<T> all, Integer first, Integer total) {
            int from = Math.min(all.size(), Math.max(0, first == null ? 0 : first));
            int to = total == null ? all.size() : Math.min(all.size(), from + Math.max(0, total));
            return all.subList(from, to);
        }
    }

    static final class User {
        final long id;
        String email, userName, password, firstName, lastName, birthday, facebookId, instagramId, sex, bio, picture;
        Integer age, preference;
        Float latitude, longitude;
        int activated = 1;
        Long defaultMediaId;
        final JsonObject preferences = new JsonObject();

        User(long id) {
            this.id = id;
            preferences.addProperty("id", id);
            preferences.addProperty("user_id", id);
            for (String flag : List.of("discoverable", "men", "women", "dating", "friendship", "casual", "newMatches", "newMessages", "newAdmirers"))
                preferences.addProperty(flag, 1);
            preferences.addProperty("age_minimum", 18);
            preferences.addProperty("age_maximum", 99);
            preferences.addProperty("distance_maximum", 10);
        }

        String name() {
            return ((firstName == null ? "" : firstName) + " " + (lastName == null ? "" : lastName)).trim();
        }

        int pref(String key) {
            JsonElement value = preferences.get(key);
            return value == null || value.isJsonNull() ? 0 : value.getAsInt();
        }
    }

    static final class Media {
        long id, userId, created, modified;
        int mediaId;
        Integer mediaSourceId;
        String source, name, extension, contentType;
        byte[] data;

        String file() {
            return name + "." + extension;
        }
    }

    static final class Like {
        long id, from, to, time;
    }

    static final class Notice {
        long id, userId, personId, created;
        int type, acknowledged;
        String message;
    }

    static final class Message {
        long id, from, to, time;
        int type, acknowledged;
        String text, extension;
        final Set<Long> readBy = new HashSet<>(), archivedBy = new HashSet<>();
    }

    private static final List<String> PREFERENCE_KEYS = List.of("discoverable", "age_minimum", "age_maximum",
            "distance_maximum", "men", "women", "friendship", "dating", "casual", "newMessages", "newMatches", "newAdmirers");

    private final SecureRandom random = new SecureRandom();
    private long nextId = 1;
    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> tokens = new LinkedHashMap<>();
    private final Map<String, Long> codes = new LinkedHashMap<>();
    private final Map<Long, Media> media = new LinkedHashMap<>();
    private final List<Like> likes = new ArrayList<>();
    /** The pairs (from, to) of users who disliked another. */
    private final Set<List<Long>> dislikes = new HashSet<>();
    private final List<Notice> notices = new ArrayList<>();
    private final List<Message> messages = new ArrayList<>();

    // Sign-up, sign-in and the account

    JsonElement register(Request r) {
        String email = r.need("emailAddress"), userName = r.need("username");
        if (byEmail(email) != null) throw new Failure(400, "That e-mail address is already registered.");
        if (byUserName(userName) != null) throw new Failure(400, "That user name is already taken.");
        User u = new User(nextId++);
        u.email = email;
        u.userName = userName;
        u.password = r.need("password");
        u.firstName = r.need("first_name");
        u.lastName = r.need("last_name");
        u.birthday = r.need("birthday");
        u.latitude = r.flt("latitude");
        u.longitude = r.flt("longitude");
        users.put(u.id, u);
        return token(u);
    }

    JsonElement login(Request r) {
        String name = r.need("username"), password = r.need("password");
        User u = byEmail(name) != null ? byEmail(name) : byUserName(name);
        if (u == null) throw new Failure(417, "No account uses " + name + "; registration is required.");
        if (!u.password.equals(password)) throw new Failure(400, "The password is incorrect.");
        return token(u);
    }

    /** Finds the user by Facebook user id, else by e-mail (and links the Facebook id to it). */
    JsonElement facebookLogin(Request r) {
        String facebookUserId = r.str("facebookUserId"), email = r.str("emailAddress");
        User u = facebookUserId == null ? null
                : users.values().stream().filter(x -> facebookUserId.equals(x.facebookId)).findFirst().orElse(null);
        if (u == null && email != null && (u = byEmail(email)) != null && u.facebookId == null) u.facebookId = facebookUserId;
        if (u == null) throw new Failure(417, "No account belongs to this Facebook user; registration is required.");
        if (r.flt("latitude") != null && r.flt("longitude") != null) {
            u.latitude = r.flt("latitude");
            u.longitude = r.flt("longitude");
        }
        return token(u);
    }

    JsonElement account(Request r) {
        User me = caller(r);
        Long userId = r.lng("user_id");
        User u = userId == null ? me : user(userId);
        boolean own = u == me, rating = me.activated != 0 && u.activated != 0;
        JsonObject profile = new JsonObject();
        profile.add("user", userJson(u));
        profile.add("preferences", u.preferences.deepCopy());
        JsonArray all = new JsonArray();
        mediaOf(u).forEach(m -> all.add(mediaJson(m)));
        profile.add("user_media", all);
        if (defaultImage(u) != null) profile.add("default_image", mediaJson(defaultImage(u)));
        if (profileMedia(u) != null) profile.add("profile_media", mediaJson(profileMedia(u)));
        profile.addProperty("is_rating_enabled", rating);
        profile.addProperty("is_interaction_enabled", rating && (own || mutual(me.id, u.id)));
        JsonObject matches = new JsonObject();
        matches.add("admiresYou", admirers(u, l -> l.to == u.id, l -> l.from));
        matches.add("youAdmire", admirers(u, l -> l.from == u.id, l -> l.to));
        // Null (not rated) unless the caller liked or disliked this user.
        matches.addProperty("isAdmiring", like(me.id, u.id) != null ? Boolean.TRUE : dislikes.contains(List.of(me.id, u.id)) ? Boolean.FALSE : null);
        profile.add("matches", matches);
        return profile;
    }

    JsonElement updateUser(Request r) {
        User u = own(r);
        String value = r.str("userName");
        if (value != null && !value.isBlank()) {
            User other = byUserName(value);
            if (other != null && other != u) throw new Failure(400, "That user name is already taken.");
            u.userName = value;
        }
        if ((value = r.str("fbid")) != null) u.facebookId = value;
        if ((value = r.str("insta_id")) != null) u.instagramId = value;
        if ((value = r.str("birthday")) != null) u.birthday = value;
        if ((value = r.str("sex")) != null) u.sex = value;
        if ((value = r.str("bio")) != null) u.bio = value;
        if ((value = r.str("picture")) != null) u.picture = value;
        if (r.integer("age") != null) u.age = r.integer("age");
        if (r.integer("preference") != null) u.preference = r.integer("preference");
        if (r.integer("activated") != null) u.activated = r.integer("activated");
        if (r.flt("latitude") != null) u.latitude = r.flt("latitude");
        if (r.flt("longitude") != null) u.longitude = r.flt("longitude");
        return userJson(u);
    }

    JsonElement updateName(Request r) {
        User u = caller(r);
        if (r.str("first_name") != null) u.firstName = r.str("first_name");
        if (r.str("last_name") != null) u.lastName = r.str("last_name");
        return userJson(u);
    }

    JsonElement updateLocation(Request r) {
        User u = caller(r);
        Float latitude = r.flt("latitude"), longitude = r.flt("longitude");
        if (latitude == null || longitude == null) throw new Failure(400, "Both latitude and longitude are required.");
        u.latitude = latitude;
        u.longitude = longitude;
        return userJson(u);
    }

    JsonElement changePassword(Request r) {
        User u = own(r);
        if (!u.password.equals(r.need("oldPassword"))) throw new Failure(400, "The current password is incorrect.");
        u.password = r.need("newPassword");
        return revoked(false);
    }

    JsonElement changeEmail(Request r) {
        User u = own(r);
        if (!u.email.equalsIgnoreCase(r.need("oldEmail"))) throw new Failure(400, "The current e-mail address does not match.");
        String email = r.need("newEmail");
        User other = byEmail(email);
        if (other != null && other != u) throw new Failure(400, "That e-mail address is already registered.");
        u.email = email;
        return revoked(false);
    }

    /** Keeps an authorization code for the user, as the link in the recovery mail would carry it. */
    JsonElement recoverPassword(Request r) {
        User u = byEmail(r.need("emailAddress"));
        if (u == null) throw new Failure(404, "No account uses that e-mail address.");
        codes.put(secret(), u.id);
        return revoked(false);
    }

    JsonElement resetPassword(Request r) {
        String code = r.str("code"), password = r.need("password");
        Long userId = code == null ? null : codes.get(code);
        if (userId == null) throw new Failure(400, "The password reset link is not valid.");
        users.get(userId).password = password;
        codes.values().removeIf(id -> id.equals(userId));
        return revoked(true);
    }

    /** The newest authorization code kept for the user with this e-mail address, or null. */
    String authorizationCodeFor(String email) {
        User u = byEmail(email);
        String code = null;
        for (Map.Entry<String, Long> entry : codes.entrySet())
            if (u != null && entry.getValue() == u.id) code = entry.getKey();
        return code;
    }

    JsonElement updatePreferences(Request r) {
        User u = own(r);
        for (String key : PREFERENCE_KEYS)
            if (r.integer(key) != null) u.preferences.addProperty(key, r.integer(key));
        if (r.str("deviceToken") != null) u.preferences.addProperty("deviceToken", r.str("deviceToken"));
        return u.preferences.deepCopy();
    }

    // People nearby, likes and notifications

    /** Discoverable, active users within radius miles who fit the caller's men/women and age range, nearest first. */
    JsonElement people(Request r) {
        User me = caller(r);
        double radius = r.needLong("radius");
        Float latitude = r.flt("latitude") != null ? r.flt("latitude") : me.latitude;
        Float longitude = r.flt("longitude") != null ? r.flt("longitude") : me.longitude;
        if (latitude == null || longitude == null) throw new Failure(400, "There is no position to search around.");
        boolean men = me.pref("men") != 0, women = me.pref("women") != 0;
        List<User> found = users.values().stream()
                .filter(u -> u != me && u.activated != 0 && u.pref("discoverable") != 0 && u.latitude != null && u.longitude != null)
                .filter(u -> miles(latitude, longitude, u.latitude, u.longitude) <= radius)
                .filter(u -> (men && women) || (men && "male".equalsIgnoreCase(u.sex)) || (women && "female".equalsIgnoreCase(u.sex)))
                .filter(u -> age(u) == null || (age(u) >= me.pref("age_minimum") && age(u) <= me.pref("age_maximum")))
                .sorted(Comparator.comparingDouble(u -> miles(latitude, longitude, u.latitude, u.longitude)))
                .toList();
        JsonArray people = new JsonArray();
        for (User u : Request.slice(found, r.integer("first"), r.integer("total"))) {
            JsonObject person = userJson(u);
            for (String key : List.of("emailAddress", "birthday", "fbid", "insta_id", "preference", "activated")) person.remove(key);
            people.add(person);
        }
        return people;
    }

    JsonElement like(Request r) {
        User me = caller(r), u = user(r.needLong("user_id"));
        if (u == me) throw new Failure(400, "You cannot admire yourself.");
        dislikes.remove(List.of(me.id, u.id));
        Like like = like(me.id, u.id);
        if (like == null) {
            like = new Like();
            like.id = nextId++;
            like.from = me.id;
            like.to = u.id;
            like.time = System.currentTimeMillis();
            likes.add(like);
            notify(u, me, 1, "newAdmirers", me.name() + " admires you.");
            if (mutual(me.id, u.id)) {
                notify(u, me, 2, "newMatches", "You and " + me.name() + " are a match.");
                notify(me, u, 2, "newMatches", "You and " + u.name() + " are a match.");
            }
        }
        JsonObject match = new JsonObject();
        match.addProperty("id", like.id);
        match.addProperty("pid1", like.from);
        match.addProperty("pid2", like.to);
        match.addProperty("answer", mutual(me.id, u.id) ? 1 : 0);
        match.addProperty("time_matched", (int) (like.time / 1000));
        return match;
    }

    JsonElement dislike(Request r) {
        User me = caller(r);
        long userId = user(r.needLong("user_id")).id;
        dislikes.add(List.of(me.id, userId));
        return revoked(likes.removeIf(l -> l.from == me.id && l.to == userId));
    }

    JsonElement notifications(Request r) {
        User me = caller(r);
        List<Notice> mine = notices.stream().filter(n -> n.userId == me.id)
                .sorted(Comparator.comparingLong((Notice n) -> n.id).reversed()).toList();
        JsonArray list = new JsonArray();
        r.page(mine).forEach(n -> list.add(noticeJson(n)));
        return list;
    }

    JsonElement acknowledgeNotification(Request r) {
        Notice notice = notice(own(r), r.needLong("id"));
        notice.acknowledged = r.integer("isAcknowledged") == null ? 1 : r.integer("isAcknowledged");
        return noticeJson(notice);
    }

    JsonElement deleteNotification(Request r) {
        notices.remove(notice(own(r), r.needLong("id")));
        return revoked(true);
    }

    // Chat

    /** Stores a message from the caller; an image or video message names one of the caller's uploads. */
    JsonElement sendMessage(Request r) {
        User me = own(r);
        if (r.lng("pid1") != null && r.lng("pid1") != me.id) throw new Failure(403, "Messages can only be sent as yourself.");
        User to = user(r.needLong("pid2"));
        if (to == me) throw new Failure(400, "You cannot send a message to yourself.");
        Message m = new Message();
        m.type = r.integer("type") == null ? 1 : r.integer("type");
        if (m.type < 1 || m.type > 4) throw new Failure(400, "Unknown message type " + m.type + ".");
        m.text = r.need("message");
        if (m.type != 1) {
            m.extension = mediaOf(me).stream().filter(x -> x.name.equals(m.text)).findFirst()
                    .orElseThrow(() -> new Failure(400, "No upload of yours is called " + m.text + ".")).extension;
        }
        m.id = nextId++;
        m.from = me.id;
        m.to = to.id;
        m.time = System.currentTimeMillis();
        m.readBy.add(me.id);
        messages.add(m);
        return messageJson(m, me);
    }

    /** The conversation with person_id, oldest first, without what the caller archived; marks the page read. */
    JsonElement chat(Request r) {
        User me = own(r);
        long personId = user(r.needLong("person_id")).id;
        List<Message> conversation = messages.stream()
                .filter(m -> between(m, me.id, personId) && !m.archivedBy.contains(me.id)).toList();
        JsonArray list = new JsonArray();
        for (Message m : r.page(conversation)) {
            m.readBy.add(me.id);
            list.add(messageJson(m, me));
        }
        return list;
    }

    JsonElement updateMessage(Request r) {
        User me = own(r);
        long id = r.needLong("id");
        Message m = messages.stream().filter(x -> x.id == id && (x.from == me.id || x.to == me.id)).findFirst()
                .orElseThrow(() -> new Failure(404, "No such message."));
        if (r.integer("acknowledge") != null && m.to == me.id) m.acknowledged = r.integer("acknowledge");
        mark(m.readBy, me.id, r.integer("read_for_pid1"));
        mark(m.archivedBy, me.id, r.integer("archive_for_pid1"));
        return messageJson(m, me);
    }

    JsonElement updateConversation(Request r) {
        User me = own(r);
        long personId = user(r.needLong("person_id")).id;
        for (Message m : messages) {
            if (!between(m, me.id, personId)) continue;
            mark(m.readBy, me.id, r.integer("isRead"));
            mark(m.archivedBy, me.id, r.integer("isArchived"));
        }
        return revoked(r.integer("isArchived") != null && r.integer("isArchived") != 0);
    }

    /** One row per conversation with its latest message the caller has not archived, newest first. */
    JsonElement conversations(Request r) {
        User me = caller(r);
        Map<Long, Message> latest = new LinkedHashMap<>();
        Map<Long, Boolean> read = new LinkedHashMap<>();
        for (Message m : messages) {
            if ((m.from != me.id && m.to != me.id) || m.archivedBy.contains(me.id)) continue;
            long other = m.from == me.id ? m.to : m.from;
            latest.put(other, m);
            read.merge(other, m.readBy.contains(me.id), Boolean::logicalAnd);
        }
        List<Map.Entry<Long, Message>> rows = new ArrayList<>(latest.entrySet());
        rows.sort(Comparator.comparingLong((Map.Entry<Long, Message> e) -> e.getValue().id).reversed());
        JsonArray list = new JsonArray();
        for (Map.Entry<Long, Message> row : r.page(rows)) {
            User person = users.get(row.getKey());
            JsonObject o = new JsonObject();
            o.addProperty("user_id", me.id);
            o.addProperty("person_id", person.id);
            o.addProperty("person_name", person.name());
            o.addProperty("person_image_src", defaultImage(person) == null ? null : defaultImage(person).file());
            o.addProperty("most_recent_time", row.getValue().time);
            o.addProperty("message", row.getValue().text);
            o.addProperty("isRead", read.get(row.getKey()) ? 1 : 0);
            o.addProperty("isArchived", 0);
            list.add(o);
        }
        return list;
    }

    // Media

    /** Stores a multipart "file" part or a base64 file_data (data URI) field as one of the caller's media. */
    JsonElement upload(Request r) {
        User me = caller(r);
        Media m = new Media();
        m.mediaId = r.integer("mediaId") == null ? 1 : r.integer("mediaId");
        if (m.mediaId != 1 && m.mediaId != 2) throw new Failure(400, "Unknown media type " + m.mediaId + ".");
        String extension = r.str("fileExtension");
        Upload file = r.files.get("file");
        if (file != null) {
            m.data = file.data;
            m.contentType = file.contentType;
            if (extension == null && file.fileName != null && file.fileName.contains("."))
                extension = file.fileName.substring(file.fileName.lastIndexOf('.') + 1);
        } else {
            String data = r.need("file_data");
            int comma = data.indexOf(',');
            if (data.startsWith("data:") && comma > 0) {
                m.contentType = data.substring(5, comma).split(";")[0];
                data = data.substring(comma + 1);
            }
            try {
                m.data = Base64.getMimeDecoder().decode(data);
            } catch (IllegalArgumentException e) {
                throw new Failure(400, "file_data is not base64.");
            }
        }
        if (m.data.length == 0) throw new Failure(400, "The file is empty.");
        if (extension == null && m.contentType != null && m.contentType.contains("/"))
            extension = m.contentType.substring(m.contentType.indexOf('/') + 1);
        extension = extension == null ? "" : extension.replaceAll("[^A-Za-z0-9]", "").toLowerCase();
        m.extension = !extension.isEmpty() ? extension : m.mediaId == 2 ? "mov" : "jpg";
        m.id = nextId++;
        m.userId = me.id;
        m.mediaSourceId = r.integer("mediaSourceId") != null ? r.integer("mediaSourceId") : r.integer("type");
        m.source = r.str("source") != null ? r.str("source") : r.str("photoId");
        m.name = "m" + m.id + "_" + secret().substring(0, 8);
        m.created = m.modified = System.currentTimeMillis();
        media.put(m.id, m);
        if (m.mediaId == 1 && defaultImage(me) == null) me.defaultMediaId = m.id;
        // Both key sets: the legacy FikiPhoto/FikiVideo reply and FikiUserMedia.
        JsonObject reply = mediaJson(m);
        reply.addProperty("id", m.id);
        reply.addProperty("file", m.name);
        reply.addProperty("insert_date", m.created);
        reply.addProperty("photoID", m.source);
        reply.addProperty("type", m.mediaSourceId);
        return reply;
    }

    JsonElement listMedia(Request r) {
        User me = caller(r);
        Long userId = r.lng("user_id");
        JsonArray list = new JsonArray();
        r.page(mediaOf(userId == null ? me : user(userId))).forEach(m -> list.add(mediaJson(m)));
        return list;
    }

    JsonElement setDefaultMedia(Request r) {
        User me = caller(r);
        Media m = mine(me, r.needLong("userMediaId"));
        if (m.mediaId != 1) throw new Failure(400, "Only an image can be the profile image.");
        me.defaultMediaId = m.id;
        m.modified = System.currentTimeMillis();
        return revoked(false);
    }

    JsonElement deleteMedia(Request r) {
        User me = caller(r);
        Media m = mine(me, r.needLong("userMediaId"));
        if (r.integer("mediaId") != null && r.integer("mediaId") != m.mediaId) throw new Failure(404, "No such media.");
        media.remove(m.id);
        if (Long.valueOf(m.id).equals(me.defaultMediaId)) me.defaultMediaId = null;
        return revoked(true);
    }

    /** The stored file served at /upload/upload/<name>.<extension>, or null. */
    Media file(String fileName) {
        return media.values().stream().filter(m -> m.file().equals(fileName)).findFirst().orElse(null);
    }

    // Helpers

    private User caller(Request r) {
        Long userId = r.token == null ? null : tokens.get(r.token);
        if (userId == null) throw new Failure(401, "The access token is missing or not valid.");
        return users.get(userId);
    }

    /** The caller, who must be the user_id the request names, if it names one. */
    private User own(Request r) {
        User u = caller(r);
        if (r.lng("user_id") != null && r.lng("user_id") != u.id) throw new Failure(403, "That belongs to another user.");
        return u;
    }

    private User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Failure(404, "No user has the id " + id + ".");
        return u;
    }

    private User byEmail(String email) {
        return users.values().stream().filter(u -> u.email.equalsIgnoreCase(email.trim())).findFirst().orElse(null);
    }

    private User byUserName(String userName) {
        return users.values().stream().filter(u -> u.userName.equalsIgnoreCase(userName.trim())).findFirst().orElse(null);
    }

    private JsonObject token(User u) {
        String token = secret();
        tokens.put(token, u.id);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        return reply;
    }

    private String secret() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }

    private static JsonObject revoked(boolean revoked) {
        JsonObject reply = new JsonObject();
        reply.addProperty("revoked", revoked);
        return reply;
    }

    private static void mark(Set<Long> set, long userId, Integer flag) {
        if (flag != null && flag != 0) set.add(userId);
        else if (flag != null) set.remove(userId);
    }

    private static boolean between(Message m, long a, long b) {
        return (m.from == a && m.to == b) || (m.from == b && m.to == a);
    }

    private Like like(long from, long to) {
        return likes.stream().filter(l -> l.from == from && l.to == to).findFirst().orElse(null);
    }

    private boolean mutual(long a, long b) {
        return like(a, b) != null && like(b, a) != null;
    }

    private void notify(User to, User about, int type, String setting, String text) {
        if (to.pref(setting) == 0) return;
        Notice n = new Notice();
        n.id = nextId++;
        n.userId = to.id;
        n.personId = about.id;
        n.type = type;
        n.message = text;
        n.created = System.currentTimeMillis();
        notices.add(n);
    }

    private Notice notice(User u, long id) {
        return notices.stream().filter(n -> n.id == id && n.userId == u.id).findFirst()
                .orElseThrow(() -> new Failure(404, "No such notification."));
    }

    private List<Media> mediaOf(User u) {
        return media.values().stream().filter(m -> m.userId == u.id).toList();
    }

    private Media mine(User u, long userMediaId) {
        Media m = media.get(userMediaId);
        if (m == null || m.userId != u.id) throw new Failure(404, "No such media.");
        return m;
    }

    private Media defaultImage(User u) {
        return u.defaultMediaId == null ? null : media.get(u.defaultMediaId);
    }

    /** The newest video, else the default image. */
    private Media profileMedia(User u) {
        Media video = null;
        for (Media m : mediaOf(u)) if (m.mediaId == 2) video = m;
        return video != null ? video : defaultImage(u);
    }

    /** The age from a birthday such as 04/23/1990 (month first, as the app's mask sends it) or 1990-04-23; else the stored age. */
    private static Integer age(User u) {
        String[] parts = u.birthday == null ? new String[0] : u.birthday.replaceAll("^\\D+", "").split("\\D+");
        try {
            if (parts.length == 3) {
                boolean yearFirst = parts[0].length() == 4;
                int year = Integer.parseInt(yearFirst ? parts[0] : parts[2]);
                int month = Integer.parseInt(yearFirst ? parts[1] : parts[0]), day = Integer.parseInt(yearFirst ? parts[2] : parts[1]);
                if (year < 100) year += year > LocalDate.now().getYear() % 100 ? 1900 : 2000;
                return Period.between(LocalDate.of(year, month, day), LocalDate.now()).getYears();
            }
        } catch (RuntimeException e) {
            // Not a date: fall back to the stored age.
        }
        return u.age;
    }

    private static double miles(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    private JsonObject userJson(User u) {
        JsonObject o = new JsonObject();
        o.addProperty("user_id", u.id);
        o.addProperty("name", u.name());
        o.addProperty("first_name", u.firstName);
        o.addProperty("last_name", u.lastName);
        o.addProperty("userName", u.userName);
        o.addProperty("birthday", u.birthday);
        o.addProperty("emailAddress", u.email);
        o.addProperty("fbid", u.facebookId);
        o.addProperty("insta_id", u.instagramId);
        o.addProperty("sex", u.sex);
        o.addProperty("bio", u.bio);
        // The profile image follows the default image.
        o.addProperty("picture", defaultImage(u) != null ? defaultImage(u).file() : u.picture);
        o.addProperty("age", age(u));
        o.addProperty("latitude", u.latitude);
        o.addProperty("longitude", u.longitude);
        o.addProperty("preference", u.preference);
        o.addProperty("activated", u.activated);
        return o;
    }

    private JsonObject mediaJson(Media m) {
        JsonObject o = new JsonObject();
        o.addProperty("userMediaId", m.id);
        o.addProperty("user_id", m.userId);
        o.addProperty("mediaId", m.mediaId);
        o.addProperty("mediaSourceId", m.mediaSourceId);
        o.addProperty("dateCreated", m.created);
        o.addProperty("source", m.source);
        o.addProperty("lastModifiedDate", m.modified);
        o.addProperty("mediaUrl", m.name);
        o.addProperty("fileExtension", m.extension);
        o.addProperty("isProfileImage", Long.valueOf(m.id).equals(users.get(m.userId).defaultMediaId) ? 1 : 0);
        return o;
    }

    /** Admirer entries seen from u: user_id and you are u, person_id and person_name the other side. */
    private JsonArray admirers(User u, Predicate<Like> which, ToLongFunction<Like> other) {
        JsonArray list = new JsonArray();
        for (Like l : likes) {
            if (!which.test(l)) continue;
            User person = users.get(other.applyAsLong(l));
            JsonObject o = new JsonObject();
            o.addProperty("matchId", l.id);
            o.addProperty("user_id", u.id);
            o.addProperty("you", u.name());
            o.addProperty("person_id", person.id);
            o.addProperty("person_name", person.name());
            o.addProperty("answer", mutual(u.id, person.id) ? 1 : 0);
            messages.stream().filter(m -> between(m, u.id, person.id)).reduce((a, b) -> b)
                    .ifPresent(m -> o.addProperty("messageId", m.id));
            list.add(o);
        }
        return list;
    }

    private JsonObject noticeJson(Notice n) {
        User person = users.get(n.personId);
        Media image = defaultImage(person);
        JsonObject o = new JsonObject();
        o.addProperty("id", n.id);
        o.addProperty("user_id", n.userId);
        o.addProperty("person_id", n.personId);
        o.addProperty("notification_type_id", n.type);
        o.addProperty("person_name", person.name());
        o.addProperty("message", n.message);
        o.addProperty("dateCreated", n.created);
        o.addProperty("isAcknowledged", n.acknowledged);
        o.addProperty("their_image_src", image == null ? null : image.name);
        o.addProperty("fileExtension", image == null ? null : image.extension);
        return o;
    }

    /** A message as viewer sees it: read_for_pid1 and archive_for_pid1 are the viewer's own flags. */
    private JsonObject messageJson(Message m, User viewer) {
        User sender = users.get(m.from);
        JsonObject o = new JsonObject();
        o.addProperty("id", m.id);
        o.addProperty("pid1", m.from);
        o.addProperty("pid2", m.to);
        o.addProperty("timeadded", m.time);
        o.addProperty("message", m.text);
        o.addProperty("fileExtension", m.extension);
        o.addProperty("type", m.type);
        o.addProperty("acknowledge", m.acknowledged);
        o.addProperty("read_for_pid1", m.readBy.contains(viewer.id) ? 1 : 0);
        o.addProperty("archive_for_pid1", m.archivedBy.contains(viewer.id) ? 1 : 0);
        o.addProperty("personName", sender.userName);
        o.addProperty("name", sender.name());
        return o;
    }
}
