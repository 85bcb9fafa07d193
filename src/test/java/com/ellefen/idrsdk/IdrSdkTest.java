/*
 * Robolectric tests that point the SDK at a MockWebServer through the idr.api.url system property,
 * queue canned replies, and read what each callback delivered from one shared queue. Each test
 * checks both the callback value and the recorded request: its path, a non-empty Api-Token header
 * and its body. The codes form the contract: 0 passes, 10001 means missing input with no request
 * sent, 10002 an unsuccessful reply, and 99999 an unreadable reply or a dropped connection. Server
 * codes either pass through or become 500.
 */
package com.ellefen.idrsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IdrSdkTest {

    private static final String NAME = "张三";
    private static final String NUMBER = "11010519491231002X";

    /**
     * JUnit builds a new instance for each test, so each test gets its own server and queue.
     */
    private final MockWebServer server = new MockWebServer();
    /**
     * Holds Integers from error callbacks and Strings from OCR results, so assertions compare
     * against either type.
     */
    private final BlockingQueue<Object> results = new LinkedBlockingQueue<>();
    private final IdrCallback.IOcr ocrCallback = new IdrCallback.IOcr() {
        @Override
        public void onResult(String json) {
            results.add(json);
        }

        @Override
        public void onError(int code) {
            results.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        server.start();
        // Set after start so that the port is known. Every test gets a new port, so these tests
        // rely on the SDK reading the property anew for each call.
        System.setProperty("idr.api.url", "http://127.0.0.1:" + server.getPort());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
        // Cleared so that no later test sees this server's address.
        System.clearProperty("idr.api.url");
    }

    /**
     * Builds the envelope that ApiResult parses. A null code leaves the key out, and resultObject
     * is pasted in raw, so "null" gives a JSON null. For example, reply(true, "200",
     * "{\"bizCode\":\"1\"}") gives
     * {"success":true,"data":{"code":"200","resultObject":{"bizCode":"1"}}}.
     */
    private void reply(boolean success, String code, String resultObject) {
        server.enqueue(new MockResponse().setBody("{\"success\":" + success + ",\"data\":{"
                + (code == null ? "" : "\"code\":\"" + code + "\",") + "\"resultObject\":" + resultObject + "}}"));
    }

    private Object verifyID() {
        ZimCtrl.getInstance().verifyID(NAME, NUMBER, results::add);
        // poll without a wait returns at once, so this expects verifyID to call back before it
        // returns; a later callback would show up here as null.
        return results.poll();
    }

    private Object verifyFace(Context context) throws InterruptedException {
        ZimCtrl.getInstance().verifyFace(context, NAME, NUMBER, false, results::add);
        // Waits up to ten seconds so that a callback from another thread is still caught; a
        // timeout gives null, which fails the assertion.
        return results.poll(10, TimeUnit.SECONDS);
    }

    private Object startOcr(OcrParam param) throws InterruptedException {
        OcrCtrl.getInstance().startOcr(param, ocrCallback);
        return results.poll(10, TimeUnit.SECONDS);
    }

    private RecordedRequest request(String path) throws InterruptedException {
        // takeRequest gives null after five seconds without a request, which then fails on the
        // next line as a NullPointerException rather than an assertion message.
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals(path, request.getPath());
        assertFalse(request.getHeader("Api-Token").isEmpty());
        return request;
    }

    @Test
    public void verifyIdPostsNameAndNumberAndPassesOnBizCode1() throws Exception {
        reply(true, "200", "{\"bizCode\":\"1\"}");
        assertEquals(0, verifyID());
        // The body must match exactly, so field order and the fixed paramType "normal" are part of
        // the contract.
        String body = request("/model/api/face/id2MetaVerify").getBody().readUtf8();
        assertEquals("{\"paramType\":\"normal\",\"identifyNum\":\"" + NUMBER + "\",\"userName\":\"" + NAME + "\"}", body);
    }

    @Test
    public void verifyFaceGetsCertifyIdThenPassesOnPassedT() throws Exception {
        // Replies are served in queue order: the first answers initFaceVerify and the second
        // describeFaceVerify.
        reply(true, "200", "{\"certifyId\":\"c42\"}");
        reply(true, "200", "{\"passed\":\"T\"}");
        assertEquals(0, verifyFace(RuntimeEnvironment.getApplication()));
        String init = request("/model/api/face/initFaceVerify").getBody().readUtf8();
        // metaInfo is sent as a string value that begins with a brace, so the nested JSON text
        // arrives escaped and only its start is checked.
        assertTrue(init, init.contains("\"certName\":\"" + NAME + "\",\"certNo\":\"" + NUMBER + "\",\"metaInfo\":\"{"));
        String describe = request("/model/api/face/describeFaceVerify").getBody().readUtf8();
        // The certifyId from the first reply must be carried into the second request.
        assertTrue(describe, describe.contains("\"certifyId\":\"c42\""));
    }

    @Test
    public void startOcrUploadsFileAndHandsBackReply() throws Exception {
        File image = File.createTempFile("card", ".png");
        Files.write(image.toPath(), "PNG-BYTES".getBytes());
        server.enqueue(new MockResponse().setBody("{\"content\":\"text\"}"));
        OcrParam param = new OcrParam();
        param.file = image;
        assertEquals("{\"content\":\"text\"}", startOcr(param));
        String body = request("/model/api/ocr/recognizeGeneral").getBody().readUtf8();
        // The part must carry the temp file's own name and an image/png type for the .png suffix.
        assertTrue(body, body.contains("name=\"file\"; filename=\"" + image.getName() + "\"\r\nContent-Type: image/png"));
        assertTrue(body, body.contains("PNG-BYTES"));
    }

    @Test
    public void startOcrSendsUrlOverFileAndPassesNon2xxReplyOn() throws Exception {
        // Even with a 500 status, the OCR call hands the raw body to onResult rather than giving
        // an error code.
        server.enqueue(new MockResponse().setResponseCode(500).setBody("busy"));
        OcrParam param = new OcrParam();
        // The reserved .invalid domain cannot resolve, so the SDK must send the text as is and not
        // fetch it.
        param.url = "http://images.invalid/card.png";
        // This path doesn't exist; it must be ignored because url is set.
        param.file = new File("card.png");
        assertEquals("busy", startOcr(param));
        String body = request("/model/api/ocr/recognizeGeneral").getBody().readUtf8();
        assertTrue(body, body.contains("name=\"url\"\r\nContent-Length: 30\r\n\r\nhttp://images.invalid/card.png"));
        assertFalse(body, body.contains("name=\"file\""));
    }

    @Test
    public void missingInputsGive10001WithoutRequest() throws Exception {
        // A null context, a null param, and a param with only an empty url all give 10001.
        assertEquals(10001, verifyFace(null));
        assertEquals(10001, startOcr(null));
        OcrParam param = new OcrParam();
        param.url = "";
        assertEquals(10001, startOcr(param));
        // No request reached the server, so the input checks come before any network call.
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void wrapErrKeepsKnownCodesAndMapsOthersTo500() {
        // These codes pass through as the callback code even though bizCode is "2".
        for (String code : new String[]{"400", "401", "403", "418", "424"}) {
            reply(true, code, "{\"bizCode\":\"2\"}");
            assertEquals(Integer.parseInt(code), verifyID());
        }
        // 404 is not kept: it maps to 500, as does a reply with no code and a null resultObject.
        reply(true, "404", "{\"bizCode\":\"3\"}");
        assertEquals(500, verifyID());
        reply(true, null, "null");
        assertEquals(500, verifyID());
    }

    @Test
    public void faceFailsWithoutCertifyIdOrPassedT() throws Exception {
        // Only one reply is queued, so the flow must stop with the code from initFaceVerify when
        // no certifyId comes back.
        reply(true, "403", "null");
        assertEquals(403, verifyFace(RuntimeEnvironment.getApplication()));
        reply(true, "200", "{\"certifyId\":\"c42\"}");
        // passed "F" fails even when a certifyId is present, and its 403 is passed on.
        reply(true, "403", "{\"passed\":\"F\"}");
        assertEquals(403, verifyFace(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void unsuccessfulRepliesGive10002() throws Exception {
        // success false gives 10002 whatever the code is.
        reply(false, "500", "null");
        assertEquals(10002, verifyID());
        reply(false, "500", "null");
        assertEquals(10002, verifyFace(RuntimeEnvironment.getApplication()));
        reply(true, "200", "{\"certifyId\":\"c42\"}");
        reply(false, "500", "null");
        assertEquals(10002, verifyFace(RuntimeEnvironment.getApplication()));
        reply(true, "200", "{\"certifyId\":\"c42\"}");
        // An HTML body for describeFaceVerify gives 10002 here, while the same body for verifyID
        // gives 99999 in the next test.
        server.enqueue(new MockResponse().setBody("<html>"));
        assertEquals(10002, verifyFace(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void brokenRepliesAndConnectionsGive99999() throws Exception {
        server.enqueue(new MockResponse().setBody("<html>"));
        assertEquals(99999, verifyID());
        reply(true, "200", "{\"certifyId\":\"c42\"}");
        // OkHttp may retry once on a fresh connection.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        // The second copy makes a retry drop in the same way, rather than wait on an empty queue.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST));
        assertEquals(99999, verifyFace(RuntimeEnvironment.getApplication()));
        // The connection drops before the request is read, and OCR reports 99999 rather than a
        // body, unlike the 500 case above.
        server.enqueue(new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START));
        OcrParam param = new OcrParam();
        param.url = "http://images.invalid/card.png";
        assertEquals(99999, startOcr(param));
    }

}
