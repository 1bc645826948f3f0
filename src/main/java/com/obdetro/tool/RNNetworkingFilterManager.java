/*
 * Keeps one process-wide list of request filters that any code may add to or remove from at
 * runtime. doFilter offers each pending request builder and its callback to the filters in
 * insertion order, and a true answer stops the request.
 */
package com.obdetro.tool;

import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Callback;
import okhttp3.Request;

/**
 * @desc: RN 模块 网络加载 统一拦截管理器
 */
public class RNNetworkingFilterManager {

    /**
     * @desc: 网络 拦截器，返回true 则 截断掉本次网络请求
     */
    public interface Filter {

        boolean doFilter(ProjectIdHolder holder, Request.Builder reqBuilder, Callback callback);
    }

    private static RNNetworkingFilterManager inst = new RNNetworkingFilterManager();

    /**
     * Copy-on-write, so the loop in doFilter runs over a snapshot while other threads add or
     * remove filters.
     */
    private CopyOnWriteArrayList<Filter> mFilters;

    private RNNetworkingFilterManager() {
        mFilters = new CopyOnWriteArrayList<>();
    }

    public void addFilter(Filter filter) {
        mFilters.add(filter);
    }

    public void removeFilter(Filter filter) {
        mFilters.remove(filter);
    }

    public static RNNetworkingFilterManager getInstance() {
        return inst;
    }

    /**
     * Stops at the first filter returning true, so later filters never see that request; with no
     * filters it returns false.
     */
    public boolean doFilter(ProjectIdHolder holder, Request.Builder reqBuilder, Callback callback) {
        for (Filter filter : mFilters) {
            if (filter.doFilter(holder, reqBuilder, callback)) {
                return true;
            }
        }
        return false;
    }
}
