package com.application.vfeed.post.upoad_viewer_editer.editer;

import com.application.vfeed.R;

public enum EditType {
  Обрезать (R.drawable.ic_crop),
  Фильтр (R.drawable.ic_filter),
  Повернуть (R.drawable.ic_rotate),
  Насыщение (R.drawable.ic_saturation),
  Яркость (R.drawable.ic_brightness),
  Контраст (R.drawable.ic_contrast);
  /**
   * The drawable resource id shown as this edit type's icon.
   */
  public int iconRes;

  EditType(int iconRes) {
    this.iconRes = iconRes;
  }
}
