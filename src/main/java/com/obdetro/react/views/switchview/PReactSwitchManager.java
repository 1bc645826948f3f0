package com.obdetro.react.views.switchview;

import com.facebook.react.views.switchview.ReactSwitchManager;

/**
 * The switch of this library: React Native's switch (props value/on, disabled/enabled, colours;
 * onChange with the new value) under its own JS name, so it stands beside the stock AndroidSwitch.
 */
public class PReactSwitchManager extends ReactSwitchManager {

    /**
     * The name differs from the parent's, so both switch managers can be registered together.
     */
    public static final String REACT_CLASS = "PReactSwitch";

    @Override
    public String getName() {
        return REACT_CLASS;
    }
}
