/*
 * Wraps a JSON object as a model entity whose subclasses fill their fields from it in init, and
 * offers reflective helpers that build one entity from a JSON string or an array of entities from
 * a named JSON array. Every constructor leaves data non-null, falling back to an empty object,
 * before init runs.
 */
package com.jalvator.laca.model.base;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseEntity implements Serializable {
    /**
     * Transient, so Java serialization skips it.
     */
    protected transient JSONObject data;

    public BaseEntity(JSONObject data) {
        if(data == null) {
            this.data = new JSONObject();
        } else {
            this.data = data;
        }

        // init runs inside this superclass constructor, so subclass field initializers run after
        // it and would overwrite values assigned there.
        init();
    }

    public BaseEntity(String data) {
        try {
            this.data = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            this.data = new JSONObject();
        }

        init();
    }

    protected abstract void init();

    public JSONObject getData() {
        return data;
    }

    /**
     * Needs a public constructor taking a String; returns null when data is null or the reflective
     * call fails.
     */
    public static <T extends BaseEntity> T build(Class<T> classy, String data) {
        T t = null;
        if (data != null) {
            try {
                Constructor<T> constructor = classy.getConstructor(String.class);
                t = constructor.newInstance(data);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return t;
    }

    public static <T extends BaseEntity> T[] extractArray(String json, Class<T> classy, String name) {
        T[] res;
        try {
            res = extractArray(new JSONObject(json), classy, name);
        } catch (JSONException e) {
            res = (T[]) Array.newInstance(classy, 0);
        }
        return res;
    }

    public static <T extends BaseEntity> T[] extractArray(JSONObject json, Class<T> classy, String name) {
        T[] res;
        try {
            JSONArray jsonArray = json.getJSONArray(name);
            Constructor<T> constructor = classy.getConstructor(JSONObject.class);

            res = (T[])Array.newInstance(classy, jsonArray.length());
            for(int i = 0; i < res.length; i++) {
                // optJSONObject yields null for elements that are not objects, and the JSONObject
                // constructor turns that null into an empty object, so {"items":[{},5]} gives two
                // entities. An exception from any element skips the rest, and the catch returns an
                // empty array instead.
                res[i] = constructor.newInstance(jsonArray.optJSONObject(i));
            }
        } catch (Exception e) {
            res = (T[])Array.newInstance(classy, 0);
        }
        return res;
    }
}
