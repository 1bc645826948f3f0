// Stand-in for the Baidu map SDK: the base of search results; error tells how the search ended.
package com.baidu.mapapi.search.core;

public class SearchResult {

    /**
     * The SDK's enum has more values, such as RESULT_NOT_FOUND.
     */
    public enum ERRORNO {
        NO_ERROR,
        /** The search server could not be reached; the stand-in has none. */
        NETWORK_ERROR
    }

    public ERRORNO error = ERRORNO.NO_ERROR;
}
