package com.dortarix.configreceiver;

public final class R {
    private R () {}

    public static final class string {
        private string() {}
        public static final int perm_writeConfig = 0x7f0d0026;

        public static final int permdesc_writeConfig = 0x7f0d0027;

        public static final int permlab_writeConfig = 0x7f0d0028;
    }
}
