// Stand-in for the app's outside logging library: only the calls this code makes, handed on to
// android.util.Log.
package outer;

import android.util.Log;

public class ALog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, Exception e) {
        Log.e(tag, String.valueOf(e.getMessage()), e);
    }
}
