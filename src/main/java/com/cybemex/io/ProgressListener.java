/*
 * Callback interface that receives an int progress value through reportProgress.
 */
package com.cybemex.io;

public interface ProgressListener {
  void reportProgress(int inputReadingProgr);
}
