/*
 * Stand-in for the MMS part holder of this name (not in any served package): one part of an MMS
 * before it becomes a PduPart.
 */
package com.google.android.mms;

/**
 * One part of an MMS: name, MIME type and data.
 */
public class MMSPart {
    public String Name;
    public String MimeType;
    public byte[] Data;
}
