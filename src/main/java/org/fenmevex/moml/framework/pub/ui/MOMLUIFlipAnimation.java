package org.fenmevex.moml.framework.pub.ui;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * An animation that rotates the view on the Y axis between two specified angles.
 * This animation also adds a translation on the Z axis (depth).
 */
public class MOMLUIFlipAnimation extends Animation {
    private final float fromDegrees;
    private final float toDegrees;
    private final float centerX;
    private final float centerY;
    private final float depthZ;
    private final boolean reverse;
    /**
     * Created in initialize, so applyTransformation must not run before initialize.
     */
    private Camera camera;

    /**
     * Creates a new 3D flip animation.
     *  
     * @param fromDegrees the starting angle of the rotation
     * @param toDegrees the ending angle of the rotation
     * @param centerX the x center of the rotation
     * @param centerY the y center of the rotation
     * @param depthZ the translation on the Z axis
     * @param reverse true if the translation should be reversed, false otherwise
     */
    public MOMLUIFlipAnimation(float fromDegrees, float toDegrees,
            float centerX, float centerY, float depthZ, boolean reverse) {
        this.fromDegrees = fromDegrees;
        this.toDegrees = toDegrees;
        this.centerX = centerX;
        this.centerY = centerY;
        this.depthZ = depthZ;
        this.reverse = reverse;
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        camera = new Camera();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final float fromDegrees = this.fromDegrees;
        // Linear in interpolated time: from 0 to 90 at time 0.5 gives 45 degrees.
        float degrees = fromDegrees + ((toDegrees - fromDegrees) * interpolatedTime);

        final float centerX = this.centerX;
        final float centerY = this.centerY;
        final Camera camera = this.camera;

        final Matrix matrix = t.getMatrix();

        camera.save();
        // Reverse pushes the view from depth 0 toward depthZ; otherwise it comes from depthZ back
        // to 0.
        if (reverse) {
        	camera.translate(0.0f, 0.0f, this.depthZ * interpolatedTime);
        } else {
        	camera.translate(0.0f, 0.0f, this.depthZ * (1.0f - interpolatedTime));
        }
        camera.rotateY(degrees);
        camera.getMatrix(matrix);
        // Camera state is saved and restored so the translation and rotation apply only to this
        // frame.
        camera.restore();

        // Moves the pivot to the origin before the rotation and back after it, so the flip turns
        // around (centerX, centerY) instead of the top-left corner.
        matrix.preTranslate(-centerX, -centerY);
        matrix.postTranslate(centerX, centerY);
    }
}
