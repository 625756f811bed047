// Stand-in for the AppDriver SDK's promotion options (net.jalnedor.appdriver.sdk.AppDriverPromotionOption):
// nothing in the app sets any.
package net.jalnedor.appdriver.sdk;

public class AppDriverPromotionOption {
}
