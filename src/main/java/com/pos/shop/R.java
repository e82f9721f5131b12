package com.pos.shop;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static int ic_launcher = 0x7f070072;
    }

    public static final class string {
        private string() {}

        public static int app_name = 0x7f0c001e;
    }

    public static final class style {
        private style() {}

        public static int Theme_ShopPos = 0x7f0d010e;
    }

    public static final class xml {
        private xml() {}

        public static int file_paths = 0x7f0f0000;
    }
}
