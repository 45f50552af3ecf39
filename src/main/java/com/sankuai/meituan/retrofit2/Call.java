package com.sankuai.meituan.retrofit2;

import java.io.IOException;

/**
 * One exchange with the server; a call runs once, clone() gives a fresh one.
 */
public interface Call<T> extends Cloneable {
    Response<T> execute() throws IOException;

    Call<T> clone();
}
