/*
 * Supported banner sizes; toString returns dimension text such as "320x50" instead of the constant
 * name.
 */
package galnofen.android.bannerad;

public enum BannerSize {

	Size320x50 {
		@Override
		public String toString() {
			return "320x50";
		}
	},
	Size720x120 {
		@Override
		public String toString() {
			return "720x120";
		}
	}
}
