package com.alipay.android.phone.scancode.export.fatbundle.api;

public final class R {

    private R() {
    }

    public static final class id {

        private id() {
        }

        /**
         *相机预览
         */
        public static final int surfaceView = 2131231360;

        /**
         *返回按钮
         */
        public static final int back_press = 2131230820;

        /**
         *相册
         */
        public static final int ma_album = 2131231138;

        /**
         *整体容器
         */
        public static final int main_container = 2131231139;

        /**
         *扫描区域布局
         */
        public static final int scale_finder_view = 2131231288;

        /**
         *扫描布局容器
         */
        public static final int scan_frag_container = 2131231289;

        /**
         *扫描线
         */
        public static final int scan_ray_view = 2131231290;

        /**
         *标题栏
         */
        public static final int titleBar = 2131231413;

        /**
         *标题
         */
        public static final int title_text = 2131231416;

        /**
         *顶部容器
         */
        public static final int top_view_container = 2131231420;

        /**
         *手电筒
         */
        public static final int torch_view = 2131231421;

        /**
         *扫码提示文字
         */
        public static final int txt_qr_barcode_tip = 2131231451;
    }

    public static final class layout {

        private layout() {
        }

        /**
         *扫码界面
         */
        public static final int com_alipay_android_phone_scancode_export_activity_scan = 2131427360;

        /**
         *扫码Fragment
         */
        public static final int fragment_base_scan = 2131427415;

        /**
         *扫码界面TitleBar
         */
        public static final int scan_title_bar = 2131427492;

        /**
         *顶部工具布局
         */
        public static final int view_ma_tool_top = 2131427519;
    }

    public static final class drawable {

        private drawable() {
        }

        /**
         *返回图标
         */
        public static final int titlebar_back = 2131165505;

        /**
         *扫描框左下角
         */
        public static final int scan_aimingbox_ld = 2131165477;

        /**
         *扫描框左上角
         */
        public static final int scan_aimingbox_lu = 2131165478;

        /**
         *扫描框右下角
         */
        public static final int scan_aimingbox_rd = 2131165479;

        /**
         *扫描框右上角
         */
        public static final int scan_aimingbox_ru = 2131165480;

        /**
         *手电筒按下
         */
        public static final int scan_flashlight_effect = 2131165481;

        /**
         *手电筒默认
         */
        public static final int scan_flashlight_normal = 2131165482;

        /**
         *相册点击
         */
        public static final int scan_from_album_click = 2131165483;

        /**
         *相册默认
         */
        public static final int scan_from_album_normal = 2131165484;

        /**
         *相册选择器
         */
        public static final int scan_from_album_selector = 2131165485;

        /**
         *扫描线
         */
        public static final int scan_ray = 2131165486;

        /**
         *手电筒关闭
         */
        public static final int torch_off = 2131165509;

        /**
         *手电筒打开
         */
        public static final int torch_on = 2131165510;
    }

    public static final class color {

        private color() {
        }

        /**
         *公用白色
         */
        public static final int color_white = 2131034163;

        /**
         *标题栏黑色
         */
        public static final int title_bar_black = 2131034732;
    }

    public static final class raw {

        private raw() {
        }

        /**
         *默认提示音
         */
        public static final int beep = 2131689472;
    }

    public static final class string {

        private string() {
        }

        /**
         *相册
         */
        public static final int album = 2131755094;

        /**
         *摄像头被禁用
         */
        public static final int camera_no_permission = 2131755103;

        /**
         *打开相机失败
         */
        public static final int camera_open_error = 2131755104;

        /**
         *关闭当前页面
         */
        public static final int close_page = 2131755110;

        /**
         *关灯
         */
        public static final int close_torch = 2131755111;

        /**
         *扫码提示
         */
        public static final int dummy_qr_barcode_tip = 2131755426;

        /**
         *开灯
         */
        public static final int open_torch = 2131755545;

        /**
         *未获得读取SD卡的权限
         */
        public static final int read_sdcard_no_permission = 2131755555;
    }

    public static final class dimen {

        private dimen() {
        }

        public static final int bar_scan_ray_view_height = 2131099728;

        public static final int bar_scan_ray_view_width = 2131099729;
    }

}
