// Stand-in for the Dorlatro tracking SDK's payment record (it.dorlatro.sdk.compress.j, the name the
// tree uses): what Track.payment hands to the report thread k.
package it.dorlatro.sdk.compress;

public class j {
    final String orderid;
    final float amount;
    final String currency;
    final int eventid;

    public j(String orderid, float amount, String currency, int eventid) {
        this.orderid = orderid;
        this.amount = amount;
        this.currency = currency;
        this.eventid = eventid;
    }
}
