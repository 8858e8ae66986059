/*
 * A data binding mapper subclass whose only member is an empty view-id lookup table.
 */
package com.belrazo.mepsdk;

import android.util.SparseIntArray;

import androidx.databinding.DataBinderMapper;

public class DataBinderMapperImpl extends DataBinderMapper {
  private static final SparseIntArray viewIdLookup = new SparseIntArray(0);
}
