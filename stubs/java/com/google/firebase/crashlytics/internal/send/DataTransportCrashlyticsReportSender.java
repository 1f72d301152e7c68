// Stand-in for com.google.firebase.crashlytics.internal.send.DataTransportCrashlyticsReportSender
// (Firebase Crashlytics). Only the member com.altetra.cxensesdk.ReportEventMapper calls:
// reportToBytes(report), the transport transformer that turns a report into the bytes sent (its
// text, UTF-8).
package com.google.firebase.crashlytics.internal.send;

import com.google.firebase.crashlytics.internal.model.CrashlyticsReport;

import java.nio.charset.StandardCharsets;

public final class DataTransportCrashlyticsReportSender {
    private DataTransportCrashlyticsReportSender() {
    }

    public static byte[] reportToBytes(CrashlyticsReport report) {
        return report.toString().getBytes(StandardCharsets.UTF_8);
    }
}
