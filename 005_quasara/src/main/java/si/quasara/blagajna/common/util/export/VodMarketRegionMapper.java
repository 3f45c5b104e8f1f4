/*
 * Maps each MarketRegion to its fixed text for the VOD export; a region without a case throws
 * IllegalStateException.
 */
package si.quasara.blagajna.common.util.export;

public class VodMarketRegionMapper {

    public static String value (MarketRegion marketRegion){

        switch (marketRegion){
            case DOMESTIC: return "Domac";
            case EU: return "EU";
            case OTHER: return "Tretji_svet";
            default: throw new IllegalStateException("" + marketRegion + " does not have mapping value for VOD export.");
        }
    }
}
