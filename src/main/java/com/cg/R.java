package com.cg;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=2130837713;
    }
    public static final class string {
        public static final int app_name=2131558969;
    }
    public static final class style {
        public static final int AppBaseTheme=2131623936;
        public static final int AppTheme=2131623937;
    }
}
