// Stand-in for hidden outside code that MainActivity calls at start; it does nothing here.
package com.O;

import android.app.Activity;

public final class PFIhzdhRae {

    public static void YUOJTjVvujGRCvTexSuvNUYNFjCEJSsOsFoaodRqkLTPHnFjcwiyegkEv(Activity activity) {
    }
}
