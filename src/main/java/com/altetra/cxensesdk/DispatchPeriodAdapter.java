package com.altetra.cxensesdk;

/**
 * Adapter to receive callback of period change from {@link AltetraConfiguration}
 */
public final class DispatchPeriodAdapter implements AltetraConfiguration.DispatchPeriodListener, Function {
    /**
     * Holds either a AltetraSdk or a String, depending on the constructor used. Calling the other
     * method throws ClassCastException.
     */
    public final Object target;

    public DispatchPeriodAdapter(AltetraSdk sdk) {
        this.target = sdk;
    }

    public DispatchPeriodAdapter(String value) {
        this.target = value;
    }

    @Override
    public void onDispatchPeriodChanged(long period) {
        AltetraSdk.applyDispatchPeriod((AltetraSdk) this.target, period);
    }

    @Override
    public Object apply(Object value) {
        return Preconditions.checkStringAgainst((String) this.target, (String) value);
    }
}
