/*
 * The modes FileDialog's constructor takes; SAVE is the only one.
 */
package jalnemex.wearwatchfacebuilder.filedialog;

public enum FileDialogMode {
    SAVE
}
