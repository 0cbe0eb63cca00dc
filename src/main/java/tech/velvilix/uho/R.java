package tech.velvilix.uho;

/**
 * Not constants. Resolvable at runtime via {@link android.content.res.Resources}.
 */
public final class R {
  private R() {}

  public static final class color {
    private color() {}

    public static int ic_launcher_background = 0x7f050039;
  }

  public static final class drawable {
    private drawable() {}

    public static int ic_launcher_foreground = 0x7f07005d;

    public static int ic_mic = 0x7f07005e;
  }

  public static final class mipmap {
    private mipmap() {}

    public static int ic_launcher = 0x7f0c0000;

    public static int ic_launcher_round = 0x7f0c0001;
  }

  public static final class string {
    private string() {}

    public static int app_name = 0x7f0d001c;

    public static int channel_recording = 0x7f0d0024;

    public static int channel_uploads = 0x7f0d0025;

    public static int safe_mode_title = 0x7f0d006e;

    public static int tile_label = 0x7f0d0078;
  }

  public static final class style {
    private style() {}

    public static int Theme_Uho = 0x7f0e0110;
  }

  public static final class xml {
    private xml() {}

    public static int file_paths = 0x7f100000;
  }
}
