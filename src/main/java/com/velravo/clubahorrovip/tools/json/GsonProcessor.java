package com.velravo.clubahorrovip.tools.json;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

/**
 * The app's Gson instances.
 */
public class GsonProcessor {

    public enum GSON_PROCESSOR_TYPE {
        GSONP
    }

    private static GsonProcessor instance;
    private final Gson gson = new Gson();
    private final Gson gsonWithExposedFilter = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    public static synchronized GsonProcessor getInstance() {
        if (instance == null) instance = new GsonProcessor();
        return instance;
    }

    public Gson getGson(GSON_PROCESSOR_TYPE type) {
        return gson;
    }

    /**
     * A Gson that writes only the fields marked @Expose (maps are written whole).
     */
    public Gson getGsonWithExposedFilter() {
        return gsonWithExposedFilter;
    }
}
