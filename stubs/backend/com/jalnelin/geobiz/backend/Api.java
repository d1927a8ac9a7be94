// Stand-in for the app's HTTP backend, which is not in the project: its endpoints, written from what config/Async_functions sends and the screens read.
package com.jalnelin.geobiz.backend;

import com.jalnelin.geobiz.backend.Store.Connection;
import com.jalnelin.geobiz.backend.Store.Media;
import com.jalnelin.geobiz.backend.Store.Message;
import com.jalnelin.geobiz.backend.Store.Person;
import com.jalnelin.geobiz.backend.Store.Problem;
import com.jalnelin.geobiz.backend.Store.Request;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.Normalizer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

final class Api {

    interface Handler {
        JSONObject handle(Call call, Person me) throws Exception;
    }

    static final String API = "/api/";
    static final String UPLOADS = "/uploads/";
    private static final String LOGIN = API + "user/login";
    private static final String DELETE_MEDIA = API + "media/delete/";
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Store store;
    private final String base;
    private final Path uploads;
    private final String xmppHost;
    private final Path projectDir;
    // Called without a token (PostConnectionForLogin), and with one.
    private final Map<String, Handler> open = new HashMap<>();
    private final Map<String, Handler> secured = new HashMap<>();
    // Per person, the discover list that their last page 1 was cut from.
    private final Map<Integer, List<Person>> discovered = new HashMap<>();

    Api(Store store, String base, Path uploads, String xmppHost, Path projectDir) {
        this.store = store;
        this.base = base;
        this.uploads = uploads;
        this.xmppHost = xmppHost;
        this.projectDir = projectDir;
        open.put(API + "sector/list", this::sectorList);
        open.put(API + "service/list", this::serviceList);
        secured.put(API + "user/profile", this::profile);
        secured.put(API + "user/update_profile", this::updateProfile);
        secured.put(API + "media/add", this::addMedia);
        secured.put(API + "user/basic_detail", this::basicDetail);
        secured.put(API + "user/delete_account", this::deleteAccount);
        secured.put(API + "user/logout", this::logout);
        secured.put(API + "user/discover_settings", this::discoverSettings);
        secured.put(API + "user/get_filters", this::getFilters);
        secured.put(API + "user/set_filters", this::setFilters);
        secured.put(API + "user/search_filters", this::searchFilters);
        secured.put(API + "discover/list", this::discoverList);
        secured.put(API + "connection/list", this::connectionList);
        secured.put(API + "connection/requests", this::requestList);
        secured.put(API + "connection/send", this::sendRequest);
        secured.put(API + "connection/accept", this::acceptRequest);
        secured.put(API + "connection/reject", this::rejectRequest);
        secured.put(API + "message/add", this::addMessage);
        secured.put(API + "message/list", this::listMessages);
        secured.put(API + "message/update_read", this::updateRead);
        secured.put(API + "problem/categories", this::categories);
        secured.put(API + "problem/add", this::addProblem);
    }

    /** The answer to one call, or null for an unknown path. */
    JSONObject dispatch(Call call) throws Exception {
        if (call.path.equals(LOGIN)) {
            // Not under the lock as a whole: the XMPP account is created by a slow outside command.
            return login(call);
        }
        Handler handler = open.get(call.path);
        boolean needsToken = handler == null;
        if (handler == null) {
            handler = call.path.startsWith(DELETE_MEDIA) ? this::deleteMedia : secured.get(call.path);
        }
        if (handler == null) {
            return null;
        }
        synchronized (store) {
            Person me = store.byToken(call.token);
            if (needsToken && me == null) {
                return fail(call.token == null || call.token.isEmpty()
                        ? "Please log in first: the request has no token"
                        : "Your session has ended, please log in again");
            }
            return handler.handle(call, me);
        }
    }

    // ---- login and account ----

