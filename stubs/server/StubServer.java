/*
 * Every request goes through dispatch, which drops a leading /v1, answers image paths with one
 * generated PNG and passes the rest to route, turning any exception into a 500 with its text.
 * route tries path prefixes, then exact paths, building JSON from files that data() reads once and
 * keeps, so registrations added by register live only in memory yet count in numofclients.txt and
 * lectureDates. Sessions that the login endpoints put into LiveChat.sessions are what the /chat
 * WebSocket accepts at LOG_IN. Lists are cut by page(), ten items from the given offset.
 */
package server;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

/**
 * Stand-in for the app's servers: one HTTPS server on 127.0.0.1:443 that answers, for every host
 * the app names (stubs/hosts points them here), the calls the app makes, on the JSON data in
 * stubs/server/data. Run it alone with the test class path: java server.StubServer [dataDir].
 */
public class StubServer extends Dispatcher {
    public static final int PORT = 443;
    static final String PASSWORD = "stubpass";
    static final int PAGE = 10;
    static final ObjectMapper JSON = new ObjectMapper();

    final File dataDir;
    private final Map<String, JsonNode> data = new HashMap<>();
    private final long startSeconds = System.currentTimeMillis() / 1000;
    private final LiveChat liveChat = new LiveChat(this);
    private int orders;

    StubServer(File dataDir) {
        this.dataDir = dataDir;
    }

    public static void main(String[] args) throws Exception {
        String dir = args.length > 0 ? args[0] : "stubs/server/data";
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("stubs/tls/server.p12")) {
            keyStore.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        MockWebServer server = new MockWebServer();
        server.useHttps(tls.getSocketFactory(), false);
        server.setProtocols(Collections.singletonList(okhttp3.Protocol.HTTP_1_1));
        server.setDispatcher(new StubServer(new File(dir)));
        server.start(InetAddress.getByName("127.0.0.1"), PORT);
        System.out.println("Stub server listening on 127.0.0.1:" + PORT);
    }

    /** The data file's JSON, read once and then kept (and changed) in memory. */
    synchronized JsonNode data(String name) throws IOException {
        JsonNode node = data.get(name);
        if (node == null) {
            node = JSON.readTree(new File(dataDir, name + ".json"));
            data.put(name, node);
        }
        return node;
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        HttpUrl url = request.getRequestUrl();
        String path = url.encodedPath().replaceFirst("^/v1/", "/");
        try {
            if (path.matches(".*\\.(png|jpe?g|gif)$") || path.startsWith("/images/")) {
                return image();
            }
            return route(path, url, request);
        } catch (Exception e) {
            e.printStackTrace();
            return new MockResponse().setResponseCode(500).setBody(String.valueOf(e));
        }
    }

