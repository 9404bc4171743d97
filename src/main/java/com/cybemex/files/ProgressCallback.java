package com.cybemex.files;

/**
 * Receives the progress of a conversion.
 */
public interface ProgressCallback {
  void setIndeterminate(boolean indeterminate);

  void setProgress(int percent);

  void setStatus(String status);
}
