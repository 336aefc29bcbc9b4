// Stand-in for Tnk's TnkStyle: the offerwall style settings the app sets (resource ids, colours,
// text sizes); clear() puts them back to 0. The stand-in offerwall shows nothing, so none is read.
package com.tnkfactory.ad;

public class TnkStyle {

	public static class AdWall {
		public static int background;

		public static class Header {
			public static int background;
			public static int textColor;
			public static int textSize;
		}

		public static class Footer {
			public static int background;
			public static int textColor;
			public static int textSize;
		}

		public static class Item {
			public static class Title {
				public static int textSize;
			}

			public static class Subtitle {
				public static int textColor;
				public static int textSize;
			}

			public static class Tag {
				public static class Free {
					public static int background;
					public static int textColor;
				}

				public static class Paid {
					public static int background;
					public static int textColor;
				}

				public static class Web {
					public static int background;
					public static int textColor;
				}

				public static class Confirm {
					public static int background;
					public static int textColor;
				}
			}
		}
	}

	public static void clear() {
		AdWall.background = 0;
		AdWall.Header.background = AdWall.Header.textColor = AdWall.Header.textSize = 0;
		AdWall.Footer.background = AdWall.Footer.textColor = AdWall.Footer.textSize = 0;
		AdWall.Item.Title.textSize = 0;
		AdWall.Item.Subtitle.textColor = AdWall.Item.Subtitle.textSize = 0;
		AdWall.Item.Tag.Free.background = AdWall.Item.Tag.Free.textColor = 0;
		AdWall.Item.Tag.Paid.background = AdWall.Item.Tag.Paid.textColor = 0;
		AdWall.Item.Tag.Web.background = AdWall.Item.Tag.Web.textColor = 0;
		AdWall.Item.Tag.Confirm.background = AdWall.Item.Tag.Confirm.textColor = 0;
	}
}
