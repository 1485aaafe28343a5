// Stand-in for the app's web service, which is not to be had: a small in-memory server on 127.0.0.1 that
// answers every api the app sends from what it stores. Kept in stubs/, built only with the tests and the start.
package webservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ApiServer {

    private static final String[] TYPES = {"Diabetes", "Heart disease", "Allergy", "Other"};
    private static final String[] PAGES = {"aboutus", "privacy_policy", "term_condition"};
    private static final List<String> OPEN = Arrays.asList("login", "socialLogin", "verifyEmail", "requestOtp",
            "validateOtp", "register", "forgot_password", "diseaseType");
    private static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/yyyy");
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("h:mm a", Locale.US);

    static class User {
        String name, email, phone, password, address = "", zipcode = "", photo, aadharFront, aadharBack, panFront;
        String notification = "1";
        List<Task> tasks = new ArrayList<>();
        List<Disease> diseases = new ArrayList<>();
        List<JSONObject> bmis = new ArrayList<>();
        List<Msg> messages = new ArrayList<>();
        List<String[]> notifications = new ArrayList<>(); // title, description, icon, action, action_data
    }

    static class Task { String id, title, description, start, end; }

    static class Disease {
        String id, typeId, typeName, name, date, description;
        List<Checkup> checkups = new ArrayList<>();
    }

    static class Checkup {
        String id, date, remarks;
        Map<String, String> images = new LinkedHashMap<>(); // doc id -> image name
    }

    static class Msg { String type, msgType, msg, image; boolean read; }

    private final HttpServer server;
    private final ExecutorService pool;
    private final Random random = new Random();
    private final List<User> users = new ArrayList<>();
    private final Map<String, User> sessions = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Map<String, String> mailed = new HashMap<>();
    private final Map<String, byte[]> images = new HashMap<>();
    private final List<JSONObject> requests = new ArrayList<>();
    private int nextId = 1;

    private ApiServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "ApiServer"); t.setDaemon(true); return t; });
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static ApiServer start() throws IOException {
        ApiServer s = new ApiServer();
        s.server.start();
        return s;
    }

    public String base() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void stop() { server.stop(0); pool.shutdownNow(); }

    public synchronized void addUser(String name, String email, String phone, String password) {
        User u = new User();
        u.name = name; u.email = email; u.phone = phone; u.password = password;
        users.add(u);
    }

    public synchronized void supportMessage(String email, String msgType, String msg, byte[] image) {
        User u = user(email);
        Msg m = new Msg();
        m.type = "admin"; m.msgType = msgType; m.msg = msg; m.image = image == null ? null : store(image);
        u.messages.add(m);
    }

    public synchronized void addNotification(String email, String title, String description, String action, String actionData) {
        user(email).notifications.add(new String[]{title, description, "", action, actionData});
    }

    public synchronized String sentOtp(String phone) { return otps.get(phone); }

    public synchronized String mailedPassword(String email) { return mailed.get(email); }

    /** Every request the app posted, {api, version, device_id, data}, oldest first. */
    public synchronized List<JSONObject> requests() { return new ArrayList<>(requests); }

    private void handle(HttpExchange ex) throws IOException {
        byte[] body;
        String type = "application/json; charset=utf-8";
        int code = 200;
        try {
            synchronized (this) {
                String path = ex.getRequestURI().getPath();
                String name = path.substring(path.lastIndexOf('/') + 1);
                if ("POST".equals(ex.getRequestMethod())) {
                    body = answer(new JSONObject(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8))).toString().getBytes(StandardCharsets.UTF_8);
                } else if (path.startsWith("/images/") && images.containsKey(name)) {
                    body = images.get(name);
                    type = "image/jpeg";
                } else if (path.startsWith("/pages/") && Arrays.asList(PAGES).contains(name)) {
                    body = ("<html><body><h1>" + name + "</h1><p>A page of the stand-in service.</p></body></html>").getBytes(StandardCharsets.UTF_8);
                    type = "text/html; charset=utf-8";
                } else {
                    body = "Not found".getBytes(StandardCharsets.UTF_8);
                    type = "text/plain";
                    code = 404;
                }
            }
        } catch (Exception e) {
            body = ("Bad request: " + e).getBytes(StandardCharsets.UTF_8);
            type = "text/plain";
            code = 400;
        }
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private JSONObject answer(JSONObject req) throws Exception {
        requests.add(req);
        String api = req.optString("api");
        JSONObject d = req.optJSONObject("data");
        if (d == null) d = new JSONObject();
        String sid = d.optString("session_id");
        User u = sessions.get(sid);
        if (u == null && !OPEN.contains(api) && !("uploadImage".equals(api) && sid.isEmpty()))
            return reply(0, "Session expired. Please sign in again.", null).put("err_code", 1);

        switch (api) {
            case "login": {
                User l = byEmail(d.optString("username"));
                if (l == null || !l.password.equals(d.optString("password"))) return reply(0, "Invalid email or password.", null);
                return reply(1, "Signed in.", userJson(l, newSession(l)));
            }
            case "socialLogin": {
                User l = byEmail(d.optString("email"));
                if (l == null) return reply(0, "Email is not registered.", null);
                return reply(1, "Signed in.", userJson(l, newSession(l)));
            }
            case "verifyEmail":
                return byEmail(d.optString("email")) == null ? reply(1, "Email is available.", null) : reply(0, "Email already exists.", null);
            case "requestOtp": {
                String code = String.format("%06d", random.nextInt(1000000));
                otps.put(d.optString("phone"), code);
                System.out.println("SMS to " + d.optString("phone") + ": " + code);
                return reply(1, "OTP sent.", null);
            }
            case "validateOtp":
                return otpValid(d) ? reply(1, "OTP verified.", null) : reply(0, "Invalid OTP.", null);
            case "uploadImage": {
                byte[] bytes;
                try {
                    bytes = Base64.getMimeDecoder().decode(d.optString("image"));
                } catch (IllegalArgumentException e) {
                    bytes = new byte[0];
                }
                if (bytes.length == 0) return reply(0, "Image is missing.", null);
                return reply(1, "Image uploaded.", new JSONObject().put("image_name", store(bytes)));
            }
            case "register": {
                JSONObject s = d; // the app sends its signup_data as the data
                if (!otpValid(s)) return reply(0, "Invalid OTP.", null);
                if (byEmail(s.optString("email")) != null) return reply(0, "Email already exists.", null);
                otps.remove(s.optString("phone"));
                addUser(s.optString("name"), s.optString("email"), s.optString("phone"), s.optString("password"));
                User n = users.get(users.size() - 1);
                n.address = s.optString("address");
                n.zipcode = s.optString("zipcode");
                setImages(n, s);
                return reply(1, "Signed up.", userJson(n, newSession(n)));
            }
            case "forgot_password": {
                User f = byEmail(d.optString("email"));
                if (f == null) return reply(0, "Email is not registered.", null);
                mailed.put(f.email, f.password);
                System.out.println("Mail to " + f.email + ": your password is " + f.password);
                return reply(1, "Password sent to your email.", null);
            }
            case "changePassword":
                if (!u.password.equals(d.optString("old_password"))) return reply(0, "Old password is wrong.", null);
                if (!d.optString("new_password").equals(d.optString("confirm_password"))) return reply(0, "Passwords do not match.", null);
                u.password = d.optString("new_password");
                return reply(1, "Password changed.", null);
            case "editProfile": {
                User other = byEmail(d.optString("email"));
                if (other != null && other != u) return reply(0, "Email already exists.", null);
                u.name = d.optString("name");
                u.email = d.optString("email");
                u.address = d.optString("address");
                u.phone = d.optString("phone");
                setImages(u, d);
                return reply(1, "Profile updated.", userJson(u, sid));
            }
            case "set_notification":
                u.notification = "1".equals(d.optString("notification")) ? "1" : "0";
                return reply(1, "Updated.", null);
            case "dashboard": {
                int docs = 0, unread = 0;
                for (Disease x : u.diseases) for (Checkup c : x.checkups) docs += c.images.size();
                for (Msg m : u.messages) if ("admin".equals(m.type) && !m.read) unread++;
                JSONArray today = new JSONArray();
                LocalDate now = LocalDate.now();
                for (Task t : u.tasks) {
                    LocalDate s = day(t.start), e = day(t.end);
                    if (s != null && e != null && !now.isBefore(s) && !now.isAfter(e))
                        today.put(new JSONObject().put("title", t.title).put("description", t.description));
                }
                return reply(1, "", new JSONObject().put("totaldisease", u.diseases.size()).put("totaldocument", docs)
                        .put("unread_message", unread).put("remainder", today));
            }
            case "taskList": {
                JSONArray a = new JSONArray();
                for (Task t : u.tasks)
                    a.put(new JSONObject().put("id", t.id).put("title", t.title).put("description", t.description)
                            .put("view_start_date", viewDate(t.start)).put("view_start_time", viewTime(t.start))
                            .put("view_end_date", viewDate(t.end)).put("view_end_time", viewTime(t.end)));
                return reply(1, "", a);
            }
            case "addTask": {
                Task t = new Task();
                t.id = id(); t.title = d.optString("title"); t.description = d.optString("description");
                t.start = d.optString("start_date"); t.end = d.optString("end_date");
                u.tasks.add(t);
                return reply(1, "Task added.", null);
            }
            case "delete_task":
                for (Iterator<Task> it = u.tasks.iterator(); it.hasNext(); )
                    if (it.next().id.equals(d.optString("task_id"))) { it.remove(); return reply(1, "Task deleted.", null); }
                return reply(0, "Task not found.", null);
            case "diseaseType": {
                JSONArray a = new JSONArray();
                for (int i = 0; i < TYPES.length; i++) a.put(new JSONObject().put("id", "" + (i + 1)).put("disease_type", TYPES[i]));
                return reply(1, "", a);
            }
            case "addDisease": {
                int type;
                try {
                    type = Integer.parseInt(d.optString("disease_type_id"));
                } catch (NumberFormatException e) {
                    type = 0;
                }
                if (type < 1 || type > TYPES.length) return reply(0, "Please select health record type.", null);
                Disease x = new Disease();
                x.id = id(); x.typeId = "" + type; x.typeName = type == 4 ? d.optString("disease_type_name") : "";
                x.name = d.optString("disease_name"); x.date = d.optString("treatment_start_date"); x.description = d.optString("description");
                u.diseases.add(x);
                return reply(1, "Health record added.", new JSONObject().put("disease_id", Integer.parseInt(x.id)));
            }
            case "addCheckUp": {
                Disease x = disease(u, d.optString("disease_id"));
                if (x == null) return reply(0, "Health record not found.", null);
                Checkup c = new Checkup();
                c.id = id(); c.date = d.optString("checkup_date"); c.remarks = d.optString("remarks");
                JSONArray names = d.optJSONArray("images");
                for (int i = 0; names != null && i < names.length(); i++)
                    if (images.containsKey(names.optString(i))) c.images.put(id(), names.optString(i));
                x.checkups.add(c);
                return reply(1, "Checkup added.", null);
            }
            case "medicalHistory": {
                JSONArray a = new JSONArray();
                for (Disease x : u.diseases) a.put(new JSONObject().put("id", x.id).put("disease_name", x.name));
                return reply(1, "", a);
            }
            case "diseaseDetails": {
                Disease x = disease(u, d.optString("disease_id"));
                if (x == null) return reply(0, "Health record not found.", null);
                JSONArray checkups = new JSONArray();
                for (Checkup c : x.checkups) {
                    JSONArray imgs = new JSONArray();
                    for (Map.Entry<String, String> e : c.images.entrySet())
                        imgs.put(new JSONObject().put("id", e.getKey()).put("url", url(e.getValue())).put("thumb_url", thumb(e.getValue())));
                    checkups.put(new JSONObject().put("id", c.id).put("checkup_date", c.date).put("remarks", c.remarks).put("images", imgs));
                }
                JSONObject details = new JSONObject().put("disease_name", x.name).put("disease_type", TYPES[Integer.parseInt(x.typeId) - 1])
                        .put("disease_type_name", x.typeName).put("treatment_start_date", x.date).put("description", x.description);
                return reply(1, "", new JSONObject().put("disease_details", details).put("checkup_details", checkups));
            }
            case "deleteCheckUpImage":
                for (Disease x : u.diseases)
                    for (Checkup c : x.checkups)
                        if (c.id.equals(d.optString("checkUp_id")) && c.images.remove(d.optString("doc_id")) != null)
                            return reply(1, "Image deleted.", null);
                return reply(0, "Image not found.", null);
            case "add_bmi": {
                JSONObject b = new JSONObject().put("add_date", LocalDate.now().format(DMY));
                for (String k : new String[]{"age", "weight", "height", "result", "status"}) b.put(k, d.optString(k));
                u.bmis.add(b);
                return reply(1, "Saved.", null);
            }
            case "bmi_list": {
                JSONArray a = new JSONArray();
                for (JSONObject b : u.bmis) a.put(b);
                return reply(1, "", a);
            }
            case "messages": {
                JSONArray a = new JSONArray();
                for (Msg m : u.messages) {
                    a.put(new JSONObject().put("type", m.type).put("msg_type", m.msgType).put("msg", m.msg)
                            .put("image_thumb", m.image == null ? "" : thumb(m.image)));
                    m.read = true;
                }
                return reply(1, "", a);
            }
            case "send_message": {
                Msg m = new Msg();
                m.type = "user"; m.msgType = d.optString("msg_type"); m.msg = d.optString("msg");
                m.image = images.containsKey(d.optString("image")) ? d.optString("image") : null;
                u.messages.add(m);
                return reply(1, "Message sent.", null);
            }
            case "notification": {
                JSONArray a = new JSONArray();
                for (String[] n : u.notifications)
                    a.put(new JSONObject().put("title", n[0]).put("description", n[1]).put("icon", n[2]).put("action", n[3]).put("action_data", n[4]));
                return reply(1, "", a);
            }
            default:
                return reply(0, "Unknown api.", null);
        }
    }

    private static JSONObject reply(int status, String msg, Object data) throws Exception {
        return new JSONObject().put("status", status).put("msg", msg).put("data", data == null ? new JSONObject() : data);
    }

    private JSONObject userJson(User u, String sid) throws Exception {
        JSONObject j = new JSONObject().put("session_id", sid).put("name", u.name).put("email", u.email).put("phone", u.phone)
                .put("address", u.address).put("zipcode", u.zipcode).put("notification_status", u.notification);
        String[][] imgs = {{"photo", u.photo}, {"aadhar_front", u.aadharFront}, {"aadhar_back", u.aadharBack}, {"pan_front", u.panFront}};
        for (String[] i : imgs) {
            j.put(i[0], i[1] == null ? JSONObject.NULL : url(i[1])); // read as "null": My profile ignores the tap
            j.put(i[0] + "_thumb", i[1] == null ? "" : thumb(i[1])); // Picasso refuses "" and the placeholder stays
        }
        for (String p : PAGES) j.put(p, base() + "/pages/" + p);
        return j;
    }

    private void setImages(User u, JSONObject d) {
        if (images.containsKey(d.optString("photo"))) u.photo = d.optString("photo");
        if (images.containsKey(d.optString("aadhar_front"))) u.aadharFront = d.optString("aadhar_front");
        if (images.containsKey(d.optString("aadhar_back"))) u.aadharBack = d.optString("aadhar_back");
        if (images.containsKey(d.optString("pan_front"))) u.panFront = d.optString("pan_front");
    }

    private boolean otpValid(JSONObject d) {
        String code = otps.get(d.optString("phone"));
        return code != null && code.equals(d.optString("otp"));
    }

    private String newSession(User u) {
        String sid = Long.toHexString(random.nextLong()) + Long.toHexString(random.nextLong());
        sessions.put(sid, u);
        return sid;
    }

    private User byEmail(String email) {
        for (User u : users) if (u.email.equalsIgnoreCase(email)) return u;
        return null;
    }

    private User user(String email) {
        User u = byEmail(email);
        if (u == null) throw new IllegalArgumentException("No user " + email);
        return u;
    }

    private static Disease disease(User u, String id) {
        for (Disease x : u.diseases) if (x.id.equals(id)) return x;
        return null;
    }

    private String id() { return "" + nextId++; }

    private String store(byte[] bytes) {
        String name = "img" + id() + ".jpg";
        images.put(name, bytes);
        return name;
    }

    private String url(String name) { return base() + "/images/" + name; }

    private String thumb(String name) { return base() + "/images/thumb/" + name; }

    /** The date part of "yyyy-MM-dd  H:m" (the part before the first space), or null. */
    private static LocalDate day(String s) {
        try {
            return LocalDate.parse(s.trim().split(" ")[0]);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static String viewDate(String s) {
        LocalDate d = day(s);
        return d == null ? "" : d.format(DMY);
    }

    private static String viewTime(String s) {
        try {
            String[] hm = s.trim().substring(s.trim().indexOf(' ')).trim().split(":");
            return LocalTime.of(Integer.parseInt(hm[0].trim()), Integer.parseInt(hm[1].trim())).format(TIME);
        } catch (RuntimeException e) {
            return "";
        }
    }
}
