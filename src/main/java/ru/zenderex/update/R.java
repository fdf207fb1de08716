package ru.zenderex.update;

public final class R {
  private R() {}
  public static final class xml {
    private xml() {}
    public static int monster_update_paths = 2131755010;
  }
}
