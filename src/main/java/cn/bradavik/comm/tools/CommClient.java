/*
 * Static helpers built on Apache HttpClient for GET, form POST, JSON POST, multipart upload and
 * download. Every sendGetRequest and sendPostRequest overload goes to invokeGet or invokePost,
 * which build the query string with setParams or the form body with postForm and pass the request
 * to doRequest. doRequest makes a fresh client with createSSLClientDefault and adds headers, then
 * getResponseContent reads the body as text and closes that client. Downloads differ:
 * clientDownload returns the live entity stream and leaves the client open, and clientSaveDownload
 * closes it after copying to disk. Failures are logged and rethrown as RuntimeException.
 */
package cn.bradavik.comm.tools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.ssl.SSLContextBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 公共请求客户端
 *      请求支持https
 */
public class CommClient {

    /**
     * Charset names for decoding responses; UTF8 is what every overload without a charset argument
     * passes.
     */
    public static final String UTF8 = "UTF-8";

    public static final String GBK = "GBK";

    public static final String GB2312 = "GB2312";

    private static final Logger logger = LoggerFactory.getLogger(CommClient.class);

    //https请求地址前缀
    private static final String SSL_PREFIX = "https://";

    /**
     * Each sendGetRequest overload fills the arguments it omits with UTF-8 decoding and null
     * params or headers, then delegates to invokeGet.
     */
    public static String sendGetRequest(String reqURL, String decodeCharset, Map<String, Object> params, Map<String, String> headers) {
        return invokeGet(reqURL, decodeCharset, params, headers);
    }

    public static String sendGetRequest(String reqURL,
                                        Map<String, Object> params, Map<String, String> headers) {
        return invokeGet(reqURL, UTF8, params, headers);
    }

    public static String sendGetRequest(String reqURL,
                                        String decodeCharset, Map<String, Object> params) {
        return invokeGet(reqURL, decodeCharset, params, null);
    }

    public static String sendGetRequest(String reqURL) {
        return invokeGet(reqURL, UTF8, null, null);
    }

    public static String sendGetRequest(String reqURL,
                                        Map<String, Object> params) {
        return invokeGet(reqURL, UTF8, params, null);
    }

    /**
     * The sendPostRequest overloads apply the same defaults and delegate to invokePost, which
     * sends params as a form body, not a query string.
     */
    public static String sendPostRequest(String reqURL, String decodeCharset, Map<String, Object> params, Map<String, String> headers) {
        return invokePost(reqURL, decodeCharset, params, headers);
    }

    public static String sendPostRequest(String reqURL, Map<String, Object> params, Map<String, String> headers) {
        return invokePost(reqURL, UTF8, params, headers);
    }

    public static String sendPostRequest(String reqURL,
                                         String decodeCharset, Map<String, Object> params) {
        return invokePost(reqURL, decodeCharset, params, null);
    }

    public static String sendPostRequest(String reqURL,
                                         Map<String, Object> params) {
        return invokePost(reqURL, UTF8, params, null);
    }

    public static String sendPostRequest(String reqURL) {
        return invokePost(reqURL, UTF8, null, null);
    }

    private static String invokeGet(String reqURL,
                                    String decodeCharset,
                                    Map<String, Object> params, Map<String, String> headers) {
        logger.info("请求地址:[" + reqURL + "]" + "参数:" + params);
        if (params != null) {
            reqURL = setParams(reqURL, params);
        }
        HttpGet httpGet = new HttpGet(reqURL);
        return doRequest(reqURL, decodeCharset, httpGet, headers);
    }

    /**
     * Headers are logged here but not on the GET path. With null params, postForm returns a POST
     * with no body.
     */
    private static String invokePost(String reqURL,
                                     String decodeCharset,
                                     Map<String, Object> params, Map<String, String> headers) {
        logger.info("请求地址:[" + reqURL + "]" + "参数:" + params);
        if (Objects.nonNull(headers))
            logger.info("请求头:" + headers);
        HttpPost httpPost = postForm(reqURL, params);
        return doRequest(reqURL, decodeCharset, httpPost, headers);
    }

