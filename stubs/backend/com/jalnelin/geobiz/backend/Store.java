// Stand-in for the app's HTTP backend, which is not in the project: the people, requests, connections, messages and lists it keeps in memory.
package com.jalnelin.geobiz.backend;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.Period;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Store {

    static final class Person {
        int id;
        String socialId;
        String firstname = "", lastname = "", email = "", profileTitle = "", aboutMe = "", address = "";
        String mobile = "", gender = "", birthDate = "", companyName = "", profileUrl = "";
        String deviceInfo = "", deviceId = "", deviceType = "", deviceToken = "";
        // Public URLs of uploaded images, and the stored files behind them.
        String profileImage = "", coverImage = "";
        Path profileImageFile, coverImageFile;
        // Decimal text as sent, "" when unknown.
        String latitude = "", longitude = "";
        final LinkedHashSet<Integer> services = new LinkedHashSet<>();
        final LinkedHashSet<Integer> sectors = new LinkedHashSet<>();
        final List<Media> images = new ArrayList<>();
        String xmppUsername, xmppPassword;
        boolean xmppRegistered;
        String loginAt = "";
        // Discover settings.
        boolean visible = true;
        int searchDistance = 0;
        String searchKeywords = "";
        // Search filters.
        int ageMin = 1, ageMax = 100;
        boolean showMen = true, showWomen = true;
        final LinkedHashSet<Integer> searchSectors = new LinkedHashSet<>();
        // Set once the person picks search sectors (set_filters); search_filters' sectors then no longer count.
        boolean searchSectorsChosen;
        final LinkedHashSet<Integer> searchServices = new LinkedHashSet<>();

        String name() {
            return (firstname + " " + lastname).trim();
        }

        /** Age in whole years from birth_date (yyyy-MM-dd), or -1 when unknown. */
        int age() {
            try {
                return Period.between(LocalDate.parse(birthDate), LocalDate.now()).getYears();
            } catch (Exception e) {
                return -1;
            }
        }

        boolean hasLocation() {
            return !latitude.isEmpty() && !longitude.isEmpty();
        }
    }

    static final class Media {
        int id;
        String title = "", description = "", link = "", image = "";
        Path file;
    }

    /** A connection request; one per pair of people at most. */
    static final class Request {
        int from, to;
        boolean rejected;
        long seq;
    }

    static final class Connection {
        int a, b;
        long seq;
        String createdAt = "";

        int other(int id) {
            return a == id ? b : a;
        }
    }

    static final class Message {
        long messageId;
        String chatId;
        int sender, receiver;
        String content;
        long timestamp;
        int status;
    }

    static final class Problem {
        int id, person, category;
        String text;
        String createdAt;
    }

    final Map<Integer, Person> people = new LinkedHashMap<>();
    final Map<String, Integer> tokens = new HashMap<>();
    final List<Request> requests = new ArrayList<>();
    final List<Connection> connections = new ArrayList<>();
    final List<Message> messages = new ArrayList<>();
    final List<Problem> problems = new ArrayList<>();
    // id -> title, in file order; services also grow with titles people type.
    final Map<Integer, String> sectors = new LinkedHashMap<>();
    final Map<Integer, String> services = new LinkedHashMap<>();
    final Map<Integer, String> categories = new LinkedHashMap<>();

    int nextPersonId = 1, nextMediaId = 1, nextProblemId = 1;
    long nextMessageId = 1, nextSeq = 1;

    Store(Path listsFile) throws Exception {
        JSONObject lists = new JSONObject(new String(Files.readAllBytes(listsFile), StandardCharsets.UTF_8));
        readList(lists.getJSONArray("sectors"), sectors);
        readList(lists.getJSONArray("services"), services);
        readList(lists.getJSONArray("categories"), categories);
    }

    private static void readList(JSONArray array, Map<Integer, String> into) throws Exception {
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            into.put(item.getInt("id"), item.getString("title"));
        }
    }

    Person byToken(String token) {
        if (token == null || token.isEmpty()) {
            return null;
        }
        Integer id = tokens.get(token);
        return id == null ? null : people.get(id);
    }

    Person bySocialId(String socialId) {
        for (Person p : people.values()) {
            if (p.socialId.equals(socialId)) {
                return p;
            }
        }
        return null;
    }

    Person byXmppUsername(String username) {
        for (Person p : people.values()) {
            if (p.xmppUsername.equals(username)) {
                return p;
            }
        }
        return null;
    }

    /** The id of the service with this title (any case), created when new. */
    int serviceId(String title) {
        for (Map.Entry<Integer, String> e : services.entrySet()) {
            if (e.getValue().equalsIgnoreCase(title)) {
                return e.getKey();
            }
        }
        int id = 1;
        for (int existing : services.keySet()) {
            id = Math.max(id, existing + 1);
        }
        services.put(id, title);
        return id;
    }

    Connection connection(int a, int b) {
        for (Connection c : connections) {
            if ((c.a == a && c.b == b) || (c.a == b && c.b == a)) {
                return c;
            }
        }
        return null;
    }

    Request request(int a, int b) {
        for (Request r : requests) {
            if ((r.from == a && r.to == b) || (r.from == b && r.to == a)) {
                return r;
            }
        }
        return null;
    }

    /** 0 none or self, 1 connected, 2 request sent by me, 3 request received, 4 declined. */
    int connectionStatus(Person me, Person other) {
        if (me.id == other.id) {
            return 0;
        }
        if (connection(me.id, other.id) != null) {
            return 1;
        }
        Request r = request(me.id, other.id);
        if (r == null) {
            return 0;
        }
        if (r.rejected) {
            return 4;
        }
        return r.from == me.id ? 2 : 3;
    }

    int pendingRequestsTo(Person me) {
        int count = 0;
        for (Request r : requests) {
            if (r.to == me.id && !r.rejected) {
                count++;
            }
        }
        return count;
    }

    int unreadMessagesTo(Person me) {
        int count = 0;
        for (Message m : messages) {
            if (m.receiver == me.id && m.status != 3) {
                count++;
            }
        }
        return count;
    }

    /** Removes a person and everything that refers to them; returns the files to delete. */
    List<Path> remove(Person p) {
        List<Path> files = new ArrayList<>();
        people.remove(p.id);
        tokens.values().removeIf(id -> id == p.id);
        requests.removeIf(r -> r.from == p.id || r.to == p.id);
        connections.removeIf(c -> c.a == p.id || c.b == p.id);
        messages.removeIf(m -> m.sender == p.id || m.receiver == p.id);
        for (Iterator<Media> it = p.images.iterator(); it.hasNext(); ) {
            files.add(it.next().file);
        }
        files.add(p.profileImageFile);
        files.add(p.coverImageFile);
        return files;
    }

    /** Miles between two people, or -1 when either location is unknown. */
    static double miles(Person a, Person b) {
        if (!a.hasLocation() || !b.hasLocation()) {
            return -1;
        }
        double lat1 = Math.toRadians(Double.parseDouble(a.latitude));
        double lat2 = Math.toRadians(Double.parseDouble(b.latitude));
        double dLat = lat2 - lat1;
        double dLon = Math.toRadians(Double.parseDouble(b.longitude) - Double.parseDouble(a.longitude));
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 3958.8 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    static String milesText(Person a, Person b) {
        double d = miles(a, b);
        return d < 0 ? "" : String.format(Locale.US, "%.1f", d);
    }
}
