package fr.alvoro.core;

public final class R {
  private R() {}
}
