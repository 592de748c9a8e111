/*
 * Turns an SmsMessage into an MMS send request and hands it to the platform SmsManager. Images,
 * extra parts and text become MMSPart entries in that order. buildPdu wraps them in a PduBody that
 * is headed by a generated SMIL part. The encoded PDU is written to a cache file, exposed as a
 * content URI under this package's MmsPduProvider authority, and sent. The outcome is reported
 * through a broadcast PendingIntent carrying the file path.
 */
package com.obtazo.swiftlink.sms.send;

import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.android.dom.smil.parser.SmilXmlSerializer;
import com.google.android.mms.InvalidHeaderValueException;
import com.google.android.mms.MMSPart;
import com.google.android.mms.pdu.EncodedStringValue;
import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduComposer;
import com.google.android.mms.pdu.PduPart;
import com.google.android.mms.pdu.SendReq;
import com.google.android.mms.smil.SmilHelper;
import com.obtazo.swiftlink.APShareApplication;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class SmsHelper 
{
    /**
     * 7 * 24 * 60 * 60 = 604800.
     */
    public static final long DEFAULT_EXPIRY_TIME = 7 * 24 * 60 * 60;
    public static final int DEFAULT_PRIORITY = 129;

    private Intent mExplicitSentMmsReceiver = null;
    private Context mContext = APShareApplication.getInstance().getApplicationContext();
    
    public SmsHelper()
    {
    	// The sent-result broadcast Intent; each send puts its own file_path extra on this one
    	// object.
    	mExplicitSentMmsReceiver = new Intent("com.obtazo.android.messaging.MMS_SENT");
    }
    
    /**
     * A null message sends nothing.
     */
    public void sendMmsMessage(SmsMessage message)
    {
        if (message == null)
        {
            return;
        }
        
        sendMmsMessage(
        		message.getText(),
        		message.getAddresses(),
                message.getImages(),
                message.getImageNames(),
                message.getParts(),
                message.getSubject());
    }
    
    private void sendMmsMessage(
    		String msg,
    		String[] recipients,
            Bitmap[] imgs,
            String[] imgNames,
            List<SmsMessage.Part> parts,
            String sub
            )
    {
        ArrayList<MMSPart> mmsparts = new ArrayList<MMSPart>();
        // imgs must be non-null; an empty array adds no image parts. Every bitmap is labelled
        // image/jpeg, and a non-null imgNames needs at least imgs.length entries.
        for (int index = 0; index < imgs.length; index++)
        {
            byte[] bArray = SmsMessage.bitmapToByteArray(imgs[index]);
            MMSPart part = new MMSPart();
            part.MimeType = "image/jpeg";
            // Without names, the third image sent at 1700 ms gets the name "image_1700_2".
            part.Name = imgNames != null ? imgNames[index] 
            		: "image_" + System.currentTimeMillis() + "_" + index;
            part.Data = bArray;
            mmsparts.add(part);
        }

        // add other parts.
        if (parts != null)
        {
            for (SmsMessage.Part part : parts)
            {
                MMSPart newPart = new MMSPart();
                if (part.getName() != null)
                    newPart.Name = part.getName();
                else
                    newPart.Name = part.getContentType().split("/")[0] + "_" + mmsparts.size();
                newPart.MimeType = part.getContentType();
                newPart.Data = part.getMedia();
                mmsparts.add(newPart);
            }
        }
        
        // also add the text...
        if (!TextUtils.isEmpty(msg))
        {
            MMSPart text_part = new MMSPart();
            text_part.Name = "text";
            text_part.MimeType = "text/plain";
            text_part.Data = msg.getBytes();
            mmsparts.add(text_part);
        }
        
        sendMmsMessage(mContext, sub, mmsparts, recipients);
    }
    
    
    private void sendMmsMessage(Context context, 
    		String subject, 
    		List<MMSPart> mmsparts, 
    		String[] recipents)
    {
        try
        {
            // write the PDU to a cache file served through the PDU provider
            String fileName = "send." + String.valueOf(Math.abs(new Random().nextLong()))
                    + ".dat";
            // The random suffix gives each send its own cache file and its own PendingIntent
            // request code.
            File mSendFile = new File(context.getCacheDir(), fileName);           
            SendReq sendReq = buildPdu(context, recipents, subject, mmsparts);
            PendingIntent pending = null;

            Intent intent = mExplicitSentMmsReceiver;
                        
            // Extra information used for updating the MMS sent status
            intent.putExtra("file_path", mSendFile.getPath());

            // Each send's file name gives its own request code, so a send still in progress keeps
            // its PendingIntent and file path.
            pending = PendingIntent.getBroadcast(context, fileName.hashCode(), intent, PendingIntent.FLAG_CANCEL_CURRENT);
            
            Uri contentUri = (new Uri.Builder()).authority(context.getPackageName() + ".MmsPduProvider")
					            				.path(fileName)
					            				.scheme(ContentResolver.SCHEME_CONTENT)
					            				.build();
            
            FileOutputStream fileOutputStream = null;
            try
            {
                fileOutputStream = new FileOutputStream(mSendFile);
                // make() encodes the whole request, SMIL part included.
                fileOutputStream.write(new PduComposer(context, sendReq).make());
            }
            catch (IOException e)
            {
                Log.e(ContentValues.TAG, "Error writing send file", e);
                // A null URI marks the write as failed for the branch below.
                contentUri = null;
            }
            finally
            {
                if (fileOutputStream != null)
                {
                    try
                    {
                        fileOutputStream.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
            }

             
            if (contentUri != null)
            {
                // The sent result comes back through the pending broadcast; createSmsManager may
                // first adjust auto-persisting.
                SmsManagerFactory.createSmsManager().sendMultimediaMessage(context, contentUri, null, null, pending);
            }
            else
            {
                Log.e(ContentValues.TAG, "Error writing sending Mms");
                try
                {
                    // On a write failure the same broadcast fires with MMS_ERROR_IO_ERROR, so
                    // sent-status handling runs on both paths.
                    pending.send(SmsManager.MMS_ERROR_IO_ERROR);
                }
                catch (PendingIntent.CanceledException ex)
                {
                    Log.e(ContentValues.TAG, "Mms pending intent cancelled?", ex);
                }
            }
        }
        catch (Exception ex)
        {
            Log.e(ContentValues.TAG, "error using system sending method", ex);
        }
    }
    
    /**
     * Builds the SendReq: each recipient becomes a To address, the subject is set only when
     * non-empty, and the date is in seconds.
     */
    private SendReq buildPdu(Context context, String[] recipients, String subject,
            List<MMSPart> contents)
    {
        final SendReq request = new SendReq();
        
        for (String recipient : recipients)
        {
            request.addTo(new EncodedStringValue(recipient));
        }
        	
        if (!TextUtils.isEmpty(subject))
        {
            request.setSubject(new EncodedStringValue(subject));
        }

        request.setDate(System.currentTimeMillis() / 1000L);

        // Create "smil"
        final PduBody body = new PduBody();
        int size = 0;
        for (int i = 0; i < contents.size(); i++)
        {
            // size sums the data lengths of the content parts; images of 20000 and 30000 bytes
            // plus 5 bytes of text give 50005.
            size += addTextPart(body, contents.get(i), i);
        }

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        SmilXmlSerializer.serialize(SmilHelper.createSmilDocument(body), out);
        PduPart smilPart = new PduPart();
        smilPart.setContentId("smil".getBytes());
        smilPart.setContentLocation("smil.xml".getBytes());
        smilPart.setContentType("application/smil".getBytes());
        smilPart.setData(out.toByteArray());
        // The SMIL is generated from the body before it is inserted, so it describes only the
        // content parts; index 0 puts it first.
        body.addPart(0, smilPart);

        request.setBody(body);
        
        // The declared size leaves out the SMIL part's bytes.
        request.setMessageSize(size);
        request.setMessageClass("personal".getBytes());

        request.setExpiry(DEFAULT_EXPIRY_TIME);
        // An InvalidHeaderValueException from any of these three leaves the later ones unset; the
        // request is still returned.
        try
        {
            request.setPriority(DEFAULT_PRIORITY);
            request.setDeliveryReport(129);
            request.setReadReport(129);
        }
        catch (InvalidHeaderValueException e)
        {
        }

        return request;
    }

    /**
     * Used for every part type, not only text. It adds one PduPart and returns its data length for
     * the size total.
     */
    private int addTextPart(PduBody pb, MMSPart part, int id)
    {
    	String filename = part.Name;  	
        PduPart pdu = new PduPart();

        // Set Charset (UTF-8) if it's a text media.
        if (part.MimeType.startsWith("text"))
        {
            pdu.setCharset(106);
        }

        // Set Content-Type.
        pdu.setContentType(part.MimeType.getBytes());

        // Set Content-Location.
        pdu.setContentLocation(filename.getBytes());

        // Set Content-ID.
        int index = filename.lastIndexOf(".");
        // "photo.jpg" gets Content-ID "photo"; a name with no dot, such as "text", is used whole.
        String contentId = (index == -1) ? filename
                : filename.substring(0, index);
        pdu.setContentId(contentId.getBytes());
        
        pdu.setData(part.Data);      
        pb.addPart(pdu);
        
        return pdu.getData().length;
    }
}
