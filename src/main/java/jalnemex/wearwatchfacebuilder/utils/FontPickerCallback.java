/*
 * Lets a context handle the font spinner's pick-from-device entry.
 */
package jalnemex.wearwatchfacebuilder.utils;

public interface FontPickerCallback {
    void onFontFromDeviceRequested();
}
