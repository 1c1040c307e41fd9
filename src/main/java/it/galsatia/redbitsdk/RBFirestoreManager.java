/*
 * Writes and searches the game's Cloud Firestore documents for the native side. Each call takes
 * a JSON object of plain params and answers through a local broadcast that RedBitFWProxy forwards:
 * "didCreateFirestoreDocument" and "didUpdateFirestoreDocument" (status, tag) and
 * "didSearchFirestoreDocument" (status, tag, data: the first found document's fields as a JSON
 * object string). Params that lack a key are answered with status false.
 */
package it.galsatia.redbitsdk;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RBFirestoreManager
{
    private static RBFirestoreManager mInstance = null;
    private Context context;

    public static RBFirestoreManager getInstance(Context context)
    {
        if(mInstance == null)
        {
            synchronized(RBFirestoreManager.class) {
                if (mInstance == null)
                    mInstance = new RBFirestoreManager(context);
            }
        }
        return mInstance;
    }

    private RBFirestoreManager(Context newContext)
    {
        context = newContext;
    }

    private void answer(String action, boolean status, int tag, String data)
    {
        Intent intent = new Intent(action);
        intent.putExtra("status", status);
        intent.putExtra("tag", tag);
        if (data != null)
            intent.putExtra("data", data);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private static Map<String, Object> toMap(JSONObject fields)
    {
        Map<String, Object> map = new HashMap<>();
        for (Iterator<String> keys = fields.keys(); keys.hasNext(); )
        {
            String key = keys.next();
            map.put(key, fields.opt(key));
        }
        return map;
    }

    /**
     * params: "collection", "documentId", "fields" (a JSON object), "tag". A create replaces the
     * document; an update changes the given fields of an existing one.
     */
    private void writeDocument(final JSONObject params, final boolean create)
    {
        final String action = create ? "didCreateFirestoreDocument" : "didUpdateFirestoreDocument";
        final int tag = params.optInt("tag");
        try
        {
            Map<String, Object> fields = toMap(params.getJSONObject("fields"));
            DocumentReference document = FirebaseFirestore.getInstance()
                    .collection(params.getString("collection")).document(params.getString("documentId"));
            (create ? document.set(fields) : document.update(fields)).addOnCompleteListener(task -> {
                if (!task.isSuccessful())
                    Log.d("RBFirestoreManager", action + " failed", task.getException());
                answer(action, task.isSuccessful(), tag, null);
            });
        }
        catch (JSONException e)
        {
            RBUtils.debugLog("[RBFirestoreManager::" + action + "] " + e.getMessage());
            answer(action, false, tag, null);
        }
    }

    public void createFirestoreDocument(JSONObject params)
    {
        writeDocument(params, true);
    }

    public void updateFirestoreDocument(JSONObject params)
    {
        writeDocument(params, false);
    }

    /**
     * params: "collection", "field", "value", "tag". Status is false when no document has that
     * value in that field.
     */
    public void searchFirestoreDocument(JSONObject params)
    {
        final int tag = params.optInt("tag");
        try
        {
            FirebaseFirestore.getInstance().collection(params.getString("collection"))
                    .whereEqualTo(params.getString("field"), params.get("value")).get()
                    .addOnCompleteListener((Task<QuerySnapshot> task) -> {
                        boolean found = task.isSuccessful() && !task.getResult().isEmpty();
                        answer("didSearchFirestoreDocument", found, tag,
                                found ? new JSONObject(task.getResult().getDocuments().get(0).getData()).toString() : null);
                    });
        }
        catch (JSONException e)
        {
            RBUtils.debugLog("[RBFirestoreManager::searchFirestoreDocument] " + e.getMessage());
            answer("didSearchFirestoreDocument", false, tag, null);
        }
    }
}