    /** Answers one call of the app, at the path that its code names. */
    MockResponse route(String path, HttpUrl url, RecordedRequest request) throws Exception {
        String[] parts = path.split("/");
        if (path.startsWith("/site/libraryCategory/")) {
            return jsonOrNotFound(libraryCategory(parts[3], true));
        }
        if (path.startsWith("/site/librarySubCategoryArticles/")) {
            return json(page(articleItems(parts[3]), intParam(url, "from", 0)));
        }
        if (path.startsWith("/site/article/")) {
            return jsonOrNotFound(articleContent(find(data("library").get("articles"), "node", parts[3])));
        }
        if (path.startsWith("/reviews/review/category/")) {
            return json(page(reviewItems(parts[4]), intParam(url, "from", 0)));
        }
        if (path.startsWith("/reviews/review/") && !path.equals("/reviews/review/top")) {
            JsonNode review = find(data("reviews").get("reviews"), "id", parts[3]);
            return jsonOrNotFound(review == null ? null : only(review, REVIEW_CONTENT_FIELDS));
        }
        if (path.startsWith("/site/videoblog/")) {
            return json(page(videoBlogItems(parts[3]), intParam(url, "from", 0)));
        }
        if (path.startsWith("/api/qa/question/")) {
            return jsonOrNotFound(questionWithAnswers(parts[4]));
        }
        if (path.startsWith("/get_video_info")) {
            return youTubeVideoInfo(url.queryParameter("video_id"));
        }
        switch (path) {
            case "/site/libraryTree": {
                ArrayNode tree = JSON.createArrayNode();
                for (JsonNode category : data("library").get("categories")) tree.add(libraryCategory(category.get("id").asText(), false));
                return json(tree);
            }
            case "/reviews/review/top":
                return json(withFirstPage(data("reviews").get("categories"), "reviewItems", this::reviewItems));
            case "/site/videoblog":
                return json(withFirstPage(data("videoblog").get("categories"), "videoBlogItems", this::videoBlogItems));
            case "/api/qa/questions":
                return json(page(questions(intParam(url, "type", 1), url.queryParameter("categoryId")), intParam(url, "offset", 0)));
            case "/site/timetable":
                return json(data("timetable"));
            case "/site/infoByUrl": {
                JsonNode article = find(data("library").get("articles"), "url", url.queryParameter("url").replaceAll("^/|/$", ""));
                return article == null ? notFound() : json(articleItem(article));
            }
            case "/chat":
                return new MockResponse().withWebSocketUpgrade(liveChat.newClient());
            case "/griand/endpoint/master/lecture_type.json": {
                ObjectNode lecture = data("live").get("lecture").deepCopy();
                lecture.remove("beginsInSeconds");
                return json(lecture.put("beginTimeSeconds", lectureBeginSeconds()));
            }
            case "/cdn/authorization_free.php":
                return authorizeFree(form(request));
            case "/cdn/api_auth.php":
                return authorize(form(request));
            case "/api/geo":
                return geo();
            case "/griand/endpoint/master/lectureDates.json":
                return lectureDates();
            case "/numofclients.txt":
                return new MockResponse().setHeader("Content-Type", "text/plain").setBody(String.valueOf(data("registrations").size()));
            case "/register.php":
                return register(form(request));
            case "/getid":
                return userId(url);
            case "/oplata.php":
                return pay(form(request));
            case "/ru/oferta":
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8")
                        .setBody(new String(Files.readAllBytes(new File(dataDir, "oferta.html").toPath()), StandardCharsets.UTF_8));
            default:
                return notFound();
        }
    }

    /** A library category with its subcategories (their article counts, and with articles the first page of them). */
    JsonNode libraryCategory(String id, boolean withArticles) throws IOException {
        JsonNode category = find(data("library").get("categories"), "id", id);
        if (category == null) return null;
        ObjectNode answer = JSON.createObjectNode();
        answer.put("id", category.get("id").asInt()).put("title", category.get("title").asText())
                .put("pictureName", category.get("pictureName").asText());
        ArrayNode subcategories = answer.putArray("librarySubcategoryList");
        for (JsonNode subcategory : category.get("subcategories")) {
            List<JsonNode> articles = articleItems(subcategory.get("id").asText());
            ObjectNode item = subcategories.addObject()
                    .put("id", subcategory.get("id").asInt()).put("title", subcategory.get("title").asText())
                    .put("articleCount", String.valueOf(articles.size()));
            if (withArticles) item.set("articles", page(articles, 0));
        }
        return answer;
    }

    /** The articles of a subcategory, as list items. */
    List<JsonNode> articleItems(String subcategoryId) throws IOException {
        List<JsonNode> items = new ArrayList<>();
        for (JsonNode article : data("library").get("articles")) {
            if (article.get("subcategoryId").asText().equals(subcategoryId)) items.add(articleItem(article));
        }
        return items;
    }

    static JsonNode articleItem(JsonNode article) {
        return JSON.createObjectNode().put("node", article.get("node").asInt()).put("title", article.get("title").asText())
                .put("date", article.get("date").asText()).put("pictureUrl", article.get("pictureUrl").asText());
    }

