/*
 * WebServiceStub: a stand-in for the app's own web service (the *.jsp endpoints under
 * ControlData.getServiceHost()) and for the two Google web APIs the app calls (Static Maps image,
 * geocoding JSON), on the JDK's own HTTP server. It keeps accounts, access codes, synced files,
 * uploads and metrics under a data folder and signs its replies with the app's own
 * com.solvenix.billing.util.SecurityTokenManager, over the same compact sorted text PropertyData
 * signs. Sign-in is a plain stand-in (stored passwords, no real mail: codes go to outbox.log).
 * Licence, trial and purchase requests are always refused; nothing here issues a licence, trial or
 * upgrade. Mileage tables come from stubs/mileage_tables.json, places from stubs/places.json.
 *
 * Build and start (from the project root):
 *   javac -d /tmp/stub-classes -sourcepath src/main/java stubs/WebServiceStub.java
 *   java -cp /tmp/stub-classes WebServiceStub [port (default 8765)] [dataDir (default /tmp/milesfortax-stub)]
 * Then start the app or tests with -Dmilesfortax.host=http://127.0.0.1:8765 (the setting
 * EnvironmentHosting.HOST_SETTING), which points the service, help and Google URLs at it.
 * In-process: WebServiceStub.start(0, dataDir, stubsDir) returns a running stub; getPort(), stop().
 */

import com.solvenix.billing.util.SecurityTokenManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;
import java.util.UUID;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

public class WebServiceStub {

    private static final long DAY_MS = 24L * 3600 * 1000;

    private final File dataDir;
    private final File stubsDir;
    private final Map<String, Map<String, Object>> accounts;
    /** pending access codes by account (lower case): pin, uuid, type, validated */
    private final Map<String, Map<String, String>> codes = new HashMap<>();
    private final Random random = new Random();
    private HttpServer server;

