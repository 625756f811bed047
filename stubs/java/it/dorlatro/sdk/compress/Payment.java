// Stand-in for the Dorlatro tracking SDK's payment record (it.dorlatro.sdk.compress.Payment): what
// Track.payment hands to the report thread ReportThread.
package it.dorlatro.sdk.compress;

public class Payment {
    final String orderid;
    final float amount;
    final String currency;
    final int eventid;

    public Payment(String orderid, float amount, String currency, int eventid) {
        this.orderid = orderid;
        this.amount = amount;
        this.currency = currency;
        this.eventid = eventid;
    }
}
