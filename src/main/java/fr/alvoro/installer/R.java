package fr.alvoro.installer;

public final class R {
  private R() {}
}
