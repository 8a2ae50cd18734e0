package example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cynetro.niotrondatabase.CynetroDB;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's example: CynetroDB used as an app uses it, with Robolectric as its Android host.
 * Arguments: API key, tag and value. It listens to data changes, creates the record, gets it by
 * tag, gets all records, deletes it and stops listening, printing every callback.
 */
@RunWith(RobolectricTestRunner.class)
public class CynetroExample {

    private int callbacks;

    public static void main(String[] args) {
        // Robolectric runs the app in its own class loader: hand the arguments on as properties.
        System.setProperty("example.key", args[0]);
        System.setProperty("example.tag", args[1]);
        System.setProperty("example.value", args[2]);
        System.exit(JUnitCore.runClasses(CynetroExample.class).wasSuccessful() ? 0 : 1);
    }

    private void print(String callback) {
        System.out.println(callback);
        callbacks++;
    }

    /** The host's part: runs the main looper, where the callbacks arrive, for count more of them. */
    private void waitFor(int count, long millis) throws InterruptedException {
        int target = callbacks + count;
        for (long end = System.currentTimeMillis() + millis; callbacks < target && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void run() throws InterruptedException {
        String tag = System.getProperty("example.tag");
        CynetroDB db = new CynetroDB(System.getProperty("example.key"));
        db.setOnDataChangeListener(new CynetroDB.OnDataChangeListener() {
            public void onDataAdd(String tag, String value) { print("onDataAdd " + tag + " = " + value); }
            public void onDataRemove(String tag) { print("onDataRemove " + tag); }
            public void onError(String message) { print("OnDataChangeListener.onError " + message); }
        });
        db.setOnCreateRecordListener(new CynetroDB.OnCreateRecordListener() {
            public void onResponse(String tag, String value) { print("createRecord " + tag + " = " + value); }
            public void onError(String message) { print("OnCreateRecordListener.onError " + message); }
        });
        db.setOnGetValueByTagListener(new CynetroDB.OnGetValueByTagListener() {
            public void onResponse(String tag, String value) { print("getValueByTag " + tag + " = " + value); }
            public void onError(String message) { print("OnGetValueByTagListener.onError " + message); }
        });
        db.setOnGetAllRecordListener(new CynetroDB.OnGetAllRecordListener() {
            public void onResponse(String records) { print("getAllRecord " + records); }
            public void onError(String message) { print("OnGetAllRecordListener.onError " + message); }
        });
        db.setOnDeleteRecordListener(new CynetroDB.OnDeleteRecordListener() {
            public void onResponse(String tag) { print("deleteRecord " + tag); }
            public void onError(String message) { print("OnDeleteRecordListener.onError " + message); }
        });

        db.startListeningToDataChange();
        waitFor(1, 2000); // A successful connection is silent: give it up to 2 s.
        db.createRecord(tag, System.getProperty("example.value"));
        waitFor(2, 5000); // The reply and onDataAdd.
        db.getValueByTag(tag);
        waitFor(1, 5000);
        db.getAllRecord();
        waitFor(1, 5000);
        db.deleteRecord(tag);
        waitFor(2, 5000); // The reply and onDataRemove.
        db.stopListeningToDataChange();
    }
}
