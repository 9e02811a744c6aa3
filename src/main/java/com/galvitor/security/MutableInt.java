package com.galvitor.security;

/**
 * An int that a call can set for its caller: the errno of the security API, 0 for success.
 */
public class MutableInt {
  private int value = 0;

  public int GetValue() {
    return value;
  }

  public void SetValue(int value) {
    this.value = value;
  }
}
