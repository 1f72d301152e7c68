/*
 * Scores how well a byte stream matches one multi-byte encoding by counting two-byte characters
 * and how many of them fall in a frequent range. Subclasses map a byte pair to an order number
 * through getCharOrder. feed tallies each pair, and getConfidence turns the tallies into a value
 * from SURE_NO up to SURE_YES.
 */
package charset;

import org.mozilla.universalchardet.prober.distributionanalysis.CharDistributionAnalysis;

public abstract class CharsetProber {

    public float distributionRatio;
    public int favorableCount;
    public int[] charFrequencies;
    public int totalCount;

    public float getConfidence() {
        // No data, or a favorable count not above the minimum threshold, yields the lowest
        // confidence.
        if (totalCount <= 0 || favorableCount <= CharDistributionAnalysis.MINIMUM_DATA_THRESHOLD) {
            return CharDistributionAnalysis.SURE_NO;
        }
        if (totalCount == favorableCount) {
            return CharDistributionAnalysis.SURE_YES;
        }
        // the favorable-to-unfavorable ratio, measured against the typical ratio
        float conf = (float) favorableCount / (totalCount - favorableCount);
        conf /= distributionRatio;
        // Capped at 0.99; e.g. 10 favorable of 13 gives 10 / 3 = 3.33 before the ratio.
        if (conf < CharDistributionAnalysis.SURE_YES) {
            return conf;
        }
        return CharDistributionAnalysis.SURE_YES;
    }

    public abstract int getCharOrder(byte[] aBuf, int offset);

    public CharsetProber() {
        reset();
    }

    public boolean isEnoughData() {
        return totalCount > CharDistributionAnalysis.ENOUGH_DATA_THRESHOLD;
    }

    public void feed(byte[] aBuf, int offset, int length) {
        int order;
        // Only two-byte sequences are ranked, and any other length is ignored.
        if (length == 2) {
            order = getCharOrder(aBuf, offset);
        } else {
            order = -1;
        }
        if (order >= 0) {
            totalCount++;
            // An order counts as favorable only when it indexes charFrequencies and its entry
            // there is below 512.
            if (order < charFrequencies.length && 512 > charFrequencies[order]) {
                favorableCount++;
            }
        }
    }

    public void reset() {
        totalCount = 0;
        favorableCount = 0;
    }
}
