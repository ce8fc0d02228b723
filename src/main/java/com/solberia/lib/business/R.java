package com.solberia.lib.business;

public final class R {

    public static final class styleable {
        public static final int[] Carousel = {
                0x10100af, 0x1010112
        };

        public static final int Carousel_android_animationDuration = 0x1;
        public static final int Carousel_android_gravity = 0x0;
    }

    public static final class style {
        public static final int DnoLibTheme = 0x7f0e0008;
        public static final int TeachActionTextView = 0x7f0e0027;
        public static final int TeachDescriptionTextView = 0x7f0e0028;
    }


    public static final class string {
        public static final int app_name = 0x7f0d0239;
    }


    public static final class mipmap {
        public static final int ic_launcher = 0x7f030000;
    }

    public static final class layout {
        public static final int default_lesson_card = 0x7f040039;
    }


    public static final class id {
        public static final int LessonCardActionTextView = 0x7f0b0147;
        public static final int LessonCardCloseView = 0x7f0b0146;
        public static final int LessonCardDescriptionTextView = 0x7f0b0000;
        public static final int LessonCardIcon = 0x7f0b0145;
        public static final int LessonCardId = 0x7f0b0144;
        public static final int lesson_card_main_wrapper_id = 0x7f0b000f;
        public static final int lesson_on_click_tag = 0x7f0b0010;
        public static final int lesson_view_holder = 0x7f0b0011;
    }

}
