package com.obdetro.react.activity;

/**
 * Base of the React pages shown over the page below them; their window is translucent through the
 * theme the manifest gives them.
 */
public class TransparentReactActivity extends RNXActivity {
}
