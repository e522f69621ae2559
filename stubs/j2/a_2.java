// Stand-in for UMP's ConsentDebugSettings and its builder (names as this build calls them): holds nothing.
package j2;

import android.content.Context;

public class a_2 {
    public static class a_3 {
        public a_3(Context context) {
        }

        public a_3 b(int debugGeography) {
            return this;
        }

        public a_2 a() {
            return new a_2();
        }
    }
}
