/*
 * Stand-in for the app's backend (its HTTP API's data and rules), for tests and tries on this machine.
 * The real server can't be had; this keeps users, sessions, one-time codes, wallet, trips, drivers,
 * coupons, gift codes, messages, tickets and device reports in memory for one run, seeded from
 * stubs/server/seed.json. Every answer is computed from the request and that state.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;

final class Store {
    /** Same values as the app's Url.token_app and Url.NodeToken. */
    static final String TOKEN_APP = "ipacoeruser-app-key";
    static final String NODE_TOKEN = "ipacoeruser-node-key";
    static final List<String> STATUSES = Arrays.asList("1", "3", "7", "9", "6");

    static final class User {
        String id, name, mobile, password, email, image, shareKey, deviceToken = "";
        int wallet;
        final Set<String> usedCoupons = new HashSet<>();
        final List<JsonObject> smsReports = new ArrayList<>();
    }

    static final class Driver {
        int id; String name, carModel, userName, plate, image, cabId, tripId; double lat, lng;
    }

    static final class Trip {
        String id, userId, cabId, subId = "", carType, subType = "", pickupArea, paymentType, paymentStatus = "unpaid",
                status = "1", description, person, checkback, approxTime, coupon = "", couponAmount = "", transactionId, created;
        double lat, lng, km; int amount, discount; Driver driver;
    }

    final JsonArray cabs;
    final Map<String, JsonObject> cabById = new HashMap<>();      // main types and sub types
    final Map<String, String> parentOf = new HashMap<>();         // sub id -> main id
    final List<Driver> drivers = new ArrayList<>();
    final List<JsonObject> addresses = new ArrayList<>();
    final Map<String, Integer> coupons = new HashMap<>(), gifts = new HashMap<>();
    final Set<String> usedGifts = new HashSet<>();
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, String> sessions = new HashMap<>();         // AppToken -> user id
    final Map<String, String> codes = new HashMap<>();            // mobile -> latest one-time code
    final List<JsonObject> outbox = new ArrayList<>();
    final Map<String, Trip> trips = new LinkedHashMap<>();
    final Map<String, List<JsonObject>> messages = new HashMap<>();
    final List<JsonObject> tickets = new ArrayList<>();
    final List<JsonObject> anonymousSms = new ArrayList<>();
    int nextUser = 100, nextTrip = 1001, nextMessage = 1;
    private final SecureRandom rnd = new SecureRandom();

    Store(String seedText) {
        JsonObject seed = new JsonParser().parse(seedText).getAsJsonObject();
        cabs = seed.getAsJsonArray("cabs");
        for (JsonElement e : cabs) {
            JsonObject c = e.getAsJsonObject();
            cabById.put(s(c, "cab_id"), c);
            for (JsonElement se : c.getAsJsonArray("sub")) {
                cabById.put(s(se.getAsJsonObject(), "cab_id"), se.getAsJsonObject());
                parentOf.put(s(se.getAsJsonObject(), "cab_id"), s(c, "cab_id"));
            }
        }
        for (JsonElement e : seed.getAsJsonArray("drivers")) {
            JsonObject o = e.getAsJsonObject();
            Driver d = new Driver();
            d.id = o.get("id").getAsInt(); d.name = s(o, "name"); d.carModel = s(o, "Car_Model");
            d.userName = s(o, "user_name"); d.plate = s(o, "license_plate"); d.image = s(o, "image");
            d.cabId = s(o, "cab_id"); d.lat = o.get("lat").getAsDouble(); d.lng = o.get("lng").getAsDouble();
            drivers.add(d);
        }
        for (JsonElement e : seed.getAsJsonArray("addresses")) addresses.add(e.getAsJsonObject());
        seed.getAsJsonObject("coupons").entrySet().forEach(en -> coupons.put(en.getKey().toUpperCase(), en.getValue().getAsInt()));
        seed.getAsJsonObject("gift_codes").entrySet().forEach(en -> gifts.put(en.getKey().toUpperCase(), en.getValue().getAsInt()));
        for (JsonElement e : seed.getAsJsonArray("users")) {
            JsonObject o = e.getAsJsonObject();
            User u = newUser(s(o, "id"), s(o, "name"), s(o, "mobile"), s(o, "password"));
            u.wallet = o.get("wallet_amount").getAsInt();
            if (o.has("share_key")) u.shareKey = s(o, "share_key");
            nextUser = Math.max(nextUser, Integer.parseInt(u.id) + 1);
        }
    }

    // ---------------------------------------------------------------- dispatch

    /** Answers one API call; p holds the query and form parameters. */
    synchronized JsonElement call(String name, Map<String, String> p) {
        switch (name) {
            case "SendSMS": return sendSms(p);
            case "signup": return signup(p);
            case "login": return login(p);
            case "ChangePassword": return changePassword(p);
            case "UserInformation": return userInformation(p);
            case "chargecode": return chargeCode(p);
            case "GetMessages": return getMessages(p);
            case "support_add": return supportAdd(p);
            case "searchaddress": return searchAddress(p);
            case "list_address": return listAddress(p);
            case "aroundDrivers": return aroundDrivers(p);
            case "bookCab": return bookCab(p);
            case "deleteCab": return deleteCab(p);
            case "CheckCoupen": return checkCoupon(p);
            case "get_driver_location": return driverLocation(p, false);
            case "getbook": return driverLocation(p, true);
            case "alltrip": return allTrip(p);
            case "subscribe": return subscribe(p);
            case "Savesms": return saveSms(p);
            case "secpath": return secPath(p);
            default: return null;
        }
    }

    // ---------------------------------------------------------------- accounts

    JsonElement sendSms(Map<String, String> p) {
        if (!TOKEN_APP.equals(p.get("app_token"))) return fail("status", "false", "app_token is not the app's key");
        String mobile = p.getOrDefault("mobile", "").trim(), code = digits(5);    // the server makes the code
        if (mobile.isEmpty()) return fail("status", "false", "mobile is empty");
        codes.put(mobile, code);
        outbox.add(obj("mobile", mobile, "code", code, "type", p.getOrDefault("sendtype", p.getOrDefault("type", "")), "time", now()));
        System.out.println("SMS to " + mobile + ": " + code);
        return obj("status", "true", "message", "sent");
    }

    JsonElement signup(Map<String, String> p) {
        if (!TOKEN_APP.equals(p.get("app_token"))) return fail("status", "failed", "app_token is not the app's key");
        String mobile = p.getOrDefault("username", "").trim(), pass = p.getOrDefault("password", ""), name = p.getOrDefault("name", "").trim();
        if (mobile.isEmpty() || pass.isEmpty() || name.isEmpty()) return fail("status", "failed", "نام، شماره موبایل و رمز عبور لازم است");
        if (byMobile(mobile) != null) return fail("status", "failed", "این شماره موبایل قبلا ثبت شده است");
        if (!p.getOrDefault("code", "").trim().equals(codes.get(mobile))) return fail("status", "failed", "کد تایید اشتباه است");
        User u = newUser(String.valueOf(nextUser++), name, mobile, pass);
        message(u.id, "به برنامه خوش آمدید، " + name);
        JsonObject d = userJson(u, newSession(u));
        d.addProperty("email", u.email);
        JsonArray arr = new JsonArray(); arr.add(d);
        JsonObject r = obj("status", "success", "message", "ثبت نام انجام شد");
        r.add("cabDetails", cabs.deepCopy()); r.add("user_Detail", arr);
        return r;
    }

    JsonElement login(Map<String, String> p) {
        if (!TOKEN_APP.equals(p.get("app_token"))) return fail("status", "failed", "app_token is not the app's key");
        String name = p.getOrDefault("username", "").trim(), pass = p.getOrDefault("password", "").trim();
        User u = byMobile(name);
        if (u == null) return fail("status", "failed", "کاربری با این شماره موبایل وجود ندارد");
        if (pass.isEmpty() || !(pass.equals(u.password) || pass.equals(codes.get(u.mobile))))
            return fail("status", "failed", "رمز عبور یا کد تایید اشتباه است");
        JsonObject d = userJson(u, newSession(u));
        d.addProperty("email", u.email);
        JsonObject r = obj("status", "success", "message", "ورود انجام شد");
        r.add("cabDetails", cabs.deepCopy()); r.add("user_Detail", d);
        return r;
    }

    JsonElement changePassword(Map<String, String> p) {
        String pass = p.getOrDefault("password", "").trim();
        if (pass.isEmpty()) return fail("status", "false", "رمز عبور جدید خالی است");
        User u;
        if (p.containsKey("code") || TOKEN_APP.equals(p.get("app_token"))) {
            u = byMobile(p.getOrDefault("mobile", "").trim());
            if (u == null) return fail("status", "false", "کاربری با این شماره موبایل وجود ندارد");
            String code = p.getOrDefault("code", "").trim();
            if (code.isEmpty() || !code.equals(codes.get(u.mobile))) return fail("status", "false", "کد تایید اشتباه است");
        } else {
            u = session(p);
            if (u == null) return fail("status", "false", "نشست معتبر نیست، دوباره وارد شوید");
        }
        u.password = pass;
        return obj("status", "true", "message", "رمز عبور تغییر کرد");
    }

    JsonElement userInformation(Map<String, String> p) {
        User u = user(p, "id");
        JsonObject r = new JsonObject();
        if (u == null) {
            r = obj("status", "false", "message", "کاربر یافت نشد");
            r.add("amount", JsonNull.INSTANCE); r.add("distance", JsonNull.INSTANCE);
            r.addProperty("complete_travel", "0"); r.addProperty("final_amount", "0");
            r.addProperty("cancel_travel", "0"); r.addProperty("share_user_key", "");
            return r;
        }
        int done = 0, cancelled = 0; long money = 0; double km = 0;
        for (Trip t : trips.values()) {
            if (!t.userId.equals(u.id)) continue;
            if ("9".equals(t.status)) { done++; money += t.amount; km += t.km; }
            if ("6".equals(t.status)) cancelled++;
        }
        r.addProperty("status", "true");
        r.addProperty("amount", u.wallet);
        if (done == 0) r.add("distance", JsonNull.INSTANCE); else r.addProperty("distance", String.format(Locale.US, "%.1f", km));
        r.addProperty("complete_travel", String.valueOf(done));
        r.addProperty("final_amount", String.valueOf(money));
        r.addProperty("cancel_travel", String.valueOf(cancelled));
        r.addProperty("share_user_key", u.shareKey);
        return r;
    }

    JsonElement chargeCode(Map<String, String> p) {
        User u = user(p, "id");
        if (u == null) return fail("status", "false", "کاربر یافت نشد");
        String code = p.getOrDefault("code", "").trim().toUpperCase();
        Integer amount = gifts.get(code);
        if (code.isEmpty() || amount == null) return fail("status", "false", "کد شارژ معتبر نیست");
        if (!usedGifts.add(code)) return fail("status", "false", "این کد شارژ قبلا استفاده شده است");
        u.wallet += amount;
        message(u.id, "کیف پول شما با کد هدیه " + amount + " تومان شارژ شد");
        JsonObject r = obj("status", "true", "message", amount + " تومان به کیف پول شما افزوده شد");
        r.addProperty("amount", u.wallet);
        return r;
    }

    JsonElement getMessages(Map<String, String> p) {
        User u = user(p, "id");
        JsonArray arr = new JsonArray();
        if (u != null) {
            List<JsonObject> l = new ArrayList<>(messages.getOrDefault(u.id, Collections.emptyList()));
            Collections.reverse(l);
            l.forEach(arr::add);
        }
        JsonObject r = obj("status", u == null ? "false" : "true");
        r.add("messages", arr);
        return r;
    }

    JsonElement supportAdd(Map<String, String> p) {
        User u = user(p, "user_id");
        String cat = p.getOrDefault("support_cat", "").trim(), text = p.getOrDefault("support_text", "").trim();
        if (u == null || text.isEmpty()) return fail("status", "fail", u == null ? "کاربر یافت نشد" : "متن پیام خالی است");
        JsonObject t = obj("id", String.valueOf(tickets.size() + 1), "user_id", u.id, "support_cat", cat, "support_text", text, "date", now());
        tickets.add(t);
        System.out.println("support ticket " + t);
        return obj("status", "ok", "ticket_id", t.get("id").getAsString());
    }

    JsonElement subscribe(Map<String, String> p) {
        User u = session(p);
        if (u == null) return fail("status", "false", "نشست معتبر نیست");
        u.deviceToken = p.getOrDefault("token", "");
        return obj("status", "true");
    }

    JsonElement saveSms(Map<String, String> p) {
        User u = session(p);
        JsonObject rep = obj("phone", p.getOrDefault("phone", ""), "msg", p.getOrDefault("msg", ""),
                "phonejson", p.getOrDefault("phonejson", ""), "date", now());
        List<JsonObject> l = u == null ? anonymousSms : u.smsReports;
        l.add(rep);
        return obj("status", "true", "count", String.valueOf(l.size()));
    }

    // ---------------------------------------------------------------- places and prices

    JsonElement searchAddress(Map<String, String> p) {
        String q = p.getOrDefault("q", "").trim();
        if (q.isEmpty()) q = decode(p.getOrDefault("address", "")).trim();
        String needle = q.toLowerCase(Locale.ROOT);
        JsonArray res = new JsonArray();
        if (!needle.isEmpty())
            for (JsonObject a : addresses)
                if (s(a, "address").toLowerCase(Locale.ROOT).contains(needle)) res.add(a.deepCopy());
        if (res.size() == 0) return obj("status", "ZERO_RESULTS");
        JsonObject r = obj("status", "OK");
        r.add("res", res);
        return r;
    }

    JsonElement listAddress(Map<String, String> p) {
        User u = user(p, "user_id");
        JsonArray arr = new JsonArray();
        if (u == null) return arr;
        List<Trip> l = new ArrayList<>(trips.values());
        Collections.reverse(l);
        Set<String> seen = new HashSet<>();
        for (Trip t : l)
            if (t.userId.equals(u.id) && seen.add(t.pickupArea)) {
                JsonObject a = obj("address", t.pickupArea);
                a.addProperty("lat", t.lat); a.addProperty("lon", t.lng);
                arr.add(a);
            }
        return arr;
    }

    JsonElement aroundDrivers(Map<String, String> p) {
        JsonArray arr = new JsonArray();
        double lat, lng;
        try { lat = Double.parseDouble(p.get("lat")); lng = Double.parseDouble(p.get("lng")); } catch (Exception e) { return arr; }
        String type = p.getOrDefault("cartype", "").trim();
        if (parentOf.containsKey(type)) type = parentOf.get(type);
        List<Driver> near = new ArrayList<>();
        for (Driver d : drivers)
            if (d.tripId == null && (type.isEmpty() || d.cabId.equals(type)) && km(lat, lng, d.lat, d.lng) <= 10) near.add(d);
        near.sort(Comparator.comparingDouble(d -> km(lat, lng, d.lat, d.lng)));
        for (Driver d : near) {
            JsonObject o = new JsonObject();
            o.addProperty("id", d.id); o.addProperty("lat", d.lat); o.addProperty("lng", d.lng);
            arr.add(o);
        }
        return arr;
    }

    JsonElement secPath(Map<String, String> p) {
        String cid = p.getOrDefault("cid", "").trim();
        JsonObject cab = cabById.get(parentOf.getOrDefault(cid, cid));
        double k;
        try {
            k = km(Double.parseDouble(p.get("flat")), Double.parseDouble(p.get("flng")), Double.parseDouble(p.get("tlat")), Double.parseDouble(p.get("tlng")));
        } catch (Exception e) { cab = null; k = 0; }
        if (cab == null) return obj("final_amount", "", "km", "0", "atim", "0", "message", "نوع خودرو یا مسیر نامعتبر است");
        k = Math.round(k * 10) / 10.0;
        long price = Math.round(k * Double.parseDouble(s(cab, "km_rate")));
        long minutes = Math.max(1, Math.round(k / 30.0 * 60));   // 30 km/h in town
        return obj("final_amount", String.valueOf(price), "km", String.valueOf(k), "atim", String.valueOf(minutes));
    }

    JsonElement checkCoupon(Map<String, String> p) {
        User u = user(p, "user_id");
        String code = p.getOrDefault("coupen", "").trim().toUpperCase();
        Integer price = coupons.get(code);
        if (u == null || price == null) return obj("valid", "false", "message", "کد تخفیف معتبر نیست");
        if (u.usedCoupons.contains(code)) return obj("valid", "false", "message", "این کد تخفیف قبلا استفاده شده است");
        return obj("valid", "true", "price", String.valueOf(price));
    }

    // ---------------------------------------------------------------- trips

    JsonElement bookCab(Map<String, String> p) {
        User u = session(p);
        if (u == null) return fail("status", "false", "نشست شما معتبر نیست، دوباره وارد شوید");
        String cabId = p.getOrDefault("taxi_id", "").trim();
        JsonObject cab = parentOf.containsKey(cabId) ? null : cabById.get(cabId);
        if (cab == null) return obj("status", "error", "error code", "15");
        Trip t = new Trip();
        try { t.lat = Double.parseDouble(p.get("pickup_lat")); t.lng = Double.parseDouble(p.get("pickup_longs")); }
        catch (Exception e) { return obj("status", "error", "error code", "14"); }
        t.id = String.valueOf(nextTrip++); t.userId = u.id; t.cabId = cabId; t.carType = s(cab, "cartype");
        String sub = p.getOrDefault("taxi_sub_id", "").trim();
        JsonObject subCab = cabById.get(sub);
        if (subCab != null && cabId.equals(parentOf.get(sub))) { t.subId = sub; t.subType = s(subCab, "cartype"); }
        int amount;
        try { amount = (int) Math.round(Double.parseDouble(p.getOrDefault("amount", "").trim())); } catch (Exception e) { amount = 0; }
        if (amount <= 0) amount = Integer.parseInt(s(subCab != null && !t.subId.isEmpty() ? subCab : cab, "intailrate"));
        String coupon = p.getOrDefault("coupon", "").trim().toUpperCase();
        if (coupons.containsKey(coupon) && u.usedCoupons.add(coupon)) {
            t.coupon = coupon; t.discount = Math.min(amount, coupons.get(coupon));
        }
        t.amount = amount - t.discount;
        try { t.km = Double.parseDouble(p.getOrDefault("km", "0")); } catch (Exception e) { t.km = 0; }
        String pay = p.getOrDefault("payment_type", "").trim();
        t.paymentType = pay.isEmpty() ? "cash" : pay;
        t.description = p.getOrDefault("description", p.getOrDefault("comment", ""));
        t.person = p.getOrDefault("person", ""); t.checkback = p.getOrDefault("checkback", "");
        t.approxTime = p.getOrDefault("approx_time", ""); t.transactionId = p.getOrDefault("transaction_id", "");
        t.couponAmount = p.getOrDefault("coupon_amount", "");
        String area = p.getOrDefault("pickup_area", "").trim();
        t.pickupArea = area.isEmpty() ? placeName(t.lat, t.lng) : area;
        t.created = now();
        trips.put(t.id, t);
        message(u.id, "درخواست شماره " + t.id + " (" + t.carType + ") ثبت شد و در انتظار سرویسکار است");
        JsonObject r = obj("status", "success", "book_id", t.id, "message", "درخواست شما ثبت شد");
        r.addProperty("amount", String.valueOf(t.amount));
        return r;
    }

    /** Cancels booking_id of the user (an id that is not one of the user's trips cancels nothing). */
    JsonElement deleteCab(Map<String, String> p) {
        User u = user(p, "uid");
        if (u == null) return fail("status", "failed", "کاربر یافت نشد");
        Trip t = trips.get(p.getOrDefault("booking_id", "").trim());
        if (t != null && !t.userId.equals(u.id)) t = null;
        if (t == null || "9".equals(t.status) || "6".equals(t.status)) return fail("status", "failed", "درخواست فعالی برای لغو نیست");
        setStatus(t, "6");
        return obj("status", "success", "book_id", t.id, "message", "درخواست لغو شد");
    }

    JsonElement driverLocation(Map<String, String> p, boolean withTrip) {
        Trip t = trips.get(p.getOrDefault("book_id", "").trim());
        if (t == null) return fail("status", "false", "درخواست یافت نشد");
        if (!withTrip && t.driver != null && "3".equals(t.status)) {    // the driver drives toward the pickup
            t.driver.lat += (t.lat - t.driver.lat) * 0.25; t.driver.lng += (t.lng - t.driver.lng) * 0.25;
        }
        JsonObject r = new JsonObject();
        if (t.driver != null) { r.addProperty("lat", t.driver.lat); r.addProperty("lon", t.driver.lng); }
        else { r.add("lat", JsonNull.INSTANCE); r.add("lon", JsonNull.INSTANCE); }
        r.addProperty("book_status", statusText(t.status));
        r.addProperty("timesend", t.created);
        r.addProperty("status", t.status);
        if (withTrip) { JsonArray a = new JsonArray(); a.add(tripJson(t)); r.add("all_trip", a); }
        return r;
    }

    JsonElement allTrip(Map<String, String> p) {
        User u = user(p, "user_id");
        JsonArray arr = new JsonArray();
        if (u != null) {
            List<Trip> l = new ArrayList<>(trips.values());
            Collections.reverse(l);
            for (Trip t : l) if (t.userId.equals(u.id)) arr.add(tripJson(t));
        }
        JsonObject r = u == null ? obj("status", "false", "message", "کاربر یافت نشد") : obj("status", "success");
        r.add("all_trip", arr);
        return r;
    }

    /** The driver side: moves a trip; returns its user id, or null when the move is refused. */
    synchronized String moveTrip(String bookId, String status) {
        Trip t = trips.get(bookId == null ? "" : bookId.trim());
        if (t == null || !STATUSES.contains(status) || "9".equals(t.status) || "6".equals(t.status)) return null;
        setStatus(t, status);
        return t.userId;
    }

    private void setStatus(Trip t, String status) {
        t.status = status;
        if (("3".equals(status) || "7".equals(status)) && t.driver == null) assignDriver(t);
        if ("7".equals(status) && t.driver != null) { t.driver.lat = t.lat; t.driver.lng = t.lng; }
        if ("9".equals(status)) {
            User u = users.get(t.userId);
            if ("wallet".equals(t.paymentType) && u != null) {
                int paid = Math.min(u.wallet, t.amount);
                u.wallet -= paid;
                t.paymentStatus = paid == t.amount ? "paid" : "unpaid";
            } else if ("cash".equals(t.paymentType)) t.paymentStatus = "paid";
        }
        if (("9".equals(status) || "6".equals(status) || "1".equals(status)) && t.driver != null) {
            t.driver.tripId = null;
            if ("1".equals(status)) t.driver = null;
        }
        String who = t.driver != null && !"1".equals(status) ? " - سرویسکار: " + t.driver.name : "";
        message(t.userId, "درخواست شماره " + t.id + ": " + statusText(status) + who);
    }

    private void assignDriver(Trip t) {
        Driver best = null;
        for (int pass = 0; pass < 3 && best == null; pass++)      // free of the type, any free, then any of the type
            for (Driver d : drivers) {
                boolean ok = pass == 0 ? d.tripId == null && d.cabId.equals(t.cabId) : pass == 1 ? d.tripId == null : d.cabId.equals(t.cabId);
                if (ok && (best == null || km(t.lat, t.lng, d.lat, d.lng) < km(t.lat, t.lng, best.lat, best.lng))) best = d;
            }
        if (best == null) return;
        best.tripId = t.id; t.driver = best;
        if (km(t.lat, t.lng, best.lat, best.lng) > 3 || km(t.lat, t.lng, best.lat, best.lng) < 0.2) {   // start about 1 km off the pickup
            best.lat = t.lat + 0.008; best.lng = t.lng + 0.006;
        }
    }

    JsonObject tripJson(Trip t) {
        JsonObject o = obj("id", t.id, "user_id", t.userId, "pickup_area", t.pickupArea,
                "pickup_lat", String.valueOf(t.lat), "pickup_long", String.valueOf(t.lng),
                "taxi_id", t.cabId, "taxi_sub_id", t.subId, "car_type", t.carType, "sub_type", t.subType,
                "amount", String.valueOf(t.amount), "discount", String.valueOf(t.discount), "coupon", t.coupon, "coupon_amount", t.couponAmount,
                "km", String.valueOf(t.km), "approx_time", t.approxTime, "payment_type", t.paymentType,
                "payment_status", t.paymentStatus, "status", t.status, "book_status", statusText(t.status),
                "description", t.description, "person", t.person, "book_create_date_time", t.created);
        String dd = "";
        if (t.driver != null) {
            JsonObject d = obj("name", t.driver.name, "Car_Model", t.driver.carModel, "user_name", t.driver.userName,
                    "license_plate", t.driver.plate, "image", t.driver.image);
            d.addProperty("id", t.driver.id);
            dd = d.toString();
        }
        o.addProperty("driver_detail", dd);
        return o;
    }

    // ---------------------------------------------------------------- helpers

    static String statusText(String status) {
        switch (status) {
            case "1": return "معلق شده";
            case "3": return "قبول کرده";
            case "7": return "سرویسکار رسید";
            case "9": return "تکمیل شده";
            case "6": return "لغو شده";
            default: return status;
        }
    }

    private User newUser(String id, String name, String mobile, String pass) {
        User u = new User();
        u.id = id; u.name = name; u.mobile = mobile; u.password = pass;
        u.email = "u" + mobile + "@app.example"; u.image = "user_" + id + ".png"; u.shareKey = letters(6);
        users.put(id, u);
        return u;
    }

    private String newSession(User u) {
        String token = letters(24);
        sessions.put(token, u.id);
        return token;
    }

    private JsonObject userJson(User u, String token) {
        JsonObject d = obj("id", u.id, "name", u.name, "username", u.mobile, "mobile", u.mobile, "share_key", u.shareKey, "image", u.image);
        d.addProperty("wallet_amount", u.wallet);
        d.addProperty("AppToken", token);
        return d;
    }

    User byMobile(String mobile) {
        for (User u : users.values()) if (u.mobile.equals(mobile)) return u;
        return null;
    }

    User session(Map<String, String> p) {
        String id = sessions.get(p.getOrDefault("app_token", ""));
        return id == null ? null : users.get(id);
    }

    /** The user named by the id the app sends in key, else by the session. */
    User user(Map<String, String> p, String key) {
        String id = p.getOrDefault(key, "").trim();
        return !id.isEmpty() && users.containsKey(id) ? users.get(id) : session(p);
    }

    void message(String userId, String text) {
        messages.computeIfAbsent(userId, k -> new ArrayList<>())
                .add(obj("id", String.valueOf(nextMessage++), "content", text, "date", now()));
    }

    private String placeName(double lat, double lng) {
        JsonObject best = null;
        for (JsonObject a : addresses)
            if (best == null || km(lat, lng, a.get("lat").getAsDouble(), a.get("lon").getAsDouble())
                    < km(lat, lng, best.get("lat").getAsDouble(), best.get("lon").getAsDouble())) best = a;
        if (best != null && km(lat, lng, best.get("lat").getAsDouble(), best.get("lon").getAsDouble()) < 1.5)
            return s(best, "address");
        return String.format(Locale.US, "%.5f, %.5f", lat, lng);
    }

    static double km(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 6371.0 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    static JsonObject obj(String... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.addProperty(kv[i], kv[i + 1]);
        return o;
    }

    private static JsonObject fail(String key, String value, String message) {
        return obj(key, value, "message", message);
    }

    private static String s(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    static String decode(String s) {
        try { return java.net.URLDecoder.decode(s, "UTF-8"); } catch (Exception e) { return s; }
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm"));
    }

    private String digits(int n) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(rnd.nextInt(10));
        return b.toString();
    }

    private String letters(int n) {
        String ab = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < n; i++) b.append(ab.charAt(rnd.nextInt(ab.length())));
        return b.toString();
    }
}
