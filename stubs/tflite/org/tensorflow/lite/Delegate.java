// Stand-in for TensorFlow Lite's Delegate (org.tensorflow.lite), whose native runtime can't load on this JVM.
package org.tensorflow.lite;

/**
 * Hardware acceleration added to Interpreter.Options; with no native runtime it accelerates
 * nothing.
 */
public interface Delegate {
}
