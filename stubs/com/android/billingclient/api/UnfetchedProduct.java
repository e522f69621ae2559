// Stand-in for Play Billing's UnfetchedProduct: the stand-in fetches every product, so none is made.
package com.android.billingclient.api;

public class UnfetchedProduct {
}
