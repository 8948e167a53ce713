package com.elvodex.hvfan;

public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int pink_40 = 0x7f020006;

    public static int pink_80 = 0x7f020007;

    public static int purple_40 = 0x7f020008;

    public static int purple_80 = 0x7f020009;

    public static int purple_grey_40 = 0x7f02000a;

    public static int purple_grey_80 = 0x7f02000b;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_gr_logo = 0x7f040006;

    public static int ic_motorsport_logo = 0x7f040007;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f080000;

    public static int ic_launcher_round = 0x7f080001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f090001;

    public static int notification_channel_desc = 0x7f09004a;

    public static int notification_channel_name = 0x7f09004b;
  }

  public static final class style {
    private style() {}

    public static int Theme_YarisHvFanControl = 0x7f0a0008;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f0c0000;

    public static int network_security_config = 0x7f0c0001;
  }
}