    public WebServiceStub(File dataDir, File stubsDir) throws IOException {
        this.dataDir = dataDir;
        this.stubsDir = stubsDir;
        dataDir.mkdirs();
        File f = new File(dataDir, "accounts.json");
        accounts = new TreeMap<>();
        if (f.exists()) {
            for (Map.Entry<String, Object> e : Text.parse(read(f)).entrySet()) {
                accounts.put(e.getKey(), Text.map(e.getValue()));
            }
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        File data = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir") + "/milesfortax-stub");
        WebServiceStub stub = start(port, data, new File(System.getProperty("stubs.dir", "stubs")));
        System.out.println("WebServiceStub listening on http://127.0.0.1:" + stub.getPort() + "/ data=" + data);
    }

    public static WebServiceStub start(int port, File dataDir, File stubsDir) throws IOException {
        WebServiceStub stub = new WebServiceStub(dataDir, stubsDir);
        // Plain HTTP on the loopback address only, whereas Google's web APIs are served over
        // HTTPS.
        stub.server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        stub.server.createContext("/", stub::handle);
        stub.server.start();
        return stub;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Last message "sent" to an account (the mail/SMS stand-in), or null. */
    public synchronized String lastMessageTo(String account) throws IOException {
        File f = new File(dataDir, "outbox.log");
        String last = null;
        if (f.exists()) {
            for (String line : read(f).split("\n")) {
                if (line.startsWith(key(account) + "\t")) {
                    last = line.substring(line.indexOf('\t') + 1);
                }
            }
        }
        return last;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = ex.getRequestBody().readAllBytes();
            if (path.endsWith("/maps/api/staticmap")) {
                staticMap(ex);
                return;
            }
            if (path.endsWith("/maps/api/geocode/json")) {
                send(ex, 200, "application/json", geocode(query(ex.getRequestURI().getRawQuery())).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String name = path.substring(path.lastIndexOf('/') + 1);
            if (path.contains("/help/")) {
                page(ex, "MilesforTax help", "<p>Help page " + html(name) + " (stand-in).</p>");
                return;
            }
            if (name.startsWith("portal")) {
                portalPage(ex, path);
                return;
            }
            synchronized (this) {
                if (name.equals("syncV2DriveAddressPut.jsp")) {
                    syncPut(ex, body);
                } else if (name.equals("uploadIssueReport.jsp") || name.equals("uploadMileageRateTable.jsp")) {
                    reply(ex, upload(ex, name, body));
                } else {
                    Map<String, Object> req = Text.parse(new String(body, StandardCharsets.UTF_8));
                    if (!Text.verify(req)) {
                        send(ex, 400, "text/plain", "invalid signature".getBytes(StandardCharsets.UTF_8));
                    } else if (name.equals("syncV2DriveAddressGet.jsp")) {
                        syncGet(ex, req);
                    } else {
                        Map<String, Object> resp = service(name, req);
                        if (resp == null) {
                            send(ex, 404, "text/plain", ("no service " + name).getBytes(StandardCharsets.UTF_8));
                        } else {
                            reply(ex, resp);
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private Map<String, Object> service(String name, Map<String, Object> req) throws IOException {
        Map<String, Object> acct = signedInAccount(req);
        Map<String, Object> r = new TreeMap<>();
        switch (name) {
            case "authN.jsp":
            case "checkAccount.jsp":
                return acct != null ? session(acct) : failed("Invalid username or password");
            case "accountValidationRequired.jsp":
                r.put("login.required", String.valueOf(acct == null));
                return r;
            case "deactivateAccount.jsp":
                if (acct == null) return failed("Invalid username or password");
                acct.put("deactivated", "true");
                deleteTree(accountDir(stringValue(acct, "username")));
                saveAccounts();
                r.put("account.deactivated", "true");
                r.put("account.upgradeActive", "false");
                return r;
            case "webAppDisclosure.jsp":
                r.put("message", "MilesforTax keeps your account, your drives and the places you sync on its service to"
                        + " show them on your other devices. Usage counts are collected to improve the app.");
                return r;
            case "requestActivationEmailOrSmsAccessCode.jsp":
                return sendCode(req, stringValue(req, "email"), "createAccount", accounts.containsKey(key(stringValue(req, "email"))),
                        "An account already exists for ");
            case "requestResetPasswordAccessCode.jsp":
                return sendCode(req, stringValue(req, "account"), "resetPassword", !accounts.containsKey(key(stringValue(req, "account"))),
                        "No account was found for ");
            case "validateActivationAccessCode.jsp": {
                Map<String, String> code = codes.get(key(stringValue(req, "email")));
                boolean ok = code != null && code.get("uuid").equals(stringValue(req, "uuid")) && code.get("pin").equals(stringValue(req, "pin"));
                if (ok) code.put("validated", "true");
                r.put("validated", String.valueOf(ok));
                if (!ok) r.put("message", "The validation code is not valid for " + stringValue(req, "email"));
                return r;
            }
            case "checkReservation.jsp": {
                Map<String, String> code = codes.get(key(stringValue(req, "account")));
                r.put("missingReservation", String.valueOf(code == null || !code.get("type").equals(stringValue(req, "requestType"))));
                return r;
            }
            case "createAccount.jsp":
                return createAccount(req);
            case "resetPassword.jsp": {
                Map<String, String> code = codes.get(key(stringValue(req, "account")));
                Map<String, Object> target = accounts.get(key(stringValue(req, "account")));
                if (target == null || code == null || !code.get("uuid").equals(stringValue(req, "uuid"))
                        || !code.get("pin").equals(stringValue(req, "pin")) || !code.get("type").equals("resetPassword")) {
                    r.put("passwordReset", "false");
                    r.put("message", "The access code is not valid");
                    return r;
                }
                target.put("password", stringValue(req, "password"));
                codes.remove(key(stringValue(req, "account")));
                saveAccounts();
                r.put("passwordReset", "true");
                return r;
            }
            case "internalEmailAddressLookup.jsp": {
                Map<String, Object> found = accounts.get(key(stringValue(req, "lookup")));
                r.put("validated", String.valueOf(found != null));
                if (found != null) {
                    r.put("firstName", stringValue(found, "firstName"));
                    r.put("lastName", stringValue(found, "lastName"));
                } else {
                    r.put("message", "No account found for " + stringValue(req, "lookup"));
                }
                return r;
            }
            case "getCustomerInfo.jsp":
                return acct == null ? failed("Invalid username or password") : profile(acct);
            case "updateCustomerInfo.jsp":
                if (acct == null) return failed("Invalid username or password");
                for (String k : PROFILE_KEYS) {
                    if (req.containsKey(k)) acct.put(k, stringValue(req, k));
                }
                saveAccounts();
                r.put("status", "success");
                r.put("message", "Your profile has been updated");
                return r;
            case "syncSummaryDataGet.jsp":
                return acct == null ? failed("Invalid username or password") : summary(acct, req);
            case "syncDataWipeRemote.jsp": {
                if (acct == null) return failed("Invalid username or password");
                File[] files = accountDir(stringValue(acct, "username")).listFiles();
                int n = files == null ? 0 : files.length;
                deleteTree(accountDir(stringValue(acct, "username")));
                r.put("success", "true");
                r.put("status", "success");
                r.put("message", "Removed " + n + " files from the cloud");
                return r;
            }
            case "syncDataDriveGetData.jsp":
                return acct == null ? failed("Invalid username or password") : records(acct, req, "drive_", "drives");
            case "syncDataAddressGetData.jsp":
                return acct == null ? failed("Invalid username or password") : records(acct, req, "address_", "address");
            case "restoreDriveData.jsp":
                return acct == null ? failed("Invalid username or password") : records(acct, req, "drive_", "mileage");
            case "syncGpsHeadersGet.jsp": {
                if (acct == null) return failed("Invalid username or password");
                List<Object> list = new ArrayList<>();
                for (File f : stored(acct, req, "gps_")) {
                    Map<String, Object> h = new TreeMap<>();
                    h.put("fileName", f.getName());
                    h.put("size", String.valueOf(f.length()));
                    h.put("modifyDate", String.valueOf(f.lastModified()));
                    list.add(h);
                }
                r.put("gpsdata", list);
                r.put("status", "success");
                return r;
            }
            case "getMileageTable.jsp":
                return mileageTables(stringValue(req, "fileUrl"));
            case "userMetric.jsp": {
                if (acct == null) return failed("Invalid username or password");
                Map<String, Object> totals = Text.map(acct.computeIfAbsent("metrics", k -> new TreeMap<String, Object>()));
                for (String k : METRIC_KEYS) {
                    double sum = Double.parseDouble(stringValue(totals, k) == null ? "0" : stringValue(totals, k))
                            + Double.parseDouble(stringValue(req, k) == null ? "0" : stringValue(req, k));
                    totals.put(k, sum == Math.rint(sum) ? String.valueOf((long) sum) : String.format(Locale.US, "%.2f", sum));
                }
                totals.put("reports", String.valueOf(Long.parseLong(stringValue(totals, "reports") == null ? "0" : stringValue(totals, "reports")) + 1));
                saveAccounts();
                r.put("status", "success");
                r.put("resetMetric", "true");
                return r;
            }
            case "reportException.jsp": {
                String id = "EX" + System.currentTimeMillis();
                append(new File(dataDir, "exceptions.log"), id + " " + stringValue(req, "username") + " " + stringValue(req, "exceptionFrom")
                        + "\n" + stringValue(req, "stackTrace") + "\n");
                r.put("message", id);
                return r;
            }
            case "checkReferral.jsp": {
                String code = stringValue(req, "referralCode");
                Map<String, Object> referrer = accounts.get(key(code));
                if (referrer == null || "true".equals(stringValue(referrer, "deactivated"))) {
                    r.put("accepted", "false");
                    r.put("message", "The referral code " + code + " is not known");
                } else if (acct != null && acct == referrer) {
                    r.put("accepted", "false");
                    r.put("message", "You cannot refer yourself");
                } else {
                    r.put("accepted", "true");
                    if (acct != null) {
                        acct.put("referrerAccount", stringValue(referrer, "username"));
                        acct.put("referralMedia", stringValue(req, "referralMedia"));
                        saveAccounts();
                    }
                }
                return r;
            }
            case "createReferralEmail.jsp":
                r.put("emailSubject", "MilesforTax invite");
                r.put("emailMessage", "Hi, I track my mileage with MilesforTax. Use my referral code "
                        + stringValue(req, "username") + " when you sign up.");
                return r;
            case "getUpgradeAvailableStatus.jsp":
                // standard offers only: no web upgrade, the app's built-in product list
                r.put("site.upgrade.available", "false");
                return r;
            case "getMftLicense.jsp":
                return refused("No licence is issued for this account");
            case "startTrialPeriod.jsp": {
                // refused; a signed-in account keeps its session so the app's authorization stays valid
                Map<String, Object> resp = acct != null ? session(acct) : new TreeMap<>();
                resp.putAll(refused("No trial is available for this account"));
                return resp;
            }
            case "purchaseItemBegin.jsp":
                return refused("The purchase is declined: this service takes no purchases");
            case "purchaseItemComplete.jsp":
                return refused("The purchase registration is declined");
            default:
                return null;
        }
    }

    private static final String[] PROFILE_KEYS = {"firstName", "lastName", "customerPin", "birthDayMillis",
            "referrerAccount", "specialDate", "optInAlertOnChanges", "optInAlertNoPing", "optInAlertNoMileage",
            "optInReportWeekly", "optInReportMonthly", "optInSendMftOffer"};

    private static final String[] METRIC_KEYS = {"manualEntryCount", "manualEntryDistance", "manualStartDriveCount",
            "manualStartDurationMs", "manualStartDriveDistance", "autoStartDriveCount", "autoStartDurationMs",
            "autoStartDriveDistance"};

    // ------------------------------------------------------------------ accounts

    private Map<String, Object> signedInAccount(Map<String, Object> req) {
        String user = stringValue(req, "username") != null ? stringValue(req, "username") : stringValue(req, "account");
        return checkPassword(user, stringValue(req, "password"));
    }

    private Map<String, Object> checkPassword(String user, String password) {
        Map<String, Object> acct = accounts.get(key(user));
        if (acct == null || password == null || !password.equals(stringValue(acct, "password")) || "true".equals(stringValue(acct, "deactivated"))) {
            return null;
        }
        return acct;
    }

    private Map<String, Object> session(Map<String, Object> acct) {
        long now = System.currentTimeMillis();
        Map<String, Object> r = new TreeMap<>();
        r.put("session.authenticated", "true");
        r.put("session.signedIn", "true");
        r.put("session.token", UUID.randomUUID().toString());
        r.put("session.time", String.valueOf(now));
        r.put("session.startTimeMillis", String.valueOf(now));
        r.put("session.renewTimeMillis", String.valueOf(now + DAY_MS));
        r.put("session.expireTimeMillis", String.valueOf(now + 7 * DAY_MS));
        r.put("session.uploadEnabled", "true");
        r.put("username", stringValue(acct, "username"));
        r.put("firstName", stringValue(acct, "firstName"));
        r.put("lastName", stringValue(acct, "lastName"));
        r.put("account.upgradeActive", "false");
        r.put("account.autoBillingEnabled", "false");
        r.put("trial.available", trialOffered(acct));
        r.put("trial.active", "false");
        r.put("status", "success");
        return r;
    }

    /** An account stored with "trialAvailable":"true" is told a trial is on offer; startTrialPeriod.jsp still refuses it. */
    private static String trialOffered(Map<String, Object> acct) {
        return String.valueOf("true".equals(stringValue(acct, "trialAvailable")));
    }

    private static Map<String, Object> failed(String message) {
        Map<String, Object> r = new TreeMap<>();
        r.put("session.authenticated", "false");
        r.put("status", "failed");
        r.put("message", message);
        return r;
    }

    private static Map<String, Object> refused(String message) {
        Map<String, Object> r = new TreeMap<>();
        r.put("status", "declined");
        r.put("message", message);
        return r;
    }

    private Map<String, Object> sendCode(Map<String, Object> req, String account, String type, boolean refuse, String why)
            throws IOException {
        Map<String, Object> r = new TreeMap<>();
        if (account == null || account.trim().isEmpty() || refuse) {
            r.put("sentMessage", "false");
            r.put("message", why + account);
            return r;
        }
        Map<String, String> code = new HashMap<>();
        code.put("pin", String.format("%06d", random.nextInt(1000000)));
        code.put("uuid", UUID.randomUUID().toString());
        code.put("type", type);
        codes.put(key(account), code);
        append(new File(dataDir, "outbox.log"), key(account) + "\tYour MilesforTax access code is " + code.get("pin") + "\n");
        r.put("sentMessage", "true");
        r.put("emailSent", "true");
        r.put("uuid", code.get("uuid"));
        if ("true".equals(stringValue(req, "returnToSender"))) {
            r.put("pin", code.get("pin"));
        }
        return r;
    }

    private Map<String, Object> createAccount(Map<String, Object> req) throws IOException {
        String email = stringValue(req, "email");
        Map<String, String> code = codes.get(key(email));
        Map<String, Object> r = new TreeMap<>();
        if (accounts.containsKey(key(email)) && !"true".equals(stringValue(accounts.get(key(email)), "deactivated"))) {
            r.put("created", "false");
            r.put("message", "An account already exists for " + email);
            return r;
        }
        if (code == null || !"true".equals(code.get("validated")) || !code.get("pin").equals(stringValue(req, "activationCode"))) {
            r.put("created", "false");
            r.put("message", "The activation code is not valid for " + email);
            return r;
        }
        Map<String, Object> acct = new TreeMap<>();
        acct.put("username", email);
        acct.put("password", stringValue(req, "password"));
        acct.put("created", String.valueOf(System.currentTimeMillis()));
        for (String k : PROFILE_KEYS) {
            if (stringValue(req, k) != null) acct.put(k, stringValue(req, k));
        }
        accounts.put(key(email), acct);
        codes.remove(key(email));
        saveAccounts();
        r = session(acct);
        r.put("created", "true");
        return r;
    }

    private Map<String, Object> profile(Map<String, Object> acct) {
        Map<String, Object> r = new TreeMap<>();
        for (String k : PROFILE_KEYS) {
            if (stringValue(acct, k) != null) r.put(k, stringValue(acct, k));
        }
        Map<String, Object> referrer = accounts.get(key(stringValue(acct, "referrerAccount")));
        if (referrer != null) {
            r.put("referrerFirstName", stringValue(referrer, "firstName"));
            r.put("referrerLastName", stringValue(referrer, "lastName"));
        }
        return r;
    }

    private void saveAccounts() throws IOException {
        Files.write(new File(dataDir, "accounts.json").toPath(), Text.json(new TreeMap<String, Object>(accounts)).getBytes(StandardCharsets.UTF_8));
    }

    // ------------------------------------------------------------------ sync

    private File accountDir(String user) {
        return new File(new File(dataDir, "sync"), key(user).replaceAll("[^a-z0-9@._+-]", "_"));
    }

    /** Stored files of one kind whose storing time lies in the request's startDate..stopDate (0/-1 = open). */
    private List<File> stored(Map<String, Object> acct, Map<String, Object> req, String prefix) {
        long start = longOrZero(stringValue(req, "startDate")), stop = longOrZero(stringValue(req, "stopDate"));
        List<File> list = new ArrayList<>();
        File[] files = accountDir(stringValue(acct, "username")).listFiles();
        if (files != null) {
            for (File f : files) {
                long t = f.lastModified();
                if (f.getName().startsWith(prefix) && (start <= 0 || t >= start) && (stop <= 0 || t <= stop)) {
                    list.add(f);
                }
            }
        }
        list.sort(Comparator.comparing(File::getName));
        return list;
    }

    /** Stores the uploaded zip's files; a refused upload gets no 200, so the app keeps its outbox. */
    private void syncPut(HttpExchange ex, byte[] body) throws IOException {
        String user = ex.getRequestHeaders().getFirst("username");
        String password = ex.getRequestHeaders().getFirst("password");
        String time = ex.getRequestHeaders().getFirst("time");
        String token = ex.getRequestHeaders().getFirst("signature");
        Map<String, Object> acct = checkPassword(user, password);
        if (acct == null || time == null || !SecurityTokenManager.createToken(Long.parseLong(time), user, password).equals(token)) {
            send(ex, 401, "text/plain", "invalid credentials or signature".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File dir = accountDir(user);
        dir.mkdirs();
        int count = 0;
        long now = System.currentTimeMillis();
        ZipInputStream zis = new ZipInputStream(new ByteArrayInputStream(body));
        for (ZipEntry e; (e = zis.getNextEntry()) != null; ) {
            String n = e.getName();
            if (!n.equals(new File(n).getName()) || n.startsWith("manifest")) {
                continue;
            }
            File f = new File(dir, n);
            Files.write(f.toPath(), zis.readAllBytes());
            f.setLastModified(now);
            count++;
        }
        Map<String, Object> r = new TreeMap<>();
        r.put("status", "success");
        r.put("message", "Stored " + count + " files");
        reply(ex, r);
    }

    private void syncGet(HttpExchange ex, Map<String, Object> req) throws IOException {
        Map<String, Object> acct = signedInAccount(req);
        if (acct == null) {
            send(ex, 401, "text/plain", "invalid username or password".getBytes(StandardCharsets.UTF_8));
            return;
        }
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            zos.putNextEntry(new ZipEntry("manifest.json"));
            Map<String, Object> manifest = new TreeMap<>();
            manifest.put("username", stringValue(acct, "username"));
            manifest.put("time", String.valueOf(System.currentTimeMillis()));
            zos.write(Text.json(Text.sign(manifest)).getBytes(StandardCharsets.UTF_8));
            for (File f : stored(acct, req, "")) {
                ZipEntry e = new ZipEntry(f.getName());
                e.setTime(f.lastModified());
                zos.putNextEntry(e);
                zos.write(Files.readAllBytes(f.toPath()));
            }
        }
        send(ex, 200, "application/zip", bos.toByteArray());
    }

    private Map<String, Object> summary(Map<String, Object> acct, Map<String, Object> req) throws IOException {
        Map<String, Object> r = session(acct);
        r.put("syncEnabled", "true");
        Map<String, Object> all = new HashMap<>();
        for (String[] kind : new String[][]{{"drive_", "Drive"}, {"address_", "Address"}, {"gps_", "Gps"}}) {
            for (String period : new String[]{"total", "period"}) {
                int active = 0, deleted = 0;
                long size = 0;
                for (File f : stored(acct, period.equals("total") ? all : req, kind[0])) {
                    if (f.getName().endsWith(".json") && longOrZero(stringValue(parseOrEmpty(f), "deleteDate")) > 0) deleted++; else active++;
                    size += f.length();
                }
                r.put(period + "Active" + kind[1] + "Count", String.valueOf(active));
                r.put(period + "Deleted" + kind[1] + "Count", String.valueOf(deleted));
                if (kind[1].equals("Gps")) r.put(period + "GpsDataSize", String.valueOf(size));
            }
        }
        return r;
    }

    private Map<String, Object> records(Map<String, Object> acct, Map<String, Object> req, String prefix, String listKey) throws IOException {
        List<Object> list = new ArrayList<>();
        for (File f : stored(acct, req, prefix)) {
            if (f.getName().endsWith(".json")) {
                Map<String, Object> rec = parseOrEmpty(f);
                if (prefix.equals("drive_") && !rec.containsKey("tripId")) {
                    rec.put("tripId", f.getName().substring(6, f.getName().length() - 5));
                }
                list.add(rec);
            }
        }
        Map<String, Object> r = new TreeMap<>();
        r.put(listKey, list);
        r.put("status", "success");
        return r;
    }

    // ------------------------------------------------------------------ uploads, tables

    private Map<String, Object> upload(HttpExchange ex, String name, byte[] body) throws IOException {
        String user = ex.getRequestHeaders().getFirst("username");
        Map<String, Object> acct = checkPassword(user, ex.getRequestHeaders().getFirst("password"));
        boolean rates = name.equals("uploadMileageRateTable.jsp");
        Map<String, Object> r = new TreeMap<>();
        if (rates && acct == null) {
            r.put("status", "failed");
            r.put("message", "Publishing a rate table needs a signed-in account");
            return r;
        }
        String file = new File(String.valueOf(ex.getRequestHeaders().getFirst("Content-Filename"))).getName();
        File dir = new File(new File(dataDir, "uploads"), rates ? "rates" : "issues");
        dir.mkdirs();
        String stored = (acct == null ? "anonymous" : key(user)).replaceAll("[^a-z0-9@._+-]", "_") + "_" + file;
        Files.write(new File(dir, stored).toPath(), unzipLzw(ex, body));
        r.put("status", "success");
        r.put("message", (rates ? "Rate table received: " : "Issue report received: ") + stored);
        return r;
    }

    private static byte[] unzipLzw(HttpExchange ex, byte[] body) throws IOException {
        if ("true".equals(ex.getRequestHeaders().getFirst("lzw"))) {
            return new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes();
        }
        return body;
    }

    /** "All" gives every table, a region code ("US", "CA") that region's, anything else the table with that fileId. */
    private Map<String, Object> mileageTables(String fileUrl) throws IOException {
        List<Object> list = new ArrayList<>();
        for (Object o : Text.list(Text.parse(read(new File(stubsDir, "mileage_tables.json"))).get("tax_table"))) {
            Map<String, Object> t = Text.map(o);
            if ("All".equalsIgnoreCase(fileUrl) || String.valueOf(fileUrl).equalsIgnoreCase(stringValue(t, "country_code"))
                    || String.valueOf(fileUrl).equals(stringValue(t, "fileId"))) {
                list.add(t);
            }
        }
        Map<String, Object> r = new TreeMap<>();
        r.put("tax_table", list);
        return r;
    }

    private void portalPage(HttpExchange ex, String path) throws IOException {
        if (path.contains("/mileageRates/")) {
            StringBuilder sb = new StringBuilder("<ul>");
            for (Object o : Text.list(mileageTables("All").get("tax_table"))) {
                Map<String, Object> t = Text.map(o);
                sb.append("<li><a href=\"#\" onclick=\"Android.installMileageTable('").append(html(stringValue(t, "fileId")))
                        .append("')\">").append(html(stringValue(t, "title"))).append("</a></li>");
            }
            page(ex, "Mileage Rates", sb.append("</ul>").toString());
        } else if (path.contains("/billing/")) {
            page(ex, "Upgrades", path.endsWith("portalLogout.jsp") ? "<p>Signed out.</p>" : "<p>No upgrades are offered here.</p>");
        } else {
            page(ex, "Remote Settings", "<p>There are no remote settings for this account.</p>");
        }
    }

    // ------------------------------------------------------------------ Google stand-ins

    private static void staticMap(HttpExchange ex) throws IOException {
        // Only size is read from the query; center, zoom, markers, path, scale and format are all
        // ignored, unlike Google's Static Maps API, which draws the requested map from them.
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        int w = 640, h = 640;
        String size = q.get("size");
        if (size != null && size.matches("\\d+x\\d+")) {
            w = Math.max(1, Math.min(2048, Integer.parseInt(size.substring(0, size.indexOf('x')))));
            h = Math.max(1, Math.min(2048, Integer.parseInt(size.substring(size.indexOf('x') + 1))));
        }
        // Every reply is one flat grey PNG of the asked size with no map content, where Google
        // returns a rendered map.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics2D g = img.createGraphics();
        g.setColor(new java.awt.Color(0xE8, 0xE6, 0xE0));
        g.fillRect(0, 0, w, h);
        g.dispose();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        send(ex, 200, "image/png", bos.toByteArray());
    }

    /** A reverse look-up names only the places this near the point (metres). */
    private static final double NEAR_METRES = 300;

    /**
     * Google's geocoding JSON: the places within NEAR_METRES of a latlng=, nearest first, the places
     * naming every word of an address=; ZERO_RESULTS when there is none.
     */
    private String geocode(Map<String, String> q) throws IOException {
        // Places come only from stubs/places.json, re-read on every request, and no key, language
        // or region parameter is read; Google answers REQUEST_DENIED when the key is missing or
        // invalid and searches its own worldwide data.
        List<Map<String, Object>> places = new ArrayList<>();
        for (Object o : Text.list(Text.parse(read(new File(stubsDir, "places.json"))).get("places"))) {
            places.add(Text.map(o));
        }
        List<Map<String, Object>> found = new ArrayList<>();
        if (q.get("latlng") != null) {
            String[] ll = q.get("latlng").split(",");
            double lat = Double.parseDouble(ll[0].trim()), lng = Double.parseDouble(ll[1].trim());
            // A reverse look-up keeps only places within 300 m, at most five, nearest first, and
            // otherwise gives ZERO_RESULTS; Google also returns coarser results for a point, such
            // as the city, state and country around it.
            places.removeIf(p -> metres(p, lat, lng) > NEAR_METRES);
            places.sort(Comparator.comparingDouble(p -> metres(p, lat, lng)));
            found.addAll(places.subList(0, Math.min(5, places.size())));
        } else if (q.get("address") != null) {
            // A forward look-up is plain word matching: every word of the query must occur in the
            // place's formatted address, in any order, with no ranking, whereas Google matches
            // loosely and ranks its results.
            String[] words = q.get("address").toLowerCase(Locale.US).split("[^\\p{L}\\p{N}]+");
            for (Map<String, Object> p : places) {
                String text = stringValue(p, "formatted_address").toLowerCase(Locale.US);
                boolean all = true;
                for (String w : words) {
                    all &= w.isEmpty() || text.contains(w);
                }
                if (all) found.add(p);
            }
        }
        StringBuilder sb = new StringBuilder("{\"results\":[");
        for (int i = 0; i < found.size(); i++) {
            Map<String, Object> p = found.get(i);
            double lat = doubleValue(p, "lat"), lng = doubleValue(p, "lng");
            sb.append(i > 0 ? "," : "").append("{\"address_components\":[");
            String[][] parts = {{"number", "street_number"}, {"route", "route"}, {"city", "locality"},
                    {"state", "administrative_area_level_1"}, {"country", "country"}, {"postal", "postal_code"}};
            boolean first = true;
            for (String[] part : parts) {
                // short_name repeats long_name and each component gets one type, while Google
                // abbreviates short names (St for Street) and adds types such as political.
                if (stringValue(p, part[0]) != null) {
                    sb.append(first ? "" : ",").append("{\"long_name\":").append(quote(stringValue(p, part[0])))
                            .append(",\"short_name\":").append(quote(stringValue(p, part[0])))
                            .append(",\"types\":[\"").append(part[1]).append("\"]}");
                    first = false;
                }
            }
            // Every result is marked ROOFTOP and street_address, with a fixed viewport of ±0.0013
            // degrees around the point and no bounds, and its place_id is stub- plus its index;
            // Google sets all of these per result and issues real place IDs.
            sb.append("],\"formatted_address\":").append(quote(stringValue(p, "formatted_address")))
                    .append(String.format(Locale.US, ",\"geometry\":{\"location\":{\"lat\":%.7f,\"lng\":%.7f},"
                                    + "\"location_type\":\"ROOFTOP\",\"viewport\":{\"northeast\":{\"lat\":%.7f,\"lng\":%.7f},"
                                    + "\"southwest\":{\"lat\":%.7f,\"lng\":%.7f}}}", lat, lng, lat + 0.0013, lng + 0.0013,
                            lat - 0.0013, lng - 0.0013))
                    .append(",\"place_id\":\"stub-").append(i).append("\",\"types\":[\"street_address\"]}");
        }
        // With neither latlng nor address the status here is ZERO_RESULTS, whereas Google reports
        // INVALID_REQUEST for a request missing both.
        return sb.append("],\"status\":\"").append(found.isEmpty() ? "ZERO_RESULTS" : "OK").append("\"}").toString();
    }

    // ------------------------------------------------------------------ helpers

    private static void reply(HttpExchange ex, Map<String, Object> resp) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", Text.json(Text.sign(resp)).getBytes(StandardCharsets.UTF_8));
    }

    private static void page(HttpExchange ex, String title, String content) throws IOException {
        send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>" + html(title) + "</title></head><body><h2>"
                + html(title) + "</h2>" + content + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int i = kv.indexOf('=');
                if (i > 0) q.put(kv.substring(0, i), URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private static String stringValue(Map<String, Object> m, String k) {
        Object o = m.get(k);
        return o instanceof String ? (String) o : null;
    }

    private static long longOrZero(String v) {
        try {
            return v == null ? 0 : Long.parseLong(v.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static double doubleValue(Map<String, Object> m, String k) {
        return Double.parseDouble(stringValue(m, k));
    }

    /** Metres from the place to the point (flat earth: places this near). */
    private static double metres(Map<String, Object> p, double lat, double lng) {
        return 111195 * Math.hypot(doubleValue(p, "lat") - lat, (doubleValue(p, "lng") - lng) * Math.cos(Math.toRadians(lat)));
    }

    private static String key(String account) {
        return String.valueOf(account).trim().toLowerCase(Locale.US);
    }

    private static String html(String s) {
        return String.valueOf(s).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    /** a stored file that is not PropertyData text counts as an empty record */
    private static Map<String, Object> parseOrEmpty(File f) throws IOException {
        try {
            return Text.parse(read(f));
        } catch (RuntimeException e) {
            return new TreeMap<>();
        }
    }

    private static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    private static void append(File f, String text) throws IOException {
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8),
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
    }

    private static void deleteTree(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) deleteTree(c);
        }
        f.delete();
    }

    /**
     * The app's PropertyData text: dicts of strings, lists and dicts. Reads its JSON-like form (bare
     * or quoted keys, ':' or '=', strings with \n \\ \" escapes, bare words as strings), writes JSON
     * with the same escapes, and signs over the compact sorted text PropertyData.getSignableData gives.
     */
    static class Text {
        private final char[] c;
        private int pos;

        private Text(String s) {
            c = s.toCharArray();
        }

        static Map<String, Object> parse(String s) {
            Text t = new Text(s);
            t.white();
            if (t.pos >= t.c.length) return new TreeMap<>();
            return map(t.value());
        }

        @SuppressWarnings("unchecked")
        static Map<String, Object> map(Object o) {
            return o instanceof Map ? (Map<String, Object>) o : new TreeMap<>();
        }

        @SuppressWarnings("unchecked")
        static List<Object> list(Object o) {
            return o instanceof List ? (List<Object>) o : new ArrayList<>();
        }

        /** skips white space and "//" line comments (the data files start with one) */
        private void white() {
            while (pos < c.length && (Character.isWhitespace(c[pos]) || (c[pos] == '/' && pos + 1 < c.length && c[pos + 1] == '/'))) {
                if (c[pos] == '/') {
                    while (pos < c.length && c[pos] != '\n') pos++;
                } else {
                    pos++;
                }
            }
        }

        private Object value() {
            white();
            char ch = c[pos];
            if (ch == '{') {
                pos++;
                Map<String, Object> m = new TreeMap<>();
                for (white(); c[pos] != '}'; white()) {
                    String k;
                    if (c[pos] == '"' || c[pos] == '\'') {
                        char q = c[pos++];
                        int start = pos;
                        while (c[pos] != q) pos++;
                        k = new String(c, start, pos++ - start);
                    } else {
                        int start = pos;
                        while (c[pos] != ':' && c[pos] != '=' && !Character.isWhitespace(c[pos])) pos++;
                        k = new String(c, start, pos - start);
                    }
                    white();
                    pos++; // ':' or '='
                    m.put(k, value());
                    white();
                    if (c[pos] == ',' || c[pos] == ';') pos++;
                }
                pos++;
                return m;
            }
            if (ch == '[') {
                pos++;
                List<Object> l = new ArrayList<>();
                for (white(); c[pos] != ']'; white()) {
                    l.add(value());
                    white();
                    if (c[pos] == ',') pos++;
                }
                pos++;
                return l;
            }
            StringBuilder sb = new StringBuilder();
            if (ch == '"' || ch == '\'') {
                pos++;
                while (c[pos] != ch) {
                    if (c[pos] == '\\') {
                        pos++;
                        sb.append(c[pos] == 'n' ? '\n' : c[pos]);
                    } else {
                        sb.append(c[pos]);
                    }
                    pos++;
                }
                pos++;
            } else {
                while (pos < c.length && ",;}]".indexOf(c[pos]) < 0 && !Character.isWhitespace(c[pos])) sb.append(c[pos++]);
            }
            return sb.toString();
        }

        private static String escape(String s) {
            return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n");
        }

        static String json(Object o) {
            StringBuilder sb = new StringBuilder();
            write(sb, o, false, null);
            return sb.toString();
        }

        /** signable: keys bare followed by ':', no line breaks, list strings unescaped, as PropertyData writes them. */
        private static void write(StringBuilder sb, Object o, boolean signable, String ignoreKey) {
            if (o instanceof Map) {
                Map<String, Object> m = map(o);
                if (m.isEmpty()) {
                    sb.append("{}");
                    return;
                }
                sb.append('{');
                boolean comma = false;
                for (Map.Entry<String, Object> e : new TreeMap<>(m).entrySet()) {
                    if (e.getValue() == null || e.getKey().equals(ignoreKey)) continue;
                    sb.append(comma ? "," : "").append(signable ? e.getKey() : quote(e.getKey())).append(':');
                    comma = true;
                    if (e.getValue() instanceof String) {
                        sb.append('"').append(escape((String) e.getValue())).append('"');
                    } else {
                        write(sb, e.getValue(), signable, null);
                    }
                }
                sb.append('}');
            } else if (o instanceof List) {
                List<Object> l = list(o);
                if (l.isEmpty()) {
                    sb.append("[]");
                    return;
                }
                sb.append('[');
                for (int i = 0; i < l.size(); i++) {
                    sb.append(i > 0 ? "," : "");
                    Object item = l.get(i);
                    if (item instanceof String) {
                        sb.append('"').append(signable ? (String) item : escape((String) item)).append('"');
                    } else {
                        write(sb, item, signable, null);
                    }
                }
                sb.append(']');
            } else {
                sb.append('"').append(escape(String.valueOf(o))).append('"');
            }
        }

        static String signable(Map<String, Object> m) {
            StringBuilder sb = new StringBuilder();
            write(sb, m, true, "signature");
            return sb.toString();
        }

        static Map<String, Object> sign(Map<String, Object> m) {
            m.put("signature", SecurityTokenManager.createToken(0L, signable(m)));
            return m;
        }

        static boolean verify(Map<String, Object> m) {
            return SecurityTokenManager.createToken(0L, signable(m)).equals(m.get("signature"));
        }
    }
}
