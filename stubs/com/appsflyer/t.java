// Stand-in for the attribution SDK's deep link request class (not here): its callback interface.
package com.appsflyer;

import java.util.Map;

final class t {

    interface c {

        void ˊ(Map<String, String> attributionData);

        void ˏ(String errorMessage);
    }
}
