package fr.alvoro.aidant.home;

public final class R {
  private R() {}
}
