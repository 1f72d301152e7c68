// Stand-in for com.google.firebase.crashlytics.internal.model.CrashlyticsReport (Firebase
// Crashlytics): a crash report handed to the report sender. The project only uses the type (a cast
// in com.altetra.cxensesdk.ReportEventMapper); a report's text is its toString.
package com.google.firebase.crashlytics.internal.model;

public abstract class CrashlyticsReport {
}
