// Stand-in for hidden outside code that MainActivity calls at start; it does nothing here.
package unnamed;

import android.app.Activity;

public final class EmkSo {

    public static void qrYwHsqUBELCAJFSeScNkujMVkfnYhISZ(Activity activity) {
    }
}