    /**
     * Uses addHeader, so a name already on the request gets a second value rather than being
     * replaced. An entry is skipped when StringUtils.isEmpty reports its name or value empty. The
     * same request object is returned.
     */
    private static <T extends HttpRequestBase> T addHeaders(T requestBase, Map<String, String> headers) {
        if (Objects.isNull(headers)) {
            return requestBase;
        }
        Set<String> headerNames = headers.keySet();
        headerNames.forEach((name) -> {
            String value = headers.get(name);
            if (StringUtils.isEmpty(name) || StringUtils.isEmpty(value)) {
                return;
            }
            requestBase.addHeader(name, value);
        });
        return requestBase;
    }

    /**
     * These public variants take a prebuilt request and always decode as UTF-8 with no extra
     * headers. The client's TLS setup is chosen from reqURL, not from the request's own URI.
     */
    public static String invokeGet(String reqURL, HttpGet httpGet) {
        return doRequest(reqURL, UTF8, httpGet, null);
    }

    public static String invokePost(String reqURL, HttpPost httpPost) {
        return doRequest(reqURL, UTF8, httpPost, null);
    }

    /**
     * A new client is built for every call, and getResponseContent closes it in its finally block,
     * so clients are never reused.
     */
    private static String doRequest(String reqURL, String decodeCharset, HttpRequestBase request, Map<String, String> headers) {
        CloseableHttpClient httpClient = createSSLClientDefault(reqURL);
        addHeaders(request, headers);
        return getResponseContent(reqURL, decodeCharset, request, httpClient);
    }

