/**
 * Build settings read by GameScreen for the promotion ("more games").
 */
class AppSettings {

    // 2 would start PromoLoader's background thread; the stand-in has nothing to load
    static final int platform = 0;
    // Rows on a promo page: 0 = 11 + PromoLoader.itemCount, 1 = 6, anything else = 5
    static final int quality = 1;
    // Promo arrow offset; outside 0..45 (on the 128-pixel screen) sets PromoLoader.arrowStyle 2
    static final int promoArrowOffset = 0;
}