    /** A whole article: its header with category and subcategory titles, HTML, and up to three others of its subcategory to read next. */
    JsonNode articleContent(JsonNode article) throws IOException {
        if (article == null) return null;
        ObjectNode content = JSON.createObjectNode();
        content.put("id", article.get("node").asInt()).put("url", article.get("url").asText())
                .put("title", article.get("title").asText()).put("date", article.get("date").asText())
                .put("pictureUrl", article.get("pictureUrl").asText()).put("author", article.path("author").asText(""))
                .put("articleHtml", article.get("html").asText())
                .put("commentCount", article.get("commentCount").asInt()).put("viewCount", article.get("viewCount").asInt());
        for (JsonNode category : data("library").get("categories")) {
            JsonNode subcategory = find(category.get("subcategories"), "id", article.get("subcategoryId").asText());
            if (subcategory != null) {
                content.put("category", category.get("title").asText()).put("subCategory", subcategory.get("title").asText());
            }
        }
        ArrayNode readMore = content.putArray("readMore");
        for (JsonNode other : data("library").get("articles")) {
            if (readMore.size() < 3 && other != article && other.get("subcategoryId").equals(article.get("subcategoryId"))) {
                readMore.addObject().put("id", other.get("node").asInt()).put("title", other.get("title").asText());
            }
        }
        return content;
    }

    static final String[] REVIEW_ITEM_FIELDS = {"id", "title", "date", "location", "author", "profession", "reviewType", "thumbnailUrl", "videoUrl"};
    static final String[] REVIEW_CONTENT_FIELDS = {"id", "title", "author", "profession", "location", "date", "thumbnailUrl", "reviewText"};

    /** The reviews of a category, as list items. */
    List<JsonNode> reviewItems(String categoryId) throws IOException {
        return where(data("reviews").get("reviews"), "categoryId", categoryId, REVIEW_ITEM_FIELDS);
    }

    /** A copy of the object with only those of its fields. */
    static JsonNode only(JsonNode object, String[] fields) {
        ObjectNode copy = JSON.createObjectNode();
        for (String field : fields) {
            if (object.has(field)) copy.set(field, object.get(field));
        }
        return copy;
    }

    static final String[] VIDEO_BLOG_ITEM_FIELDS = {"title", "date", "commentCount", "viewCount", "videoThumbnailUrl", "videoUrl"};

    /** The videos of a video blog category, as list items. */
    List<JsonNode> videoBlogItems(String categoryId) throws IOException {
        return where(data("videoblog").get("videos"), "categoryId", categoryId, VIDEO_BLOG_ITEM_FIELDS);
    }

    interface Items {
        List<JsonNode> of(String categoryId) throws IOException;
    }

    /** The categories (id and title), each with the first page of its items under that field. */
    static ArrayNode withFirstPage(JsonNode categories, String itemsField, Items items) throws IOException {
        ArrayNode answer = JSON.createArrayNode();
        for (JsonNode category : categories) {
            answer.addObject().put("id", category.get("id").asInt()).put("title", category.get("title").asText())
                    .set(itemsField, page(items.of(category.get("id").asText()), 0));
        }
        return answer;
    }

    /** The elements of a list whose field has that value, each with only the given fields. */
    static List<JsonNode> where(JsonNode items, String field, String value, String[] fields) {
        List<JsonNode> found = new ArrayList<>();
        for (JsonNode item : items) {
            if (item.path(field).asText().equals(value)) found.add(only(item, fields));
        }
        return found;
    }

    static final String[] QUESTION_FIELDS = {"id", "subject", "body", "added", "commentCount", "viewCount", "user"};

