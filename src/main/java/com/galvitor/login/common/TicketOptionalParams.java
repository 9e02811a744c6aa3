package com.galvitor.login.common;

/**
 * Optional settings of a generated ticket.
 */
public class TicketOptionalParams {
  private boolean isExternal = false;

  public boolean isExternal() {
    return isExternal;
  }

  public void setIsExternal(boolean isExternal) {
    this.isExternal = isExternal;
  }
}
