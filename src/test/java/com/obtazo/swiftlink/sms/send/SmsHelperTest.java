package com.obtazo.swiftlink.sms.send;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.telephony.SmsManager;

import com.google.android.mms.pdu.PduBody;
import com.google.android.mms.pdu.PduParser;
import com.google.android.mms.pdu.SendReq;
import com.google.protobuf.ByteString;
import com.obtazo.swiftlink.APShareApplication;

import java.io.File;
import java.io.InputStream;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSmsManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmsHelperTest {

    @Test
    public void mmsWithTextAndImageReachesSmsManagerAsItsPduAndTheSentFileIsDeleted() throws Exception {
        APShareApplication app = APShareApplication.getInstance();
        Bitmap image = Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888);
        SmsMessage.Part vcard = new SmsMessage.Part(null, "text/x-vcard", "BEGIN:VCARD".getBytes());
        new SmsHelper().sendMmsMessage(new SmsMessage("hello", new String[] {"+15550100"}, new Bitmap[] {image},
                new String[] {"photo.jpg"}, Collections.singletonList(vcard), "Hi"));

        ShadowSmsManager.SendMultimediaMessageParams sent = shadowOf(SmsManager.getDefault()).getLastSentMultimediaMessageParams();
        Uri uri = sent.getContentUri();
        assertEquals(app.getPackageName() + ".MmsPduProvider", uri.getAuthority());
        byte[] pdu;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            pdu = ByteString.readFrom(in).toByteArray();
        }
        SendReq request = (SendReq) new PduParser(pdu, true).parse();
        assertEquals("+15550100", request.getTo()[0].getString());
        assertEquals("Hi", request.getSubject().getString());
        PduBody body = request.getBody();
        assertEquals(4, body.getPartsNum());
        assertEquals("application/smil", new String(body.getPart(0).getContentType()));
        assertEquals("image/jpeg", new String(body.getPart(1).getContentType()));
        assertEquals("photo.jpg", new String(body.getPart(1).getContentLocation()));
        byte[] jpeg = body.getPart(1).getData();
        assertEquals(4, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
        assertEquals("text/x-vcard", new String(body.getPart(2).getContentType()));
        assertEquals("text_1", new String(body.getPart(2).getContentLocation()));
        assertArrayEquals("BEGIN:VCARD".getBytes(), body.getPart(2).getData());
        assertEquals("text/plain", new String(body.getPart(3).getContentType()));
        assertEquals("hello", new String(body.getPart(3).getData()));

        File file = new File(app.getCacheDir(), uri.getLastPathSegment());
        assertTrue(file.exists());
        // A second MMS sent before the first has gone out leaves the first its own sent intent.
        new SmsHelper().sendMmsMessage(new SmsMessage("again", new String[] {"+15550100"}, new Bitmap[0], null, null, null));
        sent.getSentIntent().send();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }
}