    /**
     * Non-200 responses do not throw: getResponseEntity only logs them, so the error body comes
     * back here as ordinary content. A null charset falls back to UTF-8. With no entity the result
     * is null; an empty body returns "" and is logged as an error. A non-empty body goes through
     * StringUtils.ascii2native before it is logged and returned. The client is closed in every
     * case.
     */
    public static String getResponseContent(String reqURL, String decodeCharset, HttpRequestBase request, CloseableHttpClient httpClient) {
        String responseContent = null;
        try {
            HttpEntity entity = getResponseEntity(reqURL, decodeCharset, request, httpClient);
            if (null != entity) {
                responseContent = EntityUtils.toString(entity, decodeCharset == null ? UTF8 : decodeCharset);
                // Consuming the entity after reading releases the connection's resources before
                // the client is closed.
                EntityUtils.consume(entity);
            }
            if (StringUtils.isEmpty(responseContent)) {
                logger.info(String.format("接口请求错误===>url:%s", reqURL));
            } else {
                responseContent = StringUtils.ascii2native(responseContent);
                logger.info(String.format("接口请求成功===>url:%s; response%s", reqURL, responseContent));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        } finally {
            try {
                httpClient.close();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return responseContent;
    }

    /**
     * Runs the request and returns its entity. A 200 entity is returned unread and still
     * streaming, so the caller must read or consume it. For any other status, a body is read once
     * for the log and returned in buffered form. For example, a 404 with body "not found" is
     * logged, and the returned entity still yields "not found". Execution failures become
     * RuntimeException.
     */
    public static HttpEntity getResponseEntity(String reqURL, String decodeCharset, HttpRequestBase request, CloseableHttpClient httpClient) {
        String responseContent = null;
        HttpEntity entity = null;
        try {
            HttpResponse response = httpClient.execute(request);
            entity = response.getEntity();
            if (null != entity && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                // Buffered, so the body logged here can still be read from the returned entity.
                entity = new BufferedHttpEntity(entity);
                responseContent = EntityUtils.toString(entity, decodeCharset == null ? UTF8 : decodeCharset);
                EntityUtils.consume(entity);
                logger.info(String.format("接口请求错误===>url:%s; response%s", reqURL, responseContent));
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return entity;
    }

    /**
     * Returns the entity's live stream. The caller must close it, and only then the client, since
     * the stream is read through that client's connection.
     */
    public static InputStream getResponseStream(String reqURL, String decodeCharset, HttpRequestBase request, CloseableHttpClient httpClient) {
        HttpEntity entity = getResponseEntity(reqURL, decodeCharset, request, httpClient);
        try {
            return entity.getContent();
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage(), e);
        }
    }

    /**
     * Flattens params into a query string. String and scalar values use toString, and each element
     * of an array or List becomes its own key=value pair. Values are appended as they are, without
     * URL encoding, so callers must encode reserved characters. "?" is always added, and every
     * pair ends in "&": {} gives "url?", and {b=[2,3]} gives "url?b=2&b=3&". Empty arrays and
     * lists add nothing.
     */
    public static String setParams(String url, Map<String, Object> params) {
        if (Objects.isNull(params)) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append("?");
        Set<String> keys = params.keySet();
        for (String key : keys) {
            Object value = params.get(key);
            if (value instanceof String) {
                sb.append(key).append("=").append(value.toString()).append("&");
            } else if (value instanceof Object[]) {
                Object[] values = (Object[]) value;
                if (values.length == 0) {
                    continue;
                }
                for (Object val : values) {
                    sb.append(key).append("=").append(val.toString()).append("&");
                }
            } else if (value instanceof List) {
                List values = (List) value;
                if (values.size() == 0) {
                    continue;
                }
                for (Object v : values) {
                    sb.append(key).append("=").append(v.toString()).append("&");
                }
            } else {
                sb.append(key).append("=").append(value.toString()).append("&");
            }
        }
        return sb.toString();
    }

    /**
     * Same flattening as setParams, but into form pairs encoded as UTF-8 whatever charset the
     * response is decoded with. For example, {ids=[1,2]} gives the body "ids=1&ids=2". Null params
     * leave the request without an entity, which the upload methods rely on.
     */
    public static HttpPost postForm(String url, Map<String, Object> params) {
        HttpPost httPost = new HttpPost(url);
        if (params != null) {
            List<NameValuePair> nvps = new ArrayList<>();
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                Object value = params.get(key);
                if (value instanceof String) {
                    nvps.add(new BasicNameValuePair(key, value.toString()));
                } else if (value instanceof Object[]) {
                    Object[] values = (Object[]) value;
                    if (values.length == 0) {
                        continue;
                    }
                    for (Object val : values) {
                        nvps.add(new BasicNameValuePair(key, val.toString()));
                    }
                } else if (value instanceof List) {
                    List values = (List) value;
                    if (values.size() > 0) {
                        for (Object v : values) {
                            nvps.add(new BasicNameValuePair(key, v.toString()));
                        }
                    }
                } else {
                    nvps.add(new BasicNameValuePair(key, value.toString()));
                }
            }
            try {
                httPost.setEntity(new UrlEncodedFormEntity(nvps, UTF8));
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        return httPost;
    }

    public static CloseableHttpClient createSSLClientDefault(String url) {
        if (url.startsWith(SSL_PREFIX)) {
            try {
                // 使用系统默认的证书信任库
                SSLContext sslContext = new SSLContextBuilder().build();
                SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext);
                return HttpClients.custom().setSSLSocketFactory(sslsf).build();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        } else {
            return HttpClients.custom().build();
        }
    }

    /**
     * Headers are added after the URL is built. The returned stream holds the open connection, so
     * httpClient must stay open until the stream is done. A non-200 response yields a stream over
     * the buffered error body, not an exception.
     */
    public static InputStream clientDownload(CloseableHttpClient httpClient, String url, Map<String, Object> params, Map<String, String> headers) {
        logger.info("请求地址:[" + url + "]" + "参数:" + params);
        url = setParams(url, params);
        HttpGet httpGet = new HttpGet(url);
        addHeaders(httpGet, headers);
        return getResponseStream(url, UTF8, httpGet, httpClient);
    }

    public static InputStream clientDownload(CloseableHttpClient httpClient, String url) {
        return clientDownload(httpClient, url, null, null);
    }

    public static InputStream clientDownload(CloseableHttpClient httpClient, String url, Map<String, Object> params) {
        return clientDownload(httpClient, url, params, null);
    }

    /**
     * Missing parent directories are created and an existing file at pathname is deleted before
     * writing. try-with-resources closes the download stream and the file before the outer finally
     * closes the client; closing the client first would cut off the stream still being copied.
     */
    public static void clientSaveDownload(String url, String pathname, Map<String, Object> params, Map<String, String> headers) {
        File file = new File(pathname);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        if (file.exists() && file.isFile()) {
            file.delete();
        }
        CloseableHttpClient httpClient = createSSLClientDefault(url);
        try {
            try (InputStream is = clientDownload(httpClient, url, params, headers); FileOutputStream fos = new FileOutputStream(pathname)) {
                byte[] buffer = new byte[2048];
                int len = 0;
                // read returns -1 at end of stream and may fill only part of the 2048-byte buffer,
                // so exactly len bytes are written each time.
                while ((len = is.read(buffer)) != -1) {
                    fos.write(buffer, 0, len);
                }
                fos.flush();
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        } finally {
            try {
                httpClient.close();
            } catch (Exception e1) {
                throw new RuntimeException(e1.getMessage(), e1);
            }
        }
    }

    public static void clientSaveDownload(String url, String pathname, Map<String, Object> params) {
        clientSaveDownload(url, pathname, params, null);
    }

    public static void clientSaveDownload(String url, String pathname) {
        clientSaveDownload(url, pathname, null, null);
    }

    /**
     * postForm with null params gives a bare POST, so only the file part is sent.
     */
    public static String clientUploadFile(String url, InputStream is, String filename, String paramName) {
        HttpPost httpost = postForm(url, null);
        return clientUploadFile(url, is, filename, paramName, httpost);
    }

    /**
     * The file goes in as a binary part named paramName with content type multipart/form-data. Any
     * form pairs already on the request are added as UTF-8 text parts. For example, params {a="1"}
     * give a file part plus a text part a=1. A fresh client is used and closed by
     * getResponseContent.
     */
    public static String clientUploadFile(String url, InputStream is, String filename, String paramName, HttpPost httpPost) {
        CloseableHttpClient client = createSSLClientDefault(url);
        MultipartEntityBuilder builder = MultipartEntityBuilder.create();
        builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
        builder.addBinaryBody(paramName, is, ContentType.create("multipart/form-data"), filename);
        // A form body that postForm put on the request goes along as text parts, one per pair.
        if (httpPost.getEntity() != null) {
            try {
                // URLEncodedUtils.parse decodes the body only when its content type is
                // application/x-www-form-urlencoded, which UrlEncodedFormEntity sets.
                for (NameValuePair pair : URLEncodedUtils.parse(httpPost.getEntity())) {
                    builder.addTextBody(pair.getName(), pair.getValue(), ContentType.create("text/plain", UTF8));
                }
            } catch (Exception e) {
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        HttpEntity entity = builder.build();
        // The multipart entity replaces the form entity, so the form pairs must be parsed before
        // this line. Headers already on the request are kept.
        httpPost.setEntity(entity);
        return getResponseContent(url, UTF8, httpPost, client);
    }

    public static String clientUploadFile(String url, InputStream is, String filename, String paramName, Map<String, Object> params) {
        HttpPost httpost = postForm(url, params);
        return clientUploadFile(url, is, filename, paramName, httpost);
    }

    /**
     * Headers added here survive the delegation because clientUploadFile replaces only the entity.
     */
    public static String clientUploadFile(String url, InputStream is, String filename, String paramName, Map<String, Object> params, Map<String, String> headers) {
        HttpPost httpost = postForm(url, params);
        addHeaders(httpost, headers);
        return clientUploadFile(url, is, filename, paramName, httpost);
    }

    public static String postJson(String url, String jsonString) {
        return postJson(url, jsonString, null);
    }

    /**
     * The JSON text is logged, then sent as the body of a POST with any headers. setContentType
     * replaces the content type StringEntity derived, so the header reads application/json with no
     * charset while the bytes stay UTF-8. Status handling and client closing follow
     * getResponseContent.
     */
    public static String postJson(String url, String jsonString, Map<String, String> headers) {
        logger.info("请求地址:[" + url + "]" + "参数:" + jsonString);
        HttpPost request = new HttpPost(url);
        addHeaders(request, headers);
        StringEntity requestEntity = new StringEntity(jsonString, UTF8); // 解决中文乱码问题
        requestEntity.setContentType("application/json");
        request.setEntity(requestEntity);
        return getResponseContent(url, UTF8, request, createSSLClientDefault(url));
    }
}
