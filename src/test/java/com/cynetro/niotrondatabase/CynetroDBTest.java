/*
 * Exercises CynetroDB's record calls and change listening against a local CynetroServer, started
 * once for the whole class on two free ports whose addresses are published as system properties
 * before any client is built. Each test builds clients through client(), whose listeners append
 * labelled strings to heard, then pumps the main looper through await and heard until enough
 * callbacks have arrived. JUnit makes a new instance per test, so heard starts empty each time.
 * The server's store lasts across tests, so each test creates tags no other test uses.
 */
package com.cynetro.niotrondatabase;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import stub.CynetroServer;

/** CynetroDB as an app uses it, built on the main looper, against the stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CynetroDBTest {

    private static CynetroServer server;
    private final List<String> heard = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws IOException {
        int httpPort = freePort();
        int socketPort = freePort();
        // The server serves the app key "key" under "key==", so any other key, such as "wrong", is
        // refused.
        server = new CynetroServer(httpPort, socketPort, "key");
        server.start();
        System.setProperty("cynetro.url", "http://127.0.0.1:" + httpPort + "/");
        System.setProperty("cynetro.socket", "http://127.0.0.1:" + socketPort);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Binding to port 0 lets the system pick an unused port, which is read and then released when
     * the socket closes.
     */
    private static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** A client whose every listener writes what it hears into heard. */
    private CynetroDB client(String key) {
        CynetroDB db = new CynetroDB(key);
        db.setOnCreateRecordListener(new CynetroDB.OnCreateRecordListener() {
            public void onResponse(String tag, String value) { heard.add("created " + tag + "=" + value); }
            public void onError(String message) { heard.add("create error " + message); }
        });
        db.setOnGetValueByTagListener(new CynetroDB.OnGetValueByTagListener() {
            public void onResponse(String tag, String value) { heard.add("got " + tag + "=" + value); }
            public void onError(String message) { heard.add("get error " + message); }
        });
        db.setOnGetAllRecordListener(new CynetroDB.OnGetAllRecordListener() {
            public void onResponse(String records) { heard.add(records); }
            public void onError(String message) { heard.add("get all error " + message); }
        });
        db.setOnDeleteRecordListener(new CynetroDB.OnDeleteRecordListener() {
            public void onResponse(String tag) { heard.add("deleted " + tag); }
            public void onError(String message) { heard.add("delete error " + message); }
        });
        db.setOnDataChangeListener(new CynetroDB.OnDataChangeListener() {
            public void onDataAdd(String tag, String value) { heard.add("added " + tag + "=" + value); }
            public void onDataRemove(String tag) { heard.add("removed " + tag); }
            public void onError(String message) { heard.add("change error " + message); }
        });
        return db;
    }

    /** Runs the main looper, where the callbacks are posted, until done holds or 10 s have passed. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a 20 ms sleep, about 10 s; on timeout it returns quietly and the
        // following assertion shows what was heard.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** Waits for count callbacks in all, then returns what has been heard. */
    private List<String> heard(int count) throws InterruptedException {
        // Returns the live list, not a copy, so later callbacks still land in it.
        await(() -> heard.size() >= count);
        return heard;
    }

    @Test
    public void createRecord() throws Exception {
        client("key").createRecord("new tag", "a value");
        assertEquals(Arrays.asList("created new tag=a value"), heard(1));
    }

    @Test
    public void getValueByTag() throws Exception {
        CynetroDB db = client("key");
        db.createRecord("city", "Oslo");
        heard(1);
        db.getValueByTag("city");
        assertEquals("got city=Oslo", heard(2).get(1));

        // Two requests at once, each replied to before the main looper runs: each listener gets its own reply.
        db.getValueByTag("city");
        db.getAllRecord();
        // Gives both replies time to arrive before the looper runs; their callbacks may then come
        // in either order, hence the sort.
        Thread.sleep(500);
        List<String> both = sorted(heard(4).subList(2, 4));
        assertEquals("got city=Oslo", both.get(0));
        // The all-records reply is a JSON object mapping each tag to its value.
        assertEquals("Oslo", new JSONObject(both.get(1)).getString("city"));
    }

    @Test
    public void getAllRecord() throws Exception {
        CynetroDB db = client("key");
        db.createRecord("first", "1");
        heard(1);
        db.createRecord("second", "2");
        heard(2);
        db.getAllRecord();
        // Index 2 is the getAllRecord reply, after the two creation replies.
        JSONObject records = new JSONObject(heard(3).get(2));
        assertEquals("1", records.getString("first"));
        assertEquals("2", records.getString("second"));
    }

    @Test
    public void deleteRecord() throws Exception {
        CynetroDB db = client("key");
        db.createRecord("gone", "soon");
        heard(1);
        db.deleteRecord("gone");
        heard(2);
        db.getValueByTag("gone");
        assertEquals(Arrays.asList("created gone=soon", "deleted gone", "get error Data Does not exist"), heard(3));
    }

    @Test
    public void refusalsReachOnError() throws Exception {
        CynetroDB db = client("key");
        db.createRecord("twice", "1");
        heard(1);
        db.createRecord("twice", "2");
        heard(2);
        db.deleteRecord("missing");
        heard(3);
        // The server sends "Invalid+API+key"; the listener hears it with spaces.
        client("wrong").getAllRecord();
        assertEquals(Arrays.asList("created twice=1", "create error Tag already exists",
                "delete error Data Does not exist", "get all error Invalid API key"), heard(4));
    }

    @Test
    public void encodeURIComponent() {
        // '+' becomes "*****" and the space becomes "+", so "a+b c" gives "a*****b+c".
        assertEquals("a*****b+c", CynetroDB.encodeURIComponent("a+b c"));
        assertEquals("(x)!", CynetroDB.encodeURIComponent("(x)!"));
    }

    @Test
    public void listeningToDataChange() throws Exception {
        CynetroDB db = client("key");
        db.startListeningToDataChange();
        // Change events go only to clients in the key's room, so creating before the join would
        // leave them unheard.
        await(() -> server.listeners("key") > 0);
        // Both change events arrive before the main looper runs: each is heard once.
        db.createRecord("a tag", "a value!");
        db.createRecord("b tag", "b");
        Thread.sleep(500);
        // Two creation replies plus two onDataAdd calls.
        heard(4);
        db.deleteRecord("a tag");
        // Sorted because replies and change events interleave in no fixed order.
        assertEquals(Arrays.asList("added a tag=a value!", "added b tag=b", "created a tag=a value!", "created b tag=b",
                "deleted a tag", "removed a tag"), sorted(heard(6)));

        db.stopListeningToDataChange();
        // Once the room is empty the server sends no more change events to this client.
        await(() -> server.listeners("key") == 0);
        db.createRecord("unheard", "x");
        heard(7);
        // Gives a late onDataAdd time to arrive and be posted; the size check then proves none
        // came.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("created unheard=x", heard.get(6));
        assertEquals(7, heard.size());
    }

    @Test
    public void listeningWithAWrongKeyReachesOnError() throws Exception {
        CynetroDB db = client("wrong");
        db.startListeningToDataChange();
        // For an unserved key the server answers dbConnectionStatus "failed", which reaches
        // onError with this message.
        assertEquals(Arrays.asList("change error Problem eshtablishing connection"), heard(1));
        db.stopListeningToDataChange();
    }

    private static List<String> sorted(List<String> list) {
        // Sorts a copy so the live heard list keeps its arrival order.
        List<String> copy = new ArrayList<>(list);
        copy.sort(null);
        return copy;
    }
}
