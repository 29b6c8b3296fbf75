/*
 * Stand-in for the directory site's server, which can't be had here: its JSON API under /api/v1,
 * the privacy page at the site root, and a plain stand-in for the Google sign-in service. It keeps
 * everything in memory and does the real work: accounts, directory search and pages, projects,
 * quotes, conversations, notifications, services, discount codes and support. Mail is a printed
 * line on standard output: "MAIL to <email>: <text>".
 *
 * Run with the JDK alone, from the project root: java stubs/DirectoryServer.java [port] (0 takes a
 * free port). It listens on 127.0.0.1 and prints the site URL it serves.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Predicate;

public final class DirectoryServer {
    /** An answer other than 200, thrown from anywhere in a handler. */
    static final class Reply extends RuntimeException {
        final int status; final Map<String, Object> body;
        Reply(int status, Map<String, Object> body) { super(null, null, false, false); this.status = status; this.body = body; }
    }

    static final String APP_SITE = "https://directory.example";
    static final List<Map<String, Object>> categories = new ArrayList<>(), accounts = new ArrayList<>(), projects = new ArrayList<>(),
            quotes = new ArrayList<>(), services = new ArrayList<>(), campaigns = new ArrayList<>(), conversations = new ArrayList<>(),
            messages = new ArrayList<>(), notifications = new ArrayList<>(), supports = new ArrayList<>(), contacts = new ArrayList<>(),
            deletions = new ArrayList<>();
    static final Map<String, Long> tokens = new HashMap<>();
    /** Pending email codes by "role|email". */
    static final Map<String, String> codes = new HashMap<>();
    /** Google stand-in: one-time code to {challenge, register, accepted terms}. */
    static final Map<String, String[]> googleCodes = new HashMap<>();
    static final SecureRandom random = new SecureRandom();
    static long nextId = 1;

    public static void main(String[] args) throws Exception {
        for (String line : Files.readAllLines(Path.of(args.length > 1 ? args[1] : "stubs/categories.txt"))) {
            if (line.isBlank() || line.startsWith("#")) continue;
            String[] parts = line.split("\\|", -1);
            List<Object> subs = new ArrayList<>();
            for (String sub : parts[3].split(";")) if (!sub.isBlank()) subs.add(map("id", (long) Integer.parseInt(parts[0]) * 100 + subs.size() + 1, "name", sub));
            categories.add(map("id", Long.parseLong(parts[0]), "name", parts[1], "description", parts[2], "sub_services", subs));
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", args.length > 0 ? Integer.parseInt(args[0]) : 8080), 0);
        server.createContext("/", DirectoryServer::exchange);
        server.start();
        System.out.println("Directory stand-in serving http://127.0.0.1:" + server.getAddress().getPort());
    }

    static void exchange(HttpExchange exchange) {
        int status = 200; Object body; String type = "application/json";
        try {
            Map<String, Object> in = readBody(exchange);
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) { String[] kv = pair.split("=", 2); query.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : ""); }
            String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
            synchronized (DirectoryServer.class) {
                if (path.startsWith("/api/v1/")) body = api(method, path.substring(7), query, in, caller(exchange));
                else if (path.equals("/privacy-policy")) { body = PRIVACY; type = "text/html; charset=utf-8"; }
                else if (path.equals("/auth/google")) {
                    // In this stub the code is issued and the browser redirected at once, with no
                    // account choice or consent step, unlike Google sign-in, where the user signs
                    // in and approves before any code comes back.
                    String code = token().substring(0, 20);
                    googleCodes.put(code, new String[] { query.getOrDefault("mobile_challenge", ""), query.getOrDefault("mobile_register", "0"), query.getOrDefault("accepted_terms", "0") });
                    exchange.getResponseHeaders().set("Location", APP_SITE + "/app/auth/callback?code=" + code);
                    status = 302; body = "";
                } else throw fail(404, "Not found.");
            }
        } catch (Reply reply) { status = reply.status; body = reply.body; }
        catch (Exception error) { status = 400; body = map("message", "Bad request: " + error); }
        try {
            byte[] bytes = (body instanceof String ? (String) body : json(body)).getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
            if (bytes.length > 0) exchange.getResponseBody().write(bytes);
        } catch (Exception ignored) {
        } finally { exchange.close(); }
    }

    static Object api(String method, String path, Map<String, String> query, Map<String, Object> in, Map<String, Object> account) {
        String[] seg = path.split("/");
        String route = method + " " + path.replaceAll("/\\d+(?=/|$)", "/#");
        switch (route) {
            case "GET /categories": {
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> category : categories) {
                    Map<String, Object> row = new LinkedHashMap<>(category);
                    row.put("jobs_count", count(projects, project -> same(project.get("service_id"), category.get("id")) && "open".equals(project.get("status"))));
                    row.put("companies_count", count(accounts, company -> isCompany(company) && same(company.get("service_id"), category.get("id"))));
                    data.add(row);
                }
                return map("data", data);
            }
            case "GET /companies": {
                String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT), service = query.getOrDefault("service_id", "");
                List<Map<String, Object>> found = new ArrayList<>();
                for (Map<String, Object> company : accounts) {
                    if (!isCompany(company) || (!service.isEmpty() && !allowedCategories(company).contains(Long.parseLong(service)))) continue;
                    StringBuilder text = new StringBuilder(str(company.get("business_name")) + " " + str(company.get("bio")) + " " + str(company.get("city")) + " " + categoryName(company.get("service_id")));
                    for (Map<String, Object> item : services) if (same(item.get("account_id"), company.get("id"))) text.append(' ').append(item.get("name"));
                    if (text.toString().toLowerCase(Locale.ROOT).contains(search)) found.add(company);
                }
                boolean signedIn = account != null;
                return page(found, query, company -> company(company, false, signedIn));
            }
            case "GET /orders": {
                String search = query.getOrDefault("search", "").toLowerCase(Locale.ROOT);
                List<Map<String, Object>> found = new ArrayList<>();
                for (int index = projects.size() - 1; index >= 0; index--) {
                    Map<String, Object> project = projects.get(index);
                    if ("open".equals(project.get("status")) && (project.get("name") + " " + project.get("description") + " " + categoryName(project.get("service_id"))).toLowerCase(Locale.ROOT).contains(search)) found.add(project);
                }
                return page(found, query, DirectoryServer::order);
            }
            case "GET /orders/#": return map("data", order(find(projects, seg[2], "Project not found.")));
            case "POST /auth/login": {
                Map<String, Object> user = byEmail(str(in.get("email")));
                if (user == null || !user.get("role").equals(in.get("role")) || !user.get("password").equals(in.get("password"))) throw fail(422, "These credentials do not match our records.");
                mailCode(user, "login");
                return map("message", "We emailed you a sign-in code.", "verification_required", true);
            }
            case "POST /auth/register": return register(in);
            case "POST /auth/login/verify": case "POST /auth/register/verify": {
                String key = in.get("role") + "|" + str(in.get("email")).toLowerCase(Locale.ROOT);
                Map<String, Object> user = byEmail(str(in.get("email")));
                if (user == null || !codes.containsKey(key) || !codes.get(key).equals(str(in.get("code")))) throw fail(422, "The verification code is invalid or has expired.");
                codes.remove(key); user.put("verified", true);
                return signIn(user);
            }
            case "POST /auth/resend": {
                Map<String, Object> user = byEmail(str(in.get("email")));
                if (user == null || !user.get("role").equals(in.get("role"))) throw fail(422, "We could not find that account.");
                mailCode(user, "new");
                return map("message", "A new code is on its way.");
            }
            case "POST /auth/forgot-password": {
                Map<String, Object> user = byEmail(str(in.get("email")));
                if (user != null) mail(user, "Reset your password: " + APP_SITE + "/reset-password/" + token());
                return map("message", "If that email is registered, we sent a reset link.");
            }
            case "POST /auth/google/exchange": {
                String[] google = googleCodes.remove(str(in.get("code")));
                if (google == null || !google[0].equals(challenge(str(in.get("verifier"))))) throw fail(422, "Google sign-in could not be verified.");
                // Every Google sign-in here maps to one fixed email address, unlike Google, which
                // identifies the account the user actually signed in with.
                Map<String, Object> user = byEmail("google.user@directory.example");
                if (user == null && !(google[1].equals("1") && google[2].equals("1"))) throw fail(422, "No account uses this Google address. Create an account and accept the terms first.");
                if (user == null) accounts.add(user = map("id", nextId++, "role", "customer", "email", "google.user@directory.example", "password", token(), "first_name", "Google", "last_name", "User", "country", "Canada", "verified", true));
                return signIn(user);
            }
        }
        if (path.startsWith("/companies/") && method.equals("GET")) {
            for (Map<String, Object> company : accounts) if (isCompany(company) && (seg[2].equals(company.get("slug")) || seg[2].equals(str(company.get("id"))))) return map("data", company(company, true, account != null));
            throw fail(404, "Business not found.");
        }
        if (path.startsWith("/legal/")) {
            if (seg[2].equals("personal")) return map("text", TERMS + " Personal accounts post requests, compare quotes and claim member offers.");
            if (seg[2].equals("business")) return map("text", TERMS + " Business accounts keep a truthful profile, honour their member discount and quote only on work they can deliver.");
            throw fail(404, "Not found.");
        }
        if (route.equals("POST /contact")) {
            if (str(in.get("first_name")).isBlank() || !str(in.get("email")).contains("@") || str(in.get("message")).trim().length() < 10) throw fail(422, "Enter your name, email and a message of at least 10 characters.");
            contacts.add(in);
            return map("message", "Thanks, we will get back to you.");
        }
        if (account == null) throw fail(401, "Unauthenticated.");
        switch (route) {
            case "POST /auth/logout": tokens.remove(str(account.get("__token"))); return map("message", "Signed out.");
            case "GET /me": return map("data", accountJson(account));
            case "PUT /me": {
                if (isBusiness(account) && !discountValid(in.get("member_discount_percent"))) throw fail(422, "The member discount must be between 1 and 100.");
                for (String key : new String[] { "first_name", "last_name", "business_name", "phone", "bio", "country", "province", "city", "street", "postal_code" }) if (in.containsKey(key)) account.put(key, str(in.get(key)));
                if (isBusiness(account)) {
                    account.put("member_discount_percent", number(in.get("member_discount_percent")).longValue());
                    if (in.containsKey("latitude")) {
                        if (in.get("latitude") != null && !location(in.get("latitude"), in.get("longitude"))) throw fail(422, "Choose a valid location.");
                        account.put("latitude", in.get("latitude")); account.put("longitude", in.get("longitude"));
                        account.put("show_exact_location", Boolean.TRUE.equals(in.get("show_exact_location")) && in.get("latitude") != null);
                    }
                }
                return map("data", accountJson(account));
            }
            case "PUT /me/password": {
                if (!account.get("password").equals(in.get("current_password"))) throw fail(422, "The current password is incorrect.");
                checkPassword(str(in.get("new_password")), str(in.get("new_password_confirmation")));
                account.put("password", in.get("new_password"));
                tokens.values().removeIf(id -> same(id, account.get("id")));
                return map("message", "Password changed.");
            }
            case "POST /me/deletion-request": deletions.add(map("account_id", account.get("id"), "at", now())); return map("message", "We received your deletion request. Our team will confirm by email at " + account.get("email") + ".");
            case "GET /me/projects": {
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> project : projects) if (same(project.get("owner_id"), account.get("id"))) data.add(0, order(project));
                return map("data", data);
            }
            case "POST /me/projects": {
                if (str(in.get("name")).isBlank() || str(in.get("price")).isBlank() || str(in.get("due_date")).isBlank() || category(in.get("service_id")) == null) throw fail(422, "Add a title, category, budget and timeline.");
                Map<String, Object> project = map("id", nextId++, "owner_id", account.get("id"), "name", str(in.get("name")), "price", str(in.get("price")), "currency", "CAD", "due_date", str(in.get("due_date")), "description", str(in.get("description")), "status", "open", "service_id", number(in.get("service_id")).longValue(), "file_name", fileName(in.get("file")));
                projects.add(project);
                for (Map<String, Object> business : accounts) if (isCompany(business) && !business.equals(account) && allowedCategories(business).contains(project.get("service_id"))) notify(business, "New request in your category", project.get("name") + " in " + account.getOrDefault("city", "Canada"), null, null);
                return map("data", order(project));
            }
            case "GET /me/projects/#": {
                Map<String, Object> project = find(projects, seg[3], "Project not found.");
                if (!same(project.get("owner_id"), account.get("id"))) throw fail(404, "Project not found.");
                Map<String, Object> data = order(project);
                List<Object> offers = new ArrayList<>();
                for (Map<String, Object> quote : quotes) if (same(quote.get("project_id"), project.get("id"))) offers.add(pick(quote, "id", "business_name", "price", "time_frame", "message", "status", "file_name"));
                data.put("offers", offers);
                return map("data", data);
            }
            case "POST /orders/#/quotes": {
                Map<String, Object> project = find(projects, seg[2], "Project not found.");
                if (!isBusiness(account)) throw fail(403, "Only business accounts can send quotes.");
                if (same(project.get("owner_id"), account.get("id"))) throw fail(422, "You cannot quote on your own request.");
                if (!"open".equals(project.get("status"))) throw fail(422, "This request is no longer open.");
                if (str(in.get("price")).isBlank() || str(in.get("time_frame")).isBlank() || str(in.get("message")).isBlank()) throw fail(422, "Complete the price, time frame and message.");
                Map<String, Object> quote = map("id", nextId++, "project_id", project.get("id"), "business_id", account.get("id"), "business_name", account.get("business_name"), "price", str(in.get("price")), "time_frame", str(in.get("time_frame")), "message", str(in.get("message")), "status", "submitted", "file_name", fileName(in.get("file")));
                quotes.add(quote);
                notify(owner(project), "New quote on " + project.get("name"), account.get("business_name") + " quoted $" + quote.get("price"), project.get("id"), null);
                return map("data", quote);
            }
            case "POST /quotes/#/accept": {
                Map<String, Object> quote = find(quotes, seg[2], "Quote not found."), project = find(projects, str(quote.get("project_id")), "Project not found.");
                if (!same(project.get("owner_id"), account.get("id"))) throw fail(403, "Only the project owner can accept a quote.");
                if (!"open".equals(project.get("status")) || !"submitted".equals(quote.get("status"))) throw fail(422, "This quote can no longer be accepted.");
                for (Map<String, Object> other : quotes) if (same(other.get("project_id"), project.get("id")) && "submitted".equals(other.get("status"))) other.put("status", "declined");
                quote.put("status", "accepted"); project.put("status", "in_progress");
                Map<String, Object> business = find(accounts, str(quote.get("business_id")), "Business not found.");
                notify(business, "Your quote was accepted", project.get("name") + " is yours.", null, business.get("slug"));
                return map("data", quote);
            }
            case "GET /me/opportunities": {
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> project : projects) if ("open".equals(project.get("status")) && !same(project.get("owner_id"), account.get("id")) && allowedCategories(account).contains(project.get("service_id"))) data.add(0, order(project));
                return map("data", data);
            }
            case "GET /me/services": return map("data", mine(services, account));
            case "POST /me/services": {
                if (!isBusiness(account)) throw fail(403, "Only business accounts have services.");
                if (str(in.get("name")).isBlank() || str(in.get("price")).isBlank()) throw fail(422, "Enter a name and price.");
                Map<String, Object> category = category(in.get("service_id"));
                if (category == null || !allowedCategories(account).contains(category.get("id"))) throw fail(422, "Choose one of your business categories.");
                Object sub = in.get("sub_service_id");
                if (sub != null && ((List<?>) category.get("sub_services")).stream().noneMatch(item -> same(((Map<?, ?>) item).get("id"), sub))) throw fail(422, "That service type is not in this category.");
                Map<String, Object> service = map("id", nextId++, "account_id", account.get("id"), "name", str(in.get("name")), "price", str(in.get("price")), "discount", str(in.get("discount")).isBlank() ? 0L : number(in.get("discount")).longValue(), "details", str(in.get("details")), "service_id", category.get("id"), "sub_service_id", sub);
                services.add(service);
                return map("data", service);
            }
            case "DELETE /me/services/#": {
                Map<String, Object> service = find(services, seg[3], "Service not found.");
                if (!same(service.get("account_id"), account.get("id"))) throw fail(404, "Service not found.");
                services.remove(service);
                return map("message", "Service removed.");
            }
            case "GET /me/discounts": {
                List<Object> data = new ArrayList<>();
                if (isBusiness(account)) for (Map<String, Object> campaign : mine(campaigns, account)) data.add(campaignJson(campaign));
                else for (Map<String, Object> campaign : campaigns) for (Map<String, Object> code : codesOf(campaign)) if (same(code.get("customer_id"), account.get("id"))) data.add(map("code", code.get("code"), "status", code.get("status"), "campaign", map("title", campaign.get("title"))));
                return map("data", data);
            }
            case "POST /me/discounts": {
                if (!isBusiness(account)) throw fail(403, "Only business accounts create campaigns.");
                double value = number(in.get("discount_value")).doubleValue(); long quantity = number(in.get("quantity")).longValue();
                String type = str(in.get("discount_type"));
                if (str(in.get("title")).isBlank() || value <= 0 || quantity < 1 || quantity > 500 || !(type.equals("percent") || type.equals("fixed"))) throw fail(422, "Enter a title, discount value and number of codes.");
                if (type.equals("percent") && value > 100) throw fail(422, "A percent discount cannot exceed 100.");
                List<Object> list = new ArrayList<>(); List<String> plain = new ArrayList<>();
                for (int index = 0; index < quantity; index++) { String code = "DO-" + letters(4) + "-" + letters(4); plain.add(code); list.add(map("code", code, "status", "available", "customer_id", null)); }
                Map<String, Object> campaign = map("id", nextId++, "account_id", account.get("id"), "title", str(in.get("title")), "description", str(in.get("description")), "discount_type", type, "discount_value", value, "is_active", true, "codes", list);
                campaigns.add(campaign);
                mail(account, "Codes for " + campaign.get("title") + ": " + String.join(" ", plain));
                return map("data", campaignJson(campaign));
            }
            case "POST /me/discounts/#/toggle": {
                Map<String, Object> campaign = find(campaigns, seg[3], "Campaign not found.");
                if (!same(campaign.get("account_id"), account.get("id"))) throw fail(404, "Campaign not found.");
                campaign.put("is_active", !Boolean.TRUE.equals(campaign.get("is_active")));
                return map("data", campaignJson(campaign));
            }
            case "POST /me/discounts/claim": {
                Map<String, Object>[] found = code(str(in.get("code")));
                if (isBusiness(account)) throw fail(403, "Only personal accounts claim offers.");
                if (!Boolean.TRUE.equals(found[0].get("is_active"))) throw fail(422, "This campaign is paused.");
                if (!"available".equals(found[1].get("status"))) throw fail(422, "This code has already been claimed.");
                found[1].put("status", "claimed"); found[1].put("customer_id", account.get("id"));
                return map("message", "Discount claimed.");
            }
            case "POST /me/discounts/validate": case "POST /me/discounts/redeem": {
                Map<String, Object>[] found = code(str(in.get("code")));
                if (!same(found[0].get("account_id"), account.get("id"))) throw fail(404, "This code is not from your campaigns.");
                String problem = !Boolean.TRUE.equals(found[0].get("is_active")) ? "This campaign is paused." : "available".equals(found[1].get("status")) ? "This code has not been claimed by a customer yet." : "redeemed".equals(found[1].get("status")) ? "This code was already redeemed." : null;
                Map<String, Object> customer = found[1].get("customer_id") == null ? null : find(accounts, str(found[1].get("customer_id")), "Customer not found.");
                if (route.endsWith("validate")) return map("data", map("valid", problem == null, "campaign", found[0].get("title"), "customer", customer == null ? null : displayName(customer), "message", problem));
                if (problem != null) throw fail(422, problem);
                found[1].put("status", "redeemed");
                return map("message", "Code redeemed.");
            }
            case "GET /conversations": {
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> conversation : conversations) {
                    if (!member(conversation, account)) continue;
                    Map<String, Object> last = null;
                    for (Map<String, Object> message : messages) if (same(message.get("conversation_id"), conversation.get("id"))) last = message;
                    data.add(map("id", conversation.get("id"), "participant", participant(conversation, account), "last_message", last == null ? null : map("body", last.get("body"))));
                }
                return map("data", data);
            }
            case "POST /conversations/from-quote/#": {
                Map<String, Object> quote = find(quotes, seg[3], "Quote not found."), project = find(projects, str(quote.get("project_id")), "Project not found.");
                if (!same(project.get("owner_id"), account.get("id")) && !same(quote.get("business_id"), account.get("id"))) throw fail(403, "This quote is not yours.");
                for (Map<String, Object> conversation : conversations) if (same(conversation.get("owner_id"), project.get("owner_id")) && same(conversation.get("business_id"), quote.get("business_id"))) return map("data", map("id", conversation.get("id")));
                Map<String, Object> conversation = map("id", nextId++, "owner_id", project.get("owner_id"), "business_id", quote.get("business_id"));
                conversations.add(conversation);
                return map("data", map("id", conversation.get("id")));
            }
            case "GET /conversations/#": {
                Map<String, Object> conversation = conversation(seg[2], account);
                List<Object> list = new ArrayList<>();
                for (Map<String, Object> message : messages) if (same(message.get("conversation_id"), conversation.get("id"))) list.add(map("body", message.get("body"), "file_name", message.get("file_name"), "is_mine", same(message.get("sender_id"), account.get("id")), "created_at", message.get("created_at")));
                return map("data", map("id", conversation.get("id"), "participant", participant(conversation, account)), "messages", list);
            }
            case "POST /conversations/#/messages": {
                Map<String, Object> conversation = conversation(seg[2], account);
                String body = str(in.get("message")).trim(), file = fileName(in.get("attachment"));
                if (body.isEmpty() && file == null) throw fail(422, "Write a message or attach a file.");
                Map<String, Object> message = map("conversation_id", conversation.get("id"), "sender_id", account.get("id"), "body", body.isEmpty() ? null : body, "file_name", file, "created_at", now());
                messages.add(message);
                return map("data", message);
            }
            case "GET /notifications": {
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> notification : mine(notifications, account)) data.add(0, pick(notification, "id", "title", "message", "read_at", "request_id", "company_id"));
                return map("data", data);
            }
            case "POST /notifications/#/read": {
                Map<String, Object> notification = find(notifications, seg[2], "Notification not found.");
                if (!same(notification.get("account_id"), account.get("id"))) throw fail(404, "Notification not found.");
                if (notification.get("read_at") == null) notification.put("read_at", now());
                return map("message", "Marked as read.");
            }
            case "GET /me/support": {
                List<Object> data = new ArrayList<>();
                for (Map<String, Object> support : mine(supports, account)) data.add(0, support);
                return map("data", data);
            }
            case "POST /me/support": {
                if (str(in.get("title")).trim().length() < 3 || str(in.get("message")).trim().length() < 10) throw fail(422, "Enter a subject and a message of at least 10 characters.");
                Map<String, Object> support = map("id", nextId++, "account_id", account.get("id"), "title", str(in.get("title")), "message", str(in.get("message")), "status", "open", "file_name", fileName(in.get("attachment")));
                supports.add(support);
                return map("data", support);
            }
        }
        throw fail(404, "Not found.");
    }

    // Accounts

    static Object register(Map<String, Object> in) {
        String role = str(in.get("role")), email = str(in.get("email")).trim().toLowerCase(Locale.ROOT);
        if (!role.equals("customer") && !role.equals("business")) throw fail(422, "Choose a personal or business account.");
        if (!Boolean.TRUE.equals(in.get("terms_accepted"))) throw fail(422, "You must accept the registration terms.");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+") || str(in.get("city")).isBlank()) throw fail(422, "Enter a valid email and your city.");
        Map<String, Object> existing = byEmail(email);
        if (existing != null && Boolean.TRUE.equals(existing.get("verified"))) throw fail(422, "The email has already been taken.");
        checkPassword(str(in.get("password")), str(in.get("password_confirmation")));
        if (role.equals("business")) {
            if (category(in.get("service_id")) == null) throw fail(422, "Choose your primary service.");
            if (!discountValid(in.get("member_discount_percent"))) throw fail(422, "The member discount must be between 1 and 100.");
            if (!location(in.get("latitude"), in.get("longitude"))) throw fail(422, "Choose your business location on the map.");
        }
        if (existing != null) accounts.remove(existing);
        Map<String, Object> account = map("id", nextId++, "role", role, "email", email, "password", str(in.get("password")), "verified", false);
        for (String key : new String[] { "first_name", "last_name", "phone", "country", "province", "city", "street", "postal_code" }) account.put(key, str(in.get(key)).trim());
        if (role.equals("business")) {
            String name = str(in.get("business_name")).isBlank() ? (account.get("first_name") + " " + account.get("last_name")).trim() : str(in.get("business_name")).trim();
            String base = name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("(^-|-$)", ""), slug = base.isEmpty() ? "business" : base;
            for (int suffix = 2; slugTaken(slug); suffix++) slug = (base.isEmpty() ? "business" : base) + "-" + suffix;
            account.put("business_name", name); account.put("slug", slug);
            account.put("service_id", number(in.get("service_id")).longValue());
            account.put("member_discount_percent", number(in.get("member_discount_percent")).longValue());
            account.put("latitude", number(in.get("latitude")).doubleValue()); account.put("longitude", number(in.get("longitude")).doubleValue());
            account.put("show_exact_location", Boolean.TRUE.equals(in.get("show_exact_location")));
        }
        accounts.add(account);
        mailCode(account, "registration");
        return map("message", "We emailed you a verification code.");
    }

    static void checkPassword(String password, String confirmation) {
        if (password.length() < 8 || !password.matches(".*[A-Za-z].*") || !password.matches(".*\\d.*")) throw fail(422, "The password must be at least 8 characters with letters and numbers.");
        if (!password.equals(confirmation)) throw fail(422, "The password confirmation does not match.");
    }

    static Object signIn(Map<String, Object> account) {
        String token = token();
        tokens.put(token, (Long) account.get("id"));
        return map("token", token, "account", accountJson(account));
    }

    static Map<String, Object> caller(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        if (header == null || !header.startsWith("Bearer ")) return null;
        Long id = tokens.get(header.substring(7));
        if (id == null) return null;
        Map<String, Object> account = find(accounts, String.valueOf(id), "Unauthenticated.");
        account.put("__token", header.substring(7));
        return account;
    }

    static void mailCode(Map<String, Object> account, String purpose) {
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(account.get("role") + "|" + account.get("email"), code);
        mail(account, "Your " + purpose + " code is " + code);
    }

    static void mail(Map<String, Object> account, String text) { System.out.println("MAIL to " + account.get("email") + ": " + text); System.out.flush(); }

    static void notify(Map<String, Object> account, String title, String message, Object requestId, Object companyId) {
        notifications.add(map("id", nextId++, "account_id", account.get("id"), "title", title, "message", message, "read_at", null, "request_id", requestId, "company_id", companyId));
    }

    static Map<String, Object> accountJson(Map<String, Object> account) {
        Map<String, Object> data = pick(account, "id", "first_name", "last_name", "email", "role", "business_name", "member_discount_percent", "phone", "bio", "country", "province", "city", "street", "postal_code", "latitude", "longitude", "show_exact_location", "service_id");
        data.put("name", displayName(account));
        data.put("service_category_ids", new ArrayList<>(allowedCategories(account)));
        return data;
    }

    static Map<String, Object> company(Map<String, Object> account, boolean detail, boolean signedIn) {
        Map<String, Object> category = category(account.get("service_id"));
        List<Object> list = new ArrayList<>();
        for (Map<String, Object> service : services) if (same(service.get("account_id"), account.get("id"))) list.add(pick(service, "name", "details", "price"));
        Map<String, Object> data = pick(account, "id", "slug", "city", "province", "phone", "bio", "latitude", "longitude", "show_exact_location");
        data.put("name", account.get("business_name"));
        data.put("intro", category == null ? null : category.get("name") + " in " + account.get("city"));
        data.put("logo_url", null);
        data.put("category", category == null ? null : pick(category, "id", "name"));
        data.put("services_count", (long) list.size());
        data.put("completed_jobs_count", count(quotes, quote -> same(quote.get("business_id"), account.get("id")) && "accepted".equals(quote.get("status"))));
        if (signedIn) data.put("member_discount_percent", account.get("member_discount_percent"));
        if (detail) data.put("services", list);
        return data;
    }

    static Map<String, Object> order(Map<String, Object> project) {
        Map<String, Object> data = pick(project, "id", "name", "price", "currency", "due_date", "description", "status", "file_name");
        Map<String, Object> category = category(project.get("service_id")), owner = owner(project);
        data.put("service", category == null ? null : pick(category, "id", "name"));
        data.put("owner", pick(owner, "id", "role", "city"));
        data.put("offers_count", count(quotes, quote -> same(quote.get("project_id"), project.get("id"))));
        return data;
    }

    static Map<String, Object> campaignJson(Map<String, Object> campaign) {
        Map<String, Object> data = pick(campaign, "id", "title", "description", "discount_type", "discount_value", "is_active");
        data.put("available_codes_count", count(codesOf(campaign), code -> "available".equals(code.get("status"))));
        data.put("redeemed_codes_count", count(codesOf(campaign), code -> "redeemed".equals(code.get("status"))));
        return data;
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> codesOf(Map<String, Object> campaign) { return (List<Map<String, Object>>) campaign.get("codes"); }

    @SuppressWarnings("unchecked")
    static Map<String, Object>[] code(String value) {
        for (Map<String, Object> campaign : campaigns) for (Map<String, Object> code : codesOf(campaign)) if (code.get("code").equals(value.trim().toUpperCase(Locale.ROOT))) return new Map[] { campaign, code };
        throw fail(404, "This code does not exist.");
    }

    static Map<String, Object> conversation(String id, Map<String, Object> account) {
        Map<String, Object> conversation = find(conversations, id, "Conversation not found.");
        if (!member(conversation, account)) throw fail(404, "Conversation not found.");
        return conversation;
    }

    static boolean member(Map<String, Object> conversation, Map<String, Object> account) { return same(conversation.get("owner_id"), account.get("id")) || same(conversation.get("business_id"), account.get("id")); }

    static Map<String, Object> participant(Map<String, Object> conversation, Map<String, Object> account) {
        Object other = same(conversation.get("owner_id"), account.get("id")) ? conversation.get("business_id") : conversation.get("owner_id");
        return map("name", displayName(find(accounts, str(other), "Account not found.")));
    }

    // Small rules and lookups

    static boolean isBusiness(Map<String, Object> account) { return "business".equals(account.get("role")); }
    static boolean isCompany(Map<String, Object> account) { return isBusiness(account) && Boolean.TRUE.equals(account.get("verified")); }
    static String displayName(Map<String, Object> account) {
        if (isBusiness(account)) return str(account.get("business_name"));
        String name = (str(account.get("first_name")) + " " + str(account.get("last_name"))).trim();
        return name.isEmpty() ? str(account.get("email")) : name;
    }
    static List<Long> allowedCategories(Map<String, Object> account) {
        List<Long> ids = new ArrayList<>();
        if (account.get("service_id") != null) ids.add(number(account.get("service_id")).longValue());
        return ids;
    }
    static boolean slugTaken(String slug) { return accounts.stream().anyMatch(account -> slug.equals(account.get("slug"))); }
    static boolean discountValid(Object value) {
        try { double discount = number(value).doubleValue(); return discount == Math.rint(discount) && discount >= 1 && discount <= 100; } catch (RuntimeException invalid) { return false; }
    }
    static boolean location(Object latitude, Object longitude) {
        try { double lat = number(latitude).doubleValue(), lng = number(longitude).doubleValue(); return lat >= -90 && lat <= 90 && lng >= -180 && lng <= 180; } catch (RuntimeException invalid) { return false; }
    }
    static Map<String, Object> owner(Map<String, Object> project) { return find(accounts, str(project.get("owner_id")), "Owner not found."); }
    static Map<String, Object> category(Object id) {
        for (Map<String, Object> category : categories) if (same(category.get("id"), id)) return category;
        return null;
    }
    static String categoryName(Object id) { Map<String, Object> category = category(id); return category == null ? "" : str(category.get("name")); }
    static Map<String, Object> byEmail(String email) {
        for (Map<String, Object> account : accounts) if (account.get("email").equals(email.trim().toLowerCase(Locale.ROOT))) return account;
        return null;
    }
    static Map<String, Object> find(List<Map<String, Object>> list, String id, String missing) {
        for (Map<String, Object> item : list) if (str(item.get("id")).equals(id)) return item;
        throw fail(404, missing);
    }
    static List<Map<String, Object>> mine(List<Map<String, Object>> list, Map<String, Object> account) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (Map<String, Object> item : list) if (same(item.get("account_id"), account.get("id"))) found.add(item);
        return found;
    }
    static long count(List<Map<String, Object>> list, Predicate<Map<String, Object>> test) { return list.stream().filter(test).count(); }
    static Map<String, Object> page(List<Map<String, Object>> found, Map<String, String> query, java.util.function.Function<Map<String, Object>, Object> view) {
        int perPage = Math.max(1, Math.min(100, Integer.parseInt(query.getOrDefault("per_page", "15")))), pageNumber = Math.max(1, Integer.parseInt(query.getOrDefault("page", "1")));
        List<Object> data = new ArrayList<>();
        for (int index = (pageNumber - 1) * perPage; index < Math.min(found.size(), pageNumber * perPage); index++) data.add(view.apply(found.get(index)));
        return map("data", data, "meta", map("current_page", (long) pageNumber, "last_page", (long) Math.max(1, (found.size() + perPage - 1) / perPage), "total", (long) found.size()));
    }
    static Map<String, Object> pick(Map<String, Object> source, String... keys) {
        Map<String, Object> picked = new LinkedHashMap<>();
        for (String key : keys) picked.put(key, source.get(key));
        return picked;
    }
    static String fileName(Object file) { return file instanceof Map ? str(((Map<?, ?>) file).get("file_name")) : null; }
    static boolean same(Object left, Object right) { return left != null && right != null && str(left).equals(str(right)); }
    static String str(Object value) {
        if (value == null) return "";
        if (value instanceof Double && (Double) value == Math.rint((Double) value) && !((Double) value).isInfinite()) return String.valueOf(((Double) value).longValue());
        return String.valueOf(value);
    }
    static Number number(Object value) { return value instanceof Number ? (Number) value : Double.parseDouble(str(value).trim()); }
    static String now() { return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString(); }
    static String token() { byte[] bytes = new byte[20]; random.nextBytes(bytes); StringBuilder hex = new StringBuilder(); for (byte value : bytes) hex.append(String.format("%02x", value)); return hex.toString(); }
    static String letters(int length) { String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"; StringBuilder out = new StringBuilder(); for (int index = 0; index < length; index++) out.append(alphabet.charAt(random.nextInt(alphabet.length()))); return out.toString(); }
    static String challenge(String verifier) {
        try { return Base64.getUrlEncoder().withoutPadding().encodeToString(MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.UTF_8))); }
        catch (Exception impossible) { throw new IllegalStateException(impossible); }
    }
    static Reply fail(int status, String message) { return new Reply(status, map("message", message)); }
    static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int index = 0; index < pairs.length; index += 2) map.put((String) pairs[index], pairs[index + 1]);
        return map;
    }
    static String decode(String value) { return URLDecoder.decode(value, StandardCharsets.UTF_8); }

    // Bodies: JSON or multipart form data. A file part becomes {file_name, type, size}, and a printed UPLOAD line.

    static Map<String, Object> readBody(HttpExchange exchange) throws Exception {
        byte[] bytes;
        try (InputStream input = exchange.getRequestBody(); ByteArrayOutputStream output = new ByteArrayOutputStream()) { input.transferTo(output); bytes = output.toByteArray(); }
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        Map<String, Object> in = new HashMap<>();
        if (type.startsWith("multipart/form-data")) {
            String body = new String(bytes, StandardCharsets.ISO_8859_1), boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
            for (String part : body.split(java.util.regex.Pattern.quote(boundary))) {
                int split = part.indexOf("\r\n\r\n");
                if (split < 0) continue;
                String head = part.substring(0, split), value = part.substring(split + 4, part.length() - (part.endsWith("\r\n") ? 2 : 0));
                java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head), file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head), mime = java.util.regex.Pattern.compile("(?i)Content-Type: *(\\S+)").matcher(head);
                if (!name.find()) continue;
                if (!file.find()) { in.put(name.group(1), new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)); continue; }
                String fileName = new String(file.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8), mimeType = mime.find() ? mime.group(1) : "no type";
                System.out.println("UPLOAD " + name.group(1) + ": " + fileName + " (" + mimeType + ", " + value.length() + " bytes)");
                in.put(name.group(1), map("file_name", fileName, "type", mimeType, "size", (long) value.length()));
            }
        } else if (bytes.length > 0) {
            Object parsed = new Json(new String(bytes, StandardCharsets.UTF_8)).value();
            if (parsed instanceof Map) in.putAll(Json.cast(parsed));
        }
        return in;
    }

    static String json(Object value) {
        if (value == null) return "null";
        if (value instanceof String) {
            StringBuilder out = new StringBuilder("\"");
            for (char c : ((String) value).toCharArray()) out.append(c == '"' ? "\\\"" : c == '\\' ? "\\\\" : c == '\n' ? "\\n" : c == '\r' ? "\\r" : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            return out.append('"').toString();
        }
        if (value instanceof Map) {
            StringBuilder out = new StringBuilder("{");
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                if (String.valueOf(entry.getKey()).startsWith("__") || entry.getKey().equals("password") || entry.getKey().equals("codes")) continue;
                if (out.length() > 1) out.append(',');
                out.append(json(String.valueOf(entry.getKey()))).append(':').append(json(entry.getValue()));
            }
            return out.append('}').toString();
        }
        if (value instanceof List) {
            StringBuilder out = new StringBuilder("[");
            for (Object item : (List<?>) value) out.append(out.length() > 1 ? "," : "").append(json(item));
            return out.append(']').toString();
        }
        return String.valueOf(value);
    }

    /** A small JSON reader: objects become maps, arrays lists, whole numbers Long and others Double. */
    static final class Json {
        final String text; int at;
        Json(String text) { this.text = text; }
        @SuppressWarnings("unchecked") static Map<String, Object> cast(Object value) { return (Map<String, Object>) value; }
        Object value() {
            skip();
            char c = text.charAt(at);
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>(); at++; skip();
                if (text.charAt(at) == '}') { at++; return map; }
                do { skip(); String key = (String) value(); skip(); at++; map.put(key, value()); skip(); } while (text.charAt(at++) == ',');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>(); at++; skip();
                if (text.charAt(at) == ']') { at++; return list; }
                do { list.add(value()); skip(); } while (text.charAt(at++) == ',');
                return list;
            }
            if (c == '"') {
                StringBuilder out = new StringBuilder(); at++;
                while ((c = text.charAt(at++)) != '"') {
                    if (c != '\\') { out.append(c); continue; }
                    c = text.charAt(at++);
                    out.append(c == 'n' ? '\n' : c == 't' ? '\t' : c == 'r' ? '\r' : c == 'b' ? '\b' : c == 'f' ? '\f' : c == 'u' ? (char) Integer.parseInt(text.substring(at, at += 4), 16) : c);
                }
                return out.toString();
            }
            if (text.startsWith("true", at)) { at += 4; return true; }
            if (text.startsWith("false", at)) { at += 5; return false; }
            if (text.startsWith("null", at)) { at += 4; return null; }
            int start = at;
            while (at < text.length() && "+-0123456789.eE".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            return number.matches("-?\\d+") ? (Object) Long.parseLong(number) : (Object) Double.parseDouble(number);
        }
        void skip() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }
    }

    static final String TERMS = "By creating an account you agree to use the directory honestly, keep your details accurate and respect other members. We keep your data only to run your account and never sell it.";
    static final String PRIVACY = "<!doctype html><html><head><title>Privacy policy</title></head><body><header class=\"site-header\"><nav><a href=\"/\">Home</a></nav></header>"
            + "<main class=\"privacy-page\"><h1>Privacy policy</h1><p>We collect the details you give us to run your account, show your business and connect you with others.</p>"
            + "<section><h2>Your choices</h2><p>You can edit your profile or ask us to delete your data at any time. <a href=\"https://directory.example/contact-us\">Contact us</a>.</p></section></main>"
            + "<footer>Site footer</footer></body></html>";
}