    /** The questions of a feed (1 new, 2 popular, 3 unanswered), of one category when one is given. */
    List<JsonNode> questions(int type, String categoryId) throws IOException {
        List<JsonNode> questions = new ArrayList<>();
        for (JsonNode question : data("qa").get("questions")) {
            if (categoryId != null && !question.get("categoryId").asText().equals(categoryId)) continue;
            if (type == 3 && question.get("answers").size() > 0) continue;
            questions.add(question);
        }
        questions.sort(Comparator.comparingInt((JsonNode q) -> type == 2 ? q.get("viewCount").asInt() : q.get("id").asInt()).reversed());
        questions.replaceAll(question -> only(question, QUESTION_FIELDS));
        return questions;
    }

    JsonNode questionWithAnswers(String id) throws IOException {
        JsonNode question = find(data("qa").get("questions"), "id", id);
        if (question == null) return null;
        ObjectNode answer = JSON.createObjectNode();
        answer.set("question", only(question, QUESTION_FIELDS));
        answer.set("answers", question.get("answers"));
        return answer;
    }

    /** YouTube's video info for an id of data/youtube.json: its streams, each an itag and an address. */
    MockResponse youTubeVideoInfo(String videoId) throws IOException {
        JsonNode video = videoId == null ? null : data("youtube").get(videoId);
        if (video == null) {
            return new MockResponse().setBody("status=fail&reason=" + URLEncoder.encode("This video is unavailable", "UTF-8"));
        }
        List<String> streams = new ArrayList<>();
        Iterator<Map.Entry<String, JsonNode>> fields = video.fields();
        while (fields.hasNext()) {
            Map.Entry<String, JsonNode> stream = fields.next();
            streams.add("itag=" + stream.getKey() + "&url=" + URLEncoder.encode(stream.getValue().asText(), "UTF-8"));
        }
        return new MockResponse().setBody("status=ok&url_encoded_fmt_stream_map="
                + URLEncoder.encode(String.join(",", streams), "UTF-8"));
    }

    /** When the lecture of data/live.json begins: that many seconds after this server started. */
    long lectureBeginSeconds() throws IOException {
        return startSeconds + data("live").get("lecture").get("beginsInSeconds").asLong();
    }

    /** Opens a free lecture session for the name given as login, in a PHPSESSID cookie. */
    MockResponse authorizeFree(Map<String, String> form) {
        String name = form.get("login");
        if (name == null || name.isEmpty()) return badRequest("login is required");
        String sessionId = UUID.randomUUID().toString().replace("-", "");
        liveChat.sessions.put(sessionId, name);
        return new MockResponse().setHeader("Set-Cookie", "PHPSESSID=" + sessionId + "; path=/; HttpOnly");
    }

    /**
     * A paid training login against the accounts of data/live.json: result true (and the session
     * is opened), or 1 for a wrong login or password, 2 for an account in no group, 3 for a
     * blocked one.
     */
    MockResponse authorize(Map<String, String> form) throws IOException {
        for (String field : new String[]{"login", "password", "sessionId"}) {
            if (form.get(field) == null) return badRequest(field + " is required");
        }
        JsonNode account = find(data("live").get("accounts"), "login", form.get("login"));
        Object result;
        if (account == null || !account.get("password").asText().equals(form.get("password"))) {
            result = 1;
        } else if (account.get("groups").size() == 0) {
            result = 2;
        } else if (account.get("blocked").asBoolean()) {
            result = 3;
        } else {
            liveChat.sessions.put(form.get("sessionId"), account.get("name").asText());
            result = true;
        }
        return json(Collections.singletonMap("result", result));
    }

    /** The caller's address (every caller here is this machine) and the country that data/geo.json gives it. */
    MockResponse geo() throws IOException {
        String ip = "127.0.0.1";
        Map<String, String> location = new HashMap<>();
        location.put("ip", ip);
        location.put("country", data("geo").path("countries").path(ip).asText());
        return json(location);
    }

    MockResponse lectureDates() throws IOException {
        ObjectNode dates = data("lectures").deepCopy();
        dates.put("usersCount", String.valueOf(data("registrations").size()));
        return json(dates);
    }