    private JSONObject login(Call call) throws Exception {
        String socialId = call.text("social_id").trim();
        if (socialId.isEmpty()) {
            return fail("Login failed: social_id is missing");
        }
        String latitude = call.text("latitude").trim();
        String longitude = call.text("longitude").trim();
        if (!validLocation(latitude, longitude)) {
            return fail("Login failed: latitude and longitude must be decimal numbers");
        }
        Person p;
        String token;
        boolean register;
        synchronized (store) {
            p = store.bySocialId(socialId);
            if (p == null && call.text("firstname").trim().isEmpty()) {
                return fail("Login failed: a new account needs the person's first name");
            }
            if (p == null) {
                p = new Person();
                p.id = store.nextPersonId++;
                p.socialId = socialId;
                p.firstname = call.text("firstname").trim();
                p.lastname = call.text("lastname").trim();
                p.email = call.text("email").trim();
                p.profileTitle = call.text("profile_title").trim();
                p.aboutMe = call.text("about_me");
                p.address = call.text("address").trim();
                p.profileUrl = call.text("profile_url").trim();
                setServices(p, call.text("services"));
                p.xmppUsername = xmppUsername(p);
                p.xmppPassword = randomText(20);
                store.people.put(p.id, p);
            }
            if (!latitude.isEmpty()) {
                p.latitude = latitude;
                p.longitude = longitude;
            }
            p.deviceInfo = call.text("device_info");
            p.deviceId = call.text("device_id");
            p.deviceType = call.text("device_type");
            p.deviceToken = call.text("device_token");
            p.loginAt = LocalDateTime.now().format(DATE_TIME);
            token = randomText(32);
            store.tokens.put(token, p.id);
            register = !p.xmppRegistered;
        }
        if (register) {
            boolean registered = registerXmpp(p.xmppUsername, p.xmppPassword);
            synchronized (store) {
                p.xmppRegistered = registered;
            }
        }
        synchronized (store) {
            if (store.people.get(p.id) != p) {
                return fail("Login failed: the account was deleted meanwhile");
            }
            return ok("Logged in successfully").put("data", loginDetails(p, token));
        }
    }

