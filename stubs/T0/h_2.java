// Stand-in for Google Mobile Ads' AdSize (name as this build calls it): the width asked for, a 50 dp banner height.
package T0;

import android.content.Context;

public class h_2 {
    private final int width;

    private h_2(int width) {
        this.width = width;
    }

    public static h_2 a(Context context, int width) {
        return new h_2(width);
    }

    public int d() {
        return width;
    }

    public int b() {
        return 50;
    }
}
