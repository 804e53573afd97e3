/*
 * Carries the placement name that an ad list row passes to AdManager when the row is bound.
 */
package app.common.ad;

public class AdData {
    public String placement;

    public AdData(String placement) {
        this.placement = placement;
    }
}
