package org.alrinex.spark;

/**
 * The voucher publisher's assets and the base units their vouchers are stated in. An asset not
 * listed is counted in units of itself.
 */
public final class VPAssetConfig
{
    private static final String[][] M_BaseUnits = { { "SBC", "BTC" }, { "VFQ", "VFQ" } };

    private VPAssetConfig()
    {
    }

    public static String getBaseUnits(String asset)
    {
        for (String[] assetUnits : M_BaseUnits)
        {
            if (assetUnits[0].equals(asset))
            {
                return assetUnits[1];
            }
        }

        return asset;
    }
}