    /** A registration for the free lecture: FIO and a valid email are required; it is kept. */
    synchronized MockResponse register(Map<String, String> form) throws IOException {
        String name = form.get("FIO"), email = form.get("email");
        if (name == null || name.isEmpty() || email == null || !email.contains("@")) {
            return badRequest("FIO and email are required");
        }
        ArrayNode registrations = (ArrayNode) data("registrations");
        registrations.addObject().put("id", "u" + (registrations.size() + 1)).put("email", email)
                .put("phone", form.getOrDefault("telephon", ""));
        return new MockResponse();
    }

    /** The id of the registered user with that email, or else that phone. */
    MockResponse userId(HttpUrl url) throws IOException {
        JsonNode user = url.queryParameter("email") == null ? null : find(data("registrations"), "email", url.queryParameter("email"));
        if (user == null && url.queryParameter("phone") != null && !url.queryParameter("phone").isEmpty()) {
            user = find(data("registrations"), "phone", url.queryParameter("phone"));
        }
        return user == null ? notFound() : json(Collections.singletonMap("id", user.get("id").asText()));
    }

    /** A pay form: the buyer and the order are required; it is counted and gets its pay address. */
    synchronized MockResponse pay(Map<String, String> form) throws IOException {
        for (String field : new String[]{"fname", "sname", "email", "trening-type", "oplata-type", "total"}) {
            if (form.get(field) == null || form.get(field).isEmpty()) return badRequest(field + " is required");
        }
        return json(Collections.singletonMap("url", "https://www.site.example/pay/" + ++orders
                + "?method=" + form.get("oplata-type") + "&total=" + form.get("total")));
    }

    /** The form fields of a POST, decoded. */
    static Map<String, String> form(RecordedRequest request) throws IOException {
        Map<String, String> fields = new HashMap<>();
        for (String pair : request.getBody().readUtf8().split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            fields.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return fields;
    }

    /** The elements of a list from the from-th on, one page at most. */
    static ArrayNode page(Iterable<JsonNode> items, int from) {
        return page(items, from, PAGE);
    }

    static ArrayNode page(Iterable<JsonNode> items, int from, int size) {
        ArrayNode page = JSON.createArrayNode();
        int index = 0;
        for (JsonNode item : items) {
            if (index++ >= from && page.size() < size) page.add(item);
        }
        return page;
    }

    /** The element of a list whose field has that value, or null. */
    static JsonNode find(JsonNode items, String field, String value) {
        for (JsonNode item : items) {
            if (item.path(field).asText().equals(value)) return item;
        }
        return null;
    }

    static int intParam(HttpUrl url, String name, int otherwise) {
        String value = url.queryParameter(name);
        return value == null ? otherwise : Integer.parseInt(value);
    }

    static MockResponse json(Object body) throws IOException {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setBody(JSON.writeValueAsString(body));
    }

    static MockResponse jsonOrNotFound(JsonNode body) throws IOException {
        return body == null ? notFound() : json(body);
    }

    static MockResponse notFound() {
        return new MockResponse().setResponseCode(404).setBody("not found");
    }

    static MockResponse badRequest(String why) {
        return new MockResponse().setResponseCode(400).setBody(why);
    }

    /** A plain placeholder picture for every image the app loads: one solid colour. */
    static MockResponse image() throws IOException {
        java.awt.image.BufferedImage picture = new java.awt.image.BufferedImage(64, 40, java.awt.image.BufferedImage.TYPE_INT_RGB);
        java.awt.Graphics graphics = picture.getGraphics();
        graphics.setColor(new java.awt.Color(0x8D, 0x6E, 0x63));
        graphics.fillRect(0, 0, 64, 40);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        javax.imageio.ImageIO.write(picture, "png", out);
        return new MockResponse().setHeader("Content-Type", "image/png").setBody(new Buffer().write(out.toByteArray()));
    }
}
