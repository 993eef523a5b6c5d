/*
 * Describes the three amplifier requests that Retrofit builds: logging on, counting the channels
 * and listing them. Each request is a GET whose path "./" resolves to the base url itself, so
 * requests differ only in CMD and the other query values, for example ?CMD=<cmd>&Token=<token> for
 * the count. Every answer arrives wrapped in a BaseBean, ready for BaseBeanMapper.
 */
package com.welmeza.voice.net;

import com.welmeza.voice.bean.CHCount;
import com.welmeza.voice.net.bean.GroupInfo;
import com.welmeza.voice.net.bean.LoginResult;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;
import rx.Observable;

/**
 * The amplifier's HTTP API: GET on the base url (http://IP/API/) with CMD and the values as
 * query parameters.
 */
public interface ApiService {

    @GET("./")
    Observable<BaseBean<LoginResult>> logOn(@Query("CMD") String cmd, @Query("UserName") String userName,
                                            @Query("Password") String password);

    @GET("./")
    Observable<BaseBean<CHCount>> getCHGroupsCount(@Query("CMD") String cmd, @Query("Token") String token);

    @GET("./")
    Observable<BaseBean<List<GroupInfo>>> getCHGroups(@Query("CMD") String cmd, @Query("Range") String range,
                                                      @Query("Token") String token);
}
