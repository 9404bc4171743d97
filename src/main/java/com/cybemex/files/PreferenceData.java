package com.cybemex.files;

/**
 * The values the Settings dialog shows and edits.
 */
public final class PreferenceData implements Cloneable {
  /**
   * template starts null, while the other strings start non-null.
   */
  public String template;
  public String csvTerminator = ",";
  public String accountNameOption = "";
  public String accountName = "";
  public boolean readUsDates = true;
  public boolean writeUsDates = true;
  public boolean switchSign;
  public boolean csvStruct;
  public boolean decomposeSplits;
  public boolean qifOutput;
  public boolean doQifAccountName;
  public ProfileSettings profile;
  public ConversionOptions options;

  /**
   * A copy to edit: the options are copied too, the profile is shared.
   */
  public PreferenceData copy() {
    try {
      PreferenceData c = (PreferenceData) clone();
      // A null options stays null in the copy. Strings and flags need no deeper copy.
      if (options != null) c.options = options.copy();
      return c;
    } catch (CloneNotSupportedException e) {
      throw new IllegalStateException(e);
    }
  }
}
