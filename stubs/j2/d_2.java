// Stand-in for UMP's ConsentRequestParameters and its builder (names as this build calls them): holds nothing.
package j2;

public class d_2 {
    public static class a_2 {
        public a_2 b(j2.a_2 debugSettings) {
            return this;
        }

        public d_2 a() {
            return new d_2();
        }
    }
}
