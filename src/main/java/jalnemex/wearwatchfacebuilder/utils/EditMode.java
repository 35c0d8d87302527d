/*
 * Edit modes stored under pref_edit_mode, each toString returning the exact constant name so that
 * valueOf parses it back.
 */
package jalnemex.wearwatchfacebuilder.utils;

public enum EditMode {
    // EDIT MODES
    SIMPLE {
        @Override
        public String toString() {
            return "SIMPLE";
        }
    },
    EXPERT {
        @Override
        public String toString() {
            return "EXPERT";
        }
    };
}
