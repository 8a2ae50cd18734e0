/*
 * Talks to a remote tag-and-value record service over HTTP GET and Socket.IO, and reports results
 * through listener interfaces on the thread that built the instance. Each of the four request
 * methods builds a path of the form action/encoded parts/API key, stores a route number in
 * indecator and calls fetchData. fetchData captures that route, runs the GET on a new thread,
 * reads the whole body and posts a Runnable to the Handler, which parses the JSON reply and calls
 * the matching listener. startListeningToDataChange opens a socket, registers handlers that decode
 * pushed tag and value payloads, then connects and sends the key, and stopListeningToDataChange
 * disconnects it. Below KitKat the request methods send nothing.
 */
package com.cynetro.niotrondatabase;

import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.github.nkzawa.emitter.Emitter;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One instance holds one listener per operation, so overlapping calls of the same operation all
 * report to the listener that is set when each reply is handled.
 */
public class CynetroDB {

    /**
     * Static, so it is shared by all instances. It holds the latest path; each worker thread sends
     * the path that its own fetchData call was given.
     */
    static String param;
    String LOG_TAG = "Cloud DB", anotherResponse;
    /**
     * Holds the key already passed through encodeURIComponent with "==" appended, ready to be the
     * last segment of every request path and the payload of the socket's connectDatabase event.
     */
    private String API_KEY;
    /**
     * handler is bound to the Looper of the thread that ran the constructor; every listener
     * callback and every reset of indecator runs on that thread.
     */
    Handler handler,delayHandler;
    /**
     * Selects which listener receives the next HTTP result: 1 create, 2 get all, 3 get by tag, 5
     * delete. The posted callbacks reset it to 0. fetchData reads it when it is called, so each
     * reply is routed by the value that its own call stored.
     */
    private int indecator;
    StringBuilder response;
    /**
     * Static. The error callbacks no longer read it: each one captures the exception of its own
     * request or event.
     */
    static Exception exception;
    /**
     * Each listener stays null until its setter runs, and the callbacks call it without a null
     * check, so a listener must be set before its operation is used.
     */
    private OnCreateRecordListener createRecordListener;
    private OnDeleteRecordListener deleteRecordListener;
    private OnGetValueByTagListener getValueByTagListener;
    private OnGetAllRecordListener getAllRecordListener;
    private OnDataChangeListener onDataChangeListener;

    /**
     * Assigned only in startListeningToDataChange; a second call replaces it with a new socket,
     * and stopListeningToDataChange then reaches only the newest one.
     */
    private Socket socket;

    /**
     * Handler() with no arguments needs a Looper on the current thread, so the instance must be
     * built on a thread that has one, such as the main thread.
     */
    public CynetroDB(String apiKey) {
        // Example: the key "abc" becomes "abc==", and URLEncoder escapes each "=" as %3D, giving
        // "abc%3D%3D".
        this.API_KEY = encodeURIComponent(apiKey + "==");
        this.handler = new Handler();
    }

    /**
     * Percent-encodes one path segment as UTF-8. Every "+" is first replaced by "*****", which
     * URLEncoder leaves alone, so a literal plus never reaches the server as "+". The chain then
     * turns the escapes for ( ) ' ! ~ back into those characters. Example: "a+b (c)" becomes
     * "a*****b (c)", then "a*****b+%28c%29", and returns as "a*****b+(c)". A null argument throws
     * NullPointerException at the contains call.
     */
    public static String encodeURIComponent(String component) {
        String result = null;

        try {
            if (component.contains("+")){
                component = component.replace("+", "*****");
            }
            result = URLEncoder.encode(component, "UTF-8")
                    .replaceAll("\\%28", "(")
                    .replaceAll("\\%29", ")")
                    .replaceAll("\\%20", "+")
                    .replaceAll("\\%27", "'")
                    .replaceAll("\\%21", "!")
                    .replaceAll("\\%7E", "~");
        } catch (UnsupportedEncodingException e) {
            // This exception should never occur.
        }

        // Stays null only if UTF-8 were unsupported, which the Java platform rules out, since
        // every implementation must support it.
        return result;
    }

