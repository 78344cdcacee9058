package uk.co.dorrelor.lumiximporter;

public final class R {
    private R() {}

    public static final class style {
        public static int AppTheme = 0x7f090000;

        private style() {}
    }
}
