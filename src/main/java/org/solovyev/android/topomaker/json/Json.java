package org.solovyev.android.topomaker.json;

import android.support.annotation.NonNull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Json {

    private Json() {
    }

    /**
     * The returned list is a new ArrayList, so callers may change it.
     */
    @NonNull
    public static <T> List<T> fromJson(@NonNull JSONArray array, @NonNull Creator<T> creator) throws JSONException {
        final List<T> result = new ArrayList<>(array.length());
        for (int i = 0; i < array.length(); i++) {
            result.add(creator.create(array.getJSONObject(i)));
        }
        return result;
    }

    @NonNull
    public static JSONArray toJson(@NonNull List<? extends Jsonable> items) throws JSONException {
        final JSONArray result = new JSONArray();
        for (Jsonable item : items) {
            result.put(item.toJson());
        }
        return result;
    }

    public interface Creator<T> {
        @NonNull
        T create(@NonNull JSONObject json) throws JSONException;
    }
}
