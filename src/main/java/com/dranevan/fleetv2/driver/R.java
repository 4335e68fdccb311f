package com.dranevan.fleetv2.driver;

public final class R {

  private R() {}

  public static final class color {
    public static int pt_blue = 0x7f0502f7;
    public static int pt_blue_dark = 0x7f0502f8;
    public static int pt_on_surface = 0x7f0502f9;
    public static int pt_surface = 0x7f0502fa;

    private color() {}
  }

  public static final class drawable {
    public static int fleet_dranevan_logo = 0x7f070086;
    public static int ic_launcher_foreground = 0x7f070091;

    private drawable() {}
  }

  public static final class id {
    public static int swipeRefresh = 0x7f080183;
    public static int webView = 0x7f0801c1;

    private id() {}
  }

  public static final class layout {
    public static int activity_main = 0x7f0b001c;

    private layout() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 0x7f0d0000;
    public static int ic_launcher_round = 0x7f0d0001;

    private mipmap() {}
  }

  public static final class string {
    public static int allow = 0x7f0f001b;
    public static int app_name = 0x7f0f001d;
    public static int file_chooser_error = 0x7f0f0035;
    public static int file_chooser_title = 0x7f0f0036;
    public static int location_permission_message = 0x7f0f003a;
    public static int location_permission_title = 0x7f0f003b;
    public static int not_now = 0x7f0f00a0;
    public static int permission_needed = 0x7f0f00a6;
    public static int tracking_channel = 0x7f0f00ae;
    public static int tracking_text = 0x7f0f00af;
    public static int tracking_title = 0x7f0f00b0;

    private string() {}
  }

  public static final class style {
    public static int Theme_DraneVanDriver = 0x7f100274;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 0x7f120000;

    private xml() {}
  }
}
