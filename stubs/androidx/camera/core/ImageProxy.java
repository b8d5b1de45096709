// Stand-in for CameraX's ImageProxy (androidx.camera:camera-core, not served here): a camera frame;
// the camera delivers no further frame to an analyzer until this one is closed.
package androidx.camera.core;

import android.media.Image;

public interface ImageProxy extends AutoCloseable {

    Image getImage();

    ImageInfo getImageInfo();

    @Override
    void close();
}
