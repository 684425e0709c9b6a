// Stand-in for BlurView's BlurViewFacade (eightbitlab.com.blurview), which no registry serves.
package eightbitlab.com.blurview;

import android.graphics.drawable.Drawable;

/**
 * The setup chain BlurView.setupWith returns; each call answers the same facade.
 */
public interface BlurViewFacade {

    BlurViewFacade setFrameClearDrawable(Drawable frameClearDrawable);

    BlurViewFacade setBlurAlgorithm(BlurAlgorithm algorithm);

    BlurViewFacade setBlurRadius(float radius);

    BlurViewFacade setBlurAutoUpdate(boolean enabled);
}
