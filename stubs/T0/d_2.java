// Stand-in for Google Mobile Ads' AdListener (name as this build calls it): empty callbacks.
package T0;

public abstract class d_2 {
    public void g() {
    }

    public void q() {
    }

    public void l() {
    }

    public void o() {
    }

    public void i(n_2 error) {
    }

    public void onAdClicked() {
    }
}
