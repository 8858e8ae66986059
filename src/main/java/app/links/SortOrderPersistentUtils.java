package app.links;

import android.text.TextUtils;
import app.AppGlobals;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.belrazo.util.Log;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import rc.TypeHolder;

/**
 * <p>A utils class used for persistent the user his/her binder sort order.</p>
 * <p>Each user has a binder sort order map, the key of each map is binder ID, the value of map is
 * the binder ids sort order.</p>
 */
public class SortOrderPersistentUtils {

    /**
     * <p>Save the user's map to file.</p>
     *
     * @param map The user's map to process.
     */
    private static void saveOrder(Map<String, SortOrderMap> map) {
        // All users share one file, keyed by user id, and each save rewrites the whole map. The
        // system can clear the cache directory, which loses every stored order.
        Gson gson = new GsonBuilder().create();

        FileWriter writer = null;
        try {
            File file = new File(AppGlobals.getContext().getCacheDir(), "sort_order.json");
            if (!file.exists()) {
                file.createNewFile();
            }

            String json = gson.toJson(map);
            writer = new FileWriter(file);
            writer.write(json);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Get the binders' order in the specified account.
     *
     * @param userId The user id.
     * @return The user his/her binders' sort order, or <tt>null</tt> if none.
     */
    public static SortOrderMap getUserOrder(String userId) {
        // An empty id only logs and returns null here, whereas removeUserOrder and putUserOrder
        // throw IllegalArgumentException.
        if (TextUtils.isEmpty(userId)) {
            Log.e("SortOrderPersistentUtils", "getUserOrder: invalid user id!");
            return null;
        }

        Map<String, SortOrderMap> map = loadOrderMap();
        return map != null ? map.get(userId) : null;
    }


    private static Map<String, SortOrderMap> loadOrderMap() {
        File file = new File(AppGlobals.getContext().getCacheDir(), "sort_order.json");
        Map<String, SortOrderMap> map = null;
        // A missing file, or one Gson reads as null such as an empty file, gives an empty HashMap,
        // so callers never get null.
        if (file.exists()) {
            Gson gson = new GsonBuilder().create();
            try (FileReader reader = new FileReader(file)) {
                Type type = new TypeHolder<Map<String, SortOrderMap>>() {
                }.getType();
                map = gson.fromJson(reader, type);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if (map == null) {
            map = new HashMap<>();
        }

        return map;
    }

    public static void removeUserOrder(String userId) {
        if (TextUtils.isEmpty(userId)) {
            throw new IllegalArgumentException("Invalid user id");
        }

        Map<String, SortOrderMap> map = loadOrderMap();
        boolean removed = map != null && map.remove(userId) != null;
        Log.d("SortOrderPersistentUtils", "removeUserOrder: removed={}", removed);

        // The file is rewritten only when an entry was actually removed.
        if (removed) {
            saveOrder(map);
        }
    }

    /**
     * <p>Put the binder order into the user's map.</p>
     *
     * @param binderId The binder id to put
     * @param order    The sort order information.
     */
    public static void putUserOrder(String userId, String binderId, SortOrderMap.Order order) {
        if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(binderId)) {
            throw new IllegalArgumentException("Invalid user id or binder id");
        }

        Map<String, SortOrderMap> map = loadOrderMap();
        SortOrderMap om = map.get(userId);

        // The first order for a user creates that user's entry. The file is rewritten on every
        // call.
        if (om == null) {
            om = new SortOrderMap();
            map.put(userId, om);
        }

        om.putBinderOrder(binderId, order);
        saveOrder(map);
    }
}
