/*
 * Hosts the installer screen and holds NFC foreground dispatch only while resumed, enabling it in
 * onResume and disabling it in onPause. Each new intent passes a zero-padded hex case number,
 * keyed by the case-number MIME type, to NFCUtil.createNFCMessage.
 */
package com.drasavel.storage.activities

import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity

import com.drasavel.storage.R
import com.drasavel.storage.utils.NFCUtil

class InstallerActivity : AppCompatActivity() {

    /**
     * Null when the device has no NFC adapter, so the lifecycle methods then skip every NFC call.
     */
    private var mNfcAdapter: NfcAdapter? = null

    val nameKey = "application/vnd.lumenradio.name"
    val caseNumberKey = "application/vnd.lumenradio.case_number"
    val panIdKey = "application/vnd.lumenradio.net_panid"
    val netKeyKey = "application/vnd.lumenradio.net_key"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_installer)

        mNfcAdapter = NfcAdapter.getDefaultAdapter(this)
    }

    override fun onResume() {
        super.onResume()
        // Copies the mutable property into a local so the null check smart-casts it.
        val mNfcAdapter = this.mNfcAdapter
        if (mNfcAdapter != null) {
            NFCUtil.enableNFCInForeground(mNfcAdapter, this, javaClass)
        }
    }

    /**
     * Releases the dispatch claimed in onResume before the activity leaves the foreground.
     */
    override fun onPause() {
        super.onPause()
        val mNfcAdapter = this.mNfcAdapter
        if (mNfcAdapter != null) {
            NFCUtil.disableNFCInForeground(mNfcAdapter, this)
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Parses the decimal literal and renders it as lowercase hex with no leading zeros.
        val hex_case_number = Integer.toHexString(Integer.parseInt("55555"))
        // Prefix the hex case number with two zeros
        var hex = ""
        for(x in 0..1) {
            hex += "0"
        }
        // Joins the two-zero prefix built by the loop with the hex digits.
        hex = String.format("%s%s", hex, hex_case_number)
        NFCUtil.createNFCMessage(caseNumberKey, hex, intent)
    }


}
