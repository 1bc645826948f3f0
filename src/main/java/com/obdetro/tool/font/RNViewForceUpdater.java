package com.obdetro.tool.font;

/**
 * @desc: 给 RN View View 使用的 Updater
 */
public interface RNViewForceUpdater {

    /**
     * @desc: 强制该 view 刷新
     */
    void forceUpdate();
}
