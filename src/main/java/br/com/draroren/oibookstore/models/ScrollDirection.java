package br.com.draroren.oibookstore.models;

/**
 * Direction where the scroll view should move.
 */
public enum ScrollDirection {
  /**
   * Only two directions exist, with no neutral value.
   */
  UP,
  DOWN
}