    /** firstname-lastname-id, lowercase letters and digits only, e.g. "ann-lee-7". */
    private static String xmppUsername(Person p) {
        StringBuilder name = new StringBuilder();
        for (String part : new String[]{p.firstname, p.lastname}) {
            String slug = Normalizer.normalize(part, Normalizer.Form.NFD).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]", "");
            if (!slug.isEmpty()) {
                name.append(slug).append('-');
            }
        }
        if (name.length() == 0) {
            name.append("user-");
        }
        return name.append(p.id).toString();
    }

    /** Runs tools/xmpp-server.sh register; a failure is logged and the login still answered. */
    private boolean registerXmpp(String username, String password) {
        Path script = projectDir.resolve("tools/xmpp-server.sh");
        try {
            Process process = new ProcessBuilder("bash", "tools/xmpp-server.sh", "register", username, xmppHost, password)
                    .directory(projectDir.toFile())
                    .redirectErrorStream(true)
                    .start();
            process.getOutputStream().close();
            byte[] output = process.getInputStream().readAllBytes();
            if (!process.waitFor(120, TimeUnit.SECONDS)) {
                process.destroyForcibly();
                Backend.log("XMPP account " + username + "@" + xmppHost + " not created: " + script + " timed out");
                return false;
            }
            if (process.exitValue() != 0) {
                Backend.log("XMPP account " + username + "@" + xmppHost + " not created: " + script + " exited with "
                        + process.exitValue() + ": " + new String(output, StandardCharsets.UTF_8).trim());
                return false;
            }
            Backend.log("XMPP account " + username + "@" + xmppHost + " created");
            return true;
        } catch (Exception e) {
            Backend.log("XMPP account " + username + "@" + xmppHost + " not created: " + e);
            return false;
        }
    }

    private JSONObject loginDetails(Person p, String token) throws Exception {
        JSONObject emptyMessages = new JSONObject()
                .put("Empty_Discover", "No one new around you right now. Widen your distance or change your filters.")
                .put("Empty_Connection", "No connections yet. Swipe right on Discover to send requests.")
                .put("Empty_Request", "No connection requests right now.")
                .put("Empty_Service_Profile", "No services added yet.")
                .put("Empty_Image_Profile", "No pictures added yet.");
        return new JSONObject()
                .put("id", p.id)
                .put("firstname", p.firstname)
                .put("lastname", p.lastname)
                .put("slug", p.xmppUsername)
                .put("email", p.email)
                .put("token", token)
                .put("login_at", p.loginAt)
                .put("xmpp_host", xmppHost)
                .put("xmpp_username", p.xmppUsername)
                .put("xmpp_password", p.xmppPassword)
                .put("is_profile_visible", p.visible ? "1" : "0")
                .put("search_distance", p.searchDistance)
                .put("search_gender_male", p.showMen ? "1" : "0")
                .put("search_gender_female", p.showWomen ? "1" : "0")
                .put("search_age_min", p.ageMin)
                .put("search_age_max", p.ageMax)
                .put("latitude", p.latitude)
                .put("longitude", p.longitude)
                .put("app_default_msg", emptyMessages);
    }

    private JSONObject basicDetail(Call call, Person me) throws Exception {
        return ok("User details").put("data", new JSONObject()
                .put("id", me.id)
                .put("firstname", me.firstname)
                .put("lastname", me.lastname)
                .put("email", me.email)
                .put("profile_image", me.profileImage)
                .put("xmpp_username", me.xmppUsername)
                .put("badge", badge(me)));
    }

    private JSONObject logout(Call call, Person me) throws Exception {
        store.tokens.remove(call.token);
        me.deviceToken = "";
        return ok("Logged out successfully");
    }

    private JSONObject deleteAccount(Call call, Person me) throws Exception {
        for (Path file : store.remove(me)) {
            deleteFile(file);
        }
        return ok("Your account has been deleted");
    }

    // ---- profile ----

    private JSONObject profile(Call call, Person me) throws Exception {
        Person p = me;
        String userId = call.text("user_id").trim();
        if (!userId.isEmpty()) {
            p = person(userId);
            if (p == null) {
                return fail("This profile is not available");
            }
        }
        return ok("Profile details").put("data", profileJson(p, me));
    }

    private JSONObject updateProfile(Call call, Person me) throws Exception {
        Call.Upload profileImage = call.file("profile_image");
        Call.Upload coverImage = call.file("cover_image");
        String profileExt = profileImage == null ? null : imageExtension(profileImage);
        String coverExt = coverImage == null ? null : imageExtension(coverImage);
        if ((profileImage != null && profileExt == null) || (coverImage != null && coverExt == null)) {
            return fail("Please choose a JPG, PNG or GIF picture");
        }
        String latitude = call.text("latitude").trim();
        String longitude = call.text("longitude").trim();
        if (!validNumber(latitude) || !validNumber(longitude)) {
            return fail("The location must be decimal numbers");
        }
        String birthDate = call.text("birth_date").trim();
        if (!birthDate.isEmpty()) {
            try {
                if (LocalDate.parse(birthDate).isAfter(LocalDate.now())) {
                    return fail("The birth date lies in the future");
                }
            } catch (Exception e) {
                return fail("The birth date must be written yyyy-MM-dd");
            }
        }
        String gender = call.text("gender").trim();
        if (!gender.isEmpty() && !gender.equals("1") && !gender.equals("2")) {
            return fail("Gender must be 1 (male) or 2 (female)");
        }
        LinkedHashSet<Integer> sectors = ids(call.text("sectors"), store.sectors);
        if (sectors == null) {
            return fail("Unknown sector");
        }

        me.firstname = nonEmpty(call.text("firstname").trim(), me.firstname);
        me.lastname = nonEmpty(call.text("lastname").trim(), me.lastname);
        me.email = nonEmpty(call.text("email").trim(), me.email);
        me.address = nonEmpty(call.text("address").trim(), me.address);
        me.mobile = nonEmpty(call.text("mobile").trim(), me.mobile);
        me.companyName = nonEmpty(call.text("company_name").trim(), me.companyName);
        me.gender = nonEmpty(gender, me.gender);
        me.birthDate = nonEmpty(birthDate, me.birthDate);
        me.latitude = nonEmpty(latitude, me.latitude);
        me.longitude = nonEmpty(longitude, me.longitude);
        // Sent empty on purpose to clear them.
        if (call.has("profile_title")) {
            me.profileTitle = call.text("profile_title").trim();
        }
        if (call.has("about_me")) {
            me.aboutMe = call.text("about_me");
        }
        if (call.has("services")) {
            setServices(me, call.text("services"));
        }
        if (!sectors.isEmpty()) {
            me.sectors.clear();
            me.sectors.addAll(sectors);
        }
        if (profileImage != null) {
            deleteFile(me.profileImageFile);
            me.profileImageFile = save(profileImage, profileExt);
            me.profileImage = publicUrl(me.profileImageFile);
        }
        if (coverImage != null) {
            deleteFile(me.coverImageFile);
            me.coverImageFile = save(coverImage, coverExt);
            me.coverImage = publicUrl(me.coverImageFile);
        }
        return ok("Profile updated successfully");
    }

    private JSONObject addMedia(Call call, Person me) throws Exception {
        Call.Upload upload = call.file("media_image");
        if (upload == null) {
            return fail("Please choose a picture to add");
        }
        String ext = imageExtension(upload);
        if (ext == null) {
            return fail("Please choose a JPG, PNG or GIF picture");
        }
        Media media = new Media();
        media.id = store.nextMediaId++;
        media.title = call.text("media_title").trim();
        media.description = call.text("media_desc");
        media.link = call.text("media_link").trim();
        media.file = save(upload, ext);
        media.image = publicUrl(media.file);
        me.images.add(media);
        return ok("Picture added successfully").put("data", mediaJson(media));
    }

    private JSONObject deleteMedia(Call call, Person me) throws Exception {
        String id = call.path.substring(DELETE_MEDIA.length());
        for (Media media : me.images) {
            if (String.valueOf(media.id).equals(id)) {
                me.images.remove(media);
                deleteFile(media.file);
                return ok("Picture deleted");
            }
        }
        return fail("This picture was not found");
    }

    private JSONObject sectorList(Call call, Person me) throws Exception {
        return ok("Sectors").put("sectors", items(store.sectors, store.sectors.keySet()));
    }

    private JSONObject serviceList(Call call, Person me) throws Exception {
        return ok("Services").put("services", items(store.services, store.services.keySet()));
    }

    // ---- discover settings and filters ----

    private JSONObject discoverSettings(Call call, Person me) throws Exception {
        String show = call.text("show_geobiz").trim();
        String distance = call.text("distance").trim();
        String latitude = call.text("latitude").trim();
        String longitude = call.text("longitude").trim();
        Integer miles = distance.isEmpty() ? Integer.valueOf(me.searchDistance) : integer(distance);
        if (miles == null || miles < 0) {
            return fail("The distance must be a whole number of miles");
        }
        if (!validLocation(latitude, longitude)) {
            return fail("The location must be decimal numbers");
        }
        if (!show.isEmpty()) {
            me.visible = !show.equals("0");
        }
        me.searchDistance = miles;
        // "0","0" is what the app holds after a logout, i.e. no location.
        if (!latitude.isEmpty() && !(Double.parseDouble(latitude) == 0 && Double.parseDouble(longitude) == 0)) {
            me.latitude = latitude;
            me.longitude = longitude;
        }
        if (call.has("search_keywords")) {
            me.searchKeywords = call.text("search_keywords").trim();
        }
        return ok("Discover settings saved");
    }

    private JSONObject getFilters(Call call, Person me) throws Exception {
        return ok("Filters").put("data", new JSONObject()
                .put("search_services_arr", items(store.services, me.searchServices))
                .put("search_sectors_arr", items(store.sectors, me.searchSectors)));
    }

    /** An empty list leaves that filter as it is: each screen sends the other list empty. */
    private JSONObject setFilters(Call call, Person me) throws Exception {
        LinkedHashSet<Integer> services = ids(call.text("search_services"), store.services);
        LinkedHashSet<Integer> sectors = ids(call.text("search_sectors"), store.sectors);
        if (services == null || sectors == null) {
            return fail("Unknown service or sector");
        }
        if (!services.isEmpty()) {
            me.searchServices.clear();
            me.searchServices.addAll(services);
        }
        if (!sectors.isEmpty()) {
            me.searchSectors.clear();
            me.searchSectors.addAll(sectors);
            me.searchSectorsChosen = true;
        }
        return ok("Filters saved");
    }

    private JSONObject searchFilters(Call call, Person me) throws Exception {
        String min = call.text("search_age_min").trim();
        String max = call.text("search_age_max").trim();
        Integer ageMin = min.isEmpty() ? Integer.valueOf(me.ageMin) : integer(min);
        Integer ageMax = max.isEmpty() ? Integer.valueOf(me.ageMax) : integer(max);
        if (ageMin == null || ageMax == null || ageMin < 0 || ageMin > ageMax) {
            return fail("Invalid age range");
        }
        LinkedHashSet<Integer> sectors = ids(call.text("search_sectors"), store.sectors);
        if (sectors == null) {
            return fail("Unknown sector");
        }
        me.ageMin = ageMin;
        me.ageMax = ageMax;
        String male = call.text("search_gender_male").trim();
        String female = call.text("search_gender_female").trim();
        if (!male.isEmpty()) {
            me.showMen = male.equals("1");
        }
        if (!female.isEmpty()) {
            me.showWomen = female.equals("1");
        }
        // The app sends its own profile's sectors here; they stand only until the person picks some.
        if (!sectors.isEmpty() && !me.searchSectorsChosen) {
            me.searchSectors.clear();
            me.searchSectors.addAll(sectors);
        }
        if (call.has("search_keywords")) {
            me.searchKeywords = call.text("search_keywords").trim();
        }
        return ok("Search filters saved");
    }

    // ---- lists ----

    private JSONObject discoverList(Call call, Person me) throws Exception {
        int limit = limit(call, 10, 100);
        int page = page(call);
        // Later pages are cut from the list that page 1 came from, so the requests sent while
        // swiping through it do not shift people past the page they were due on.
        List<Person> found = page > 1 ? discovered.get(me.id) : null;
        if (found == null) {
            found = new ArrayList<>();
            for (Person p : store.people.values()) {
                if (p.id != me.id && p.visible && store.connection(me.id, p.id) == null
                        && store.request(me.id, p.id) == null && matches(me, p)) {
                    found.add(p);
                }
            }
            found.sort(byDistanceFrom(me));
            discovered.put(me.id, found);
        }
        JSONArray data = new JSONArray();
        for (Person p : slice(found, limit, page)) {
            data.put(card(p, me));
        }
        return ok(found.isEmpty() ? "No one found around you" : "People around you")
                .put("data", new JSONObject().put("data", data).put("has_more", found.size() > page * limit));
    }

    /** The discover settings (distance, keywords) and search filters (age, men/women, sectors, services). */
    private boolean matches(Person me, Person p) {
        if (me.searchDistance > 0 && me.hasLocation()) {
            double miles = Store.miles(me, p);
            if (miles < 0 || miles > me.searchDistance) {
                return false;
            }
        }
        if (!me.searchKeywords.isEmpty()) {
            StringBuilder text = new StringBuilder();
            text.append(p.firstname).append(' ').append(p.lastname).append(' ').append(p.profileTitle).append(' ')
                    .append(p.aboutMe).append(' ').append(p.companyName);
            for (int id : p.services) {
                text.append(' ').append(store.services.get(id));
            }
            for (int id : p.sectors) {
                text.append(' ').append(store.sectors.get(id));
            }
            String haystack = text.toString().toLowerCase(Locale.ROOT);
            boolean any = false;
            for (String keyword : me.searchKeywords.split(",")) {
                keyword = keyword.trim().toLowerCase(Locale.ROOT);
                if (!keyword.isEmpty() && haystack.contains(keyword)) {
                    any = true;
                }
            }
            if (!any) {
                return false;
            }
        }
        // The app's full range 1-100 also lets through people without a birth date.
        if (me.ageMin > 1 || me.ageMax < 100) {
            int age = p.age();
            if (age < me.ageMin || age > me.ageMax) {
                return false;
            }
        }
        if (!(me.showMen && me.showWomen)) {
            boolean shown = (me.showMen && p.gender.equals("1")) || (me.showWomen && p.gender.equals("2"));
            if (!shown) {
                return false;
            }
        }
        if (!me.searchSectors.isEmpty() && !intersects(me.searchSectors, p.sectors)) {
            return false;
        }
        return me.searchServices.isEmpty() || intersects(me.searchServices, p.services);
    }

    private JSONObject connectionList(Call call, Person me) throws Exception {
        List<Connection> mine = new ArrayList<>();
        for (Connection c : store.connections) {
            if (c.a == me.id || c.b == me.id) {
                mine.add(c);
            }
        }
        Comparator<Connection> latest = (x, y) -> Long.compare(y.seq, x.seq);
        if (call.text("order").trim().equalsIgnoreCase("distance")) {
            Comparator<Person> byDistance = byDistanceFrom(me);
            mine.sort(((Comparator<Connection>) (x, y) -> byDistance.compare(
                    store.people.get(x.other(me.id)), store.people.get(y.other(me.id)))).thenComparing(latest));
        } else {
            mine.sort(latest);
        }
        int limit = limit(call, 10, 100);
        int page = page(call);
        if (call.text("is_paging").trim().equals("0")) {
            limit = Math.max(1, mine.size());
            page = 1;
        }
        JSONArray data = new JSONArray();
        for (Connection c : slice(mine, limit, page)) {
            data.put(card(store.people.get(c.other(me.id)), me).put("created_at", c.createdAt));
        }
        return ok(mine.isEmpty() ? "No connections yet" : "Connections")
                .put("badge", badge(me))
                .put("connection_requests", new JSONObject().put("data", data).put("has_more", mine.size() > page * limit ? 1 : 0));
    }

    private JSONObject requestList(Call call, Person me) throws Exception {
        List<Request> pending = new ArrayList<>();
        for (Request r : store.requests) {
            if (r.to == me.id && !r.rejected) {
                pending.add(r);
            }
        }
        pending.sort((x, y) -> Long.compare(y.seq, x.seq));
        int limit = limit(call, 10, 100);
        int page = page(call);
        JSONArray data = new JSONArray();
        for (Request r : slice(pending, limit, page)) {
            data.put(card(store.people.get(r.from), me));
        }
        return ok(pending.isEmpty() ? "No connection requests" : "Connection requests")
                .put("badge", badge(me))
                .put("connection_requests", new JSONObject().put("data", data).put("has_more", pending.size() > page * limit));
    }

    // ---- requests ----

    private JSONObject sendRequest(Call call, Person me) throws Exception {
        Person other = person(call.text("user_id").trim());
        if (other == null) {
            return fail("This person was not found");
        }
        if (other.id == me.id) {
            return fail("You cannot send a request to yourself");
        }
        if (store.connection(me.id, other.id) != null) {
            return fail("You are already connected with " + other.name());
        }
        Request r = store.request(me.id, other.id);
        if (r != null && !r.rejected) {
            return fail(r.from == me.id ? "Request already sent" : other.name() + " has already sent you a request");
        }
        if (r != null && r.from == me.id) {
            return fail(other.name() + " has declined your request");
        }
        // A request that I declined earlier gives way to mine.
        store.requests.remove(r);
        r = new Request();
        r.from = me.id;
        r.to = other.id;
        r.seq = store.nextSeq++;
        store.requests.add(r);
        return ok("Request sent to " + other.name());
    }

    private JSONObject acceptRequest(Call call, Person me) throws Exception {
        Request r = pendingFrom(call.text("user_id").trim(), me);
        if (r == null) {
            return fail("There is no request from this person");
        }
        store.requests.remove(r);
        Connection c = new Connection();
        c.a = r.from;
        c.b = me.id;
        c.seq = store.nextSeq++;
        c.createdAt = LocalDateTime.now().format(DATE_TIME);
        store.connections.add(c);
        return ok("You are now connected with " + store.people.get(r.from).name());
    }

    private JSONObject rejectRequest(Call call, Person me) throws Exception {
        Request r = pendingFrom(call.text("user_id").trim(), me);
        if (r == null) {
            return fail("There is no request from this person");
        }
        r.rejected = true;
        return ok("Request declined");
    }

    private Request pendingFrom(String userId, Person me) {
        Person other = person(userId);
        if (other == null) {
            return null;
        }
        Request r = store.request(me.id, other.id);
        return r != null && !r.rejected && r.from == other.id ? r : null;
    }

    // ---- messages ----

    private JSONObject addMessage(Call call, Person me) throws Exception {
        if (!call.text("sender_id").trim().equals(me.xmppUsername)) {
            return fail("sender_id must be your own chat name");
        }
        Person receiver = store.byXmppUsername(call.text("receiver_id").trim());
        if (receiver == null) {
            return fail("The receiver was not found");
        }
        if (store.connection(me.id, receiver.id) == null) {
            return fail("You can only write to your connections");
        }
        String timestamp = call.text("timestamp").trim();
        String chatId = call.text("chat_id").trim();
        if (chatId.isEmpty()) {
            chatId = timestamp;
        }
        if (!timestamp.matches("[0-9]{1,18}") || !chatId.matches("[0-9]{1,18}")) {
            return fail("timestamp and chat_id must be milliseconds");
        }
        String content = call.text("content");
        if (content.trim().isEmpty()) {
            return fail("The message is empty");
        }
        for (Message m : store.messages) {
            if (m.sender == me.id && m.chatId.equals(chatId)) {
                return ok("Message already stored").put("message_id", m.messageId);
            }
        }
        Message m = new Message();
        m.messageId = store.nextMessageId++;
        m.chatId = chatId;
        m.sender = me.id;
        m.receiver = receiver.id;
        m.content = content;
        m.timestamp = Long.parseLong(timestamp);
        m.status = 1;
        store.messages.add(m);
        return ok("Message stored").put("message_id", m.messageId);
    }

    /** Newest first; last_message_id (a chat_id) asks for the messages before it. */
    private JSONObject listMessages(Call call, Person me) throws Exception {
        Person first = store.byXmppUsername(call.text("first_user").trim());
        Person second = store.byXmppUsername(call.text("second_user").trim());
        if (first == null || second == null) {
            return fail("Unknown chat user");
        }
        if (first.id != me.id && second.id != me.id) {
            return fail("You can only read your own conversations");
        }
        String last = call.text("last_message_id").trim();
        long before = last.matches("[0-9]{1,18}") ? Long.parseLong(last) : Long.MAX_VALUE;
        int total = 0;
        List<Message> found = new ArrayList<>();
        for (Message m : store.messages) {
            boolean between = (m.sender == first.id && m.receiver == second.id) || (m.sender == second.id && m.receiver == first.id);
            if (between) {
                total++;
                if (Long.parseLong(m.chatId) < before) {
                    found.add(m);
                }
            }
        }
        found.sort(Comparator.comparingLong((Message m) -> Long.parseLong(m.chatId))
                .thenComparingLong(m -> m.messageId).reversed());
        int limit = limit(call, 1000, 1000);
        List<Message> page = slice(found, limit, 1);
        JSONArray data = new JSONArray();
        for (Message m : page) {
            Person sender = store.people.get(m.sender);
            Person receiver = store.people.get(m.receiver);
            data.put(new JSONObject()
                    .put("message_id", m.messageId)
                    .put("chat_id", m.chatId)
                    .put("content", m.content)
                    .put("timestamp", m.timestamp)
                    .put("status", m.status)
                    .put("sender", new JSONObject()
                            .put("senderid", sender.xmppUsername)
                            .put("name", sender.name())
                            .put("profile_image", sender.profileImage))
                    .put("receiver", new JSONObject()
                            .put("receiverid", receiver.xmppUsername)
                            .put("name", receiver.name())
                            .put("profile_image", receiver.profileImage)));
        }
        return ok(page.isEmpty() ? "No messages" : "Messages")
                .put("last_message_id", page.isEmpty() ? "" : page.get(page.size() - 1).chatId)
                .put("total", total)
                .put("has_more", found.size() > limit)
                .put("data", data);
    }

    private JSONObject updateRead(Call call, Person me) throws Exception {
        String chatId = call.text("chat_id").trim();
        String status = call.text("status").trim();
        Integer value = status.isEmpty() ? Integer.valueOf(3) : integer(status);
        if (value == null) {
            return fail("Unknown status");
        }
        boolean found = false;
        for (Message m : store.messages) {
            if (m.chatId.equals(chatId) && (m.sender == me.id || m.receiver == me.id)) {
                m.status = value;
                found = true;
            }
        }
        return found ? ok("Message marked read") : fail("Message not found");
    }

    // ---- problem reports ----

    private JSONObject categories(Call call, Person me) throws Exception {
        return ok("Categories").put("data", items(store.categories, store.categories.keySet()));
    }

    private JSONObject addProblem(Call call, Person me) throws Exception {
        String text = call.text("data").trim();
        Integer category = integer(call.text("category").trim());
        if (text.isEmpty()) {
            return fail("Please describe the problem");
        }
        if (category == null || !store.categories.containsKey(category)) {
            return fail("Please choose a category");
        }
        Problem problem = new Problem();
        problem.id = store.nextProblemId++;
        problem.person = me.id;
        problem.category = category;
        problem.text = text;
        problem.createdAt = LocalDateTime.now().format(DATE_TIME);
        store.problems.add(problem);
        Backend.log("problem report " + problem.id + " (" + store.categories.get(category) + ") from person " + me.id + ": " + text);
        return ok("Thank you, your report has been sent");
    }

    // ---- JSON ----

    static JSONObject ok(String msg) {
        return answer(1, msg);
    }

    static JSONObject fail(String msg) {
        return answer(0, msg);
    }

    private static JSONObject answer(int success, String msg) {
        Map<String, Object> fields = new LinkedHashMap<>();
        fields.put("success", success);
        fields.put("msg", msg);
        return new JSONObject(fields);
    }

    private JSONObject profileJson(Person p, Person viewer) throws Exception {
        boolean own = p.id == viewer.id;
        JSONArray images = new JSONArray();
        for (Media media : p.images) {
            images.put(mediaJson(media));
        }
        int age = p.age();
        JSONObject json = new JSONObject()
                .put("id", p.id)
                .put("firstname", p.firstname)
                .put("lastname", p.lastname)
                .put("email", p.email)
                .put("xmpp_host", xmppHost)
                .put("xmpp_username", p.xmppUsername);
        if (own) {
            json.put("xmpp_password", p.xmppPassword).put("device_id", p.deviceId).put("keywords", p.searchKeywords);
        }
        return json
                .put("about_me", p.aboutMe)
                .put("profile_title", p.profileTitle)
                .put("mobile", p.mobile)
                .put("gender", p.gender)
                .put("birth_date", p.birthDate)
                .put("age", age < 0 ? "" : String.valueOf(age))
                .put("company_name", p.companyName)
                .put("profile_image", p.profileImage)
                .put("cover_image", p.coverImage)
                .put("services", items(store.services, p.services))
                .put("sectors", items(store.sectors, p.sectors))
                .put("user_images", images)
                .put("address", p.address)
                .put("latitude", p.latitude)
                .put("longitude", p.longitude)
                .put("connection_status", store.connectionStatus(viewer, p));
    }

    /** One person in the discover, connection and request lists. */
    private JSONObject card(Person p, Person viewer) throws Exception {
        return new JSONObject()
                .put("id", p.id)
                .put("firstname", p.firstname)
                .put("lastname", p.lastname)
                .put("email", p.email)
                .put("profile_title", p.profileTitle)
                .put("about_me", p.aboutMe)
                .put("company_name", p.companyName)
                .put("profile_image", p.profileImage)
                .put("cover_image", p.coverImage)
                .put("latitude", p.latitude)
                .put("longitude", p.longitude)
                .put("distance", Store.milesText(viewer, p))
                .put("xmpp_username", p.xmppUsername)
                .put("services", items(store.services, p.services))
                .put("sectors", items(store.sectors, p.sectors));
    }

    private static JSONObject mediaJson(Media media) throws Exception {
        return new JSONObject()
                .put("id", media.id)
                .put("title", media.title)
                .put("description", media.description)
                .put("link", media.link)
                .put("image", media.image);
    }

    private static JSONArray items(Map<Integer, String> table, Collection<Integer> ids) throws Exception {
        JSONArray array = new JSONArray();
        for (int id : ids) {
            if (table.containsKey(id)) {
                array.put(new JSONObject().put("id", id).put("title", table.get(id)));
            }
        }
        return array;
    }

    // ---- helpers ----

    private int badge(Person me) {
        return store.pendingRequestsTo(me) + store.unreadMessagesTo(me);
    }

    private Person person(String id) {
        Integer value = integer(id);
        return value == null ? null : store.people.get(value);
    }

    /** Comma-separated service titles, matched in any case; unknown titles become new services. */
    private void setServices(Person p, String titles) {
        p.services.clear();
        for (String title : titles.split(",")) {
            title = title.trim();
            if (!title.isEmpty()) {
                p.services.add(store.serviceId(title));
            }
        }
    }

    /** Comma-separated ids, all known in table; null when one is not. */
    private static LinkedHashSet<Integer> ids(String text, Map<Integer, String> table) {
        LinkedHashSet<Integer> ids = new LinkedHashSet<>();
        for (String part : text.split(",")) {
            part = part.trim();
            if (part.isEmpty()) {
                continue;
            }
            Integer id = integer(part);
            if (id == null || !table.containsKey(id)) {
                return null;
            }
            ids.add(id);
        }
        return ids;
    }

    private static Comparator<Person> byDistanceFrom(Person me) {
        // Unknown distances last, then the newest people first.
        return Comparator.comparingDouble((Person p) -> {
            double miles = Store.miles(me, p);
            return miles < 0 ? Double.MAX_VALUE : miles;
        }).thenComparing((x, y) -> Integer.compare(y.id, x.id));
    }

    private static <T> List<T> slice(List<T> all, int limit, int page) {
        int from = (page - 1) * limit;
        if (from >= all.size()) {
            return new ArrayList<>();
        }
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + limit)));
    }

    private static int limit(Call call, int fallback, int max) {
        Integer limit = integer(call.text("limit").trim());
        return limit == null || limit < 1 ? fallback : Math.min(limit, max);
    }

    private static int page(Call call) {
        Integer page = integer(call.text("page").trim());
        return page == null || page < 1 ? 1 : page;
    }

    private static boolean intersects(Collection<Integer> a, Collection<Integer> b) {
        for (int id : a) {
            if (b.contains(id)) {
                return true;
            }
        }
        return false;
    }

    private static Integer integer(String text) {
        try {
            return Integer.valueOf(text);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static boolean validNumber(String text) {
        if (text.isEmpty()) {
            return true;
        }
        try {
            double value = Double.parseDouble(text);
            return !Double.isNaN(value) && !Double.isInfinite(value);
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /** Both empty, or both decimal numbers within range. */
    private static boolean validLocation(String latitude, String longitude) {
        if (latitude.isEmpty() && longitude.isEmpty()) {
            return true;
        }
        if (latitude.isEmpty() || longitude.isEmpty() || !validNumber(latitude) || !validNumber(longitude)) {
            return false;
        }
        return Math.abs(Double.parseDouble(latitude)) <= 90 && Math.abs(Double.parseDouble(longitude)) <= 180;
    }

    private static String nonEmpty(String value, String current) {
        return value.isEmpty() ? current : value;
    }

    private static String randomText(int length) {
        String symbols = "abcdefghijklmnopqrstuvwxyz0123456789";
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) {
            text.append(symbols.charAt(RANDOM.nextInt(symbols.length())));
        }
        return text.toString();
    }

    // ---- uploaded files ----

    /** jpg, png or gif from the file's first bytes, else from its name (also svg); null for anything else. */
    private static String imageExtension(Call.Upload upload) {
        byte[] d = upload.data;
        if (d.length == 0) {
            return null;
        }
        if (d.length > 2 && (d[0] & 0xff) == 0xff && (d[1] & 0xff) == 0xd8 && (d[2] & 0xff) == 0xff) {
            return "jpg";
        }
        if (d.length > 3 && (d[0] & 0xff) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G') {
            return "png";
        }
        if (d.length > 2 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F') {
            return "gif";
        }
        String name = upload.filename.toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "jpeg":
                return "jpg";
            case "jpg":
            case "png":
            case "gif":
            case "svg":
                return ext;
            default:
                return null;
        }
    }

    private Path save(Call.Upload upload, String ext) throws IOException {
        Path file = uploads.resolve(UUID.randomUUID().toString().replace("-", "") + "." + ext);
        Files.write(file, upload.data);
        return file;
    }

    private String publicUrl(Path file) {
        return base + UPLOADS.substring(1) + file.getFileName();
    }

    private static void deleteFile(Path file) {
        if (file == null) {
            return;
        }
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            Backend.log("could not delete " + file + ": " + e);
        }
    }
}
