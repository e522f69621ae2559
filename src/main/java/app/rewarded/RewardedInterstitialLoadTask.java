/*
 * Runnable that performs one ad load when run: it creates a bq from the stored context and
 * adUnitId, then calls its e with the request from requestSource and the callback. An
 * IllegalStateException thrown in these steps is caught and passed, tagged
 * "RewardedInterstitialAd.load", to zo.c(context).a; other exceptions propagate to the caller of
 * run.
 */
package app.rewarded;

import adrequest.AdRequestSource;

import android.content.Context;

import com.google.android.gms.internal.ads.bq;
import com.google.android.gms.internal.ads.zo;

public final class RewardedInterstitialLoadTask implements Runnable{


    public RewardedInterstitialLoadTask(Context context, String adUnitId, AdRequestSource requestSource, RewardedInterstitialLoadCallback cb) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestSource = requestSource;
        this.callback = cb;
    }

    public final Context context;
    public final String adUnitId;
    public final AdRequestSource requestSource;
    public final RewardedInterstitialLoadCallback callback;
    @Override
    public void run() {
        try{
            bq adLoader =new bq(context,adUnitId);
            adLoader.e(requestSource.getRequest(),callback);
        }catch (IllegalStateException e){
            zo.c(context).a(e,"RewardedInterstitialAd.load");
        }
    }
}
