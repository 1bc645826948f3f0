package com.obdetro.react.modules.facepp;

import java.io.Serializable;

/**
 * The face quality a FaceTrackOption asks for; it carries no setting yet.
 */
public class FaceQualityOption implements Serializable {
}