    /**
     * Sends add/tag/value/key, and the outcome arrives later through createRecordListener as
     * onResponse or onError.
     */
    public void createRecord(String tag, String value) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                if (tag.contains("*****")){
                    value = value.replace("*****", "+");
                }
                // The local param shadows the static field. Example: tag "my tag" and value "1"
                // give "add/my+tag/1/" followed by the encoded key.
                String param = "add/" + encodeURIComponent(tag) + "/" + encodeURIComponent(value) + '/' + this.API_KEY;
                // Must be set before fetchData, which reads it to route the reply.
                this.indecator = 1;
                fetchData(param);
                Log.d(this.LOG_TAG, "Create Record Try Block");
            } catch (Exception e) {
                Log.d(this.LOG_TAG, "Create Record Catch Block");
                this.createRecordListener.onError(e.getMessage());
            }
        }

    }

    /**
     * The path is built before the SDK check, but below KitKat nothing is sent and no listener is
     * called.
     */
    public void getAllRecord() {
        final String param = "getAll/" + this.API_KEY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.indecator = 2;
                fetchData(param);
                Log.d(this.LOG_TAG, "Get All Record Try Block");
            } catch (Exception e) {
                Log.d(this.LOG_TAG, "Get All Record Catch Block");
                this.getAllRecordListener.onError(e.getMessage());
            }

        }
    }

    /**
     * Asks for a single record; a 404 reply reaches getValueByTagListener as "Data Does not
     * exist".
     */
    public void getValueByTag(String tag) {
        String param = "getByTag/" + encodeURIComponent(tag) + '/' + this.API_KEY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.indecator = 3;
                fetchData(param);
                Log.d(this.LOG_TAG, "Get Value By Tag Record Try Block");
            } catch (Exception e) {
                Log.d(this.LOG_TAG, "Get Value By Tag Record Catch Block");
                this.getValueByTagListener.onError(e.getMessage());
            }
        }
    }

    /**
     * Opens a Socket.IO connection and forwards server-pushed changes to onDataChangeListener
     * through the handler. Each call builds a new socket with fresh handlers.
     */
    public void startListeningToDataChange(){
        try {
            // The endpoint can be overridden through the cynetro.socket system property; otherwise
            // the built-in default address is used.
            socket = IO.socket(System.getProperty("cynetro.socket", "https://db-api.example:2000"));

            // The first event argument is cast to String, so a non-string status throws
            // ClassCastException inside the socket's listener. Any value other than "success",
            // compared ignoring case, posts a generic error.
            socket.on("dbConnectionStatus",new Emitter.Listener() {
                @Override
                public void call(Object... args) {
                    if (!((String)args[0]).equalsIgnoreCase("success")){
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDataChangeListener.onError("Problem eshtablishing connection");
                            }
                        });
                    }
                }
            });

            // Expects args[0] to be JSON text with string fields "tag" and "value".
            socket.on("dataAdded",new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    // Each event keeps its own payload for the posted Runnable to read later.
                    final String anotherResponse = (String)args[0];
                    Log.d(LOG_TAG,anotherResponse);

                    // The outer catch sends any failure in posting the Runnable to onError through
                    // the same handler.
                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // URLDecoder turns %XX escapes into characters and "+" into a
                                    // space, so a pushed tag "a+b%21" reaches onDataAdd as "a b!".
                                    JSONObject jsonObject = new JSONObject(anotherResponse);
                                    String tag = jsonObject.getString("tag");
                                    String value = jsonObject.getString("value");
                                    onDataChangeListener.onDataAdd(URLDecoder.decode(tag,"UTF-8") ,URLDecoder.decode(value,"UTF-8"));
                                } catch (Exception e) {
                                    final Exception exception = e;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onDataChangeListener.onError(exception.toString());
                                        }
                                    });
                                }
                            }
                        });
                    }catch (Exception e){
                        final Exception exception = e;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDataChangeListener.onError(exception.toString());
                            }
                        });
                    }
                }
            });

            // Same flow as dataAdded, but only a "tag" field is read and passed to onDataRemove.
            socket.on("dataRemoved",new Emitter.Listener() {
                @Override
                public void call(Object... args) {

                    final String anotherResponse = (String)args[0];
                    Log.d(LOG_TAG,anotherResponse);

                    try {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject jsonObject = new JSONObject(anotherResponse);
                                    String tag = jsonObject.getString("tag");
                                    onDataChangeListener.onDataRemove(URLDecoder.decode(tag,"UTF-8"));
                                } catch (Exception e) {
                                    final Exception exception = e;
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onDataChangeListener.onError(exception.toString());
                                        }
                                    });
                                }
                            }
                        });
                    }catch (Exception e){
                        final Exception exception = e;
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                onDataChangeListener.onError(exception.toString());
                            }
                        });
                    }
                }
            });

            // The event handlers are registered before connect, so they are already in place when
            // the first events arrive. The key is then emitted as the connectDatabase payload.
            socket.connect();
            socket.emit("connectDatabase",API_KEY);

        } catch (URISyntaxException e) {
            Log.d(LOG_TAG,e.toString());
        }
    }

    public void stopListeningToDataChange() {
        // socket is set only by startListeningToDataChange. Calling this method first throws
        // NullPointerException.
        // Disconnects even while still connecting, so the socket does not connect afterward.
        socket.disconnect();
    }

    /**
     * Sends delete/tag/key with route 5; a 404 reply reaches deleteRecordListener as "Data Does
     * not exist".
     */
    public void deleteRecord(String tag) {
        String param = "delete/" + encodeURIComponent(tag) + '/' + this.API_KEY;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                this.indecator = 5;
                fetchData(param);
                Log.d(this.LOG_TAG, "Delete Record Try Block");
            } catch (Exception e) {
                Log.d(this.LOG_TAG, "Delete Record Catch Block");
                this.deleteRecordListener.onError(e.getMessage());
            }
        }
    }

    /**
     * The setters only store the listener. The posted callbacks read the field when they run, so a
     * listener replaced while a request is in flight receives that request's reply.
     */
    public void setOnCreateRecordListener(OnCreateRecordListener listener) {
        this.createRecordListener = listener;
    }

    public void setOnGetValueByTagListener(OnGetValueByTagListener listener) {
        this.getValueByTagListener = listener;
    }

    public void setOnDataChangeListener(OnDataChangeListener listener) {
        this.onDataChangeListener = listener;
    }

    public void setOnDeleteRecordListener(OnDeleteRecordListener listener) {
        this.deleteRecordListener = listener;
    }

    public void setOnGetAllRecordListener(OnGetAllRecordListener listener) {
        this.getAllRecordListener = listener;
    }

    /**
     * Runs one GET for param on a new thread and hands the reply to the listener chosen by the
     * route captured at entry. Its throws clause lets the caller report failures that happen
     * before the thread starts. All listener work is posted to handler, and the thread itself
     * touches no listener.
     */
    private void fetchData(String param) throws Exception {
        this.param = param;
        // The thread answers the route that the call stored, even if a later call changes indecator.
        final int route = indecator;
        Thread thread = null;
        // The thread is created only on KitKat and above; otherwise thread stays null and the
        // method returns without doing anything.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            thread = new Thread() {
                public void run() {
                    try {
                        // The cynetro.url system property can replace the base address. Example:
                        // with the default base, getAllRecord requests that base followed by
                        // "getAll/abc%3D%3D".
                        final String url = System.getProperty("cynetro.url", "https://db-api.example/") + param;

                        URL obj = new URL(url);
                        // openConnection only prepares the request; the network round trip happens
                        // at getResponseCode below.
                        HttpURLConnection con = (HttpURLConnection) obj.openConnection();

                        // optional default is GET
                        con.setRequestMethod("GET");

                        //add request header
                        con.setRequestProperty("User-Agent", "Mozilla/5.0");

                        // Blocks until the status line arrives. Connection failures throw here and
                        // go to the outer catch.
                        int responseCode = con.getResponseCode();
                        Log.d(LOG_TAG, "Response code is " + responseCode);
                        Log.d(LOG_TAG, "Response indicator is " + route);

                        // HttpURLConnection's getInputStream throws for error statuses, and for
                        // 404 it throws FileNotFoundException. That exception goes to the inner
                        // catch, where routes 3 and 5 turn it into "Data Does not exist".
                        try (BufferedReader in = new BufferedReader(
                                new InputStreamReader(con.getInputStream()))) {
                            // Each reply has its own buffer, read by the posted Runnable later.
                            final StringBuilder response = new StringBuilder();
                            String inputLine;
                            // readLine drops the line breaks, so a multi-line body is joined into
                            // one string; JSON parsing does not depend on them.
                            while ((inputLine = in.readLine()) != null) {
                                response.append(inputLine);
                            }
                            // A route outside 1 to 5, such as 0, matches no case, so the reply is
                            // read and then dropped without any callback.
                            switch (route) {
                                case 1:
                                    Log.d(LOG_TAG, "This is case 1");
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {

                                                // "status" is read first, so a failed reply reaches onError
                                                // with its message even without a "data" object.
                                                JSONObject jsonObject = new JSONObject(response.toString());
                                                // Only a status equal to "failed", ignoring case,
                                                // counts as a failure; any other status value goes
                                                // to the success branch.
                                                String status = jsonObject.getString("status");
                                                if (status.equalsIgnoreCase("failed")) {
                                                    String reason = jsonObject.getString("message");
                                                    createRecordListener.onError(reason.replaceAll("\\+", " "));
                                                    indecator = 0;
                                                } else {
                                                    JSONObject data = jsonObject.getJSONObject("data");
                                                    String tag = data.getString("tag");
                                                    String value = data.getString("value");
                                                    // The server's plus signs become spaces, so a value
                                                    // "x+y" is delivered as "x y". replace and
                                                    // replaceAll give the same result here.
                                                    createRecordListener.onResponse(tag.replaceAll("\\+", " "), value.replace("+", " "));
                                                    indecator = 0;
                                                }
                                            } catch (Exception e) {
                                                createRecordListener.onError(response.toString().replaceAll("\\+", " "));
                                                indecator = 0;
                                            }
                                        }
                                    });
                                    break;
                                case 2:
                                    Log.d(LOG_TAG, "This is case 2");
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {

                                            try {
                                                JSONObject jsonObject = new JSONObject(response.toString());
                                                String status = jsonObject.getString("status");
                                                Log.d(LOG_TAG,status);

                                                if (status.equalsIgnoreCase("failed")) {
                                                    Log.d(LOG_TAG,"Before Fail");
                                                    String message = jsonObject.getString("message");
                                                    getAllRecordListener.onError(message.replaceAll("\\+", " "));
                                                    indecator = 0;
                                                    Log.d(LOG_TAG, "Fail");
                                                } else {
                                                    JSONObject data = jsonObject.getJSONObject("data");
                                                    Log.d(LOG_TAG,"Before Success");
                                                    // The whole "data" object is handed over as JSON
                                                    // text. Example: {"a":"x+y"} is delivered as {"a":"x
                                                    // y"}, because the replacement runs on the
                                                    // serialized text.
                                                    getAllRecordListener.onResponse(data.toString().replaceAll("\\+", " "));
                                                    indecator = 0;
                                                    Log.d(LOG_TAG, status);
                                                    Log.d(LOG_TAG, "Success");
                                                }
                                            } catch (Exception e) {
                                                Log.d(LOG_TAG, "Exeption during json parsing");
                                                getAllRecordListener.onError(response.toString().replaceAll("\\+", " "));
                                                indecator = 0;
                                            }
                                        }
                                    });
                                    break;
                                case 3:
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response.toString());
                                                String status = jsonObject.getString("status");
                                                if (status.equalsIgnoreCase("failed")) {
                                                    String reason = jsonObject.getString("message");
                                                    getValueByTagListener.onError(reason.replaceAll("\\+", " "));
                                                    indecator = 0;
                                                } else {
                                                    JSONObject data = jsonObject.getJSONObject("data");
                                                    String tag = data.getString("tag");
                                                    String value = data.getString("value");
                                                    getValueByTagListener.onResponse(tag.replaceAll("\\+", " "), value.replaceAll("\\+", " "));
                                                    indecator = 0;
                                                }
                                            } catch (Exception e) {
                                                // Unlike the other routes, this fallback passes the
                                                // raw body without turning plus signs into spaces.
                                                getValueByTagListener.onError(response.toString());
                                                indecator = 0;
                                            }
                                        }
                                    });
                                    break;
                                // Route 4 has no success listener; it only clears indecator.
                                case 4:
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            indecator = 0;
                                        }
                                    });
                                    break;
                                case 5:
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            try {
                                                JSONObject jsonObject = new JSONObject(response.toString());
                                                String status = jsonObject.getString("status");
                                                if (status.equalsIgnoreCase("failed")) {
                                                    String reason = jsonObject.getString("message");
                                                    deleteRecordListener.onError(reason.replaceAll("\\+", " "));
                                                    indecator = 0;
                                                } else {
                                                    JSONObject data = jsonObject.getJSONObject("data");
                                                    String tag = data.getString("tag");
                                                    deleteRecordListener.onResponse(tag.replaceAll("\\+", " "));
                                                    indecator = 0;
                                                }
                                            } catch (JSONException e) {
                                                deleteRecordListener.onError(response.toString().replaceAll("\\+", " "));
                                                indecator = 0;
                                            }

                                        }
                                    });
                                    break;
                            }
                            in.close();
                        } catch (Exception e) {
                            final Exception exception = e;
                            Log.d(LOG_TAG, "Exeption in fetch data method");
                            Log.d(LOG_TAG, e.toString());
                            switch (route) {
                                case 1:
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            createRecordListener.onError(exception.toString());
                                            indecator = 0;
                                        }
                                    });
                                    break;
                                case 2:
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            getAllRecordListener.onError(exception.toString());
                                            indecator = 0;
                                        }
                                    });
                                    break;
                                case 3:
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            // The check compares the exception's class name as
                                            // text, so only an exact FileNotFoundException matches
                                            // and a subclass goes to the generic message.
                                            if (exception.getClass().toString().equalsIgnoreCase("class java.io.FileNotFoundException")) {
                                                getValueByTagListener.onError("Data Does not exist");
                                            } else {
                                                getValueByTagListener.onError(exception.toString());
                                                indecator = 0;
                                            }
                                        }
                                    });
                                    break;
                                case 4:
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            onDataChangeListener.onError(exception.toString());
                                            indecator = 0;
                                        }
                                    });
                                    break;
                                case 5:
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (exception.getClass().toString().equalsIgnoreCase("class java.io.FileNotFoundException")) {
                                                deleteRecordListener.onError("Data Does not exist");
                                            } else {
                                                deleteRecordListener.onError(exception.toString());
                                                indecator = 0;
                                            }
                                        }
                                    });
                                    break;
                            }
                        }
                    } catch (Exception e) {
                        final Exception exception = e;
                        Log.d(LOG_TAG, "Exeption in fetch data method");
                        Log.d(LOG_TAG, e.toString());
                        switch (route) {
                            case 1:
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        createRecordListener.onError(exception.toString());
                                        indecator = 0;
                                    }
                                });
                                break;
                            case 2:
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        getAllRecordListener.onError(exception.toString());
                                        indecator = 0;
                                    }
                                });
                                break;
                            case 3:
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (exception.getClass().toString().equalsIgnoreCase("class java.io.FileNotFoundException")) {
                                            getValueByTagListener.onError("Data Does not exist");
                                        } else {
                                            getValueByTagListener.onError(exception.toString());
                                            indecator = 0;
                                        }
                                    }
                                });
                                break;
                            case 4:
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        onDataChangeListener.onError(exception.toString());
                                        indecator = 0;
                                    }
                                });
                                break;
                            case 5:
                                handler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (exception.getClass().toString().equalsIgnoreCase("class java.io.FileNotFoundException")) {
                                            deleteRecordListener.onError("Data Does not exist");
                                        } else {
                                            deleteRecordListener.onError(exception.toString());
                                            indecator = 0;
                                        }
                                    }
                                });
                                break;
                        }
                    }
                }
            };
        }
        // thread is null only when the SDK check above failed, and then no request is made.
        if (thread != null) {
            thread.start();
        }
    }

    /**
     * Callbacks run on the handler's thread; tag and value carry the server's text with plus signs
     * turned into spaces.
     */
    public interface OnCreateRecordListener {
        void onResponse(String tag, String value);
        void onError(String message);
    }

    /**
     * onResponse receives the deleted tag as the server returns it in "data", with plus signs
     * turned into spaces.
     */
    public interface OnDeleteRecordListener {
        void onResponse(String tag);
        void onError(String message);
    }

    /**
     * onError receives either the server's "message", "Data Does not exist" for a 404, the raw
     * body or an exception's text.
     */
    public interface OnGetValueByTagListener {
        void onResponse(String tag, String value);
        void onError(String message);
    }

    /**
     * onResponse receives the whole "data" object as one JSON string rather than separate records.
     */
    public interface OnGetAllRecordListener {
        void onResponse(String records);
        void onError(String message);
    }

    /**
     * Receives socket events; tags and values are URL-decoded first, and onError also reports a
     * connection status other than "success".
     */
    public interface OnDataChangeListener{
        void onDataAdd(String tag,String value);
        void onDataRemove(String tag);
        void onError(String message);
    }

}
