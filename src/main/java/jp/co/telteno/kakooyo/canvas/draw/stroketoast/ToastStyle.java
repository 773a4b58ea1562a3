package jp.co.telteno.kakooyo.canvas.draw.stroketoast;

/**
 * Pairs a player key with one of six color pairs. COLORS holds background then foreground for each
 * type, so type t reads entries 2t and 2t+1; for example, type 2 uses indices 4 and 5.
 */
public class ToastStyle {
  public static final int COLORS[] = {
      // 0 - 黒色
      0x80000000,
      0xffffffff,
      // 1 - 青色
      0x800000ff,
      0xffffffff,
      // 2 - 珊瑚色
      0x80ff7e79,
      0xff000000,
      // 3 - 黄緑色
      0x8066ff66,
      0xff000000,
      // 4 - 茶色
      0x80986633,
      0xffffffff,
      // 5 - 紫色
      0x80800080,
      0xffffffff,
  };

  public int type;
  public String key;

  public int foreground;
  public int background;

  ToastStyle(int type) {
    this.type = type;
    this.background = COLORS[type * 2];
    this.foreground = COLORS[type * 2 + 1];
  }
}
