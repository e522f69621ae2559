// Stand-in for Google Mobile Ads' AdRequest and its builder (names as this build calls them): holds nothing.
package T0;

public class g_2 {
    public static class a_2 {
        public g_2 k() {
            return new g_2();
        }
    }
}
