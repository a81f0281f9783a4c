/*
 * Stand-in for the shop server: the router and the shop behind every call the app makes (settings,
 * catalog, articles, search, users, orders, documents, carts, checkout, bookmarks, branches,
 * consignment, media, images) and the shipment-tracking service, worked out from shop-data.json.
 * Carts, submitted orders, consignment bookings and changed settings live in memory; reset() goes
 * back to the data file. Failed calls answer 200 + {"error":{id,message,custom_data}} as the app
 * expects: id 1 not found, 2 no such bookmark list, 3 no such cart, 4 invalid request,
 * 100 quantity beyond stock (custom_data cart_pos, max_cart_count).
 */
package shopserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Supplier;

final class Shop {

    /** One HTTP request as the router sees it. */
    static final class Req {
        String method, host, body, user, password;
        List<String> path = new ArrayList<>();          // decoded segments, empty ones dropped
        Map<String, String> query = new HashMap<>();    // decoded
    }

    /** One HTTP reply. */
    static final class Reply {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", (text + "\n").getBytes(StandardCharsets.UTF_8));
        }
    }

    /** A failed call the way the shop reports it: 200 with an "error" object. */
    static final class ShopError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int id;
        final JsonObject custom;

        ShopError(int id, String message, JsonObject custom) {
            super(message);
            this.id = id;
            this.custom = custom;
        }
    }

    /** A plain HTTP error status; challenge adds WWW-Authenticate (only the document download uses it). */
    static final class HttpError extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int status;
        final boolean challenge;

        HttpError(int status, String message, boolean challenge) {
            super(message);
            this.status = status;
            this.challenge = challenge;
        }
    }

    /** An open cart; positions hold cart_pos, art_id, cart_count and cart_memo. */
    static final class Cart {
        final String id, user;
        String memo = "", foreignOrderId = "";
        int shippingId;
        JsonObject delivery;
        final List<JsonObject> positions = new ArrayList<>();
        int nextPos = 1;

        Cart(String id, String user) {
            this.id = id;
            this.user = user;
        }
    }

    /** A search hit with what filtering and sorting need. */
    static final class Hit {
        final JsonObject entry;
        final String category, title;
        final boolean inStock;
        final double price;

        Hit(JsonObject entry, String category, String title, boolean inStock, double price) {
            this.entry = entry;
            this.category = category;
            this.title = title;
            this.inStock = inStock;
            this.price = price;
        }
    }

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    // the data file and what is derived from it (never changed)
    private final JsonObject data, categories, products, users;
    private final String version;
    private final Map<String, JsonObject> articles = new LinkedHashMap<>();
    private final Map<String, String> productOf = new HashMap<>(), paths = new HashMap<>(), labels = new HashMap<>();

    // run-time state, rebuilt by reset()
    private JsonObject settings;
    private final Map<String, Cart> carts = new LinkedHashMap<>();
    private final Map<String, List<JsonObject>> orders = new HashMap<>();
    private final Map<String, Map<String, Integer>> consignment = new HashMap<>();
    private final List<JsonObject> bookings = new ArrayList<>();
    private int cartSeq, orderSeq;

    Shop(JsonObject data) {
        this.data = data;
        version = data.get("version").getAsString();
        categories = data.getAsJsonObject("categories");
        products = data.getAsJsonObject("products");
        users = data.getAsJsonObject("users");
        categories.entrySet().forEach(e -> labels.put(e.getKey(), str(e.getValue().getAsJsonObject(), "label")));
        for (String pid : products.keySet()) {
            labels.put(pid, str(products.getAsJsonObject(pid), "label"));
            for (JsonElement a : articlesOf(pid)) {
                articles.put(str(a.getAsJsonObject(), "art_id"), a.getAsJsonObject());
                productOf.put(str(a.getAsJsonObject(), "art_id"), pid);
            }
        }
        for (JsonElement a : arr(data, "articles"))   // articles of no product, so without a path
            articles.put(str(a.getAsJsonObject(), "art_id"), a.getAsJsonObject());
        // canonical paths: the root tree first, then the other top-level categories (offers, news)
        String root = data.getAsJsonObject("settings").getAsJsonObject("properties").get("catId_root").getAsString();
        walk(root, null);
        for (String id : categories.keySet())
            if (!paths.containsKey(id)) walk(id, null);
        reset();
    }

    private void walk(String id, String prefix) {
        String path = prefix == null ? id : prefix + "," + id;
        if (paths.putIfAbsent(id, path) != null) return;
        JsonObject cat = categories.getAsJsonObject(id);
        if (cat != null)
            for (String child : entryIds(cat)) walk(child, path);
    }

    synchronized void reset() {
        settings = data.getAsJsonObject("settings").deepCopy();
        carts.clear();
        cartSeq = 1001;
        for (JsonElement e : data.getAsJsonArray("carts")) {
            JsonObject d = e.getAsJsonObject();
            Cart c = newCart(str(d, "cart_id"), str(d, "user"));
            c.memo = Objects.toString(str(d, "memo"), "");
            for (JsonElement p : d.getAsJsonArray("positions")) {
                JsonObject pos = p.getAsJsonObject().deepCopy();
                pos.addProperty("cart_pos", String.valueOf(c.nextPos++));
                c.positions.add(pos);
            }
            cartSeq = Math.max(cartSeq, Integer.parseInt(c.id.replaceAll("\\D", "")) + 1);
        }
        orders.clear();
        orderSeq = 1;
        for (String name : users.keySet()) {
            JsonArray list = users.getAsJsonObject(name).getAsJsonArray("orders");
            if (list == null) continue;
            List<JsonObject> rendered = new ArrayList<>();
            for (JsonElement o : list) {
                JsonObject order = o.getAsJsonObject().deepCopy();
                order.getAsJsonArray("articles").forEach(line -> completeOrderLine(line.getAsJsonObject()));
                rendered.add(order);
                orderSeq = Math.max(orderSeq, Integer.parseInt(str(order, "order_id")) + 1);
            }
            orders.put(name, rendered);
        }
        consignment.clear();
        data.getAsJsonObject("consignment_storages").entrySet().forEach(s -> {
            Map<String, Integer> stock = new HashMap<>();
            s.getValue().getAsJsonObject().entrySet().forEach(a -> stock.put(a.getKey(), a.getValue().getAsInt()));
            consignment.put(s.getKey(), stock);
        });
        bookings.clear();
    }

    synchronized void setSetting(String key, String value) {
        settings.getAsJsonObject("properties").addProperty(key, value);
    }

    // ------------------------------------------------------------------------------------------
    // routing

    synchronized Reply handle(Req r) {
        return guarded(r, () -> route(r));
    }

    private Reply route(Req r) {
        List<String> p = r.path;
        if (p.size() < 2 || !p.get(0).equals(version)) throw new HttpError(404, "no such path", false);
        p = p.subList(1, p.size());
        int n = p.size();
        String key = p.get(0) + (n > 1 ? "/*" : "") + (n > 2 ? "/" + p.get(2) : "") + (n > 3 ? "/*" : "") + (n > 4 ? "/…" : "");
        String arg = n > 1 ? p.get(1) : null;
        switch (r.method + " " + key) {
            case "GET settings": return json(null, obj("settings", settings));   // "#host" left for the app to fill in
            case "GET catalogs/*": return catalog(r, arg);
            case "GET articles": auth(r, null); return json(r, obj("article", fullArticle(findArticle(r.query.get("ean")))));
            case "GET articles/*": auth(r, null); return json(r, obj("article", fullArticle(findArticle(arg))));
            case "GET liveSearch": return liveSearch(r);
            case "GET search": return search(r);
            case "GET bookmarks": return bookmarks(r, null);
            case "GET bookmarks/*": return bookmarks(r, arg);
            case "GET branches": return json(r, obj("branches", data.get("branches")));
            case "GET resources": return json(r, obj("resources", data.get("media")));
            case "GET users/*": return user(r, arg);
            case "GET users/*/user_info": return userInfo(r, arg);
            case "GET users/*/last_orders": return lastOrders(r, arg);
            case "GET webaccess_documents/*": if (arg.equals("download")) return document(r); break;
            case "POST carts": return createCart(r);
            case "GET carts/*": case "GET carts/*/details": return cartReply(r, cart(r, arg));
            case "PUT carts/*/details": return putDetails(r, cart(r, arg));
            case "POST carts/*/positions": return addPosition(r, cart(r, arg));
            case "PUT carts/*/positions/*": return changePosition(r, cart(r, arg), p.get(3));
            case "DELETE carts/*/positions/*": {
                Cart c = cart(r, arg);
                c.positions.remove(position(c, p.get(3)));
                return cartReply(r, c);
            }
            case "POST carts/*/submit": return submit(r, cart(r, arg));
            case "POST storages/*": if (arg.equals("consignment_position")) return consign(r); break;
            case "GET images/*": return image(arg, intParam(r, "w", 0), intParam(r, "h", 0));
            case "GET docs/*": case "GET media/*": return namedDocument(p.get(0) + "/" + arg);
            default: break;
        }
        throw new HttpError(404, "no such call: " + r.method + " " + String.join("/", r.path), false);
    }

    /** The shipment-tracking service (a server of its own on port 443). */
    synchronized Reply tracking(Req r) {
        return guarded(r, () -> {
            JsonObject t = data.getAsJsonObject("tracking");
            List<String> p = r.path;
            if (p.size() != 3 || !p.get(0).equals("clients") || !p.get(2).equals("shipmentsSearch"))
                throw new HttpError(404, "no such path", false);
            if (!str(t, "user").equals(r.user) || !str(t, "password").equals(r.password)
                    || !str(t, "user").equals(r.query.getOrDefault("user", r.user)))
                throw new HttpError(401, "wrong tracking credentials", false);
            if (!p.get(1).equals(str(t, "client_id"))) throw new HttpError(404, "unknown client " + p.get(1), false);
            JsonElement found = data.getAsJsonObject("shipments").get(Objects.toString(r.query.get("referenceNr"), ""));
            JsonArray shipments = found == null ? new JsonArray() : found.getAsJsonArray();
            return json(r, obj("shipment", shipments, "shipment_count", String.valueOf(shipments.size())));
        });
    }

    private static Reply guarded(Req r, Supplier<Reply> call) {
        try {
            return call.get();
        } catch (ShopError e) {
            return json(r, obj("error", obj("id", e.id, "message", e.getMessage(), "custom_data", e.custom)));
        } catch (HttpError e) {
            Reply reply = Reply.text(e.status, e.getMessage());
            if (e.challenge) reply.headers.put("WWW-Authenticate", "Basic realm=\"shop\"");
            return reply;
        }
    }

    // ------------------------------------------------------------------------------------------
    // authentication and users

    /** Checks Basic auth against the users; returns the user's name. */
    private String auth(Req r, String pathUser) {
        if (r.user == null) throw new HttpError(401, "authentication required", false);
        JsonObject u = users.getAsJsonObject(r.user);
        if (u == null || !str(u, "password").equals(r.password)) throw new HttpError(401, "wrong user name or password", false);
        String queryUser = r.query.get("user");
        if ((queryUser != null && !queryUser.equals(r.user)) || (pathUser != null && !pathUser.equals(r.user)))
            throw new HttpError(403, "not your account", false);
        return r.user;
    }

    private Reply user(Req r, String name) {
        JsonObject u = users.getAsJsonObject(auth(r, name));
        return json(r, obj("user", obj("benutzer", name, "kundennr", u.get("kundennr"), "private_customer", u.get("private_customer"),
                "addresses", u.get("addresses"), "shipping_types", shippingTypes(u))));
    }

    private Reply userInfo(Req r, String name) {
        JsonObject u = users.getAsJsonObject(auth(r, name));
        if (!u.has("points")) return json(r, new JsonObject());
        return json(r, obj("points", u.get("points"), "consignment_storage_id", u.get("consignment_storage_id"),
                "salespersons", u.has("salespersons") ? u.get("salespersons") : new JsonArray()));
    }

    private Reply lastOrders(Req r, String name) {
        List<JsonObject> list = orders.get(auth(r, name));
        if (list == null || list.isEmpty()) throw new HttpError(404, "no orders", false);
        int size = Math.max(1, intParam(r, "page_size", 5)), from = Math.max(0, intParam(r, "page_index", 0)) * size;
        JsonArray page = new JsonArray();
        for (JsonObject o : list.subList(Math.min(from, list.size()), Math.min(from + size, list.size()))) {
            JsonObject order = o.deepCopy();
            if (!"true".equals(r.query.get("documents"))) order.remove("documents");
            page.add(order);
        }
        return json(r, obj("orders", page));
    }

    private Reply document(Req r) {
        if (r.user == null) throw new HttpError(401, "authentication required", true);
        String name = auth(r, null), ref = Objects.toString(r.query.get("reference"), "");
        for (JsonObject order : orders.getOrDefault(name, List.of()))
            for (JsonElement d : arr(order, "documents"))
                if (ref.equals(str(d.getAsJsonObject(), "reference"))) {
                    Reply reply = pdfReply(str(d.getAsJsonObject(), "description"), "Auftrag " + str(order, "order_id") + " vom " + str(order, "date"));
                    reply.headers.put("Content-Disposition", "attachment; filename=\"" + ref + ".pdf\"");
                    return reply;
                }
        throw new HttpError(404, "no document " + ref, false);
    }

    private Reply bookmarks(Req r, String title) {
        JsonArray lists = arr(users.getAsJsonObject(auth(r, null)), "bookmarks");
        if (title == null) {
            JsonArray out = new JsonArray();
            lists.forEach(b -> out.add(obj("title", str(b.getAsJsonObject(), "title"))));
            return json(r, obj("bookmarks", out));
        }
        for (JsonElement b : lists)
            if (title.equals(str(b.getAsJsonObject(), "title"))) {
                JsonArray out = new JsonArray();
                arr(b.getAsJsonObject(), "articles").forEach(a -> out.add(accessory(a.getAsString())));
                return json(r, obj("bookmark", obj("title", title, "articles", out)));
            }
        throw new ShopError(2, "Die Merkliste „" + title + "“ gibt es nicht.", null);
    }

    // ------------------------------------------------------------------------------------------
    // catalog and articles

    private Reply catalog(Req r, String id) {
        auth(r, null);
        String path = paths.get(id), trail = r.query.get("path");
        if (path == null) throw new ShopError(1, "Der Katalogeintrag „" + id + "“ wurde nicht gefunden.", null);
        if (trail != null && validTrail(trail, id)) path = trail;   // the navigation trail the app came along
        JsonObject names = new JsonObject();
        for (String e : path.split(",")) names.addProperty(e, labels.get(e));
        JsonObject cat = categories.getAsJsonObject(id);
        if (cat != null) {
            JsonArray entries = new JsonArray();
            for (JsonElement e : cat.getAsJsonArray("entries")) {
                String eid = e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString();
                String overlay = e.isJsonObject() ? str(e.getAsJsonObject(), "overlayText") : null;
                if (overlay == null && products.has(eid)) overlay = fromPrice(eid);
                names.addProperty(eid, labels.get(eid));
                entries.add(obj("id", eid, "icon", "img://" + eid, "overlayText", overlay));
            }
            return json(r, obj("category", obj("path", path, "labels", names, "entries", entries)));
        }
        JsonObject prod = products.getAsJsonObject(id);
        JsonArray list = new JsonArray(), accessories = new JsonArray();
        for (JsonElement e : articlesOf(id)) {
            JsonObject a = e.getAsJsonObject();
            String aid = str(a, "art_id");
            list.add(obj("art_id", aid, "title", a.get("title"), "vendor_art_id", a.get("vendor_art_id"), "features", a.get("features"),
                    "path", articlePath(aid), "icon", "img://" + aid));
        }
        arr(prod, "accessories").forEach(a -> accessories.add(accessory(a.getAsString())));
        JsonElement resources = prod.has("resources") ? prod.get("resources")
                : arrayOf(obj("type", "2", "label", labels.get(id), "icon", "img://" + id, "url", "img://" + id));
        return json(r, obj("product", obj("path", path, "labels", names, "text", prod.get("text"), "features", prod.get("features"),
                "filter_only_features", prod.get("filter_only_features"), "articles", list, "accessories", accessories, "resources", resources)));
    }

    /** A trail is valid when it starts at a top-level category and each element lists the next one. */
    private boolean validTrail(String trail, String id) {
        String[] t = trail.split(",");
        if (!t[t.length - 1].equals(id) || !t[0].equals(paths.get(t[0]))) return false;
        for (int i = 1; i < t.length; i++) {
            JsonObject parent = categories.getAsJsonObject(t[i - 1]);
            if (parent == null || !entryIds(parent).contains(t[i])) return false;
        }
        return true;
    }

    private String fromPrice(String pid) {
        double min = Double.MAX_VALUE;
        for (JsonElement a : articlesOf(pid)) min = Math.min(min, num(a.getAsJsonObject(), "price", Double.MAX_VALUE));
        return min == Double.MAX_VALUE ? null : String.format(Locale.GERMANY, "ab %.2f €", min);
    }

    /** An article by art_id, EAN or manufacturer number (the app's scan and fast input send any of them). */
    private JsonObject findArticle(String code) {
        if (code != null) {
            if (articles.containsKey(code)) return articles.get(code);
            for (JsonObject a : articles.values())
                if (code.equals(str(a, "ean")) || code.equalsIgnoreCase(str(a, "vendor_art_id"))) return a;
        }
        throw new ShopError(1, "Der Artikel „" + code + "“ wurde nicht gefunden.", null);
    }

    private JsonObject fullArticle(JsonObject article) {
        JsonObject a = article.deepCopy();
        String id = str(a, "art_id");
        a.addProperty("path", articlePath(id));
        a.addProperty("icon", "img://" + id);
        double base = num(a, "default_price", num(a, "price", 0));
        for (JsonElement s : arr(a, "price_scale"))   // discount in percent off the list price
            s.getAsJsonObject().addProperty("discount", Math.round((1 - num(s.getAsJsonObject(), "price", 0) / base) * 1000) / 10.0);
        return a;
    }

    private JsonObject accessory(String artId) {
        JsonObject a = articles.get(artId);
        return obj("art_id", artId, "title", a == null ? artId : str(a, "title"), "icon", a == null ? null : "img://" + artId, "path", articlePath(artId));
    }

    private String articlePath(String artId) {
        String pid = productOf.get(artId);
        return pid == null ? null : paths.get(pid) + "," + artId;
    }

    private JsonArray articlesOf(String pid) {
        return arr(products.getAsJsonObject(pid), "articles");
    }

    private static List<String> entryIds(JsonObject category) {
        List<String> ids = new ArrayList<>();
        for (JsonElement e : category.getAsJsonArray("entries"))
            ids.add(e.isJsonObject() ? str(e.getAsJsonObject(), "id") : e.getAsString());
        return ids;
    }

    // ------------------------------------------------------------------------------------------
    // search

    /** Products whose name holds every word, and articles (title, numbers, EAN) of the other products. */
    private List<Hit> hits(String query) {
        List<Hit> hits = new ArrayList<>();
        String[] words = query.toLowerCase(Locale.ROOT).trim().split("\\s+");
        if (query.isBlank()) return hits;
        for (String pid : products.keySet()) {
            String path = paths.get(pid), category = path.substring(0, path.lastIndexOf(',')).replaceAll(".*,", "");
            boolean inStock = false;
            double min = Double.MAX_VALUE;
            List<Hit> articleHits = new ArrayList<>();
            for (JsonElement e : articlesOf(pid)) {
                JsonObject a = e.getAsJsonObject();
                String id = str(a, "art_id"), title = str(a, "title");
                boolean stock = num(a, "stock", 0) > 0;
                inStock |= stock;
                min = Math.min(min, num(a, "price", Double.MAX_VALUE));
                if (containsAll(title + " " + id + " " + str(a, "vendor_art_id") + " " + str(a, "ean"), words))
                    articleHits.add(new Hit(obj("art_id", id, "title", title, "icon", "img://" + id, "path", articlePath(id)), category, title, stock, num(a, "price", 0)));
            }
            if (containsAll(labels.get(pid), words))
                hits.add(new Hit(obj("title", labels.get(pid), "icon", "img://" + pid, "path", path), category, labels.get(pid), inStock, min));
            else
                hits.addAll(articleHits);
        }
        return hits;
    }

    private static boolean containsAll(String text, String[] words) {
        String t = text.toLowerCase(Locale.ROOT);
        for (String w : words) if (!t.contains(w)) return false;
        return true;
    }

    private static List<Hit> filtered(List<Hit> hits, String category, String stock) {
        List<Hit> out = new ArrayList<>();
        for (Hit h : hits)
            if ((category == null || category.equals(h.category)) && (stock == null || h.inStock == stock.equals("1"))) out.add(h);
        return out;
    }

    /** The query string of a search; the app appends it raw to "search". */
    private static String params(String query, String category, String stock, String sort) {
        return "?query=" + enc(query) + "&xml=1" + (category != null ? "&cat=" + enc(category) : "")
                + (stock != null ? "&stock=" + stock : "") + (sort.equals("rel") ? "" : "&sort=" + sort);
    }

    private Reply search(Req r) {
        String query = r.query.getOrDefault("query", ""), cat = r.query.get("cat"), stock = r.query.get("stock");
        String sort = r.query.getOrDefault("sort", "rel");
        List<Hit> all = hits(query), list = filtered(all, cat, stock);
        if (sort.equals("name")) list.sort(Comparator.comparing(h -> h.title.toLowerCase(Locale.GERMAN)));
        if (sort.equals("price")) list.sort(Comparator.comparingDouble(h -> h.price));
        int size = data.get("search_page_size").getAsInt(), count = list.size(), pages = Math.max(1, (count + size - 1) / size);
        int page = Math.min(pages, Math.max(1, intParam(r, "page", 1)));
        JsonArray results = new JsonArray();
        list.subList((page - 1) * size, Math.min(page * size, count)).forEach(h -> results.add(h.entry));

        JsonObject filter = new JsonObject();
        Map<String, Integer> perCategory = new LinkedHashMap<>();
        filtered(all, null, stock).forEach(h -> perCategory.merge(h.category, 1, Integer::sum));
        JsonArray categoryItems = new JsonArray();
        perCategory.forEach((c, n) -> categoryItems.add(obj("name", labels.get(c), "count", n, "selected", c.equals(cat),
                "searchParams", params(query, c.equals(cat) ? null : c, stock, sort))));
        if (categoryItems.size() > 0) filter.add("Kategorie", categoryItems);
        JsonArray stockItems = new JsonArray();
        for (String s : new String[] {"1", "0"}) {
            int n = filtered(all, cat, s).size();
            if (n > 0 || s.equals(stock))
                stockItems.add(obj("name", stockLabel(s), "count", n, "selected", s.equals(stock), "searchParams", params(query, cat, s.equals(stock) ? null : s, sort)));
        }
        if (stockItems.size() > 0) filter.add("Verfügbarkeit", stockItems);

        JsonArray trail = arrayOf(obj("value", query, "searchParams", params(query, null, null, sort)));
        if (cat != null) trail.add(obj("value", labels.get(cat), "searchParams", params(query, cat, null, sort)));
        if (stock != null) trail.add(obj("value", stockLabel(stock), "searchParams", params(query, cat, stock, sort)));
        JsonArray sorting = new JsonArray();
        String[][] sorts = {{"rel", "Relevanz"}, {"name", "Name"}, {"price", "Preis"}};
        for (String[] s : sorts)
            sorting.add(obj("description", s[1], "searchParams", params(query, cat, stock, s[0]), "selected", s[0].equals(sort)));
        JsonObject paging = obj("productsPerPage", size, "currentPage", page, "pageCount", pages, "searchParams", params(query, cat, stock, sort) + "&page=");
        return json(r, obj("searchResult", obj("count", count, "results", results, "paging", paging, "filter", filter,
                "breadCrumbTrail", trail, "sorting", sorting)));
    }

    private static String stockLabel(String stock) {
        return stock.equals("1") ? "Sofort lieferbar" : "Nicht sofort lieferbar";
    }

    /** Suggestions: the typed text and the words of product and article names that contain it, with their hit counts. */
    private Reply liveSearch(Req r) {
        String query = r.query.getOrDefault("query", "").trim().toLowerCase(Locale.ROOT);
        JsonArray out = new JsonArray();
        if (!query.isEmpty()) {
            TreeSet<String> words = new TreeSet<>();
            List<String> names = new ArrayList<>(labels.values());
            articles.values().forEach(a -> names.add(str(a, "title")));
            for (String name : names)
                for (String w : name.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}-]+"))
                    if (w.length() >= 3 && w.contains(query) && !w.equals(query)) words.add(w);
            List<String> suggestions = new ArrayList<>(words);
            suggestions.add(0, query);
            Map<String, Integer> counts = new HashMap<>();
            suggestions.forEach(s -> counts.put(s, hits(s).size()));
            suggestions.subList(1, suggestions.size()).sort(Comparator.comparingInt((String w) -> -counts.get(w)));
            for (String s : suggestions) {
                int n = counts.get(s);
                if (n > 0 && out.size() < 8) out.add(obj("query", s, "hitcount", String.valueOf(n)));
            }
        }
        return json(r, obj("liveSearch", out));
    }

    // ------------------------------------------------------------------------------------------
    // carts, checkout, orders

    private Cart newCart(String id, String user) {
        JsonObject u = users.getAsJsonObject(user);
        Cart c = new Cart(id, user);
        c.shippingId = arr(u, "shipping").get(0).getAsInt();
        c.delivery = arr(u, "addresses").size() > 0 ? arr(u, "addresses").get(0).getAsJsonObject() : null;
        carts.put(id, c);
        return c;
    }

    private Cart cart(Req r, String id) {
        Cart c = carts.get(id);
        if (c == null || !c.user.equals(auth(r, null))) throw new ShopError(3, "Der Warenkorb „" + id + "“ existiert nicht.", null);
        return c;
    }

    /** POST carts: the user's open cart, or a new one. */
    private Reply createCart(Req r) {
        String user = auth(r, null);
        if (users.getAsJsonObject(user).has("guest")) throw new ShopError(4, "Bitte melden Sie sich zum Bestellen an.", null);
        if ("off".equals(str(settings.getAsJsonObject("properties"), "newCarts"))) throw new HttpError(503, "no new carts for now", false);
        for (Cart c : carts.values())
            if (c.user.equals(user)) return cartReply(r, c);
        return cartReply(r, newCart("C-" + cartSeq++, user));
    }

    private Reply addPosition(Req r, Cart c) {
        JsonObject b = body(r);
        String artId = str(b, "art_id"), memo = emptyToNull(str(b, "cart_memo"));
        if (artId == null || !articles.containsKey(artId)) throw new ShopError(1, "Der Artikel „" + artId + "“ wurde nicht gefunden.", null);
        double asked = quantity(b.has("cart_count") ? str(b, "cart_count") : "1"), count = packingUnits(artId, asked);
        for (JsonObject pos : c.positions)
            if (artId.equals(str(pos, "art_id")) && Objects.equals(memo, str(pos, "cart_memo"))) {
                pos.addProperty("cart_count", num(pos, "cart_count", 0) + count);
                return cartReply(r, c, count != asked);
            }
        c.positions.add(obj("cart_pos", String.valueOf(c.nextPos++), "art_id", artId, "cart_count", count, "cart_memo", memo));
        return cartReply(r, c, count != asked);
    }

    private Reply changePosition(Req r, Cart c, String cartPos) {
        JsonObject pos = position(c, cartPos), b = body(r);
        boolean rounded = false;
        if (b.has("cart_count")) {
            double asked = quantity(str(b, "cart_count")), count = packingUnits(str(pos, "art_id"), asked);
            pos.addProperty("cart_count", count);
            rounded = count != asked;
        }
        if (b.has("cart_memo")) {
            String memo = emptyToNull(str(b, "cart_memo"));
            if (memo == null) pos.remove("cart_memo");
            else pos.addProperty("cart_memo", memo);
        }
        return cartReply(r, c, rounded);
    }

    /** Articles sold by measure (unit_info) take any quantity; all others whole packing units, so a fraction is rounded up. */
    private double packingUnits(String artId, double count) {
        return articles.get(artId).has("unit_info") ? count : Math.ceil(count);
    }

    private static JsonObject position(Cart c, String cartPos) {
        for (JsonObject pos : c.positions)
            if (str(pos, "cart_pos").equals(cartPos)) return pos;
        throw new ShopError(1, "Die Position " + cartPos + " gibt es im Warenkorb nicht.", null);
    }

    /** PUT details: memo, order number, shipping condition and delivery address, each checked against the user's data. */
    private Reply putDetails(Req r, Cart c) {
        JsonObject b = body(r), u = users.getAsJsonObject(c.user);
        if (b.has("shipping")) {
            int id = b.getAsJsonObject("shipping").get("condition_id").getAsInt();
            if (!arr(u, "shipping").contains(new JsonPrimitive(id))) throw new ShopError(4, "Die Versandart " + id + " steht Ihnen nicht zur Verfügung.", null);
            c.shippingId = id;
        }
        if (b.has("delivery_address")) {
            JsonObject address = b.getAsJsonObject("delivery_address");
            if (!arr(u, "addresses").contains(address)) throw new ShopError(4, "Diese Lieferadresse ist nicht hinterlegt.", null);
            c.delivery = address;
        }
        if (b.has("memo")) c.memo = Objects.toString(str(b, "memo"), "");
        if (b.has("foreign_order_id")) c.foreignOrderId = Objects.toString(str(b, "foreign_order_id"), "");
        return cartReply(r, c);
    }

    /** Checks the cart against the stock, turns it into an order of the user and closes it. */
    private Reply submit(Req r, Cart c) {
        if (c.positions.isEmpty()) throw new ShopError(4, "Der Warenkorb ist leer.", null);
        for (JsonObject pos : c.positions) {
            JsonObject a = articles.get(str(pos, "art_id"));
            if (!a.has("stock")) continue;   // stock unknown: the shop orders it in
            int max = (int) (num(a, "stock", 0) + Math.max(0, num(a, "additional_stock", 0)));
            if (num(pos, "cart_count", 0) > max)
                throw new ShopError(100, "Position " + str(pos, "cart_pos") + ": von „" + str(a, "title") + "“ sind höchstens " + max + " lieferbar.",
                        obj("cart_pos", Integer.parseInt(str(pos, "cart_pos")), "max_cart_count", max));
        }
        JsonObject submitted = renderCart(c);
        String id = String.valueOf(orderSeq++);
        JsonArray lines = new JsonArray();
        for (JsonElement e : submitted.getAsJsonArray("articles")) {
            JsonObject pos = e.getAsJsonObject();
            lines.add(completeOrderLine(obj("art_id", pos.get("art_id"), "cart_count", pos.get("cart_count"), "position_price", pos.get("price"),
                    "item_text", pos.has("cart_memo") ? pos.get("cart_memo") : new JsonPrimitive(""))));
        }
        orders.computeIfAbsent(c.user, k -> new ArrayList<>()).add(0, obj("order_id", id, "date", LocalDate.now().toString(), "status", "in Bearbeitung",
                "order_text", c.foreignOrderId.isEmpty() ? c.memo.replaceAll("<[^>]*>", "").trim() : c.foreignOrderId,
                "documents", arrayOf(obj("reference", "AB-" + id, "description", "Auftragsbestätigung " + id)), "articles", lines));
        carts.remove(c.id);
        return json(r, obj("cart", submitted));
    }

    /** Fills an order line from the article data: names, path, icon, existence, unit info. */
    private JsonObject completeOrderLine(JsonObject line) {
        JsonObject a = articles.get(str(line, "art_id"));
        String title = a != null ? str(a, "title") : str(line, "title");
        line.addProperty("title", title);
        line.addProperty("article_name", title);
        line.addProperty("article_exists", a != null);
        line.addProperty("icon", "img://" + str(line, "art_id"));
        for (String k : new String[] {"item_text", "delivery_note_id", "delivery_date"})
            if (!line.has(k)) line.addProperty(k, "");
        if (a != null) {
            line.addProperty("path", articlePath(str(line, "art_id")));
            if (a.has("unit_info")) line.add("unitInfo", a.get("unit_info"));
        }
        return line;
    }

    private Reply cartReply(Req r, Cart c) {
        return cartReply(r, c, false);
    }

    /** The cart; a rounded quantity adds the name of the app's string that tells the user (message_res_id). */
    private Reply cartReply(Req r, Cart c, boolean rounded) {
        return json(r, obj("cart", renderCart(c), "message_res_id", rounded ? "cart_message_quantity_rounded" : null));
    }

    /** The full cart: positions with their (price-scale) unit prices, totals, conditions and addresses. */
    private JsonObject renderCart(Cart c) {
        JsonObject u = users.getAsJsonObject(c.user), shipping = shippingType(c.shippingId);
        JsonArray entries = new JsonArray();
        double sub = 0;
        for (JsonObject pos : c.positions) {
            String id = str(pos, "art_id");
            JsonObject a = articles.get(id);
            double count = num(pos, "cart_count", 0), price = unitPrice(a, count);
            sub += round2(price * count);
            entries.add(obj("cart_pos", pos.get("cart_pos"), "art_id", id, "title", a.get("title"), "icon", "img://" + id, "path", articlePath(id),
                    "price", price, "cart_count", count, "cart_memo", pos.get("cart_memo")));
        }
        double ship = entries.size() > 0 ? num(shipping, "price", 0) : 0, express = entries.size() > 0 ? num(shipping, "express_price", 0) : 0;
        double tax = round2((sub + ship + express) * data.get("tax_rate").getAsDouble());
        JsonObject summary = obj("shipping_price", ship, "sub_total_price", round2(sub), "tax_total_price", tax,
                "sum_price", round2(sub + ship + express + tax), "express_price", express);
        JsonElement invoice = arr(u, "addresses").size() > 0 ? arr(u, "addresses").get(0) : null;
        return obj("cart_id", c.id, "memo", c.memo, "foreign_order_id", c.foreignOrderId, "price_summary", summary, "articles", entries,
                "payment", u.get("payment"), "shipping", condition(shipping), "invoice_address", invoice, "delivery_address", c.delivery,
                "shipping_types", shippingTypes(u));
    }

    private static double unitPrice(JsonObject article, double count) {
        double price = num(article, "price", 0), reached = 0;
        for (JsonElement s : arr(article, "price_scale")) {
            double q = num(s.getAsJsonObject(), "quantity", 0);
            if (count >= q && q >= reached) {
                reached = q;
                price = num(s.getAsJsonObject(), "price", price);
            }
        }
        return price;
    }

    private JsonObject shippingType(int id) {
        for (JsonElement t : data.getAsJsonArray("shipping_types"))
            if (t.getAsJsonObject().get("condition_id").getAsInt() == id) return t.getAsJsonObject();
        throw new IllegalStateException("shipping type " + id + " missing in the data file");
    }

    private JsonArray shippingTypes(JsonObject user) {
        JsonArray out = new JsonArray();
        arr(user, "shipping").forEach(id -> out.add(condition(shippingType(id.getAsInt()))));
        return out;
    }

    private static JsonObject condition(JsonObject type) {
        return obj("condition_id", type.get("condition_id"), "condition_text", type.get("condition_text"));
    }

    // ------------------------------------------------------------------------------------------
    // consignment, files

    /** A booking into (amount > 0) or out of (amount < 0) the user's consignment storage. */
    private Reply consign(Req r) {
        JsonObject u = users.getAsJsonObject(auth(r, null)), b = body(r);
        int storage = b.has("consignment_storage_id") ? b.get("consignment_storage_id").getAsInt() : 0;
        if (!u.has("consignment_storage_id") || u.get("consignment_storage_id").getAsInt() != storage)
            throw new ShopError(4, "Das Konsignationslager " + storage + " gehört nicht zu Ihrem Konto.", null);
        JsonObject a = findArticle(str(b, "art_id"));
        int amount = b.has("amount") ? b.get("amount").getAsInt() : 0;
        if (amount == 0) throw new ShopError(4, "Bitte geben Sie eine Menge an.", null);
        Map<String, Integer> stock = consignment.computeIfAbsent(String.valueOf(storage), k -> new HashMap<>());
        String id = str(a, "art_id");
        int have = stock.getOrDefault(id, 0);
        if (have + amount < 0) throw new ShopError(4, "Im Konsignationslager sind nur " + have + " von „" + str(a, "title") + "“.", null);
        stock.put(id, have + amount);
        JsonObject booking = obj("booking_id", bookings.size() + 1, "consignment_storage_id", storage, "art_id", id, "amount", amount,
                "commission", b.get("commission"), "stock", have + amount);
        bookings.add(booking);
        return json(r, obj("consignment_position", booking));
    }

    private static Reply image(String name, int w, int h) {
        Reply reply = new Reply(200, "image/png", ShopServer.png(name, w, h));
        reply.headers.put("Cache-Control", "max-age=3600");
        return reply;
    }

    /** A product's resource or an entry of the media list, found by its path in the data; 404 for any other. */
    private Reply namedDocument(String path) {
        for (String pid : products.keySet())
            for (JsonElement e : arr(products.getAsJsonObject(pid), "resources"))
                if (("/" + path).equals(str(e.getAsJsonObject(), "url"))) return pdfReply(str(e.getAsJsonObject(), "label"), labels.get(pid));
        for (JsonElement e : data.getAsJsonArray("media"))
            if (str(e.getAsJsonObject(), "url").endsWith("/v1/" + path)) return pdfReply(path, "Mediathek");
        throw new HttpError(404, "no such document: " + path, false);
    }

    private static Reply pdfReply(String title, String line) {
        return new Reply(200, "application/pdf", ShopServer.pdf(title, line));
    }

    // ------------------------------------------------------------------------------------------
    // JSON helpers

    /** A JSON reply; "#host" in the data (absolute media URLs) becomes the host the request went to, unless r is null. */
    private static Reply json(Req r, JsonObject o) {
        String text = r == null ? GSON.toJson(o) : GSON.toJson(o).replace("#host", r.host);
        Reply reply = new Reply(200, "application/json; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        reply.headers.put("Cache-Control", "no-store");
        return reply;
    }

    private static JsonObject body(Req r) {
        try {
            return JsonParser.parseString(r.body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new ShopError(4, "Die Anfrage ist kein JSON-Objekt.", null);
        }
    }

    /** An object from key/value pairs; null values are left out. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v == null || v instanceof JsonElement && ((JsonElement) v).isJsonNull()) continue;
            o.add((String) kv[i], v instanceof JsonElement ? (JsonElement) v : GSON.toJsonTree(v));
        }
        return o;
    }

    private static JsonArray arrayOf(JsonElement... elements) {
        JsonArray a = new JsonArray();
        for (JsonElement e : elements) a.add(e);
        return a;
    }

    private static JsonArray arr(JsonObject o, String key) {
        return o != null && o.has(key) ? o.getAsJsonArray(key) : new JsonArray();
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String key, double fallback) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? fallback : e.getAsDouble();
    }

    private static double quantity(String text) {
        try {
            double q = Double.parseDouble(text.trim().replace(',', '.'));
            if (q > 0 && q < 1e6) return q;
        } catch (RuntimeException ignored) {
            // answered below
        }
        throw new ShopError(4, "Ungültige Menge „" + text + "“.", null);
    }

    private static int intParam(Req r, String key, int fallback) {
        try {
            return Integer.parseInt(r.query.get(key));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    private static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    private static String emptyToNull(String s) {
        return s == null || s.isEmpty() ? null : s;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }
}
