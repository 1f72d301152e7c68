package charset;

import org.mozilla.universalchardet.prober.distributionanalysis.JISDistributionAnalysis;

/**
 * Base of the Japanese double-byte probers. Gives CharsetProber the JIS character frequency-order
 * table and typical distribution ratio of juniversalchardet; the subclass maps a byte pair to its
 * index in that table.
 */
public abstract class MultiByteProber extends CharsetProber {

    public MultiByteProber() {
        charFrequencies = JisTable.ORDER;
        distributionRatio = JISDistributionAnalysis.JIS_TYPICAL_DISTRIBUTION_RATIO;
    }

    /**
     * Reads the table the library keeps for its own JIS analysers.
     */
    private static final class JisTable extends JISDistributionAnalysis {
        static final int[] ORDER = new JisTable().charToFreqOrder;

        @Override
        protected int getOrder(byte[] buf, int offset) {
            return -1;
        }
    }
}
