package com.dd.processbutton;

public final class R {
    public static final class attr {
        public static final int pb_colorComplete = 2130771998;
        public static final int pb_colorError = 2130771999;
        public static final int pb_colorNormal = 2130771978;
        public static final int pb_colorPressed = 2130771977;
        public static final int pb_colorProgress = 2130771997;
        public static final int pb_cornerRadius = 2130771979;
        public static final int pb_textComplete = 2130771995;
        public static final int pb_textError = 2130771996;
        public static final int pb_textProgress = 2130771994;
    }

    public static final class color {
        public static final int blue_normal = 2131296269;
        public static final int blue_pressed = 2131296270;
        public static final int green_complete = 2131296282;
        public static final int holo_blue_bright = 2131296305;
        public static final int holo_green_light = 2131296306;
        public static final int holo_orange_light = 2131296307;
        public static final int holo_red_light = 2131296308;
        public static final int purple_progress = 2131296303;
        public static final int red_error = 2131296304;
    }

    public static final class dimen {
        public static final int corner_radius = 2131427339;
        public static final int layer_padding = 2131427346;
    }

    public static final class drawable {
        public static final int rect_complete = 2130837714;
        public static final int rect_error = 2130837715;
        public static final int rect_normal = 2130837716;
        public static final int rect_pressed = 2130837717;
        public static final int rect_progress = 2130837718;
    }

    public static final class styleable {
        public static final int[] FlatButton = { 2130771977, 2130771978, 2130771979 };
        public static final int FlatButton_pb_colorNormal = 1;
        public static final int FlatButton_pb_colorPressed = 0;
        public static final int FlatButton_pb_cornerRadius = 2;
        public static final int[] ProcessButton = { 2130771994, 2130771995, 2130771996, 2130771997, 2130771998,
                        2130771999 };
        public static final int ProcessButton_pb_colorComplete = 4;
        public static final int ProcessButton_pb_colorError = 5;
        public static final int ProcessButton_pb_colorProgress = 3;
        public static final int ProcessButton_pb_textComplete = 1;
        public static final int ProcessButton_pb_textError = 2;
        public static final int ProcessButton_pb_textProgress = 0;
    }
}
