// Stand-in for BlurView's RenderScriptBlur (eightbitlab.com.blurview), which no registry serves.
package eightbitlab.com.blurview;

import android.content.Context;

/**
 * The RenderScript blur the code picks; RenderScript doesn't run here, so it blurs nothing.
 */
public class RenderScriptBlur implements BlurAlgorithm {

    public RenderScriptBlur(Context context) {
    }
}
