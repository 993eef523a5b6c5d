/*
 * Builds a Retrofit client with Gson parsing and RxJava call adapting for a base url, and caches
 * it under that exact string. Every caller using one url therefore shares one ApiService.
 */
package com.welmeza.voice.net;

import java.util.HashMap;
import java.util.Map;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * One Retrofit ApiService per base url (http://IP/API/), kept for reuse.
 */
public class HttpManager {

    /**
     * Entries are never removed. Urls that differ in any character, even a trailing slash, get
     * separate instances.
     */
    private static final Map<String, HttpManager> instances = new HashMap<>();

    private final ApiService api;

    private HttpManager(String baseUrl) {
        // Retrofit rejects a base url that does not end in "/".
        api = new Retrofit.Builder()
                .baseUrl(baseUrl)
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(ApiService.class);
    }

    /**
     * Synchronized, so two threads asking for the same new url at the same time still create only
     * one instance.
     */
    public static synchronized HttpManager getInstance(String baseUrl) {
        HttpManager manager = instances.get(baseUrl);
        if (manager == null) {
            manager = new HttpManager(baseUrl);
            instances.put(baseUrl, manager);
        }
        return manager;
    }

    public ApiService getApi() {
        return api;
    }
}
