/*
 * Lets a context open an image picker for image properties.
 */
package jalnemex.wearwatchfacebuilder.utils;

public interface ImagePickerCallback {
    void openImagePicker();
}
