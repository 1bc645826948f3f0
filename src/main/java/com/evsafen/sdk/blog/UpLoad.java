/*
 * Contract for sending one file by path and reporting success.
 */
package com.evsafen.sdk.blog;

public interface UpLoad {

    boolean upload(String filePath);

}
