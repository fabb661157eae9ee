package com.selvato.aichat;

public final class R {
  private R() {}

  public static final class drawable {
    public static int bg_app = 2131165305;
    public static int bg_card = 2131165306;
    public static int bg_card_green = 2131165307;
    public static int bg_chip = 2131165308;
    public static int bg_icon = 2131165309;
    public static int bg_input = 2131165310;
    public static int bg_power_off = 2131165311;
    public static int bg_power_on = 2131165312;
    public static int ic_anuncios = 2131165326;
    public static int ic_canales = 2131165334;
    public static int ic_empresa = 2131165337;
    public static int ic_estado = 2131165338;
    public static int ic_fichas = 2131165339;
    public static int ic_launcher_background = 2131165341;
    public static int ic_launcher_foreground = 2131165342;
    public static int ic_llave = 2131165343;
    public static int ic_power = 2131165351;
    public static int ic_registro = 2131165352;

    private drawable() {}
  }

  public static final class mipmap {
    public static int ic_launcher = 2131558400;

    private mipmap() {}
  }

  public static final class string {
    public static int acc_desc = 2131689499;
    public static int app_name = 2131689501;

    private string() {}
  }

  public static final class style {
    public static int Theme_Aichat = 2131755531;

    private style() {}
  }

  public static final class xml {
    public static int file_paths = 2131886080;

    private xml() {}
  }
}
