// Stand-in for Play Billing (com.android.billingclient:billing): Purchase, named by
// PurchasesUpdatedListener. The stand-in client never makes one.
package com.android.billingclient.api;

public class Purchase {
}
