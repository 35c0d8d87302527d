/*
 * Application subclass that adds nothing to the platform's default behaviour.
 */
package jalnemex.wearwatchfacebuilder;

import android.app.Application;

public class MainApplication extends Application {
}
