// Stand-in for BlurView's BlurAlgorithm (eightbitlab.com.blurview), which no registry serves.
package eightbitlab.com.blurview;

/**
 * What BlurView would blur with; the stand-in view only keeps it.
 */
public interface BlurAlgorithm {
}
