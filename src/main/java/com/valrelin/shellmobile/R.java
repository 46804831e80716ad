package com.valrelin.shellmobile;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int colorPrimary = 0x7f060032;
    public static int iconBackground = 0x7f06006e;
    public static int splashscreen_background = 0x7f0603b9;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_background = 0x7f0800ab;
    public static int ic_launcher_bg = 0x7f0800ac;
    public static int ic_launcher_fg = 0x7f0800ad;
    public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_backicon = 0x7f0800f4;
    public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_backiconmask = 0x7f0800f5;
    public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_clearicon = 0x7f0800f6;
    public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_closeicon = 0x7f0800f7;
    public static int node_modules_bun_reactnavigationelements291548acc34aaf38daa1_node_modules_reactnavigation_elements_lib_module_assets_searchicon = 0x7f0800f8;
    public static int rn_edit_text_material = 0x7f08010a;
    public static int splashscreen_logo = 0x7f08010c;
  }

  public static final class integer {
    private integer() {}

    public static int react_native_dev_server_port = 0x7f0a0046;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0e0000;
    public static int ic_launcher_foreground = 0x7f0e0001;
    public static int ic_launcher_round = 0x7f0e0002;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f10001d;
    public static int expo_system_ui_user_interface_style = 0x7f10006a;
    public static int react_native_dev_server_ip = 0x7f1000f4;
  }

  public static final class style {
    private style() {}

    public static int AppTheme = 0x7f11000d;
    public static int Theme_App_SplashScreen = 0x7f11025f;
  }
}
