package com.cybemex.files;

import com.cybemex.util.SettingsStore;

import java.util.Currency;

/**
 * Account and currency settings of one output, and whether amount signs are switched.
 */
public final class ProfileSettings {
  private final String format;
  /**
   * accountType starts null, so forcedAccountType reports no choice until setAccountType or load
   * runs. load always sets it, to "Bank" when nothing is stored.
   */
  private String accountType, currencyCode = "", field, marketPriceField, accountName = "";
  private String fid = "", routingNumber = "", accountId = "";
  private boolean switchSign;
  private boolean columnsDetected;

  public ProfileSettings(String format) {
    this.format = format;
  }

  public void setAccountType(String type) {
    accountType = type;
  }

  /** The account type the user chose, or null when it is found from the data. */
  public String forcedAccountType() {
    return accountType;
  }

  public void setCurrencyCode(String code) {
    currencyCode = code;
  }

  /** The ISO currency code, or "" when none is set. */
  public String getCurrency() {
    return currencyCode;
  }

  public String getCurrencySymbol() {
    try {
      // Only a three-letter code is looked up. "" gives "$", and so does an unknown code, for
      // which Currency.getInstance throws. The symbol follows the default locale, so for "USD" it
      // may be "US$".
      return currencyCode.length() == 3 ? Currency.getInstance(currencyCode).getSymbol() : "$";
    } catch (IllegalArgumentException e) {
      return "$";
    }
  }

  public void setField(String field) {
    this.field = field;
  }

  public void setMarketPriceField(String field) {
    marketPriceField = field;
  }

  /** The account type chosen for the output: "Bank", "CCard" or "Invst". */
  public String getAccountType() {
    return accountType;
  }

  /** The account name the settings give for the output. */
  public String getAccountName() {
    return accountName;
  }

  /** The FID of the financial institution the output is for, "" when none is set. */
  public String getFid() {
    return fid;
  }

  /** The bank's routing number (BankID). */
  public String getRoutingNumber() {
    return routingNumber;
  }

  /** The account number (AccountID). */
  public String getAccountId() {
    return accountId;
  }

  public boolean isSwitchSign() {
    return switchSign;
  }

  public void setSwitchSign(boolean switchSign) {
    this.switchSign = switchSign;
  }

  /**
   * Reads the stored account: Bank when no type was chosen yet, as the preview offers first; the
   * FID, routing and account numbers Settings holds; US dollars when no currency is set.
   */
  public void load(SettingsStore settings) {
    // The keys are case-sensitive and must match what was stored, for example "Accountname" and
    // "switchsign".
    accountType = settings.getString("AccountType", "Bank");
    accountName = settings.getString("Accountname", "");
    switchSign = settings.getBoolean("switchsign", false);
    fid = settings.getString("FID", "");
    routingNumber = settings.getString("BankID", "");
    accountId = settings.getString("AccountID", "");
    // The currency is not read from settings. Only an empty code becomes "USD", so a code set
    // before load is kept.
    if (currencyCode.length() == 0) currencyCode = "USD";
  }

  /** Whether the statement reader found the columns it was set up for. */
  public void setColumnsDetected(boolean detected) {
    columnsDetected = detected;
  }

  public void save(SettingsStore settings) {
    // Only the sign and the type are written, and a null type leaves any stored type in place. The
    // name, FID and numbers that load reads are not written here.
    settings.putBoolean("switchsign", switchSign);
    if (accountType != null) settings.putString("AccountType", accountType);
  }
}
