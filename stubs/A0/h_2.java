// Stand-in for Play Billing's QueryPurchasesParams (name as this build calls it): holds nothing.
package A0;

public class h_2 {
    public static Builder a() {
        return new Builder();
    }

    public static class Builder {
        public Builder b(String productType) {
            return this;
        }

        public h_2 a() {
            return new h_2();
        }
    }
}
