package com.drasavel.storage.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * NFC foreground dispatch, and writing one MIME record to a discovered tag.
 */
public class NFCUtil {

    private static final String TAG = "NFCUtil";

    /**
     * Sends every discovered tag to the given activity (singleTop, so it arrives in onNewIntent)
     * while it is resumed.
     */
    public static void enableNFCInForeground(NfcAdapter nfcAdapter, Activity activity, Class<?> classType) {
        Intent intent = new Intent(activity, classType).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Mutable, so the system can add the tag to the intent.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags);
        nfcAdapter.enableForegroundDispatch(activity, pendingIntent, null, null);
    }

    public static void disableNFCInForeground(NfcAdapter nfcAdapter, Activity activity) {
        nfcAdapter.disableForegroundDispatch(activity);
    }

    /**
     * Writes an NDEF message of one record (mimeType, payload as UTF-8) to the tag in the intent.
     * Returns false when the intent has no tag, the tag is not NDEF, or the write fails.
     */
    public static boolean createNFCMessage(String mimeType, String payload, Intent intent) {
        Tag tag = intent == null ? null : intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        Ndef ndef = tag == null ? null : Ndef.get(tag);
        if (ndef == null) {
            Log.w(TAG, "No NDEF tag to write");
            return false;
        }
        NdefMessage message = new NdefMessage(NdefRecord.createMime(mimeType, payload.getBytes(StandardCharsets.UTF_8)));
        try {
            ndef.connect();
            ndef.writeNdefMessage(message);
            return true;
        } catch (IOException | FormatException e) {
            Log.w(TAG, "Writing the tag failed", e);
            return false;
        } finally {
            try {
                ndef.close();
            } catch (IOException e) {
                Log.w(TAG, "Closing the tag failed", e);
            }
        }
    }
}
