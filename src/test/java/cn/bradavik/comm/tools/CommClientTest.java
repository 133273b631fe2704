/*
 * Starts a local JDK HttpServer and calls CommClient's static methods against it, comparing the
 * returned strings. The server has an echo handler, escaped and GBK bodies, a file, a 404 page and
 * an empty 204. The echo handler writes the request line, Content-Type, X-Token and body back, so
 * each test can see exactly what the client sent. One server is shared by all tests, started once
 * before them and stopped after.
 */
package cn.bradavik.comm.tools;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class CommClientTest {

    /**
     * 5000 bytes, filled with 'x' before the server starts, used to check that downloads are
     * complete.
     */
    private static final byte[] FILE_BYTES = new byte[5000];

    private static HttpServer server;

    private static String base;

    @BeforeAll
    static void startServer() throws IOException {
        Arrays.fill(FILE_BYTES, (byte) 'x');
        // Port 0 lets the system pick a free port, and the base URL is built from the port
        // actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // 回显收到的请求: 方法与地址、Content-Type、X-Token请求头, 然后是请求体
        server.createContext("/echo", exchange -> {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // getFirst gives null for a missing header and string concatenation writes it as
            // "null", which the tests expect.
            out.write((exchange.getRequestMethod() + " " + exchange.getRequestURI() + "\n"
                    + exchange.getRequestHeaders().getFirst("Content-Type") + "\n"
                    + exchange.getRequestHeaders().getFirst("X-Token") + "\n").getBytes(StandardCharsets.UTF_8));
            exchange.getRequestBody().transferTo(out);
            respond(exchange, 200, out.toByteArray());
        });
        // The body is pure ASCII carrying backslash-u escapes that the client is expected to
        // unescape.
        server.createContext("/unicode", exchange ->
                respond(exchange, 200, "{\"name\":\"\\u5f20\\u4e09\"}".getBytes(StandardCharsets.US_ASCII)));
        // Answers in GBK bytes, which read back correctly only when decoded as GBK.
        server.createContext("/gbk", exchange -> respond(exchange, 200, "中文".getBytes("GBK")));
        server.createContext("/file", exchange -> respond(exchange, 200, FILE_BYTES));
        server.createContext("/missing", exchange ->
                respond(exchange, 404, "no such page".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/empty", exchange -> {
            // Length -1 means no body is sent, and the client is expected to return null.
            exchange.sendResponseHeaders(204, -1);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private static void respond(HttpExchange exchange, int status, byte[] body) throws IOException {
        // Headers must be sent before the body is written, and the declared length matches the
        // byte count exactly.
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    @Test
    void getSendsParamsAndHeadersAndDecodesAnswer() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "a");
        params.put("ids", Arrays.asList(1, 2));
        params.put("arr", new String[]{"x", "y"});
        String answer = CommClient.sendGetRequest(base + "/echo", params, Map.of("X-Token", "t1"));
        // Expects list and array values as repeated pairs in insertion order, with a trailing
        // ampersand. A GET carries no Content-Type, hence "null", and the header map reaches the
        // server.
        assertEquals("GET /echo?name=a&ids=1&ids=2&arr=x&arr=y&\nnull\nt1\n", answer);
        assertEquals("{\"name\":\"张三\"}", CommClient.sendGetRequest(base + "/unicode"));
        assertEquals("中文", CommClient.sendGetRequest(base + "/gbk", CommClient.GBK, null));
    }

    @Test
    void postSendsUtf8Form() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "张三");
        params.put("ids", new Integer[]{1, 2});
        // The echoed body is URL-encoded, so it is decoded before comparing readable text.
        String answer = URLDecoder.decode(CommClient.sendPostRequest(base + "/echo", params), StandardCharsets.UTF_8);
        assertEquals("POST /echo\napplication/x-www-form-urlencoded; charset=UTF-8\nnull\nname=张三&ids=1&ids=2", answer);
    }

    @Test
    void postJsonSendsBodyAndType() {
        String answer = CommClient.postJson(base + "/echo", "{\"name\":\"张三\"}", Map.of("X-Token", "t2"));
        // Expects the JSON body sent unchanged with a bare application/json type.
        assertEquals("POST /echo\napplication/json\nt2\n{\"name\":\"张三\"}", answer);
    }

    @Test
    void saveDownloadMakesFolderAndReplacesFile(@TempDir Path dir) throws IOException {
        Path file = dir.resolve("a/b/file.bin");
        // The nested folders a/b do not exist beforehand, so the download must create them.
        CommClient.clientSaveDownload(base + "/file", file.toString());
        assertArrayEquals(FILE_BYTES, Files.readAllBytes(file));
        Files.write(file, new byte[8000]);
        // Downloading over a larger 8000-byte file must leave exactly 5000 bytes, which shows the
        // file is replaced, not partly overwritten.
        CommClient.clientSaveDownload(base + "/file", file.toString());
        assertArrayEquals(FILE_BYTES, Files.readAllBytes(file));
    }

    @Test
    void uploadSendsFileAndParams() {
        Map<String, Object> params = new LinkedHashMap<>();
        params.put("name", "张三");
        params.put("ids", Arrays.asList(1, 2));
        String answer = CommClient.clientUploadFile(base + "/echo", new ByteArrayInputStream("file body".getBytes()),
                "a.txt", "upload", params, Map.of("X-Token", "t3"));
        // The boundary varies, so only the prefix is fixed; each assertion passes the full answer
        // as its failure message.
        assertTrue(answer.startsWith("POST /echo\nmultipart/form-data; boundary="), answer);
        assertTrue(answer.contains("\nt3\n"), answer);
        // The file part uses the given field name and file name and is typed multipart/form-data;
        // each list element becomes its own part.
        assertTrue(answer.contains("name=\"upload\"; filename=\"a.txt\"\r\nContent-Type: multipart/form-data\r\n\r\nfile body\r\n"), answer);
        assertTrue(answer.contains("name=\"name\"\r\n\r\n张三\r\n"), answer);
        assertTrue(answer.contains("name=\"ids\"\r\n\r\n1\r\n"), answer);
        assertTrue(answer.contains("name=\"ids\"\r\n\r\n2\r\n"), answer);
    }

    @Test
    void invokePostSendsPreparedRequest() {
        HttpPost post = new HttpPost(base + "/echo?from=caller");
        post.addHeader("X-Token", "t4");
        post.setEntity(new StringEntity("prepared", StandardCharsets.UTF_8));
        // The prepared request's own URI, header and entity are what is sent, since the echoed
        // line shows the from=caller query.
        assertEquals("POST /echo?from=caller\ntext/plain; charset=UTF-8\nt4\nprepared",
                CommClient.invokePost(base + "/echo", post));
    }

    @Test
    void nonOkAnswerIsReturned() {
        // A 404 body is returned like any other answer, and a body-less 204 gives null.
        assertEquals("no such page", CommClient.sendGetRequest(base + "/missing"));
        assertNull(CommClient.sendGetRequest(base + "/empty"));
    }
}
