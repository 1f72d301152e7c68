/*
 * Bundles several single-method roles behind one kind field: apply checks an integer, builds an
 * Impression or encodes a crash report to bytes, while extract and onSend do the same work for
 * every instance. The one apply method serves both the Function and the data transport Transformer
 * interfaces.
 */
package com.altetra.cxensesdk;

import android.content.Context;

import com.altetra.cxensesdk.model.Impression;
import com.google.android.datatransport.Transformer;
import com.google.firebase.FirebaseCommonRegistrar;
import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;
import com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender;
import com.google.firebase.platforminfo.LibraryVersionComponent;

import java.util.List;

public final class ReportEventMapper implements DispatchEventsCallback, Function, LibraryVersionComponent.VersionExtractor, Transformer {
    public static final ReportEventMapper REPORT_SENDER = new ReportEventMapper(0);
    public static final ReportEventMapper INTEGER_CHECK = new ReportEventMapper(1);
    public static final ReportEventMapper IMPRESSION_CONVERTER = new ReportEventMapper(2);
    public static final ReportEventMapper ENCODER_TRANSFORMER = new ReportEventMapper(3);
    public static final ReportEventMapper FALLBACK_SENDER = new ReportEventMapper(4);

    public final int kind;

    public ReportEventMapper(int kind) {
        this.kind = kind;
    }

    @Override
    public Object apply(Object value) {
        // Kinds 0, 3 and 4 all fall to the default branch, so REPORT_SENDER, ENCODER_TRANSFORMER
        // and FALLBACK_SENDER encode reports identically.
        switch (kind){
            // checks
            case 1: return Preconditions.checkIntegerValue((Integer) value);
            // mappers
            case 2: return Impression.fromInteger((Integer) value);
            default: return DataTransportCrashlyticsReportSender.reportToBytes((CrashlyticsReport) value);
        }
    }

    @Override
    public String extract(Object context) {
        return FirebaseCommonRegistrar.deviceKind((Context) context);
    }

    /**
     * Passes the sent list straight to DependenciesProvider, whatever the kind.
     */
    @Override
    public void onSend(List events) {
        DependenciesProvider.handleSentEvents(events);
    }

}
