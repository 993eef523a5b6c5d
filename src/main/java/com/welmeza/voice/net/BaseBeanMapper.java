/*
 * Used as a map step, it turns a failed envelope into an exception, which ends the stream through
 * onError.
 */
package com.welmeza.voice.net;

import rx.functions.Func1;

/**
 * Unwraps the envelope: the data when code is 0, otherwise throws an ApiException with the
 * device's message.
 */
public class BaseBeanMapper<T> implements Func1<BaseBean<T>, T> {

    @Override
    public T call(BaseBean<T> bean) {
        if (bean.code != 0) {
            throw new ApiException(bean.msg);
        }
        // With code 0 the data is passed on as it is, even when it is null.
        return bean.data;
    }
}
