/*
 * Receives the result of FileDialog's save button: the directory and the name without its
 * extension.
 */
package jalnemex.wearwatchfacebuilder.filedialog;

public interface FileCallback {
    /**
     * @param directoryPath the chosen directory
     * @param fileName the entered file name, without the extension
     */
    void onFileSelected(String directoryPath, String fileName);
}
