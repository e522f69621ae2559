// Stand-in for Play Billing's AcknowledgePurchaseParams (name as this build calls it): holds nothing.
package A0;

public class a_2 {
    public static Builder b() {
        return new Builder();
    }

    public static class Builder {
        public Builder b(String purchaseToken) {
            return this;
        }

        public a_2 a() {
            return new a_2();
        }
    }
}
