package com.zalrevan.pos;

import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintJob;
import android.print.PrintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Stand-in for the device's print service: records the print call that it would turn into a job. */
@Implements(PrintManager.class)
public class RecordingPrintManager {
    public String jobName;
    public PrintDocumentAdapter adapter;
    public PrintAttributes attributes;

    @Implementation
    protected PrintJob print(String jobName, PrintDocumentAdapter adapter, PrintAttributes attributes) {
        this.jobName = jobName;
        this.adapter = adapter;
        this.attributes = attributes;
        return null;
    }
}
