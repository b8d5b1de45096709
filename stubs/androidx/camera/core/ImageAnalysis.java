// Stand-in for CameraX's ImageAnalysis (androidx.camera:camera-core, not served here): only the
// Analyzer the app implements, which the camera hands each frame to.
package androidx.camera.core;

public final class ImageAnalysis {

    private ImageAnalysis() {
    }

    public interface Analyzer {
        void analyze(ImageProxy image);
    }
}
