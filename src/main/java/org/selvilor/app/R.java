package org.selvilor.app;

// Resource ids used by the app.
public final class R {
    private R() {}
    public static final class style {
        public static int AppTheme = 0x7f020000;
        private style() {}
    }
    public static final class string {
        public static int app_name = 0x7f010000;
        private string() {}
    }
}
