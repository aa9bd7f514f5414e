/*
 * Checks that signed purchase data matches a Base64 signature under a Base64 X.509 RSA public key.
 * verifyPurchase rejects empty inputs, decodes the key, verifies with SHA1withRSA and logs the
 * outcome.
 */
package app.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class PurchaseVerifier {
    private static final String TAG = "f";

    /**
     * The Base64 text is decoded and wrapped as an X.509 key spec. An invalid key spec becomes an
     * IOException, and a missing RSA provider is rethrown unchecked; undecodable Base64 throws
     * IllegalArgumentException from the decoder, which is not caught here.
     */
    public static PublicKey decodePublicKey(String _base64PublicKey) throws IOException {
        PublicKey key = null;
        try {
            byte[] decodedKey = Base64.decode(_base64PublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException e) {
            String msg = "Invalid key specification: " + e;
            throw new IOException(msg);
        }

        return key;
    }

    public static boolean verifySignature(PublicKey key, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // A signature that cannot be decoded counts as a failed check instead of raising an
            // exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            return false;
        }
        Signature sig;
        try {
            sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // The data bytes come from getBytes() with the platform default charset, so the signer
            // must encode the text the same way.
            sig.update(signedData.getBytes());
            if (!sig.verify(signatureBytes)) {
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
        } catch (SignatureException e) {
        }
        return false;
    }

    public static boolean verifyPurchase(Context context, String _base64PublicKey, String _signedData, String _signature) throws IOException {
        // Any null or empty argument is logged together with all three values and rejected before
        // any decoding.
        if (TextUtils.isEmpty(_signedData) || TextUtils.isEmpty(_base64PublicKey) ||
                TextUtils.isEmpty(_signature)) {

            FileStorage.logError(context, TAG, "23600 "+"\n _base64PublicKey=\""+_base64PublicKey+"\"\n _signedData=\""+_signedData+"\"\n _signature=\""+_signature+"\"",new Exception("verifyPurchase FEHLER"));
            return false;
        }

        // An invalid key spec throws IOException to the caller rather than returning false.
        PublicKey key = decodePublicKey(_base64PublicKey);

        boolean res= verifySignature(key, _signedData, _signature);
        FileStorage.logDebug(context, TAG, "verifyPurchase: "+res+" \n key=\""+key+"\"\n _base64PublicKey=\""+_base64PublicKey+"\"\n _signedData=\""+_signedData+"\"\n _signature=\""+_signature+"\"");

    return res;
    }



}
