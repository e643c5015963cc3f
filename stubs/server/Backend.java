/*
 * Stand-in for the app's backend (the server behind api/ServiceUrls), which can't be had: a small
 * working replacement that keeps its accounts, relatives books, missed calls and system messages
 * in memory, from the requests it gets, and answers each request from what it was sent and what
 * it holds. Sign-in is a plain stand-in: a phone number registers with the 4-digit code that this
 * server issued for it (printed on standard output and appended to codes.txt in its folder).
 *
 * JDK only, run straight from source:   java stubs/server/Backend.java
 * Serves HTTPS JSON on 127.0.0.1:8443 (BACKEND_HTTPS_PORT) and the plain web pages on
 * 127.0.0.1:8080 (BACKEND_HTTP_PORT). Its folder (BACKEND_DIR, default ${java.io.tmpdir}/nvideo-backend)
 * holds backend.p12 (a self-signed key for 127.0.0.1, made with keytool at the first start),
 * truststore.p12 (its certificate, password "nvideo", for clients: -Djavax.net.ssl.trustStore=...)
 * and codes.txt. A build put there as nvideo-CODE-NAME.apk (CODE its build number, NAME its version
 * name) is offered to an app of a lower build number and served on the plain web server. MQTT is
 * not served here: the app uses a real broker (Debian's mosquitto).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    static final String PASSWORD = "nvideo";
    static final String ROOT = "/sip_web_server";
    static final SecureRandom random = new SecureRandom();

    /** Country calling codes with their ISO regions; names come from Locale in the asked language. */
    static final String[][] COUNTRIES = {{"86", "CN"}, {"852", "HK"}, {"853", "MO"}, {"886", "TW"},
            {"1", "US"}, {"44", "GB"}, {"49", "DE"}, {"33", "FR"}, {"81", "JP"}, {"82", "KR"},
            {"65", "SG"}, {"61", "AU"}, {"7", "RU"}, {"91", "IN"}};
    /** The community service types this server offers. */
    static final String[][] SERVICE_TYPES = {{"1", "Doctor"}, {"2", "Housekeeping"}, {"3", "Repair"},
            {"4", "Shopping"}, {"5", "Delivery"}};

    static class Account {
        int id;
        String countryCode, phone, qid, name, password, province = "", address = "";
        int type;
        long registerDate, createdTime, lastSeen;
        boolean signedIn; // logged in with what its latest registration issued
        int bookVersion;
        final Map<String, Map<String, Object>> book = new LinkedHashMap<>();
        final List<Map<String, Object>> changes = new ArrayList<>();
        final List<Map<String, Object>> missedCalls = new ArrayList<>();
        final Map<String, String> services = new LinkedHashMap<>(); // service type -> provider qid
        final List<String> commonServices = new ArrayList<>();
    }

    static final List<Account> accounts = new ArrayList<>();
    static final Map<String, String> codes = new LinkedHashMap<>();
    static final List<Map<String, Object>> messages = new ArrayList<>();
    static File dir;
    static int httpPort;
    static final Pattern BUILD = Pattern.compile("nvideo-(\\d+)-([^/]+)\\.apk");

    public static void main(String[] args) throws Exception {
        dir = new File(env("BACKEND_DIR", new File(System.getProperty("java.io.tmpdir"), "nvideo-backend").getPath()));
        dir.mkdirs();
        File keyStore = new File(dir, "backend.p12");
        if (!keyStore.exists()) {
            makeKeys(keyStore, new File(dir, "truststore.p12"));
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        int httpsPort = Integer.parseInt(env("BACKEND_HTTPS_PORT", "8443"));
        httpPort = Integer.parseInt(env("BACKEND_HTTP_PORT", "8080"));
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", Backend::handleApi);
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.start();
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 50);
        http.createContext("/", Backend::handleWeb);
        http.setExecutor(Executors.newFixedThreadPool(2));
        http.start();
        log("backend ready: https://127.0.0.1:" + httpsPort + ROOT + ", http://127.0.0.1:" + httpPort
                + ", trust store " + new File(dir, "truststore.p12"));
    }

    static String env(String name, String fallback) {
        String v = System.getenv(name);
        return v == null || v.isEmpty() ? fallback : v;
    }

    static void makeKeys(File keyStore, File trustStore) throws Exception {
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        File cert = new File(dir, "backend.crt");
        run(keytool, "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD);
        run(keytool, "-exportcert", "-rfc", "-alias", "backend", "-keystore", keyStore.getPath(),
                "-storepass", PASSWORD, "-file", cert.getPath());
        trustStore.delete();
        run(keytool, "-importcert", "-noprompt", "-alias", "backend", "-file", cert.getPath(), "-storetype",
                "PKCS12", "-keystore", trustStore.getPath(), "-storepass", PASSWORD);
    }

    static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).inheritIO().start();
        if (p.waitFor() != 0) {
            throw new IllegalStateException("failed: " + String.join(" ", command));
        }
    }

    static synchronized void log(String line) {
        System.out.println(line);
        System.out.flush();
    }

    // ---------------------------------------------------------------- HTTPS JSON API

    static void handleApi(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = exchange.getRequestBody().readAllBytes();
            String name = path.startsWith(ROOT + "/") ? path.substring(ROOT.length() + 1) : null;
            if ("avatar/uploadAvatar".equals(name)) {
                uploadAvatar(exchange, body);
                return;
            }
            if ("avatar/getAvatarById".equals(name)) {
                // relative_id=N; a relative with no uploaded picture has the default avatar.
                byte[] picture = avatars.get(new String(body, StandardCharsets.ISO_8859_1).replace("relative_id=", ""));
                if (picture == null) {
                    send(exchange, 404, "text/plain", "no avatar");
                } else {
                    send(exchange, 200, "image/jpeg", picture);
                }
                return;
            }
            Map<String, Object> request = body.length == 0 ? new LinkedHashMap<>()
                    : asMap(new Json(new String(body, StandardCharsets.UTF_8)).value());
            Map<String, Object> answer;
            synchronized (Backend.class) {
                answer = name == null ? null : answer(name, request);
            }
            log("<- " + path + " " + Json.write(request) + "\n-> " + (answer == null ? "404" : Json.write(answer)));
            if (answer == null) {
                send(exchange, 404, "text/plain", "not served: " + path);
            } else {
                send(exchange, 200, "application/json;charset=UTF-8", Json.write(answer));
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                send(exchange, 500, "text/plain", String.valueOf(e));
            } catch (Exception ignored) {
            }
        }
    }

    /** Pictures uploaded by relative_id. */
    static final Map<String, byte[]> avatars = new java.util.concurrent.ConcurrentHashMap<>();

    /** A multipart form: the picture in part "fup", the owner in part "relative_id". */
    static void uploadAvatar(HttpExchange exchange, byte[] body) throws Exception {
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String boundary = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String relativeId = null;
        byte[] picture = null;
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int start = part.indexOf("\r\n\r\n");
            if (start < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            String content = part.substring(start + 4, part.length() - 2);
            if (part.contains("name=\"relative_id\"")) {
                relativeId = content.trim();
            } else if (part.contains("name=\"fup\"")) {
                picture = content.getBytes(StandardCharsets.ISO_8859_1);
            }
        }
        log("<- avatar of " + relativeId + ": " + (picture == null ? "none" : picture.length + " bytes"));
        if (relativeId == null || picture == null || picture.length == 0) {
            send(exchange, 400, "text/plain", "no picture");
        } else {
            avatars.put(relativeId, picture);
            send(exchange, 200, "text/plain", "OK");
        }
    }

    static void send(HttpExchange exchange, int status, String type, String text) throws Exception {
        send(exchange, status, type, text.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, String type, byte[] out) throws Exception {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    static Map<String, Object> ok(String message, Object object) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 1);
        m.put("message", message);
        m.put("object", object);
        return m;
    }

    static Map<String, Object> fail(String message) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", 0);
        m.put("message", message);
        return m;
    }

    /** One answer per served path; null for a path this stand-in does not serve. */
    static Map<String, Object> answer(String name, Map<String, Object> rq) {
        switch (name) {
            case "user/getVerificationCode":
                return issueCode(rq);
            case "user/register":
                return register(rq);
            case "user/login":
                return Boolean.TRUE.equals(rq.get("check_version_flag")) ? checkVersion(rq) : login(rq);
            case "feedback/getCountryCodeList":
                return countryCodes(rq);
            case "contact/validatePhone":
                return validatePhone(rq);
            default:
                break;
        }
        Account me = caller(rq);
        if (me == null) {
            return name.startsWith("user/") || name.startsWith("contact/") || name.startsWith("community/")
                    || name.startsWith("call/") || name.startsWith("device/") || name.startsWith("feedback/")
                    ? fail("Not logged in") : null;
        }
        me.lastSeen = System.currentTimeMillis();
        switch (name) {
            case "user/userPersonalInfo":
                return ok("OK", personalInfo(me));
            case "user/modifyPersonalInfo":
                return modifyPersonalInfo(me, rq);
            case "user/userNormalAddress":
                return ok("OK", addresses(me));
            case "device/getVersionInterface":
                return ok("OK", menu(me));
            case "contact/addContact":
                return addContacts(me, rq);
            case "contact/editContact":
                return editContact(me, rq);
            case "contact/deleteContact":
                return deleteContacts(me, rq);
            case "contact/setCommonContact":
                return setCommonContact(me, rq);
            case "contact/importContactBook":
                return importContactBook(me, rq);
            case "contact/contactBookChange":
                return bookChanges(me, rq);
            case "contact/updateContactBookChange":
                return ackBookVersion(me, rq);
            case "contact/bindingDeviceList":
                return ok("OK", boundDevices(me));
            case "contact/bindingTv":
                return bindDevice(me, rq);
            case "contact/unbindDevice":
                return unbindDevices(me, rq);
            case "community/communityService":
                return ok("OK", services(me, false));
            case "community/commonCommunityService":
                return ok("OK", services(me, true));
            case "community/setCommonCommunityService":
                return setCommonService(me, rq);
            case "community/defineCommunityService":
                return defineService(me, rq);
            case "community/communityServiceType":
                return ok("OK", serviceTypes());
            case "chunyu/getSign":
                return chunyuSign(rq);
            case "call/checkOnline":
                return checkOnline(rq);
            case "call/addMissingCall":
                return addMissedCall(me, rq);
            case "call/getMissingCall":
                return missedCalls(me);
            case "call/updateMissingCall":
                me.missedCalls.clear();
                return ok("OK", new ArrayList<>());
            case "call/checkUserInfoBySipAccount":
                return userBySipAccount(rq);
            case "feedback/getNewSystemMessage":
                return ok("OK", systemMessages(me));
            case "ad/getAdList":
                return ok("OK", Map.of("list_of_screen_layout", new ArrayList<>())); // no advertiser here: no ad
            case "feedback/bugReport":
                log("bug report from " + me.qid + ":\n" + rq.get("error_log"));
                return ok("Received", null);
            default:
                return null;
        }
    }

    // ---------------------------------------------------------------- sign-in stand-in

    static Map<String, Object> issueCode(Map<String, Object> rq) {
        String cc = str(rq.get("country_code")), phone = str(rq.get("phone_number"));
        if (cc.isEmpty() || phone.isEmpty() || !phone.chars().allMatch(Character::isDigit)) {
            return fail("Invalid phone number");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(cc + " " + phone, code);
        log("verification code for +" + cc + " " + phone + ": " + code);
        try (FileWriter w = new FileWriter(new File(dir, "codes.txt"), true)) {
            w.write(cc + " " + phone + " " + code + "\n");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok("The verification code has been sent", null);
    }

    static Map<String, Object> register(Map<String, Object> rq) {
        String cc = str(rq.get("country_code")), phone = str(rq.get("phone_number"));
        String issued = codes.get(cc + " " + phone);
        if (issued == null || !issued.equals(str(rq.get("verify_code")).trim())) {
            return fail("The verification code is wrong");
        }
        codes.remove(cc + " " + phone);
        int type = terminalType(rq);
        Account a = find(cc, phone + type);
        boolean first = a == null;
        if (first) {
            a = new Account();
            a.id = 1000 + accounts.size();
            a.countryCode = cc;
            a.phone = phone;
            a.type = type;
            a.qid = phone + type;
            a.name = phone;
            a.createdTime = System.currentTimeMillis();
            accounts.add(a);
            addMessage(a, "Welcome", "Your number +" + cc + " " + phone + " is registered.");
        }
        a.registerDate = System.currentTimeMillis();
        a.password = Long.toHexString(random.nextLong());
        a.signedIn = false;
        Map<String, Object> info = loginInfo(a);
        info.put("password", a.password);
        info.put("is_first_login", first);
        return ok("Registered", info);
    }

    static Map<String, Object> login(Map<String, Object> rq) {
        Account a = caller(rq);
        if (a == null) {
            a = find(str(rq.get("country_code")), str(rq.get("phone_number")) + terminalType(rq));
        }
        if (a == null) {
            // The TV shows a token as a QR code for a phone to sign it in (that sign-in page is
            // not served here).
            Map<String, Object> answer = fail("This terminal is not registered");
            answer.put("object", Map.of("connect_token", Long.toHexString(random.nextLong())));
            return answer;
        }
        // The app sends back, of what registration issued, the register date (the password goes
        // to SIP only): a login without the date issued last is refused.
        if (!str(rq.get("user_last_register_date")).equals(String.valueOf(a.registerDate))) {
            // The app registers anew, in the number's country (the menu reads it: MenuMain).
            Map<String, Object> answer = fail("This number was registered on another terminal");
            answer.put("object", Map.of("country_code", a.countryCode));
            return answer;
        }
        a.signedIn = true;
        a.lastSeen = System.currentTimeMillis();
        return ok("Logged in", loginInfo(a));
    }

    static Map<String, Object> loginInfo(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("relative_id", a.id);
        m.put("relative_qid", a.qid);
        m.put("relative_name", a.name);
        m.put("country_code", a.countryCode);
        m.put("user_last_register_date", a.registerDate);
        Account box = find(a.countryCode, a.phone + 2);
        m.put("relative_box", box == null ? "" : box.qid);
        m.put("guardian_qid", "");
        m.put("guardian_service_flag", 0);
        m.put("province_name", a.province);
        // The SIP server that the app signs in to after login: the SIP engine's stand-in on this
        // machine (the SIP port of the app's server settings); a TV stays signed in for calls.
        m.put("sip_always_online", true);
        m.put("sip_server_domain", "127.0.0.1");
        m.put("sip_server_port", env("BACKEND_SIP_PORT", "50060"));
        m.put("sip_server_protocol", "UDP");
        return m;
    }

    /** The newest build in the folder, when its build number is above the app's, is offered with
     * code 0 (the app's "update"); else the app's version is up to date. */
    static Map<String, Object> checkVersion(Map<String, Object> rq) {
        long code = rq.get("app_version_code") instanceof Number ? ((Number) rq.get("app_version_code")).longValue() : 0;
        Matcher newest = null;
        for (String file : dir.list()) {
            Matcher m = BUILD.matcher(file);
            if (m.matches() && Long.parseLong(m.group(1)) > code) {
                code = Long.parseLong(m.group(1));
                newest = m;
            }
        }
        if (newest == null) {
            return ok("Version " + str(rq.get("app_version_name")) + " is up to date", new LinkedHashMap<>());
        }
        Map<String, Object> answer = fail("Version " + newest.group(2) + " is available");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("app_version_name", newest.group(2));
        m.put("version_desc", answer.get("message"));
        m.put("file_size", new File(dir, newest.group()).length());
        m.put("download_url", "http://127.0.0.1:" + httpPort + "/" + newest.group());
        m.put("auto_update_flag", false); // offered, never installed silently
        answer.put("object", m);
        return answer;
    }

    static int terminalType(Map<String, Object> rq) {
        switch (str(rq.get("terminal_type"))) {
            case "PHONE":
                return 0;
            case "PC":
                return 6;
            default:
                return 1;
        }
    }

    /** The account of user_id, the relative_id that the app sends with each request, once it
     * has logged in. */
    static Account caller(Map<String, Object> rq) {
        Object id = rq.get("user_id");
        if (id instanceof Number) {
            for (Account a : accounts) {
                if (a.id == ((Number) id).intValue() && a.signedIn) {
                    return a;
                }
            }
        }
        return null;
    }

    static Account find(String cc, String qid) {
        for (Account a : accounts) {
            if (a.countryCode.equals(cc) && a.qid.equals(qid)) {
                return a;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- personal info

    static Map<String, Object> personalInfo(Account a) {
        Map<String, Object> m = loginInfo(a);
        m.put("phone_number", a.phone);
        m.put("province", a.province);
        m.put("address_detail", a.address);
        m.put("avatar_last_modified_time", a.createdTime);
        m.put("created_time", a.createdTime);
        return m;
    }

    static Map<String, Object> modifyPersonalInfo(Account a, Map<String, Object> rq) {
        for (String key : new String[]{"relative_name", "province", "address_detail"}) {
            if (rq.get(key) == null) {
                continue;
            }
            String v = str(rq.get(key)).trim();
            if ("relative_name".equals(key)) {
                if (v.isEmpty()) {
                    return fail("The name is empty");
                }
                a.name = v;
            } else if ("province".equals(key)) {
                a.province = v;
            } else {
                a.address = v;
            }
        }
        return ok("Saved", personalInfo(a));
    }

    /** The default address as text: the province and the address that the account gave. */
    static Map<String, Object> addresses(Account a) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("default_address", (a.province + " " + a.address).trim());
        return m;
    }

    static Map<String, Object> countryCodes(Map<String, Object> rq) {
        String language = str(rq.get("language"));
        Locale locale = "cn".equals(language) ? Locale.CHINESE : Locale.ENGLISH;
        List<Object> list = new ArrayList<>();
        for (String[] c : COUNTRIES) {
            String country = new Locale("", c[1]).getDisplayCountry(locale);
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("country_code", c[0]);
            m.put("country_name", country);
            m.put("short_country_name", c[1]);
            m.put("first_letter", firstLetter(country));
            m.put("letters", letters(country));
            list.add(m);
        }
        return ok("OK", list);
    }

    /** The main menu for the caller's kind of terminal: video, services, more. */
    static List<Object> menu(Account a) {
        List<Object> menu = new ArrayList<>();
        menu.add(menuItem("Video", "menu_video", "MenuVideo", menuItem("Relatives", "menu_relatives",
                "RelativeBookActivity"), menuItem("Call records", "menu_call_records", "CallRecordListActivity"),
                menuItem("Add relative", "menu_add_relative", "AddRelativeByPhoneActivity")));
        menu.add(menuItem("Services", "menu_service", "MenuService"));
        menu.add(menuItem("More", "menu_more", "MenuMore", menuItem("Account", "menu_account", "AccountInfoActivity"),
                menuItem("System messages", "menu_system_messages", "SystemMsgFragment"),
                menuItem(a.type == 0 ? "Bound devices" : "Bound phones", "menu_binding", "BindingDeviceListActivity")));
        return menu;
    }

    static Map<String, Object> menuItem(String name, String icon, String screen, Map<?, ?>... subItems) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("name", name);
        m.put("icon", icon);
        m.put("interface_name", screen);
        if (subItems.length > 0 || screen.startsWith("Menu")) {
            m.put("menu_item_sub", new ArrayList<>(List.of(subItems)));
        }
        return m;
    }

    // ---------------------------------------------------------------- relatives book

    /** A book entry for the account a, under the name the book's owner gave it. */
    static Map<String, Object> entry(Account a, String name) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("relative_id", a.id);
        m.put("relative_qid", a.qid);
        m.put("country_code", a.countryCode);
        m.put("relative_type", a.type);
        m.put("relative_name", name);
        m.put("relative_nickname", name);
        m.put("relationship_name", "");
        m.put("flags", 0);
        m.put("first_letter", firstLetter(name));
        m.put("letters", letters(name));
        m.put("initials", initials(name));
        m.put("avatar_last_modified_time", a.createdTime);
        return m;
    }

    /** Records a change of me's book (1 added, 2 deleted, 3 changed) under a new book version. */
    static Map<String, Object> change(Account me, Map<String, Object> entry, int changeType) {
        String key = entry.get("country_code") + " " + entry.get("relative_qid");
        if (changeType == 2) {
            me.book.remove(key);
        } else {
            me.book.put(key, entry);
        }
        Map<String, Object> c = new LinkedHashMap<>(entry);
        c.put("change_type", changeType);
        c.put("relative_book_version", ++me.bookVersion);
        me.changes.add(c);
        return c;
    }

    /** The answer to a change of the book: the changed entries, and the book's version now. */
    static Map<String, Object> bookAnswer(Account me, String message, List<Object> changed) {
        if (changed.isEmpty()) {
            return fail("No such relative");
        }
        Map<String, Object> m = ok(message, changed);
        m.put("relative_book_version", me.bookVersion);
        return m;
    }

    static Map<String, Object> addContacts(Account me, Map<String, Object> rq) {
        List<Object> changed = new ArrayList<>();
        for (Object o : asList(rq.get("list_of_add_relative"))) {
            Map<String, Object> r = asMap(o);
            String cc = r.get("country_code") == null ? me.countryCode : str(r.get("country_code"));
            String qid = str(r.get("relative_qid"));
            Account other = find(cc, qid);
            if (other == null || other == me) {
                continue;
            }
            String name = r.get("name") == null ? other.name : str(r.get("name"));
            Map<String, Object> old = me.book.get(cc + " " + qid);
            Map<String, Object> e = old == null ? entry(other, name) : new LinkedHashMap<>(old);
            e.put("relative_name", name);
            e.put("relative_nickname", name);
            e.put("first_letter", firstLetter(name));
            e.put("letters", letters(name));
            e.put("initials", initials(name));
            changed.add(change(me, e, old == null ? 1 : 3));
            if (old == null) {
                addMessage(other, "New relative", me.name + " (+" + me.countryCode + " " + me.phone
                        + ") added you as a relative.");
            }
        }
        return bookAnswer(me, "Relative added", changed);
    }

    static Map<String, Object> editContact(Account me, Map<String, Object> rq) {
        Map<String, Object> old = me.book.get(str(rq.get("country_code")) + " " + str(rq.get("relative_qid")));
        String name = str(rq.get("relative_name")).trim();
        if (old == null) {
            return fail("No such relative");
        }
        if (name.isEmpty()) {
            return fail("The name is empty");
        }
        Map<String, Object> e = new LinkedHashMap<>(old);
        e.put("relative_name", name);
        e.put("relative_nickname", name);
        e.put("first_letter", firstLetter(name));
        e.put("letters", letters(name));
        e.put("initials", initials(name));
        List<Object> changed = new ArrayList<>();
        changed.add(change(me, e, 3));
        return bookAnswer(me, "Relative renamed", changed);
    }

    /** Each item is "countrycode_qid", or a bare qid in the caller's own country. */
    static Map<String, Object> deleteContacts(Account me, Map<String, Object> rq) {
        List<Object> changed = new ArrayList<>();
        for (Object o : asList(rq.get("list_of_contact_qid"))) {
            String item = str(o);
            int cut = item.lastIndexOf('_');
            String key = cut < 0 ? me.countryCode + " " + item : item.substring(0, cut) + " " + item.substring(cut + 1);
            Map<String, Object> old = me.book.get(key);
            if (old != null) {
                changed.add(change(me, old, 2));
            }
        }
        return bookAnswer(me, "Relative deleted", changed);
    }

    static Map<String, Object> setCommonContact(Account me, Map<String, Object> rq) {
        Map<String, Object> old = me.book.get(str(rq.get("country_code")) + " " + str(rq.get("relative_qid")));
        if (old == null) {
            return fail("No such relative");
        }
        Map<String, Object> e = new LinkedHashMap<>(old);
        int flags = ((Number) e.get("flags")).intValue();
        boolean intimate = Boolean.TRUE.equals(rq.get("intimate_relationship_flag"));
        e.put("flags", intimate ? flags | 0x80 : flags & ~0x80);
        List<Object> changed = new ArrayList<>();
        changed.add(change(me, e, 3));
        return bookAnswer(me, intimate ? "Set as close relative" : "No longer a close relative", changed);
    }

    /** Phone contacts: each phone (with its country code in front) that has accounts joins the book. */
    static Map<String, Object> importContactBook(Account me, Map<String, Object> rq) {
        List<Object> phones = asList(rq.get("list_of_contact_phone"));
        List<Object> names = asList(rq.get("list_of_contact_name"));
        List<Object> changed = new ArrayList<>();
        for (int i = 0; i < phones.size(); i++) {
            String name = i < names.size() ? str(names.get(i)) : str(phones.get(i));
            for (Account other : accountsOfPhone(str(phones.get(i)), me.countryCode)) {
                if (other != me && !me.book.containsKey(other.countryCode + " " + other.qid)) {
                    changed.add(change(me, entry(other, name), 1));
                }
            }
        }
        Map<String, Object> m = ok(changed.size() + " relatives found", changed);
        m.put("relative_book_version", me.bookVersion);
        return m;
    }

    /** The changes after the version the app holds; from version 0, the whole book. */
    static Map<String, Object> bookChanges(Account me, Map<String, Object> rq) {
        int since = rq.get("relative_book_version") instanceof Number ? ((Number) rq.get("relative_book_version")).intValue() : 0;
        List<Object> list = new ArrayList<>();
        if (since <= 0 || since > me.bookVersion) {
            for (Map<String, Object> e : me.book.values()) {
                Map<String, Object> c = new LinkedHashMap<>(e);
                c.put("change_type", 1);
                list.add(c);
            }
        } else {
            for (Map<String, Object> c : me.changes) {
                if (((Number) c.get("relative_book_version")).intValue() > since) {
                    list.add(c);
                }
            }
        }
        Map<String, Object> m = ok("OK", list);
        m.put("relative_book_version", me.bookVersion);
        return m;
    }

    static Map<String, Object> ackBookVersion(Account me, Map<String, Object> rq) {
        Object v = rq.get("relative_book_version");
        if (v instanceof Number && ((Number) v).intValue() == me.bookVersion) {
            Map<String, Object> m = ok("The relatives book is up to date", null);
            m.put("relative_book_version", me.bookVersion);
            return m;
        }
        return bookChanges(me, rq);
    }

    /** Accounts whose number is the item: "countrycode+phone", a bare phone, or a qid. */
    static List<Account> accountsOfPhone(String item, String defaultCc) {
        List<Account> found = new ArrayList<>();
        String digits = item.replaceAll("[^0-9]", "");
        for (Account a : accounts) {
            if (digits.equals(a.countryCode + a.phone) || digits.equals(a.qid)
                    || (digits.equals(a.phone) && a.countryCode.equals(defaultCc))) {
                found.add(a);
            }
        }
        return found;
    }

    static Map<String, Object> validatePhone(Map<String, Object> rq) {
        Account me = caller(rq);
        String cc = me == null ? "86" : me.countryCode;
        List<Object> list = new ArrayList<>();
        for (Object o : asList(rq.get("list_of_contact_phone"))) {
            for (Account a : accountsOfPhone(str(o), cc)) {
                if (a == me) {
                    continue;
                }
                Map<String, Object> m = entry(a, a.name);
                m.put("is_added", me != null && me.book.containsKey(a.countryCode + " " + a.qid));
                list.add(m);
            }
        }
        return list.isEmpty() ? fail("This number has not registered") : ok("OK", list);
    }

    // ---------------------------------------------------------------- devices of one number

    static List<Object> boundDevices(Account me) {
        List<Object> list = new ArrayList<>();
        for (Account a : accounts) {
            if (a != me && a.phone.equals(me.phone) && a.countryCode.equals(me.countryCode)) {
                Map<String, Object> m = entry(a, a.name);
                m.put("device_id", a.qid);
                list.add(m);
            }
        }
        return list;
    }

    static Map<String, Object> bindDevice(Account me, Map<String, Object> rq) {
        Account other = find(me.countryCode, str(rq.get("relative_qid")));
        if (other == null) {
            return fail("No such terminal");
        }
        other.phone = me.phone;
        return ok("Bound", boundDevices(me));
    }

    static Map<String, Object> unbindDevices(Account me, Map<String, Object> rq) {
        int before = boundDevices(me).size();
        for (Object o : asList(rq.get("list_of_contact_qid"))) {
            Account other = find(me.countryCode, str(o));
            if (other != null && other != me && other.phone.equals(me.phone)) {
                other.phone = other.qid; // the terminal keeps its account, on its own number
            }
        }
        List<Object> left = boundDevices(me);
        return left.size() == before ? fail("Nothing was unbound") : ok("Unbound", left);
    }

    // ---------------------------------------------------------------- community services

    static List<Object> serviceTypes() {
        List<Object> list = new ArrayList<>();
        for (String[] t : SERVICE_TYPES) {
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("service_type", Integer.parseInt(t[0]));
            m.put("service_type_name", t[1]);
            list.add(m);
        }
        return list;
    }

    /** All service types with the caller's choices, or only its common ones. */
    static List<Object> services(Account me, boolean commonOnly) {
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        long start = day.getTimeInMillis();
        List<Object> list = new ArrayList<>();
        for (String[] t : SERVICE_TYPES) {
            boolean common = me.commonServices.contains(t[0]);
            if (commonOnly && !common) {
                continue;
            }
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("service_type", Integer.parseInt(t[0]));
            m.put("service_type_name", t[1]);
            m.put("common_service_flag", common ? "1" : "0");
            m.put("relative_qid", me.services.getOrDefault(t[0], ""));
            m.put("state", common ? 1 : 0);
            m.put("is_checked", common);
            m.put("start_timeStamp", start);
            m.put("end_timeStamp", start + 24L * 3600 * 1000 - 1000);
            list.add(m);
        }
        return list;
    }

    static Map<String, Object> setCommonService(Account me, Map<String, Object> rq) {
        String type = str(rq.get("service_type"));
        if (serviceName(type) == null) {
            return fail("No such service");
        }
        me.commonServices.remove(type);
        if ("1".equals(str(rq.get("state")))) {
            if (me.commonServices.size() >= 3) {
                return fail("At most 3 common services");
            }
            me.commonServices.add(type);
        }
        return ok("Saved", services(me, false));
    }

    static Map<String, Object> defineService(Account me, Map<String, Object> rq) {
        String type = str(rq.get("service_type"));
        String qid = str(rq.get("relative_qid"));
        if (serviceName(type) == null || !me.book.containsKey(me.countryCode + " " + qid)) {
            return fail("Choose a relative of your book for " + (serviceName(type) == null ? "this service" : serviceName(type)));
        }
        me.services.put(type, qid);
        return ok("Saved", services(me, false));
    }

    /** The doctors' site signs its user in by partner, time and a signature of both with the qid
     * (a sign-in service: a plain stand-in that signs with a hash, no partner key). */
    static Map<String, Object> chunyuSign(Map<String, Object> rq) {
        String qid = str(rq.get("relative_qid"));
        if (qid.isEmpty()) {
            return fail("No user");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("partner", "nvideo");
        m.put("atime", String.valueOf(System.currentTimeMillis() / 1000));
        m.put("sign", Integer.toHexString(("nvideo" + m.get("atime") + qid).hashCode()));
        return ok("OK", m);
    }

    static String serviceName(String type) {
        for (String[] t : SERVICE_TYPES) {
            if (t[0].equals(type)) {
                return t[1];
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- calls

    static Map<String, Object> checkOnline(Map<String, Object> rq) {
        Account a = find(str(rq.get("country_code")), str(rq.get("relative_qid")));
        if (a == null) {
            return fail("No such terminal");
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("relative_qid", a.qid);
        m.put("is_online", System.currentTimeMillis() - a.lastSeen < 10 * 60 * 1000);
        return ok("OK", m);
    }

    /** The caller could not reach relative_qid: the call is kept as missed for the callee. */
    static Map<String, Object> addMissedCall(Account me, Map<String, Object> rq) {
        String cc = rq.get("country_code") == null ? me.countryCode : str(rq.get("country_code"));
        Account callee = find(cc, str(rq.get("relative_qid")));
        if (callee == null) {
            return fail("No such terminal");
        }
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("call_time", System.currentTimeMillis());
        call.put("relative_qid", me.qid);
        call.put("relative_name", me.name);
        call.put("relative_type", me.type);
        call.put("country_code", me.countryCode);
        call.put("flags", 0);
        callee.missedCalls.add(call);
        return ok("OK", null);
    }

    static Map<String, Object> missedCalls(Account me) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("list_of_missing_call", new ArrayList<Object>(me.missedCalls));
        return ok("OK", m);
    }

    static Map<String, Object> userBySipAccount(Map<String, Object> rq) {
        String account = str(rq.get("sip_account"));
        int cut = account.indexOf('_');
        Account a = cut < 0 ? null : find(account.substring(0, cut), account.substring(cut + 1));
        if (a == null) {
            return fail("No such account");
        }
        Map<String, Object> m = entry(a, a.name);
        m.put("number_attribution", a.province);
        m.put("customer_flag", false); // every account here is a terminal's, none a service desk's
        m.put("customer_number", a.phone);
        return ok("OK", m);
    }

    // ---------------------------------------------------------------- system messages

    static void addMessage(Account to, String title, String content) {
        Map<String, Object> m = new LinkedHashMap<>();
        long now = System.currentTimeMillis();
        m.put("system_message_id", messages.size() + 1);
        m.put("system_message_title", title);
        m.put("system_message_publish_date", now);
        m.put("system_message_invalid_date", now + 30L * 24 * 3600 * 1000);
        m.put("content", content);
        m.put("to", to.id);
        messages.add(m);
    }

    static List<Object> systemMessages(Account me) {
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> m : messages) {
            if (((Number) m.get("to")).intValue() == me.id) {
                Map<String, Object> copy = new LinkedHashMap<>(m);
                copy.remove("to");
                copy.remove("content");
                list.add(copy);
            }
        }
        return list;
    }

    // ---------------------------------------------------------------- plain web pages

    static void handleWeb(HttpExchange exchange) {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = new LinkedHashMap<>();
            String raw = exchange.getRequestURI().getQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0) {
                        query.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
            }
            File build = new File(dir, path.substring(1));
            if (BUILD.matcher(path.substring(1)).matches() && build.isFile()) {
                send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(build.toPath()));
                return;
            }
            String html = null;
            synchronized (Backend.class) {
                if (path.equals(ROOT + "/systemMessage/getDetailOfSystemMessage")) {
                    for (Map<String, Object> m : messages) {
                        if (String.valueOf(m.get("system_message_id")).equals(query.get("system_message_id"))) {
                            html = "<h2>" + escape(str(m.get("system_message_title"))) + "</h2><p>"
                                    + escape(str(m.get("content"))) + "</p>";
                        }
                    }
                }
            }
            if (html == null) {
                send(exchange, 404, "text/html;charset=UTF-8", "<p>Not found</p>");
            } else {
                send(exchange, 200, "text/html;charset=UTF-8", "<html><body>" + html + "</body></html>");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ---------------------------------------------------------------- names

    static String firstLetter(String name) {
        char c = name.isEmpty() ? '*' : Character.toUpperCase(name.charAt(0));
        return c >= 'A' && c <= 'Z' ? String.valueOf(c) : "*";
    }

    static String letters(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("\\s+", "");
    }

    static String initials(String name) {
        StringBuilder b = new StringBuilder();
        for (String part : name.trim().split("\\s+")) {
            if (!part.isEmpty()) {
                b.append(Character.toLowerCase(part.charAt(0)));
            }
        }
        return b.toString();
    }

    static String str(Object o) {
        if (o instanceof Double && ((Double) o) == Math.rint((Double) o)) {
            return String.valueOf(((Double) o).longValue());
        }
        return o == null ? "" : String.valueOf(o);
    }

    @SuppressWarnings("unchecked")
    static Map<String, Object> asMap(Object o) {
        return o instanceof Map ? (Map<String, Object>) o : new LinkedHashMap<>();
    }

    @SuppressWarnings("unchecked")
    static List<Object> asList(Object o) {
        return o instanceof List ? (List<Object>) o : new ArrayList<>();
    }

    // ---------------------------------------------------------------- JSON

    /** A small JSON reader (objects, arrays, strings, numbers as Long or Double, booleans, null) and writer. */
    static final class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            skip();
            char c = s.charAt(i);
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                skip();
                if (s.charAt(i) == '}') {
                    i++;
                    return m;
                }
                while (true) {
                    skip();
                    String key = string();
                    skip();
                    expect(':');
                    m.put(key, value());
                    skip();
                    if (s.charAt(i++) == '}') {
                        return m;
                    }
                }
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                skip();
                if (s.charAt(i) == ']') {
                    i++;
                    return l;
                }
                while (true) {
                    l.add(value());
                    skip();
                    if (s.charAt(i++) == ']') {
                        return l;
                    }
                }
            }
            if (c == '"') {
                return string();
            }
            if (s.startsWith("true", i)) {
                i += 4;
                return Boolean.TRUE;
            }
            if (s.startsWith("false", i)) {
                i += 5;
                return Boolean.FALSE;
            }
            if (s.startsWith("null", i)) {
                i += 4;
                return null;
            }
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            String n = s.substring(start, i);
            if (n.isEmpty()) {
                throw new IllegalArgumentException("bad JSON at " + start);
            }
            return n.matches("-?\\d+") ? (Object) Long.valueOf(n) : (Object) Double.valueOf(n);
        }

        private String string() {
            expect('"');
            StringBuilder b = new StringBuilder();
            while (true) {
                char c = s.charAt(i++);
                if (c == '"') {
                    return b.toString();
                }
                if (c == '\\') {
                    char e = s.charAt(i++);
                    switch (e) {
                        case 'n': b.append('\n'); break;
                        case 't': b.append('\t'); break;
                        case 'r': b.append('\r'); break;
                        case 'b': b.append('\b'); break;
                        case 'f': b.append('\f'); break;
                        case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        default: b.append(e);
                    }
                } else {
                    b.append(c);
                }
            }
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("expected " + c + " at " + (i - 1));
            }
        }

        private void skip() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        static String write(Object o) {
            StringBuilder b = new StringBuilder();
            write(b, o);
            return b.toString();
        }

        private static void write(StringBuilder b, Object o) {
            if (o == null) {
                b.append("null");
            } else if (o instanceof Map) {
                b.append('{');
                Iterator<? extends Map.Entry<?, ?>> it = ((Map<?, ?>) o).entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry<?, ?> e = it.next();
                    write(b, String.valueOf(e.getKey()));
                    b.append(':');
                    write(b, e.getValue());
                    if (it.hasNext()) {
                        b.append(',');
                    }
                }
                b.append('}');
            } else if (o instanceof List) {
                b.append('[');
                List<?> l = (List<?>) o;
                for (int k = 0; k < l.size(); k++) {
                    if (k > 0) {
                        b.append(',');
                    }
                    write(b, l.get(k));
                }
                b.append(']');
            } else if (o instanceof Number || o instanceof Boolean) {
                b.append(o);
            } else {
                String t = String.valueOf(o);
                b.append('"');
                for (int k = 0; k < t.length(); k++) {
                    char c = t.charAt(k);
                    if (c == '"' || c == '\\') {
                        b.append('\\').append(c);
                    } else if (c < 0x20) {
                        b.append(String.format("\\u%04x", (int) c));
                    } else {
                        b.append(c);
                    }
                }
                b.append('"');
            }
        }
    }
}
