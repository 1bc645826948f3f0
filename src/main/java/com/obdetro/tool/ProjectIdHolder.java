package com.obdetro.tool;

/**
 * @desc: 持有 projectId 类接口
 */
public interface ProjectIdHolder {

    /**
     * @desc: 取出 projectId
     */
    String getProjectId();
}
