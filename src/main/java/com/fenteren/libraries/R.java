package com.fenteren.libraries;

public final class R {
    public static final class attr {
        public static int divider = 2130771969;
        public static int dividerWidth = 2130771968;
        public static int height = 2130771971;
        public static int layoutTextViewStyle = 2130771977;
        public static int lineSpacingExtra = 2130771974;
        public static int lineSpacingMultiplier = 2130771975;
        public static int lines = 2130771970;
        public static int minEms = 2130771973;
        public static int rotate = 2130771976;
        public static int width = 2130771972;
    }

    public static final class style {
        public static int LayoutTextView = 2131099648;
    }

    public static final class styleable {
        public static final int[] LayoutTextView = new int[]{16842766, android.R.attr.textSize, android.R.attr.typeface, android.R.attr.textStyle, android.R.attr.textColor, android.R.attr.ellipsize, android.R.attr.gravity, android.R.attr.text, R.attr.lines, R.attr.height, R.attr.width, R.attr.minEms, R.attr.lineSpacingExtra, R.attr.lineSpacingMultiplier, R.attr.rotate};
        public static int LayoutTextView_android_ellipsize = 5;
        public static int LayoutTextView_android_enabled = 0;
        public static int LayoutTextView_android_gravity = 6;
        public static int LayoutTextView_android_text = 7;
        public static int LayoutTextView_android_textColor = 4;
        public static int LayoutTextView_android_textSize = 1;
        public static int LayoutTextView_android_textStyle = 3;
        public static int LayoutTextView_android_typeface = 2;
        public static int LayoutTextView_height = 9;
        public static int LayoutTextView_lineSpacingExtra = 12;
        public static int LayoutTextView_lineSpacingMultiplier = 13;
        public static int LayoutTextView_lines = 8;
        public static int LayoutTextView_minEms = 11;
        public static int LayoutTextView_rotate = 14;
        public static int LayoutTextView_width = 10;
        public static final int[] TapeView = new int[]{R.attr.dividerWidth, R.attr.divider};
        public static int TapeView_divider = 1;
        public static int TapeView_dividerWidth = 0;
    }
}
