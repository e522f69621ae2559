// Stand-in for Google Mobile Ads' AdView (name as this build calls it): an empty view that loads no ad.
package T0;

import android.content.Context;
import android.widget.FrameLayout;

public class j_2 extends FrameLayout {
    public j_2(Context context) {
        super(context);
    }

    public void setAdSize(h_2 adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(d_2 listener) {
    }

    public void b(g_2 request) {
    }

    public void a() {
    }
}
