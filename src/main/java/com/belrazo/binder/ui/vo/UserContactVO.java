/*
 * A parcelable value with no members beyond what it inherits from EntityVO.
 */
package com.belrazo.binder.ui.vo;

import org.parceler.Parcel;

@Parcel
public class UserContactVO extends EntityVO {
}
