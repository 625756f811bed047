// Stand-in for the InMobi SDK's vertical 3D flip (com.inmobi.androidsdk.impl.anim.Rotate3dAnimationVert):
// Rotate3dAnimation turning about the vertical axis.
package com.inmobi.androidsdk.impl.anim;

import android.graphics.Camera;

public class Rotate3dAnimationVert extends Rotate3dAnimation {
    public Rotate3dAnimationVert(float fromDegrees, float toDegrees, float centerX, float centerY, float depthZ, boolean reverse) {
        super(fromDegrees, toDegrees, centerX, centerY, depthZ, reverse);
    }

    @Override
    void rotate(Camera camera, float degrees) {
        camera.rotateY(degrees);
    }
}
