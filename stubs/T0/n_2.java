// Stand-in for Google Mobile Ads' LoadAdError (name as this build calls it).
package T0;

public class n_2 {
}
