package com.jalberix.intro;

public final class R {
	public static final class attr {
		public static final int selectedColor = 2130771976;
		public static final int unselectedColor = 2130771978;
		public static final int centered = 2130771968;
		public static final int vpiFillColor = 2130772146;
		public static final int vpiStrokeWidth = 2130771979;
		public static final int pageColor = 2130772147;
		public static final int radius = 2130772148;
		public static final int snap = 2130772149;
		public static final int vpiStrokeColor = 2130772150;
		public static final int vpiCirclePageIndicatorStyle = 2130772371;
		public static final int vpiLinePageIndicatorStyle = 2130772373;
		public static final int vpiIconPageIndicatorStyle = 2130772372;
		public static final int vpiTitlePageIndicatorStyle = 2130772374;
		public static final int vpiTabPageIndicatorStyle = 2130772375;
		public static final int vpiUnderlinePageIndicatorStyle = 2130772376;
	}
	public static final class bool {
		public static final int default_circle_indicator_centered = 2131492870;
		public static final int default_circle_indicator_snap = 2131492871;
	}
	public static final class color {
		public static final int default_circle_indicator_page_color = 2131623991;
		public static final int default_circle_indicator_stroke_color = 2131623992;
		public static final int default_circle_indicator_fill_color = 2131623990;
		public static final int tutorial_skip_button_color = 2131624095;
	}
	public static final class dimen {
		public static final int default_circle_indicator_stroke_width = 2131361893;
		public static final int default_circle_indicator_radius = 2131361892;
	}
	public static final class integer {
		public static final int default_circle_indicator_orientation = 2131558406;
	}
	public static final class string {
		public static final int app_name = 2131230964;
	}
	public static final class styleable {
		public static final int[] CirclePageIndicator = { android.R.attr.orientation, android.R.attr.background, R.attr.centered, R.attr.vpiStrokeWidth, R.attr.vpiFillColor, R.attr.pageColor, R.attr.radius, R.attr.snap, R.attr.vpiStrokeColor };
		public static final int CirclePageIndicator_centered = 2;
		public static final int CirclePageIndicator_snap = 7;
		public static final int CirclePageIndicator_vpiStrokeWidth = 3;
		public static final int CirclePageIndicator_vpiFillColor = 4;
		public static final int CirclePageIndicator_pageColor = 5;
		public static final int CirclePageIndicator_radius = 6;
		public static final int CirclePageIndicator_vpiStrokeColor = 8;
		public static final int CirclePageIndicator_android_orientation = 0;
		public static final int CirclePageIndicator_android_background = 1;
		public static final int[] ViewPagerIndicator = { R.attr.vpiCirclePageIndicatorStyle, R.attr.vpiIconPageIndicatorStyle, R.attr.vpiLinePageIndicatorStyle, R.attr.vpiTitlePageIndicatorStyle, R.attr.vpiTabPageIndicatorStyle, R.attr.vpiUnderlinePageIndicatorStyle };
		public static final int ViewPagerIndicator_vpiIconPageIndicatorStyle = 1;
		public static final int ViewPagerIndicator_vpiLinePageIndicatorStyle = 2;
		public static final int ViewPagerIndicator_vpiTabPageIndicatorStyle = 4;
		public static final int ViewPagerIndicator_vpiTitlePageIndicatorStyle = 3;
		public static final int ViewPagerIndicator_vpiUnderlinePageIndicatorStyle = 5;
		public static final int ViewPagerIndicator_vpiCirclePageIndicatorStyle = 0;
	}
}
