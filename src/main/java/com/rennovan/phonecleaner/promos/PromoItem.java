/*
 * Holds one promo row: its PromoType and three int resource ids for title, icon and action text.
 * All four are set by the constructor and read through public fields.
 */
package com.rennovan.phonecleaner.promos;

public class PromoItem {
  public enum PromoType {
    PROMO_NONE,
    PROMO_JUNK_CLEAN,
    PROMO_APPS_ANALYZE,
    PROMO_SIMILAR_IMAGES_CLEAN,
    PROMO_BIG_FILES_CLEAN,
    PROMO_DUPLICATED_CLEAN,
    PROMO_BLURRY_IMAGES_CLEAN,
    PROMO_RATE_5_STARS,
    PROMO_AD,
  };
  public PromoType type;
  public int titleRes;
  public int iconRes;
  public int actionRes;

  public PromoItem(PromoType type, int titleRes, int iconRes, int actionRes) {
    this.type = type;
    this.titleRes = titleRes;
    this.iconRes = iconRes;
    this.actionRes = actionRes;
  }
}
