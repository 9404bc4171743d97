package com.cybemex.util;

import java.util.ArrayList;

/**
* A list that ignores null elements.
*/
public final class NonNullList extends ArrayList {
  
  @SuppressWarnings("unchecked")
  @Override
  public final boolean add(Object item) {
    // Nulls are refused and reported as not added; other insertion methods are not covered.
    if (item == null) return false;
    return super.add(item);
    
  }
}
