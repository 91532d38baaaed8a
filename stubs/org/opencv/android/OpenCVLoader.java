// Stand-in for OpenCV's Android loader (org.opencv.android.OpenCVLoader, not served): loads the
// natives of the served org.bytedeco:opencv jar, which back its org.opencv.* Java API.
package org.opencv.android;

import org.bytedeco.javacpp.Loader;
import org.bytedeco.opencv.opencv_java;

public class OpenCVLoader {
    /**
     * Loads the OpenCV natives for this platform. Returns false when they cannot be loaded.
     */
    public static boolean initDebug() {
        try {
            Loader.load(opencv_java.class);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }
}
