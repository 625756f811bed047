// Stand-in for the AppDriver SDK's single-promotion activity (net.jalnedor.appdriver.sdk.AppDriverPromotionActivity):
// the cross-promotion activity's checks and layout, for one promotion.
package net.jalnedor.appdriver.sdk;

public class AppDriverPromotionActivity extends AppDriverCrossPromotionActivity {
}
