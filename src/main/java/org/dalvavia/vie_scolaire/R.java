package org.dalvavia.vie_scolaire;

public final class R {
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
    }
    public static final class layout {
        public static final int appel=0x7f030000;
    }
    public static final class id {
        public static final int appel_button_courses=0x7f040001;
        public static final int appel_button_send=0x7f040003;
        public static final int appel_layout=0x7f040000;
        public static final int appel_list=0x7f040002;
    }
}
